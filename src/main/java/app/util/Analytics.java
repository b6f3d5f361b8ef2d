/*
 * Writes each event as one info line "category / action / label", and each screen as "Screen: "
 * and its name, to the Android log under the Analytics tag.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Events and screens, one log line each; there is no analytics server here. */
public class Analytics {
	public static final Analytics INSTANCE = new Analytics();
	private static final String TAG = "Analytics";

	public void logEvent(Context context, String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}

	public void logScreen(Activity activity, String screen) {
		Log.i(TAG, "Screen: " + screen);
	}
}
