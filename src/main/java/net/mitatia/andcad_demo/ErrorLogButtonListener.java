/*
 * Click handler for the buttons of the error-report screen, chosen by view id. Close only finishes
 * the activity. Cancel also removes notification 1, which CrashHandler posted. Preview opens a new
 * ErrorLog with the stored trace and the preview layout. Send reads the message and email fields
 * and the device details held by the activity. It posts them as a UTF-8 form on a background
 * thread, then cancels the notification and finishes the activity on the UI thread.
 */
package net.mitatia.andcad_demo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

final class ErrorLogButtonListener implements View.OnClickListener {
	final ErrorLog activity;

	ErrorLogButtonListener(final ErrorLog activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
		if (v.getId() == R.id.btnClose) {
			activity.finish();
		} else if (v.getId() == R.id.btnCancel) {
			final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 1 matches the notification posted by CrashHandler, so the crash notice goes away
			// along with the screen.
			nm.cancel(1);
			activity.finish();
		} else if (v.getId() == R.id.btnPreview) {
			final Intent i = new Intent(activity.getBaseContext(), ErrorLog.class);
			i.putExtra("STACKTRACE", activity.stackTrace);
			// The new activity gets both the trace and the id of the preview layout as extras.
			i.putExtra("LAYOUT_ID", R.layout.error_log_preview);
			activity.startActivity(i);
		} else if (v.getId() == R.id.btnSend) {
			final EditText message = activity.findViewById(R.id.txtMessage);
			final EditText email = activity.findViewById(R.id.txtEmail);

			// The field text is read here on the UI thread, because the background thread below
			// must not touch views; the lambda captures only these final strings.
			final String strMessage = message.getText().toString();
			final String strEmail = email.getText().toString();
			final Context context = activity.getBaseContext();
			final String strManufacturer = activity.manufacturer;
			final String strModel = activity.model;
			final String strVersion = activity.androidVersion;
			final String strStacktrace = activity.stackTrace;

			// The report goes out on its own thread, as the UI thread may not use the network;
			// the screen closes on the UI thread once it is done
			new Thread(() -> {
				final HttpClient httpclient = new DefaultHttpClient();
				try {
					final HttpPost httppost = new HttpPost("https://www.crash-reports.example/android/crash_report.php");
					final List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					pairs.add(new BasicNameValuePair("mfg", strManufacturer));
					pairs.add(new BasicNameValuePair("model", strModel));
					pairs.add(new BasicNameValuePair("version", strVersion));
					pairs.add(new BasicNameValuePair("stack", strStacktrace));
					pairs.add(new BasicNameValuePair("userinfo", strMessage));
					pairs.add(new BasicNameValuePair("email", strEmail));
					// The application value joins the app name and version string resources with a
					// single space.
					pairs.add(new BasicNameValuePair("application", context.getResources().getString(R.string.appName) + " " + context.getResources().getString(R.string.version)));
					pairs.add(new BasicNameValuePair("s3CR3t", "YOUR_SECRET_HERE"));
					final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, HTTP.UTF_8);
					httppost.setEntity(entity);
					// The response isn't examined, and whether the request succeeds or throws,
					// control goes on to the shutdown and the closing steps below.
					httpclient.execute(httppost);
				} catch (final ClientProtocolException e) {

				} catch (final IOException e) {

				}
				// Shutting down the connection manager releases the client's connections before
				// the thread ends.
				httpclient.getConnectionManager().shutdown();
				activity.runOnUiThread(() -> {
					final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(1);
					activity.finish();
				});
			}, "AndCADBackground").start();
		}
	}

}
