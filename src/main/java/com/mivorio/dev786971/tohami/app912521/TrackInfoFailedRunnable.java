/*
 * Runs on failure: drops dialog 3 and shows a long toast with the unable-to-get-track-info text.
 */
package com.mivorio.dev786971.tohami.app912521;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio481275 owner;

	TrackInfoFailedRunnable(Audio481275 owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
