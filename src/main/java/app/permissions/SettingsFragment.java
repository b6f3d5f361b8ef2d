/*
 * A settings screen built from the XML preference resource: onCreatePreferences looks up each
 * preference, hides entries by stored flags and API level, wires click listeners and starts a
 * TextToSpeech engine whose onInit callback fills the audio language and voice lists. Preference
 * edits are handled in onSharedPreferenceChanged only between onResume and onPause, where the
 * listener is registered; it requests permissions, toggles the toolbar service and night mode, and
 * reschedules verse alarms through AppSettings. The alarm time comes from a custom spinner dialog
 * on API 21 to 23 or from the system TimePickerDialog through onTimeSet. Permission results pass
 * through PermissionHelper back to onPermissionsGranted or onPermissionsDenied, with request code
 * 25 for location and 35 for phone state.
 */
package app.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import biblia.sagrada.offline.AppContextHolder;
import biblia.sagrada.offline.HomeActivity;
import biblia.sagrada.offline.R;
import biblia.sagrada.offline.activities.FavoritesActivity;
import biblia.sagrada.offline.activities.HighlightsActivity;
import biblia.sagrada.offline.activities.NotesActivity;
import biblia.sagrada.offline.activities.SubscriptionActivity;
import biblia.sagrada.offline.services.ToolbarService;

import app.fontsize.FontSizeDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import app.util.Analytics;
import app.util.AppSettings;
import app.perms.PermissionHelper;

