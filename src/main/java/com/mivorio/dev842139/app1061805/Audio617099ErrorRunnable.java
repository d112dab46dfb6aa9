/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev842139.app1061805;

import android.widget.Toast;

final class Audio617099ErrorRunnable implements Runnable {
	final Audio617099 activity;

	Audio617099ErrorRunnable(Audio617099 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
