/*
 * When the track-info callback fires, it copies the AudioItem's title and description, plus
 * artist, album and year from the TrackInfo, into the owner's fields, then updates, refreshes and
 * shows dialog 2.
 */
package com.healthcare.metallica.ringtones;

/**
 * Shows the track info dialog once the track info for an {@link AudioItem}
 * has been retrieved.
 */
final class Audio502577_TrackInfoListener implements TrackInfoListener {

    final Audio502577 owner;
    
    final AudioItem data;

    Audio502577_TrackInfoListener(Audio502577 owner, AudioItem data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.trackInfoTitle = data.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = data.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshViews();
        owner.showDialog(2);
    }

}
