/*
 * Callback for receivers of ValueEvent updates, which UpdateRunnable delivers.
 */
package net.mitatia.andcad_demo;

public interface Listener {

	public void onUpdate(ValueEvent event);

}
