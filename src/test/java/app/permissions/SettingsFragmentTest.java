/*
 * Drives the settings screen through Robolectric. Each test opens SettingsActivity, takes the
 * SettingsFragment it placed under android.R.id.content, clicks preferences or menu items, and
 * checks the effects through shadows of the activity, application, alarm manager, speech engine
 * and dialogs. Two stores are checked: store is the settings file read by AppSettings, and prefs
 * holds the default preferences where switches and alarm times land. Values needed at startup are
 * committed before open so the fragment sees them when created.
 */
package app.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Menu;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.AppSettings;
import biblia.sagrada.offline.R;
import biblia.sagrada.offline.activities.FavoritesActivity;
import biblia.sagrada.offline.activities.HighlightsActivity;
import biblia.sagrada.offline.activities.NotesActivity;
import biblia.sagrada.offline.activities.SettingsActivity;
import biblia.sagrada.offline.activities.SubscriptionActivity;
import biblia.sagrada.offline.HomeActivity;
import biblia.sagrada.offline.services.ToolbarService;

/** What the settings screen does, each case through SettingsActivity and the real fragment. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences store = AppSettings.INSTANCE.getSettingsPrefs(app);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<SettingsActivity> controller;
	private SettingsFragment fragment;

	private void open() {
		// setup runs create, start and resume and makes the activity visible, so the fragment, its
		// preferences and the options menu all exist when a test begins.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		fragment = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private <T extends Preference> T pref(String key) {
		return fragment.findPreference(key);
	}

	private ShadowActivity activity() {
		return shadowOf(controller.get());
	}

	private String started() {
		// Each call takes the next queued intent, so successive calls return successive started
		// screens in order.
		return activity().getNextStartedActivity().getComponent().getClassName();
	}

	private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		// Only alarms still set are listed; a cancelled alarm no longer appears.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	@Test
	public void openHidesSwitchesFromTheStoreAndAppliesIt() {
		// commit writes synchronously before open. 0 for state, find and toolbar must hide their
		// switches, modType 2 means night mode on, and fontSize 5 must become a font scale of 1.5.
		store.edit().putInt("state", 0).putInt("find", 0).putInt("toolbar", 0).putInt("modType", 2).putInt("fontSize", 5).commit();
		open();
		for (String key : new String[] {"pref_perm_location", "pref_perm_state", "pref_perm_overlay", "pref_perm_autostart", "pref_permissions", "pref_caller", "pref_toolbar"}) {
			assertFalse(key, pref(key).isVisible());
		}
		assertTrue(((SwitchPreference) pref("pref_night_mode")).isChecked());
		assertEquals(1.5f, fragment.getResources().getConfiguration().fontScale, 0.001f);
		assertEquals(app.getColor(R.color.status_bar), controller.get().getWindow().getStatusBarColor());
	}

	@Test
	public void menuShowsEnabledPagesAndStartsItsScreens() {
		// Only str holds an address, so the store item shows and the video item stays hidden.
		store.edit().putString("str", "https://example.com/store").commit();
		open();
		Menu menu = activity().getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_store).isVisible());
		assertFalse(menu.findItem(R.id.menu_video).isVisible());
		assertFalse(menu.findItem(R.id.menu_settings).isVisible());
		int[] items = {R.id.menu_fav, R.id.menu_notes, R.id.menu_high, R.id.menu_home, R.id.menu_ads};
		Class<?>[] screens = {FavoritesActivity.class, NotesActivity.class, HighlightsActivity.class, HomeActivity.class, SubscriptionActivity.class};
		// clickMenuItem returns whether the item was handled; each item must start its own screen,
		// in the listed order.
		for (int i = 0; i < items.length; i++) {
			assertTrue(activity().clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), started());
		}
		activity().clickMenuItem(R.id.menu_store);
		assertEquals("https://example.com/store", activity().getNextStartedActivity().getDataString());
		activity().clickMenuItem(R.id.menu_feedback);
		// The feedback item starts a chooser, and the send intent with the address is wrapped in
		// its EXTRA_INTENT.
		Intent send = activity().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {app.getString(R.string.feedback_email)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The up arrow must finish the activity.
		activity().clickMenuItem(android.R.id.home);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void permissionSwitchesAskAndADenialTurnsThemOff() {
		open();
		pref("pref_perm_location").performClick();
		ShadowActivity.PermissionsRequest request = activity().getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
		// The answer goes to the activity, which forwards it to the fragment that asked. A denial
		// must uncheck the switch, store false and show the denied message.
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertFalse(((SwitchPreference) pref("pref_perm_location")).isChecked());
		assertFalse(prefs.getBoolean("pref_perm_location", true));
		assertEquals(app.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());

		pref("pref_perm_state").performClick();
		request = activity().getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
		// The activity sees the fragment's code with extra bits above it; the low 16 bits are the
		// code the fragment used, 35.
		assertEquals(35, request.requestCode & 0xffff);
		// The shadow grant lets the later grant check pass, so the second click finds the
		// permission held and must show the disabled message.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(((SwitchPreference) pref("pref_perm_state")).isChecked());
		pref("pref_perm_state").performClick();
		assertEquals(app.getString(R.string.permission_disabled_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void overlaySwitchIsTurnedOffWithoutTheGrant() {
		open();
		pref("pref_perm_overlay").performClick();
		ShadowActivity.IntentForResult request = activity().getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
		// Result code 0 is RESULT_CANCELED; with no overlay grant in place, the switch must turn
		// off.
		activity().receiveResult(request.intent, 0, null);
		assertFalse(((SwitchPreference) pref("pref_perm_overlay")).isChecked());
	}

	@Test
	public void callerSwitchShowsAndHidesPhoneStateAndOverlay() {
		open();
		// The first click hides the overlay switch; the second must show both the phone-state and
		// overlay switches again.
		pref("pref_caller").performClick();
		assertFalse(pref("pref_perm_overlay").isVisible());
		pref("pref_caller").performClick();
		assertTrue(pref("pref_perm_state").isVisible());
		assertTrue(pref("pref_perm_overlay").isVisible());
	}

	@Test
	public void autostartSwitchOpensTheScreenThatResolves() {
		// Registering one of the listed screens makes its intent resolve, which must show the
		// autostart switch. The click must start that screen and store chinesePermission 1.
		ComponentName screen = AppSettings.INSTANCE.autostartIntents[2].getComponent();
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
		open();
		assertTrue(pref("pref_perm_autostart").isVisible());
		pref("pref_perm_autostart").performClick();
		assertEquals(screen.getClassName(), started());
		assertEquals(1, store.getInt("chinesePermission", 0));
	}

	@Test
	public void toolbarSwitchStartsAndStopsTheService() {
		open();
		// Starting the toolbar must store toolbar_mode 1.
		pref("pref_toolbar").performClick();
		assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(1, store.getInt("toolbar_mode", 0));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ToolbarService.class);
		// Listing the service as running makes isToolbarRunning true, so the next click must stop
		// it and store toolbar_mode 2.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		pref("pref_toolbar").performClick();
		assertEquals(ToolbarService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(2, store.getInt("toolbar_mode", 0));
	}

	@Test
	public void rememberSwitchSetsAndCancelsTheReminder() {
		open();
		// The first click sets the daily reminder. The second cancels it and stores never under
		// rememberFreq, the key derived from rememberTime.
		pref("pref_remember").performClick();
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
		pref("pref_remember").performClick();
		assertTrue(alarms().isEmpty());
		assertEquals("never", prefs.getString("rememberFreq", null));
	}

	@Test
	public void nightModeSwitchFlipsModType() {
		open();
		pref("pref_night_mode").performClick();
		assertEquals(2, store.getInt("modType", 0));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		pref("pref_night_mode").performClick();
		assertEquals(1, store.getInt("modType", 0));
		assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
		// The default night mode is static, so it is reset here to keep it from reaching later
		// tests.
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}

	@Test
	public void speechListsFillOnceTheEngineStartsAndFollowTheLanguage() {
		ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
		// name.substring(3, 5) gives each voice's country, pt or br, which Locale turns into PT or
		// BR.
		for (String name : new String[] {"pt-pt#female_1-local", "pt-br-x-afs-local", "pt-br-abc", "pt-br", "pt-br-a-b"}) {
			ShadowTextToSpeech.addVoice(new Voice(name, new Locale("pt", name.substring(3, 5)), 300, 200, false, Collections.<String>emptySet()));
		}
		ShadowTextToSpeech.addVoice(new Voice("en-us-x-iol-local", Locale.US, 300, 200, false, Collections.<String>emptySet()));
		open();
		// The engine's start is simulated here; the language and voice lists must fill on SUCCESS.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ListPreference languages = pref("pref_audio_lang");
		ListPreference voices = pref("pref_audio_voices");
		assertTrue(languages.isEnabled() && voices.isEnabled());
		assertTrue(languages.findIndexOfValue("pt_PT") >= 0);
		// The language list must default to pt_BR, the locale made available above.
		assertEquals("pt_BR", languages.getValue());
		// Only the pt voices are listed, each under its display label, in this order; the English
		// voice is absent.
		assertArrayEquals(new CharSequence[] {"pt (Br)", "pt-br-a-b", "pt_br (Abc)", "pt_BR (Afs local)", "pt_PT (Female 1 local)"}, voices.getEntries());
		// Pausing and resuming must keep the same engine alive.
		controller.pause().resume();
		assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		// Choosing en_US must refill the voices with the English voice alone.
		languages.setValue("en_US");
		assertArrayEquals(new CharSequence[] {"en_US (Iol local)"}, voices.getEntries());
	}

	@Test
	public void dailyVerseFrequencySetsReplacesOrCancelsTheAlarm() {
		open();
		((ListPreference) pref("pref_daily_verses")).setValue("1");
		// Choice 1 must set a weekly alarm, -1 must replace it with a half-day one, and 2 must
		// cancel it and hide the time button.
		assertEquals(7 * AlarmManager.INTERVAL_DAY, alarms().get(0).interval);
		((ListPreference) pref("pref_daily_verses")).setValue("-1");
		assertEquals(1, alarms().size());
		assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms().get(0).interval);
		((ListPreference) pref("pref_daily_verses")).setValue("2");
		assertTrue(alarms().isEmpty());
		assertFalse(pref("btnDateFilter").isVisible());
		// Reopening must keep the time button hidden, so the choice has to be restored from stored
		// preferences.
		open();
		assertFalse(pref("btnDateFilter").isVisible());
	}

	@Test
	public void pickedVerseTimeSchedulesAtTheCurrentFrequency() {
		open();
		pref("btnDateFilter").performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The time must be stored as 7:5 with no padding, and the alarm must repeat daily at 7:05.
		picker.updateTime(7, 5);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		assertEquals("7:5", prefs.getString("verTime", null));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar trigger = Calendar.getInstance();
		trigger.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(7, trigger.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, trigger.get(Calendar.MINUTE));
	}

	@Test
	public void subscribeItemOpensTheSubscriptionScreen() {
		open();
		pref("pref_subscribe").performClick();
		assertEquals(SubscriptionActivity.class.getName(), started());
	}

	@Test
	public void textSizeDialogStoresTheChoiceAndClosesWithTheScreen() {
		open();
		pref("pref_text_size").performClick();
		// Item 3 must store fontSize 3 and apply a scale of 1.3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(3, store.getInt("fontSize", 0));
		assertEquals(1.3f, fragment.getResources().getConfiguration().fontScale, 0.001f);
		pref("pref_text_size").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Stopping the screen must close the open dialog.
		controller.pause().stop();
		assertFalse(dialog.isShowing());
	}
}
