package com.mivorio.dev842139.app1061805;

import android.widget.Toast;

final class Audio617096$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio617096$19(Audio616878 audio617096)
    {
        this$0 = audio617096;
    }

    final Audio616878 this$0;
}
