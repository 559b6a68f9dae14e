/*
 * Runnable that closes the owning Audio502576's fetch dialog and progress, then shows the
 * track-info dialog filled only from the AudioItem.
 */
package com.healthcare.metallica.ringtones;

final class Audio502576_ItemInfoFallback implements Runnable {

	final Audio502576 owner;
	final AudioItem item;

	Audio502576_ItemInfoFallback(Audio502576 audio502576, AudioItem item) {
       owner = audio502576;
       this.item = item;
	}

	@Override
	public final void run() {
       owner.removeDialog(Audio502576.GET_TRACK_INFO_DIALOG_ID);
       owner.dismissProgress();
       owner.refreshViews();
       // Artist, album, year and shoutcast are blanked before updateTrackInfo reads them.
       owner.trackTitle = item.title;
       owner.trackArtist = "";
       owner.trackAlbum = "";
       owner.trackYear = "";
       owner.trackShoutcast = "";
       owner.trackDescription = item.description;
       owner.updateTrackInfo();
       owner.showingTrackInfo = true;
       owner.showDialog(Audio502576.TRACK_INFO_DIALOG_ID);
	}
}
