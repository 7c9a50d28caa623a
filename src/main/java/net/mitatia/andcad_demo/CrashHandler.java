/*
 * Singleton default uncaught-exception handler for the app. install remembers the handler that was
 * in place before and the context, then puts this object in its place. When any thread dies,
 * uncaughtException stores the stack trace in a private preference store and posts a notification
 * that opens ErrorLog. It then asks the Game given to setGame to save recovery data, records
 * through Prefs whether that worked, and passes the exception on to the earlier handler. install
 * must run before any crash, since uncaughtException uses the context and the saved handler
 * without checking them.
 */
package net.mitatia.andcad_demo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler instance;
	private Context context;
	private Game game;
	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static CrashHandler getInstance(){
		if(instance == null)
			instance = new CrashHandler();
		return instance;
	}
	public final void install(Context context){
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		this.context = context;
	}
	public final void setGame(Game game){
		this.game = game;
	}
	@Override
	public final void uncaughtException(Thread t, Throwable e){
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		
		SharedPreferences.Editor prefs = context.getSharedPreferences("ERROR_LOGGER", Context.MODE_PRIVATE).edit();
		prefs.putString("STACKTRACE", stacktrace);
		// commit writes synchronously, so the trace is stored before the earlier handler below
		// takes over.
		prefs.commit();
		
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, ErrorLog.class);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		Notification note = new Notification.Builder(context).setSmallIcon(R.drawable.error).setTicker("AndCAD has encountered an error").setWhen(System.currentTimeMillis())
				.setContentTitle("AndCAD Error").setContentText("Click to submit error log to developer").setContentIntent(pending).build();
		// Auto-cancel removes the notice once it is tapped; id 1 is also the id that
		// ErrorLogButtonListener cancels.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(1, note);
		
		// Stays false when no game was registered, so Prefs records that there is no recovery
		// file.
		boolean recoveryAvailable = false;
		if(game != null)
			recoveryAvailable = game.saveRecovery();
		
		Prefs.saveRecoveryFileAvailable(context, recoveryAvailable);
		
		// Handing the exception to the handler that was installed earlier lets it still see the
		// crash after the report is saved.
		defaultHandler.uncaughtException(t, e);
	}
}
