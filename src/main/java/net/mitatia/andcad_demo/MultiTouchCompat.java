/*
 * Reads per-pointer coordinates and pointer-action constants from MotionEvent through reflection.
 * The static block looks up the indexed getX and getY and the three action fields once. If any
 * lookup fails, supportsMultiTouch is false. getX and getY call the cached methods and return -1
 * when support is missing or the call throws.
 */
package net.mitatia.andcad_demo;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public final class MultiTouchCompat {

	private static Method getXMethod;
	private static Method getYMethod;
	/**
	 * These three constants hold -1 until the static block reads the platform values.
	 */
	public static int actionMask = -1;
	public static int actionPointerDown = -1;
	public static int actionPointerUp = -1;
	public static boolean supportsMultiTouch;

	// Set up the reflection mechanisms for multi-touch compatibility
	static {
		try {
			getXMethod = MotionEvent.class.getMethod("getX", int.class);
			getYMethod = MotionEvent.class.getMethod("getY", int.class);
			// The fields are read in this order, so a failure partway through leaves the later
			// constants at -1 while the earlier ones are already set.
			actionPointerDown = MotionEvent.class.getField("ACTION_POINTER_DOWN").getInt(null);
			actionPointerUp = MotionEvent.class.getField("ACTION_POINTER_UP").getInt(null);
			actionMask = MotionEvent.class.getField("ACTION_MASK").getInt(null);
			supportsMultiTouch = true;
		} catch (final NoSuchMethodException e) {
			supportsMultiTouch = false;
		} catch (final NoSuchFieldException e) {
			supportsMultiTouch = false;
		} catch (final IllegalArgumentException e) {
			supportsMultiTouch = false;
		} catch (final SecurityException e) {
			supportsMultiTouch = false;
		} catch (final IllegalAccessException e) {
			supportsMultiTouch = false;
		}
	}

	/**
	 * A result of -1 can't be told apart from a real coordinate of -1, so supportsMultiTouch is
	 * the flag that shows whether support exists.
	 */
	public static float getX(final MotionEvent event, final int index) {
		float ret = -1;
		if (supportsMultiTouch) {
			ret = readX(event, index);
		}
		return ret;
	}

	public static float getY(final MotionEvent event, final int index) {
		float ret = -1;
		if (supportsMultiTouch) {
			ret = readY(event, index);
		}
		return ret;
	}

	private static float readX(final MotionEvent event, final int index) {
		float ret = -1;
		try {
			// invoke returns the float boxed, and it is turned back into a float through its
			// string form; any failure leaves ret at -1.
			ret = Float.valueOf(getXMethod.invoke(event, index).toString());
		} catch (final Exception e) {}
		return ret;
	}

	private static float readY(final MotionEvent event, final int index) {
		float ret = -1;
		try {
			ret = Float.valueOf(getYMethod.invoke(event, index).toString());
		} catch (final Exception e) {}
		return ret;
	}

}
