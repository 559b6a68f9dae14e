package com.healthcare.metallica.ringtones;

import android.content.DialogInterface;

/**
 * Passes fetched track metadata and dialog results back to the owning Audio502576.
 */
final class Audio502576_MetadataListener implements MetadataFetchTask.ResultListener {

	final Audio502576 owner;
	final AudioItem item;

	Audio502576_MetadataListener(Audio502576 audio502576, AudioItem item) {
	       owner = audio502576;
	       this.item = item;
	}

	@Override
	public final void onResult(ListenerInfo result) {
	       owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String html, int validate) {
	       // Only the neutral and positive buttons keep the returned HTML; any other button leaves
	       // lastBadHtml unchanged.
	       switch (validate) {
	       case DialogInterface.BUTTON_NEUTRAL:
	       case DialogInterface.BUTTON_POSITIVE:
	       owner.lastBadHtml = html;
	       break;
	       }
	}
}
