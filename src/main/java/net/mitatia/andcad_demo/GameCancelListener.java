package net.mitatia.andcad_demo;

import android.content.DialogInterface;

final class GameCancelListener implements DialogInterface.OnCancelListener {

    final GameActivity activity;

    GameCancelListener(GameActivity mainactivity)
    {
        activity = mainactivity;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        activity.finish();
    }
}
