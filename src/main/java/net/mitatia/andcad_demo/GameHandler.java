/*
 * Handles messages for GameActivity: a message with code 109 calls prepareRefresh and then refresh
 * on it. Every message, including 109, is then passed on to the base Handler.
 */
package net.mitatia.andcad_demo;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler {

    final GameActivity activity;

    GameHandler(GameActivity mainactivity)
    {
        activity = mainactivity;
    }

    @Override
    public final void handleMessage(Message message)
    {
        if(message.what == 109)
        {
            activity.prepareRefresh();
            activity.refresh();
        }
        super.handleMessage(message);
    }
}
