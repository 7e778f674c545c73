package com.valtavel.read.assalehine;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports with a long toast that track info could not be obtained.
 */
final class Audio222084$19 implements Runnable {

	final Audio222084 owner;

	Audio222084$19(Audio222084 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
