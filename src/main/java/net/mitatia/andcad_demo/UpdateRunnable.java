/*
 * Runnable that wraps text in a ValueEvent whose source is this runnable. It passes the event to
 * each Listener in game.listeners, in list order. The listener count is read once, before the
 * loop.
 */
package net.mitatia.andcad_demo;

final class UpdateRunnable implements Runnable {
	final Game game;
	final String text;

	UpdateRunnable(final Game game, final String text) {
		this.game = game;
		this.text = text;
	}

	@Override
	public final void run() {
		final ValueEvent event = new ValueEvent(this, text);
		if (game.listeners.size() > 0) {
			final int cntListeners = game.listeners.size();
			for (int cnt = 0; cnt < cntListeners; cnt++) {
				((Listener) game.listeners.get(cnt)).onUpdate(event);
			}
		}
	}

}
