package androidx.core.view;

import android.view.Menu;

/** Stand-in: the short name under which SettingsFragment calls MenuCompat. */
public class y_2 {
	public static void a(Menu menu, boolean enabled) { MenuCompat.setGroupDividerEnabled(menu, enabled); }
}
