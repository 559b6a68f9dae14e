/*
 * Run as a Runnable, it fills the owner's track-info fields from the AudioItem alone, blanks
 * artist, album, year and shoutcast, and then redraws and shows dialog 2.
 */
package com.healthcare.metallica.ringtones;

/**
 * Shows the track info dialog with only the {@link AudioItem}'s own title and
 * description.
 */
final class Audio502577_ItemInfoFallback implements Runnable {

    final Audio502577 owner;
    
    final AudioItem data;

    Audio502577_ItemInfoFallback(Audio502577 owner, AudioItem data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgress();
        owner.trackInfoTitle = data.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = data.description;
        // Every field is set first, so updateTrackInfo and refreshViews see the new values.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshViews();
        owner.showDialog(2);
    }

}
