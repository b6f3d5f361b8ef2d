package androidx.appcompat.app;

/** Stand-in: the short name under which SettingsFragment calls AppCompatDelegate. */
public class g_2 {
	public static void N(int mode) { AppCompatDelegate.setDefaultNightMode(mode); }
}
