/*
 * Runs a render loop on its own thread. Each pass locks the game holder's canvas, advances a frame
 * clock while holding the holder's lock, calls Game.drawScene and posts the canvas. startDrawing
 * may be called only once per instance, since a Thread cannot be restarted. stopDrawing clears the
 * volatile running flag that the loop checks and interrupts the thread.
 */
package net.mitatia.andcad_demo;

import android.graphics.Canvas;
import android.os.SystemClock;

final class DrawThread extends Thread
{
	private Game game;
	public volatile boolean running;
	public boolean started;

	public DrawThread(Game game)
	{
		this.game = game;
		this.running = false;
	}

	public final void startDrawing()
	{
		this.started = true;
		this.running = true;
		start();
	}

	public final void stopDrawing()
	{
		this.started = false;
		this.running = false;
		interrupt();
	}

	public final void run()
	{
		long time = SystemClock.uptimeMillis();
		while (this.running)
		{
			Canvas canvas = null;
			try
			{
				canvas = this.game.holder.lockCanvas(null);
				synchronized (this.game.holder)
				{
                      // If the clock lags by 130 ms it takes 4 steps and ends 160 ms past its old
                      // value; a larger lag is made up by at most 200 ms per pass.
                      int frames = 0;
                        //advance the frame clock in 40 ms steps, at most 5 at a time
                        while ((SystemClock.uptimeMillis() > time) && (frames < 5)) {
                      		time += 40L;
                            frames++;
                        }

                    this.game.drawScene(canvas);
				}
			}
			finally
			{
				// Only a canvas actually obtained is posted back, and it is posted even when
				// drawScene throws.
				if (canvas != null)
					this.game.holder.unlockCanvasAndPost(canvas);
			}
		}
	}
}
