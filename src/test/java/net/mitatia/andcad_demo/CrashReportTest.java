/*
 * Robolectric tests of the crash path. crash() starts the program, draws a line with taps, calls
 * CrashHandler directly and returns its single notification, which the other tests use to open
 * ErrorLog. They check the stored trace and the recovery offer that restores the line on the next
 * start. They also check the preview text and that both Cancel and Send clear the notification.
 */
package net.mitatia.andcad_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * The default handler present when the test was made; end puts it back so later tests do not
     * inherit the test handlers.
     */
    private final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
    private GameActivity activity;

    /** Starts the program with a harmless handler behind CrashHandler, draws a line and crashes. */
    private Notification crash() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        activity = Start.start();
        Touch.choose(activity, 3, R.drawable.tool_line);
        Touch.tap(activity, 10, 20);
        Touch.tap(activity, 110, 60);
        // Calls the handler directly instead of throwing, so the test thread goes on to inspect
        // the result.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("broken tool"));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The crash notification is expected under id 1.
        return shadowOf(nm).getNotification(1);
    }

    /** ErrorLog as the notification opens it. */
    private ErrorLog openErrorLog(Notification note) {
        // The intent the notification's PendingIntent would start, read through its Robolectric
        // shadow.
        Intent intent = shadowOf(note.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(ErrorLog.class, intent).setup().get();
    }

    @After
    public void end() {
        Start.end(activity);
        Thread.setDefaultUncaughtExceptionHandler(old);
    }

    @Test
    public void crashStoresTraceAndNextStartOpensTheRecoveredDrawing() throws InterruptedException {
        crash();
        // The trace is stored under STACKTRACE in the ERROR_LOGGER preferences.
        String trace = activity.getSharedPreferences("ERROR_LOGGER", Context.MODE_PRIVATE).getString("STACKTRACE", "");
        assertTrue(trace.startsWith("java.lang.IllegalStateException: broken tool"));
        assertTrue(Prefs.isRecoveryFileAvailable(activity));
        // The first session ends before a new one starts, as after a real crash.
        Start.end(activity);

        activity = Start.start();
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recovery", shadowOf(offer).getTitle().toString());
        // Open runs the recovery load, and idle lets the queued work run.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Touch.idle();
        Start.surface(activity);
        // Joins every thread named AndCADBackground, so its work is done before the shapes are
        // counted.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("AndCADBackground")) t.join();
        }
        Touch.idle();
        assertEquals(1, activity.game.drawing.getShapeCount());
        Shape line = activity.game.drawing.getShape(0);
        // The recovered line has the same end points as the taps made before the crash.
        assertEquals("10.0,20.0 110.0,60.0", line.xs[0] + "," + line.ys[0] + " " + line.xs[1] + "," + line.ys[1]);
    }

    @Test
    public void errorLogPreviewShowsDeviceAndTrace() {
        ErrorLog log = openErrorLog(crash());
        log.findViewById(R.id.btnPreview).performClick();
        Intent next = shadowOf(log).getNextStartedActivity();
        assertEquals(R.layout.error_log_preview, next.getIntExtra("LAYOUT_ID", 0));
        ErrorLog preview = Robolectric.buildActivity(ErrorLog.class, next).setup().get();
        String text = ((TextView) preview.findViewById(R.id.txtPreview)).getText().toString();
        // The preview starts with manufacturer, model and Android release, then a blank line, then
        // the trace.
        assertTrue(text.startsWith(Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE
                + "\n\njava.lang.IllegalStateException: broken tool"));
    }

    @Test
    public void cancelClearsTheNotification() {
        ErrorLog log = openErrorLog(crash());
        log.findViewById(R.id.btnCancel).performClick();
        NotificationManager nm = (NotificationManager) log.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(log.isFinishing());
    }

    @Test
    public void sendPostsOffTheUiThreadThenClearsTheNotification() throws InterruptedException {
        ErrorLog log = openErrorLog(crash());
        log.findViewById(R.id.btnSend).performClick();
        // The click returns before the report is out: the UI thread may not use the network
        assertFalse(log.isFinishing());
        // Lets the background send finish, after which the notification is gone and ErrorLog
        // finishes.
        Start.finishBackgroundWork();
        NotificationManager nm = (NotificationManager) log.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertTrue(log.isFinishing());
    }
}
