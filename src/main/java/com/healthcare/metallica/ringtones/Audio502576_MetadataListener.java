package com.healthcare.metallica.ringtones;

/**
 * Passes fetched stream metadata and failures back to the owning Audio502576.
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
	       // The item captured at construction is passed on, so the info shown belongs to the item
	       // whose fetch produced it.
	       owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFailure(String url, int returnCode) {
	       // Only return codes -3 and -1 record the url; any other code leaves
	       // lastBadHtml unchanged.
	       switch (returnCode) {
	       case -3:
	       case -1:
	       owner.lastBadHtml = url;
	       break;
	       }
	}
}
