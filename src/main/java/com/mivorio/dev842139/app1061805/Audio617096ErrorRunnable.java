/*
 * Drops dialog 3 and reports, by a long toast, that the track info could not be fetched; the
 * activity's track info fields stay as they were.
 */
package com.mivorio.dev842139.app1061805;

import android.widget.Toast;

final class Audio617096ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio617096ErrorRunnable(Audio616878 activity)
    {
        this.activity = activity;
    }

    final Audio616878 activity;
}
