/*
 * Runnable that closes the owning Audio502576's fetch dialog and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.healthcare.metallica.ringtones;

import android.widget.Toast;

final class Audio502576_TrackInfoError implements Runnable {

	final Audio502576 owner;

	Audio502576_TrackInfoError(Audio502576 audio502576) {
       owner = audio502576;
	}

	@Override
	public final void run() {
       owner.removeDialog(Audio502576.GET_TRACK_INFO_DIALOG_ID);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