/**
 * Acts as its own listener for preference changes, the system time picker, TTS engine start-up and
 * permission results, so all of these callbacks land on the same instance and share its fields.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, PermissionHelper.PermissionCallback {
	/**
	 * Default shared preferences, assigned in onCreatePreferences. Until then it is null, which is
	 * why onResume and onPause check it before touching the listener.
	 */
	private SharedPreferences prefs;
	private SwitchPreference locationPref;
	private SwitchPreference statePref;
	private SwitchPreference overlayPref;
	private SwitchPreference rememberPref;
	/**
	 * Holds one of the values "0", "1", "2", "-1", "0.5" or "1.5". The time picker and the change
	 * handler map these to the alarm frequencies "day", "week", "never", "half", "2days" and
	 * "2weeks".
	 */
	private ListPreference dailyVersesPref;
	private ListPreference audioLangPref;
	private ListPreference audioVoicesPref;
	private Preference dateFilterPref;
	/**
	 * Created in onCreatePreferences and again in onResume when null. It is shut down in several
	 * lifecycle callbacks and set to null only in onPause.
	 */
	private TextToSpeech tts;
	/**
	 * Alarm time as "H:MM" text, read from the "verTime" key each time the picker or the frequency
	 * handler runs.
	 */
	private String verTime;
	private Context context;
	private TimePickerDialog timePicker;
	private Dialog timeDialog;
	private Activity activity;
	/**
	 * Set once the font size dialog has been opened. onStop and onDestroy then dismiss that
	 * dialog.
	 */
	private boolean textSizeChanged;
	/**
	 * Night-mode state from settings prefs: 2 means night is on, and the change handler flips it
	 * between 1 and 2.
	 */
	private int modType;
	private final AppSettings settings = AppSettings.INSTANCE;
	private final Analytics analytics = Analytics.INSTANCE;
	/**
	 * True when at least one of AppSettings.autostartIntents resolves to an activity. It controls
	 * whether the autostart switch is visible.
	 */
	private boolean autostartAvailable = false;

	/**
	 * Fills the voice list from the TTS engine, but only on API 21+ with a live engine; otherwise
	 * the voice preference is hidden. Voices are kept when their locale text starts with the
	 * chosen language code before any "_". For example, "pt_BR" becomes "pt", which matches voices
	 * in "pt_BR" and "pt_PT". Any exception while reading voices is caught and ignored, so the
	 * list keeps whatever was collected before the failure.
	 */
	private void loadVoices() {
		if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			List<SpeechOption> speechOptions = new ArrayList<SpeechOption>();
			try {
				Set<Voice> voices = tts.getVoices();
				if (voices != null) {
					for (Voice voice : voices) {
						// The chosen language is read from preferences on every pass of the loop.
						// loadLanguages may have just stored its default there.
						String settingsLang = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.default_audio_lang));
						if (settingsLang.contains("_")) settingsLang = settingsLang.split("_")[0];
						if (voice.getLocale().toString().startsWith(settingsLang)) {
							String voiceName = voice.getName();
							// The stored value joins name, locale, quality, latency, network flag
							// and features with ";". Only the voice name is shown as the label.
							String option = voiceName + ";" + voice.getLocale() + ";" + voice.getQuality() + ";" + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";" + voice.getFeatures();
							SpeechOption speechOption = new SpeechOption(option, voiceName);
							speechOptions.add(speechOption);
						}
					}
				} else {
					// A null voice set launches the system action that installs TTS voice data. No
					// voices are listed in that case.
					Intent embedDataIntent = new Intent();
					embedDataIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
					startActivity(embedDataIntent);
				}
			} catch (Exception ex) {

			}
			// BY_LABEL ignores case. Collections.sort is stable, so options with equal labels stay
			// in the order getVoices returned them.
			Collections.sort(speechOptions, SpeechOption.BY_LABEL);

			/* Display entries */
			CharSequence[] entries = new CharSequence[speechOptions.size()];
			CharSequence[] entryValues = new CharSequence[speechOptions.size()];
			// Rewrites raw voice names into readable labels. "en-us#female_1-local" gives "en_US
			// (" plus formatLanguage("female 1 local") plus ")". "en-us-x-sfg-local" gives "en_US
			// (" plus formatLanguage("sfg local") plus ")". The "#" and "-x-" forms expect a
			// hyphen before the marker. The last check runs on the label the first two produced,
			// so it applies again whenever that label still contains a hyphen.
			for (int i = 0; i < entries.length; i++) {
				String entry = speechOptions.get(i).getLabel();
				if (entry.contains("#")) {
					String[] entryAr = entry.split("#");
					String subLang = entryAr[1].replace("_", " ").replace("-", " ");
					String mainLang = entryAr[0].split("-")[0];
					String countryCode = entryAr[0].split("-")[1];
					entry = mainLang + "_" + countryCode.toUpperCase() + " (" + settings.formatLanguage(subLang) + ")";
				}
				if (entry.contains("-x-")) {
					String[] entryAr = entry.split("-x-");
					String mainLang = entryAr[0].split("-")[0];
					String countryCode = entryAr[0].split("-")[1];
					String subLang = entryAr[1].replace("-", " ");
					entry = mainLang + "_" + countryCode.toUpperCase()+ " (" + settings.formatLanguage(subLang) + ")";
				}
				// Plain hyphenated names: "de-DE" (two parts) gives "de (" plus
				// formatLanguage("DE") plus ")", and three parts give "a_b (" plus formatLanguage
				// of the third part plus ")". Four or more parts leave the label unchanged.
				if (entry.contains("-")) {
					String[] entryAr = entry.split("-");
					if (entryAr.length == 2) entry = entryAr[0]+ " (" + settings.formatLanguage(entryAr[1]) + ")";
					else if (entryAr.length == 3) entry = entryAr[0]+ "_" + entryAr[1] + " (" + settings.formatLanguage(entryAr[2]) + ")";
				}
				entries[i] = entry;
				entryValues[i] = speechOptions.get(i).key;
			}

			/* Set preference entries */
			if (entries.length > 0) {
				audioVoicesPref.setEntries(entries);
				audioVoicesPref.setEntryValues(entryValues);
				audioVoicesPref.setEnabled(true);
			}
		} else audioVoicesPref.setVisible(false);
	}

	/**
	 * Opens a picker preset to the stored alarm time. Saving it reschedules the verse alarm at the
	 * current frequency.
	 */
	private void showTimePicker() {
		// The time to show
		verTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", settings.getDefaultTime());
		// "0:00" counts as unset and is replaced by the default time. The text is then split on
		// ":" into hour and minute, so "19:05" gives hour 19 and minute 5.
		if (verTime.equals("0:00")) verTime = settings.getDefaultTime();
		String[] timeAr = verTime.split(":");
		int minute = Integer.parseInt(timeAr[1]);
		int hour = Integer.parseInt(timeAr[0]);

		// isAndroid5 covers API 21–22, so this custom spinner dialog is used on API 21, 22
		// and 23. Every other level gets the system TimePickerDialog.
		if (isAndroid5() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			// Converts to 12-hour form for the spinners. 19 becomes 07 PM, while 12 stays "12"
			// with AM and 0 stays "00" with AM, because only hours above 12 are shifted.
			String amPm = "AM";
			if (hour>12) {
				hour = hour - 12;
				amPm = "PM";
			}
			String hourS = String.valueOf(hour);
			// Zero padding makes the text match the adapter items exactly, so getPosition can find
			// "07" or "05".
			if (hour < 10) hourS = "0" + hourS;
			String minuteS = String.valueOf(minute);
			if (minute < 10) minuteS = "0" + minuteS;

			// Hours
			List<String> hours = new ArrayList<String>();
			// Thirteen hour items, "00" through "12", so both the shifted and unshifted midnight
			// and noon values have a position.
			for (int i=0; i<=12; i++) {
				String s = Integer.toString(i);
				if (i < 10) s = "0" + s;
				hours.add(s);
			}
			ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, hours);

			// Minutes
			List<String> minutes = new ArrayList<String>();
			// Sixty minute items, "00" through "59", each padded to two digits.
			for (int i=0; i<=59; i++) {
				String s = Integer.toString(i);
				if (i < 10) s = "0" + s;
				minutes.add( s );
			}
			ArrayAdapter<String> minutesAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, minutes);

			// AM PM
			List<String> amPmL = new ArrayList<String>();
			amPmL.add("AM"); amPmL.add("PM");
			ArrayAdapter<String> amPmAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, amPmL);

			// Create dialog
			timeDialog = new Dialog(context, R.style.TimeDialog);
			timeDialog.setCancelable(true);
			LayoutInflater inflater = LayoutInflater.from(context);
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_time_picker, null);

			final Spinner hoursView = layout.findViewById(R.id.spinner_hours);
			hoursView.setAdapter(hoursAdapter);
			final Spinner minutesView = layout.findViewById(R.id.spinner_minutes);
			minutesView.setAdapter(minutesAdapter);
			final Spinner amPmView = layout.findViewById(R.id.spinner_am_pm);
			amPmView.setAdapter(amPmAdapter);

			// Presets the three spinners to the parsed time. The strings built above must match
			// adapter items exactly for these lookups to work.
			hoursView.setSelection(hoursAdapter.getPosition(hourS));
			minutesView.setSelection(minutesAdapter.getPosition(minuteS));
			amPmView.setSelection(amPmAdapter.getPosition(amPm));

			Button dismissButton = layout.findViewById(R.id.btn_dismiss);
			dismissButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					timeDialog.dismiss();
				}
			});

			Button saveButton = layout.findViewById(R.id.btn_save);
			saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int hour = Integer.parseInt(hoursView.getSelectedItem().toString());
					// For example, "07" with PM gives 19, and "12" with PM stays 12. The minute keeps
					// its padding, giving "19:05".
					if (amPmView.getSelectedItem().toString().equals("PM") && hour < 12) hour = hour + 12;
					// Every frequency but "2" (never) schedules from here. "2" just closes the
					// dialog.
					if (dailyVersesPref != null && dailyVersesPref.getValue() != null) {
						if (dailyVersesPref.getValue().equals("0")) {
							settings.scheduleAlarm(hour+":"+minutesView.getSelectedItem().toString(), context, "day", "mensaacomoda.DevorUqgte", 1, "verTime", true);
						}
						else if (dailyVersesPref.getValue().equals("1")) {
							settings.scheduleAlarm(hour+":"+minutesView.getSelectedItem().toString(), context, "week", "mensaacomoda.DevorUqgte", 1, "verTime", true);
						}
						else if (dailyVersesPref.getValue().equals("-1")) settings.scheduleAlarm(hour+":"+minutesView.getSelectedItem().toString(), context, "half", "mensaacomoda.DevorUqgte", 1, "verTime", true);
						else if (dailyVersesPref.getValue().equals("0.5")) settings.scheduleAlarm(hour+":"+minutesView.getSelectedItem().toString(), context, "2days", "mensaacomoda.DevorUqgte", 1, "verTime", true);
						else if (dailyVersesPref.getValue().equals("1.5")) settings.scheduleAlarm(hour+":"+minutesView.getSelectedItem().toString(), context, "2weeks", "mensaacomoda.DevorUqgte", 1, "verTime", true);
					}
					if (timeDialog != null) timeDialog.dismiss();
				}
			});

			timeDialog.setContentView(layout);
			// Stretches the dialog to the full window width. The window is null-checked before
			// use.
			if (timeDialog.getWindow() != null) timeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Skips showing the dialog when the host activity is gone or finishing, which avoids
			// showing a window for a dead activity.
			if (activity != null && !activity.isFinishing()) timeDialog.show();
		}
		else {
			// The system picker uses a 24-hour view with this fragment as its listener, so a
			// confirmed choice arrives in onTimeSet.
			timePicker = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
			if (activity != null && !activity.isFinishing()) timePicker.show();
		}
	}

	/**
	 * Builds the language list from every locale the JVM knows. A locale is kept only when
	 * isLanguageAvailable returns exactly LANG_AVAILABLE, which the TTS API returns when the
	 * language matches but the country or variant does not. Locales that fully match with their
	 * country return a higher code and are left out. Each entry stores Locale.toString() as its
	 * value and the capitalized display name as its label.
	 */
	private void loadLanguages() {
		List<SpeechOption> speechOptions = new ArrayList<SpeechOption>();
		Locale[] locales = Locale.getAvailableLocales();
		for (Locale locale : locales) {
			try {
				if (tts != null && tts.isLanguageAvailable(locale) == TextToSpeech.LANG_AVAILABLE) {
					// Upper-cases the first character of the display name, so "português (Brasil)"
					// becomes "Português (Brasil)". A MissingResourceException skips that locale
					// only.
					String cap = locale.getDisplayName().substring(0, 1).toUpperCase() + locale.getDisplayName().substring(1);
					SpeechOption speechOption = new SpeechOption(String.valueOf(locale), cap);
					speechOptions.add(speechOption);
				}
			} catch (MissingResourceException mre) {
			}
		}
		Collections.sort(speechOptions, SpeechOption.BY_LABEL);

		/* Display entries */
		CharSequence[] entries = new CharSequence[speechOptions.size()];
		CharSequence[] entryValues = new CharSequence[speechOptions.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = speechOptions.get(i).getLabel();
			entryValues[i] = speechOptions.get(i).key;
		}

		/* Set preference entries */
		if (entries.length > 0) {
			audioLangPref.setEntries(entries);
			audioLangPref.setEntryValues(entryValues);
			audioLangPref.setEnabled(true);
		}
		/* Set default preference */
		if (prefs.getString("pref_audio_lang", null) == null) audioLangPref.setValue(getString(R.string.default_audio_lang));
	}

	/**
	 * Stops speech and then releases the engine. The field is not cleared here, so callers that
	 * need a fresh engine must null it themselves, as onPause does.
	 */
	private void stopTts(TextToSpeech tts) {
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
	}

	/**
	 * Both bounds are inclusive.
	 */
	private static boolean isSdkInRange(int fromSdk, int toSdk) {
		return Build.VERSION.SDK_INT >= fromSdk && Build.VERSION.SDK_INT <= toSdk;
	}

	/**
	 * Android 5 is API 21 and 22. Callers check API 23 (Android 6) separately.
	 */
	private static boolean isAndroid5() {
		return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps a context already set by onAttach. getContext() is used only as a fallback.
		if (context == null)
			context = getContext();
	}

	/**
	 * Store and video items are shown only when their feature flags ("str", "vid") are enabled.
	 * The settings item is always hidden on this screen.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuCompat.setGroupDividerEnabled(menu, true);
		inflater.inflate(R.menu.settings_menu, menu);
		MenuItem settingsMenu = menu.findItem(R.id.menu_settings);
		MenuItem storeMenu = menu.findItem(R.id.menu_store);
		MenuItem videoMenu = menu.findItem(R.id.menu_video);
		if (!settings.isEnabled(context, "str")) storeMenu.setVisible(false);
		if (!settings.isEnabled(context, "vid")) videoMenu.setVisible(false);
		settingsMenu.setVisible(false);
	}

	/**
	 * Dismisses and cancels whichever time dialog was created, so neither outlives the fragment.
	 */
	@Override
	public void onDestroy() {
		/* Close audio */
		stopTts(tts);

		if (textSizeChanged) FontSizeDialog.INSTANCE.dismissDialog();

		if (timeDialog != null) {
			timeDialog.dismiss();
			timeDialog.cancel();
		}
		if (timePicker != null) {
			timePicker.dismiss();
			timePicker.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		/* Close audio */
		stopTts(tts);
		super.onDestroyView();
	}

	/**
	 * Shuts the engine down again in case onPause did not already release it.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		// context is null from here on, until onCreate, onCreatePreferences or onAttach sets it again.
		context = null;
	}

	/**
	 * Each handled item logs an analytics event and returns true. Navigation items start their
	 * activity through the activity captured in onAttach.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();

		if (itemId == R.id.menu_fav) {
			analytics.logEvent(context, "Conf menu", "Click", "Favorites");
			intent = new Intent(activity, FavoritesActivity.class);
			activity.startActivity(intent);
			return true;
		} else if (itemId == R.id.menu_notes) {
			analytics.logEvent(context, "Conf menu", "Click", "Notes");
			intent = new Intent(activity, NotesActivity.class);
			activity.startActivity(intent);
			return true;
		} else if (itemId == R.id.menu_high) {
			analytics.logEvent(context, "Conf menu", "Click", "High");
			intent = new Intent(activity, HighlightsActivity.class);
			activity.startActivity(intent);
			return true;
		} else if (itemId == R.id.menu_feedback) {
			analytics.logEvent(context, "Conf menu", "Click", "Feedback");
			// Builds a mail intent with the feedback address and a subject ending in the package
			// name. It is shown through a chooser so the user picks the mail app.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_email)});
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject) + ": " + context.getPackageName());
			emailIntent.setType("message/rfc822");
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.feedback_chooser_title)));
			return true;
		} else if (itemId == R.id.menu_store) {
			analytics.logEvent(context, "Conf menu", "Click", "Store");
			settings.openPage(context, "str");
			return true;
		} else if (itemId == R.id.menu_video) {
			analytics.logEvent(context, "Conf menu", "Click", "Video");
			settings.openPage(context, "vid");
			return true;
		} else if (itemId == R.id.menu_home) {
			analytics.logEvent(context, "Conf menu", "Click", "Home");
			intent = new Intent(activity, HomeActivity.class);
			activity.startActivity(intent);
			return true;
		} else if (itemId == R.id.menu_ads) {
			analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
			// The subscription screen opens only when both subscription config strings are
			// non-empty. The item is reported as handled either way.
			if (!context.getResources().getString(R.string.subscription_config_primary).equals("") && !context.getResources().getString(R.string.subscription_config_secondary).equals("")) {
				intent = new Intent(activity, SubscriptionActivity.class);
				activity.startActivity(intent);
				return true;
			}
			else
				return true;

		} else if (itemId == android.R.id.home) {
			// The up arrow acts as back and then falls through to the superclass handling.
			activity.onBackPressed();
			return super.onOptionsItemSelected(item);
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopTts(tts);
		// A shut-down engine can't be used again; onResume starts a new one.
		tts = null;
		// This pairs with the registration in onResume. Preference changes made while the listener is
		// unregistered are not handled.
		if (prefs != null) prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Asks for the engine with package "com.google.android.tts". onInit then rebuilds both
		// audio lists with this new engine.
		if (tts == null) tts = new TextToSpeech(AppContextHolder.getContext(), this, "com.google.android.tts");
		if (prefs != null) prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		if (textSizeChanged) FontSizeDialog.INSTANCE.dismissDialog();
	}

	/**
	 * Code 25 turns the location switch off and code 35 the phone-state switch, both in storage
	 * and in the UI. The denial toast is shown for every code.
	 */
	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		if (requestCode == 25)
		{	analytics.logEvent(context, "Permission", "Location", "Denied");
			prefs.edit().putBoolean("pref_perm_location", false).apply();
			locationPref.setChecked(false);
		}
		else if (requestCode == 35)
		{
			analytics.logEvent(context, "Permission", "State", "Denied");
			prefs.edit().putBoolean("pref_perm_state", false).apply();
			statePref.setChecked(false);
		}
		Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs the one-time setup. The order matters: context and prefs are resolved before any
	 * lookup, preferences are found before they are hidden, and the TTS engine is started last
	 * among the setup work because its onInit writes into audioLangPref and audioVoicesPref.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setHasOptionsMenu(true);
		addPreferencesFromResource(R.xml.pref);

		// Falls back to the application context holder when onAttach has not set one yet.
		if (context == null) context = AppContextHolder.getContext();

		if (getActivity() != null && getActivity().getWindow() != null) AppSettings.INSTANCE.applyWindowStyle(context, getActivity().getWindow());
		SharedPreferences sp = AppSettings.INSTANCE.getSettingsPrefs(context);
		modType = sp.getInt("modType", 1);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// fontSize, state and find come from the separate settings prefs. Their defaults are
		// parsed from string resources, so those resources must hold integers.
		int size = sp.getInt("fontSize", Integer.parseInt(context.getString(R.string.default_font_size)));
		int state = sp.getInt("state", Integer.parseInt(context.getString(R.string.default_state)));
		int find = sp.getInt("find", Integer.parseInt(context.getString(R.string.default_find)));

		locationPref = findPreference("pref_perm_location");
		statePref = findPreference("pref_perm_state");
		overlayPref = findPreference("pref_perm_overlay");
		dateFilterPref = findPreference("btnDateFilter");
		SwitchPreference autostartPref = findPreference("pref_perm_autostart");
		dailyVersesPref = findPreference("pref_daily_verses");
		audioLangPref = findPreference("pref_audio_lang");
		audioVoicesPref = findPreference("pref_audio_voices");
		rememberPref = findPreference("pref_remember");

		// Builds the scale from text. Float.parseFloat accepts the trailing "f", so size 2 gives
		// "1.2f", which is 1.2, and size 15 gives 1.15.
		String floatSize = "1." + size + "f";
		settings.setFontScale(context, getResources().getConfiguration(), Float.parseFloat(floatSize));

		// The phone-state switch starts hidden. Only a later change to pref_caller can make it
		// visible again.
		if (statePref != null) statePref.setVisible(false);

		SwitchPreference toolbarPref = findPreference("pref_toolbar");
		SwitchPreference callerPref = findPreference("pref_caller");
		SwitchPreference nightModePref = findPreference("pref_night_mode");
		// The toolbar switch is hidden when the stored toolbar flag is 0 or AppSettings reports
		// the toolbar as locked.
		if (toolbarPref != null && (sp.getInt("toolbar", Integer.parseInt(context.getString(R.string.default_toolbar))) == 0 || settings.isToolbarLocked(context))) toolbarPref.setVisible(false);
		// A stored state of 0 hides the caller switch and the overlay switch together.
		if (state == 0) {
			if (callerPref != null) callerPref.setVisible(false);
			if (overlayPref != null) overlayPref.setVisible(false);
		}

		if (modType == 2 && nightModePref != null) nightModePref.setChecked(true);
		else if (nightModePref != null) nightModePref.setChecked(false);

		/* Hide permission preferences below Android 6.0 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (locationPref != null) locationPref.setVisible(false);
			if (statePref != null) statePref.setVisible(false);
			if (overlayPref != null) overlayPref.setVisible(false);
			if (autostartPref != null) autostartPref.setVisible(false);
			PreferenceCategory permPref = findPreference("pref_permissions");
			if (permPref != null) permPref.setVisible(false);
		} else {
			// On API 23+, a stored find of 0 hides the location switch.
			if (find == 0) locationPref.setVisible(false);
		}

		// Stops at the first intent the package manager can resolve. One match is enough to show
		// the autostart switch.
		for (Intent intent : settings.autostartIntents) {
			if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
				autostartAvailable = true;
				break;
			}
		}
		if (autostartPref != null) autostartPref.setVisible(autostartAvailable);

		/* Initialize TTS */
		tts = new TextToSpeech(AppContextHolder.getContext(), this, "com.google.android.tts");

		/* Log screen */
		analytics.logScreen(activity, "Settings");

		/* Hide date filter pref if never */
		if (dateFilterPref != null && dailyVersesPref != null && dailyVersesPref.getValue() != null) {
			if (prefs.getString("verFreq", "day").equals("never")) dateFilterPref.setVisible(false);
			dateFilterPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					showTimePicker();
					return false;
				}
			});
		}

		/* Show subscription page */
		Preference subscribePref = findPreference("pref_subscribe");
		if (subscribePref != null) subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				analytics.logEvent(context, "Preferences", "Button", "Subscribe");
				Intent intent = new Intent(activity, SubscriptionActivity.class);
				startActivity(intent);
				return true;
			}
		});

		/* Font size dialog */
		Preference textSizePref = findPreference("pref_text_size");
		// Opens the shared font size dialog and marks it for dismissal in onStop and onDestroy.
		if (textSizePref != null) textSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FontSizeDialog.INSTANCE.showDialog(context, 1, 1, 1, 1, "", 7);
				textSizeChanged = true;
				return true;
			}
		});

		/* Hide perms category if all are hidden */
		if (statePref != null && !statePref.isVisible() && autostartPref != null && !autostartPref.isVisible() && locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {
			PreferenceCategory permPref = findPreference("pref_permissions");
			if (permPref != null) permPref.setVisible(false);
		}
	}

	/**
	 * The status is not checked, so both lists are rebuilt even if the engine failed to start.
	 * Languages load first because that step may store the default language that loadVoices
	 * filters by.
	 */
	@Override
	public void onInit(int status) {
		/* Append values */
		loadLanguages();
		loadVoices();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// PermissionHelper converts the raw result into onPermissionsGranted or
		// onPermissionsDenied calls on this fragment.
		PermissionHelper.handleResult(requestCode, permissions, grantResults, this);
	}

	//* On pref change *//
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Alarm, toolbar and night-mode state live in these separate settings prefs, not in the
		// default preferences that trigger this callback.
		SharedPreferences settingsPrefs = AppSettings.INSTANCE.getSettingsPrefs(AppContextHolder.getContext());

		if (sharedPreferences != null) {
			/* Location */
			if (key.equals("pref_perm_location")) {
				// Turning the switch on requests coarse location with code 25 only when it is
				// missing. Turning it off revokes nothing and only shows a toast.
				Boolean value = sharedPreferences.getBoolean("pref_perm_location", true);
				if (value) {
					if (!PermissionHelper.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) PermissionHelper.requestPermissions(settings.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
				}
				else Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_disabled_message)), Toast.LENGTH_LONG).show();
			}

			/* State */
			if (key.equals("pref_perm_state")) {
				Boolean value = sharedPreferences.getBoolean("pref_perm_state", true);
				if (value) {
                    if (!PermissionHelper.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                        PermissionHelper.requestPermissions(settings.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                    }
                }
				else Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_disabled_message)), Toast.LENGTH_LONG).show();
			}

			/* Overlay */
			if (key.equals("pref_perm_overlay")) {
				// Only turning the switch on triggers the overlay request. Whether it was granted
				// is checked in onActivityResult.
				Boolean value = sharedPreferences.getBoolean("pref_perm_overlay", true);
				if (value) {
                    settings.requestOverlayPermission(context, this);
                }
			}

			/* Autostart */
			if (key.equals("pref_perm_autostart")) {
				// Any change to this switch, on or off, opens the first resolvable autostart
				// screen and stores chinesePermission = 1.
				for (Intent intent : settings.autostartIntents) {
					if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
						startActivity(intent);

						if (settingsPrefs != null) settingsPrefs.edit().putInt("chinesePermission", 1).apply();
						break;
					}
				}
			}

			/* Toolbar */
			if (key.equals("pref_toolbar")) {
				// A running toolbar is stopped and toolbar_mode becomes 2; otherwise it is started
				// and toolbar_mode becomes 1. The logged value is the running state before any change.
				boolean enabled = settings.isToolbarRunning(context);
				if (enabled) {
					context.stopService(new Intent(context, ToolbarService.class));
					if (settingsPrefs != null) settingsPrefs.edit().putInt("toolbar_mode", 2).apply();
				}
				else {
					if (settingsPrefs != null) settingsPrefs.edit().putInt("toolbar_mode", 1).apply();
					settings.startToolbar(context);
				}
				analytics.logEvent(context, "Preferences", "Toolbar", enabled + "");
			}

			/* Remember */
			if (key.equals("pref_remember") && rememberPref != null) {
                // Switching on calls setRemember with false. Switching off schedules frequency
                // "never" under key "rememberTime" with id 3.
                if (sharedPreferences.getBoolean("pref_remember", true)) {
                    settings.setRemember(context, false);
                }
                else settings.scheduleAlarm("00:00", context, "never", "mensaacomoda.DevorUqgte", 3, "rememberTime", true);
			}

			/* Caller Id and overlay */
			if (key.equals("pref_caller")) {
				// The caller switch controls whether the phone-state and overlay switches are
				// visible.
				boolean value = sharedPreferences.getBoolean("pref_caller", true);
				if (statePref != null) statePref.setVisible(value);
				if (overlayPref != null) overlayPref.setVisible(value);
			}

			/* Night Mode */
			if (key.equals("pref_night_mode")) {
				analytics.logEvent(AppContextHolder.getContext(), "Preferences", "Action", "NightMode");
				// Flips modType between 2 and 1. Any other stored value resets to 1 with day mode.
				// The value is saved so onCreatePreferences restores the switch state on the next
				// creation.
				if (modType == 2) {
					modType = 1;
					if (settingsPrefs != null) settingsPrefs.edit().putInt("modType", modType).apply();
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
				else if (modType == 1) {
					modType = 2;
					if (settingsPrefs != null) settingsPrefs.edit().putInt("modType", modType).apply();
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				}
				else {
					modType = 1;
					if (settingsPrefs != null) settingsPrefs.edit().putInt("modType", modType).apply();
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				}
			}

			/* Voices */
			if (key.equals("pref_audio_voices") && audioVoicesPref != null) {
				// Copies the list's current value back into the same key on API 21+.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("pref_audio_voices", audioVoicesPref.getValue());
					editor.apply();
				}
			}

			/* Languages */
			if (key.equals("pref_audio_lang")) {
				// A new language changes the voice filter, so the voice list is rebuilt.
				loadVoices();
			}

			/* Daily verses */
			if (key.equals("pref_daily_verses") && dailyVersesPref != null && dailyVersesPref.getValue() != null) {
				// The time to show
				verTime = sharedPreferences.getString("verTime", settings.getDefaultTime());
				if (verTime.equals("0:00")) verTime = settings.getDefaultTime();
				String[] timeAr = verTime.split(":");
				// Hour and minute are parsed to ints and joined without padding, so "07:05" is
				// passed on as "7:5".
				int minute = Integer.parseInt(timeAr[1]);
				int hour = Integer.parseInt(timeAr[0]);

				String freq = "";
				switch (dailyVersesPref.getValue()) {
					case "0":
						analytics.logEvent(context, "Alarm", "Set", "day");
						freq = "day";
						break;
					case "1":
						analytics.logEvent(context, "Alarm", "Set", "week");
						freq = "week";
						break;
					case "2":
						analytics.logEvent(context, "Alarm", "Set", "never");
						settings.scheduleAlarm(hour + ":" + minute, context, "never", "mensaacomoda.DevorUqgte", 1, "verTime", true);
						freq = "never";
						break;
					case "-1":
						analytics.logEvent(context, "Alarm", "Set", "half");
						freq = "half";
						break;
					case "0.5":
						analytics.logEvent(context, "Alarm", "Set", "2days");
						freq = "2days";
						break;
					case "1.5":
						analytics.logEvent(context, "Alarm", "Set", "2weeks");
						freq = "2weeks";
						break;
				}

                // An unrecognized frequency leaves freq empty, which keeps the time button visible
                // and passes "" to scheduleAlarm.
                if (dateFilterPref != null) dateFilterPref.setVisible(!freq.equals("never"));
                settings.scheduleAlarm(hour + ":" + minute, context, freq, "mensaacomoda.DevorUqgte", 1, "verTime", true);
			}
		}
	}

	/**
	 * Receives the system picker's 24-hour values. The time is rebuilt without padding, so 19 and
	 * 5 become "19:5", unlike the custom dialog, which gives "19:05". Frequency "2" schedules with
	 * "never" here, while the custom dialog schedules nothing for it.
	 */
	@Override
	public void onTimeSet(TimePicker timePicker, int hour, int minute) {
		if (dailyVersesPref != null && dailyVersesPref.getValue() != null) {
			String freq = "";
			switch (dailyVersesPref.getValue()) {
				case "0":
					analytics.logEvent(context, "Alarm", "Set", "day");
					freq = "day";
					break;
				case "1":
					analytics.logEvent(context, "Alarm", "Set", "week");
					freq = "week";
					break;
				case "2":
					analytics.logEvent(context, "Alarm", "Set", "never");
					freq = "never";
					break;
				case "-1":
					analytics.logEvent(context, "Alarm", "Set", "half");
					freq = "half";
					break;
				case "0.5":
					analytics.logEvent(context, "Alarm", "Set", "2days");
					freq = "2days";
					break;
				case "1.5":
					analytics.logEvent(context, "Alarm", "Set", "2weeks");
					freq = "2weeks";
					break;
			}
			settings.scheduleAlarm(hour + ":" + minute, context, freq, "mensaacomoda.DevorUqgte", 1, "verTime", true);
		}
	}

	/**
	 * Pairs a stored value (key) with the text shown in a list (label) for the language and voice
	 * preferences.
	 */
	static class SpeechOption implements Comparable<SpeechOption> {
		private final String key;
		private final String label;

		/**
		 * Upper-cases both labels and then compares them ignoring case, so "english" and "English"
		 * compare as equal.
		 */
		public static Comparator<SpeechOption> BY_LABEL = new Comparator<SpeechOption>() {
			@Override
			public int compare(SpeechOption option1, SpeechOption option2) {
				return option1.getLabel().toUpperCase().compareToIgnoreCase(option2.getLabel().toUpperCase());
			}
		};

		SpeechOption(String key, String label) {
			this.key = key;
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		@Override
		public int compareTo(SpeechOption another) {
			return 0;
		}
	}

	/**
	 * A grant only logs an event. The switch is already on in this case.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		if (requestCode == 25) analytics.logEvent(context, "Permission", "Location", "Granted");
		else if (requestCode == 35) analytics.logEvent(context, "Permission", "State", "Granted");
	}

	/**
	 * Runs for every activity result, whatever the request code. On API 23+, when drawing over
	 * other apps is still not allowed, the overlay switch is reset to off in storage and UI and
	 * the denial toast is shown.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.canDrawOverlays(context.getApplicationContext())) {
				prefs.edit().putBoolean("pref_perm_overlay", false).apply();
				overlayPref.setChecked(false);
				Toast.makeText(context, String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Captures the context and host activity that most handlers here use. onDetach clears the
	 * context again.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		activity = getActivity();
	}
}
