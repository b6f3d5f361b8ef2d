/*
 * Holds app-wide helpers behind one shared INSTANCE: reading the private settings store, styling
 * the window, scaling fonts, opening stored pages, asking for permissions, starting the toolbar
 * service and scheduling repeating broadcasts. Two stores are in play: getSettingsPrefs reads the
 * file named settings, while scheduleAlarm writes its time and frequency into the default shared
 * preferences. An alarm is set or cancelled through the same PendingIntent, matched by request
 * code and action, so setting it again replaces the earlier one.
 */
package app.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import app.perms.PermissionHelper;
import biblia.sagrada.offline.R;
import biblia.sagrada.offline.services.ToolbarService;

/**
 * The app's own settings store (ints such as modType, fontSize, state, find, toolbar) and the work
 * that rests on the settings: window style, font scale, pages, permissions, toolbar and alarms.
 */
public class AppSettings {
	public static final AppSettings INSTANCE = new AppSettings();

	/** The autostart-manager screens of phone makers. */
	public final Intent[] autostartIntents = {
		component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
		component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
		component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
		component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
		component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
		component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
	};

	/**
	 * The intent carries only the component and no action, so it can start just that one activity.
	 */
	private static Intent component(String packageName, String className) {
		return new Intent().setComponent(new ComponentName(packageName, className));
	}

	public SharedPreferences getSettingsPrefs(Context context) {
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public void applyWindowStyle(Context context, Window window) {
		// The status bar color can only be set from Lollipop on; older versions keep the theme's
		// color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(ContextCompat.getColor(context, R.color.status_bar));
	}

	public void setFontScale(Context context, Configuration configuration, float scale) {
		// The caller's configuration object is changed in place and then pushed into this
		// context's resources, so text laid out afterwards uses the new scale.
		configuration.fontScale = scale;
		Resources resources = context.getResources();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	/** A page ("str", "vid") is enabled when the settings store holds its address. */
	public boolean isEnabled(Context context, String page) {
		// Only the presence of the key counts, not which address it holds.
		return getSettingsPrefs(context).getString(page, null) != null;
	}

	public void openPage(Context context, String page) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getSettingsPrefs(context).getString(page, ""))));
	}

	public PermissionHelper.Request buildPermissionRequest(Context context, Fragment fragment, int requestCode, String... permissions) {
		return new PermissionHelper.Request(fragment, requestCode, permissions);
	}

	/** The answer reaches the fragment's onActivityResult. */
	public void requestOverlayPermission(Context context, Fragment fragment) {
		// Below Android M, overlay drawing needs no runtime grant, so nothing is started. From M
		// on, the system settings page for this package opens with request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())), 0);
	}

	public boolean isToolbarLocked(Context context) {
		return getSettingsPrefs(context).getBoolean("toolbar_locked", false);
	}

	/** Whether ToolbarService runs now (getRunningServices still lists the app's own services). */
	public boolean isToolbarRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(ToolbarService.class.getName())) return true;
		}
		return false;
	}

	public void startToolbar(Context context) {
		context.startService(new Intent(context, ToolbarService.class));
	}

	public String getDefaultTime() {
		return "8:00";
	}

	/**
	 * Expects a label of at least one character, for example "pt" becomes "Pt".
	 */
	public String formatLanguage(String label) {
		return label.substring(0, 1).toUpperCase() + label.substring(1);
	}

	/** The daily reading reminder, at the default time every day. */
	public void setRemember(Context context, boolean save) {
		// Uses the fixed 8:00 time and a daily frequency. Request code 3 identifies its
		// PendingIntent, and with save the time goes under rememberTime and the frequency under
		// rememberFreq.
		scheduleAlarm(getDefaultTime(), context, "day", "mensaacomoda.DevorUqgte", 3, "rememberTime", save);
	}

	/**
	 * Repeats a broadcast of action from the next "H:M" at freq, or cancels it for any other freq.
	 * With save, time and freq are stored under key and key with Time made Freq.
	 */
	public void scheduleAlarm(String time, Context context, String freq, String action, int requestCode, String key, boolean save) {
		// The frequency key is derived from the time key, so rememberTime gives rememberFreq.
		if (save) PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, time).putString(key.replace("Time", "Freq"), freq).apply();
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(action).setPackage(context.getPackageName());
		// FLAG_UPDATE_CURRENT reuses a matching PendingIntent rather than making a second one, and
		// setPackage limits the broadcast to this app.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		long interval = interval(freq);
		// A frequency that maps to 0, such as never, cancels the alarm. Any known frequency sets
		// an RTC_WAKEUP alarm, first at the next occurrence of time and then every interval.
		if (interval == 0) alarmManager.cancel(pendingIntent);
		else alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTrigger(time, System.currentTimeMillis()), interval, pendingIntent);
	}

	/**
	 * half is 12 hours and day 24 hours; 2days, week and 2weeks are 2, 7 and 14 days. Any other
	 * name gives 0, which scheduleAlarm reads as cancel.
	 */
	static long interval(String freq) {
		switch (freq) {
			case "half": return AlarmManager.INTERVAL_HALF_DAY;
			case "day": return AlarmManager.INTERVAL_DAY;
			case "2days": return 2 * AlarmManager.INTERVAL_DAY;
			case "week": return 7 * AlarmManager.INTERVAL_DAY;
			case "2weeks": return 14 * AlarmManager.INTERVAL_DAY;
			default: return 0;
		}
	}

	/** The next moment at "H:M" after now. */
	static long nextTrigger(String time, long now) {
		// Expects H:M with both parts numeric; minutes need no zero padding, so 7:5 means 7:05.
		String[] timeAr = time.split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeAr[0]));
		calendar.set(Calendar.MINUTE, Integer.parseInt(timeAr[1]));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// A time equal to now also moves to tomorrow. At 9:30:15, 9:45 gives today at 9:45:00, but
		// 9:5 gives tomorrow at 9:05.
		if (calendar.getTimeInMillis() <= now) calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
