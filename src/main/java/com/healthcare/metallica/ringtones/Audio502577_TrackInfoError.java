package com.healthcare.metallica.ringtones;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells the user that the track
 * info could not be retrieved.
 */
final class Audio502577_TrackInfoError implements Runnable {

    final Audio502577 owner;

    Audio502577_TrackInfoError(Audio502577 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only the progress dialog is closed; the info dialog, 2, is not shown and
        // showingTrackInfo stays unchanged.
        owner.removeDialog(3);
        // The toast uses the owner activity as its context and stays up for the long duration.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
