/*
 * Listener that closes the owning Audio502576's fetch dialog and progress, copies title and
 * description from the AudioItem plus artist, album and year from the TrackInfo, then updates
 * views and shows the track-info dialog.
 */
package com.healthcare.metallica.ringtones;

final class Audio502576_TrackInfoListener implements TrackInfoListener {

	final Audio502576 owner;
	final AudioItem item;

	Audio502576_TrackInfoListener(Audio502576 audio502576, AudioItem item) {
	       owner = audio502576;
	       this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	       owner.removeDialog(Audio502576.GET_TRACK_INFO_DIALOG_ID);
	       owner.dismissProgress();
	       owner.trackTitle = item.title;
	       // A null trackInfo still shows the dialog, with artist, album and year blank.
	       if (trackInfo != null) {
	               owner.trackArtist = trackInfo.artist;
	               owner.trackAlbum = trackInfo.album;
	               owner.trackYear = trackInfo.year;
	       } else {
	               owner.trackArtist = "";
	               owner.trackAlbum = "";
	               owner.trackYear = "";
	       }
	       owner.trackShoutcast = "";
	       owner.trackDescription = item.description;
	       owner.updateTrackInfo();
	       owner.showingTrackInfo = true;
	       owner.refreshViews();
	       owner.showDialog(Audio502576.TRACK_INFO_DIALOG_ID);
	}
}
