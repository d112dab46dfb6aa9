/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the owner
 * as the Context.
 */
package com.mivorio.dev842139.app1061805;

import android.widget.Toast;

final class Audio617102ToastRunnable implements Runnable {

    final Audio617099 owner;

    Audio617102ToastRunnable(Audio617099 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
