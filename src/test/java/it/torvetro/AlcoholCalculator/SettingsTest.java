/*
 * Robolectric tests of the settings screens cover profile values and their effect on the estimate,
 * and conversion of weight and height when units switch. They also cover the country limit and its
 * advanced override, the language choice, the unlock code summary, the store search and taxi
 * sub-screen, and the presence of every preference key. Values are changed through the Preference
 * objects so that their change listeners run. The effects are read from SharedPreferences, toasts,
 * started intents or a newly built main screen.
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends Screens {
	private static Preferences settings() {
		return start(Preferences.class, null).get();
	}

	private static Preference find(PreferenceActivity p, String key) {
		return p.findPreference(key);
	}

	/**
	 * Stores one beer drunk 40 minutes ago and reads the estimate from a new main screen. Callers
	 * compare these strings with compareTo, which orders them like numbers while each keeps the
	 * same "0.dd‰" shape.
	 */
	private static String level() {
		store(drink("Beer", 500, 5, 40, 0));
		return text(main().get(), R.id.promile);
	}

	@Test
	public void profileValuesChangeTheEstimateAndSummariesFollowTheUnits() {
		profile("0");
		ActivityController<ProfileActivity> c = start(ProfileActivity.class, null);
		ProfileActivity p = c.get();
		// In a metric profile the summaries name kg and cm; after switching to US units and
		// resuming, they name lb and in.
		assertEquals(p.getString(R.string.weight_in_kg), find(p, "weight").getSummary());
		assertEquals(p.getString(R.string.height_summary_cm), find(p, "height").getSummary());
		((EditTextPreference) find(p, "weight")).setText("80");
		((EditTextPreference) find(p, "height")).setText("180");
		String man = level();
		((CheckBoxPreference) find(p, "is_female")).setChecked(true);
		String woman = level();
		((ListPreference) find(p, "metabolism")).setValue("0");
		String slow = level();
		((CheckBoxPreference) find(p, "has_eaten")).setChecked(true);
		String eaten = level();
		// A woman reads higher than a man, slow metabolism higher still, and having eaten lowers
		// the slow reading. The joined string is the failure message.
		assertTrue(man + " " + woman + " " + slow + " " + eaten,
				man.compareTo(woman) < 0 && woman.compareTo(slow) < 0 && eaten.compareTo(slow) < 0);

		prefs().edit().putBoolean("metric", false).commit();
		back(c);
		assertEquals(p.getString(R.string.weight_in_lb), find(p, "weight").getSummary());
		assertEquals(p.getString(R.string.height_summary_in), find(p, "height").getSummary());
		p.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(p.isFinishing());
	}

	@Test
	public void aHeightThatMakesTheWeightOverweightRaisesTheEstimate() {
		profile("120");
		String noHeight = level();
		// At 170 cm, 120 kg raises the reading over no height; a height that isn't a number gives
		// the no-height value again.
		prefs().edit().putString("height", "170").commit();
		assertTrue(noHeight.compareTo(level()) < 0);
		prefs().edit().putString("height", "tall").commit();
		assertEquals(noHeight, level());
	}

	@Test
	public void switchingUnitsConvertsWeightAndHeight() {
		profile("70");
		prefs().edit().putString("height", "180").commit();
		Preferences s = settings();
		((CheckBoxPreference) find(s, "metric")).setChecked(false);
		// Unchecking metric converts 70 kg to 154 lb (about 2.2 lb per kg) and 180 cm to 71 in
		// (180 / 2.54 ≈ 70.9), stored with one decimal. Checking it again converts back to 70.0
		// and 180.0.
		assertEquals("154.0", prefs().getString("weight", null));
		assertEquals("71.0", prefs().getString("height", null));
		assertEquals("Weight converted to 154 lb", ShadowToast.getTextOfLatestToast());
		((CheckBoxPreference) find(s, "metric")).setChecked(true);
		assertEquals("70.0", prefs().getString("weight", null));
		assertEquals("180.0", prefs().getString("height", null));
	}

	@Test
	public void theCountrySetsTheLimitUnlessAdvancedAndATypedLimitIsUsed() {
		profile("80");
		Preferences s = settings();
		((ListPreference) find(s, "country")).setValue("pl");
		// Choosing Poland sets the 0.2 limit in both the stored value and the preference text, and
		// a toast shows the new limit.
		assertEquals("0.2", prefs().getString("intox", null));
		assertEquals("0.2", ((EditTextPreference) find(s, "intox")).getText());
		assertEquals(s.getString(R.string.changedIntox) + ": 0.2\u2030", ShadowToast.getTextOfLatestToast());

		((CheckBoxPreference) find(s, "advanced")).setChecked(true);
		((EditTextPreference) find(s, "intox")).setText("1.5");
		((ListPreference) find(s, "country")).setValue("gb");
		// With advanced on, the typed 1.5 limit survives a change of country and keeps the vodka
		// reading in the drive colour.
		assertEquals("1.5", prefs().getString("intox", null));
		store(drink("Vodka", 100, 40, 30, 0));
		assertEquals(color(R.color.level_drive), color(main().get(), R.id.promile));

		((EditTextPreference) find(s, "intox")).setText("");
		((CheckBoxPreference) find(s, "advanced")).setChecked(false);
		// Clearing the typed limit and turning advanced off brings back a country limit, 0.8 here.
		assertEquals("0.8", prefs().getString("intox", null));
	}

	@Test
	public void aListedLanguageIsAppliedAndUpdateOffersTheTranslationMail() {
		profile("80");
		Preferences s = settings();
		((ListPreference) find(s, "language")).setValue("it");
		// The chosen language is applied to the base context's configuration at once, and a toast
		// says a restart is needed.
		assertEquals("it", s.getBaseContext().getResources().getConfiguration().locale.getLanguage());
		assertEquals(s.getString(R.string.restart_needed), ShadowToast.getTextOfLatestToast());

		((ListPreference) find(s, "language")).setValue("update");
		// "update" is not a language: it opens a dialog whose positive button starts a chooser
		// wrapping an ACTION_SEND intent.
		idle();
		assertEquals(s.getString(R.string.update_translations), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void theUnlockCodeShowsTheDeviceCodeAndAnInvalidCodeLeavesTheAppLocked() {
		profile("80");
		Preferences s = settings();
		String id = Settings.Secure.getString(s.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The summary ends with the device code computed from ANDROID_ID, yet a code built with it
		// still fails isValidLicense.
		assertTrue(find(s, "unlock_code").getSummary().toString().endsWith(Ad.getDeviceCode(id)));
		((EditTextPreference) find(s, "unlock_code")).setText("me@example.org/" + Ad.getDeviceCode(id));
		assertFalse(new Ad(new LinearLayout(s), s).isValidLicense(s));
	}

	@Test
	public void theStoreSearchOpensAndEveryKeyCanBeSet() {
		profile("80");
		Preferences s = settings();
		// The taxi search preference opens a store search URI, and taxi_settings opens
		// PreferencesTaxi.
		find(s, "taxi_search_app").performClick(s.getPreferenceScreen());
		assertEquals("market://search?q=taxi", shadowOf(s).getNextStartedActivity().getDataString());
		find(s, "taxi_settings").performClick(s.getPreferenceScreen());
		PreferenceActivity taxi = follow(s, PreferencesTaxi.class).get();
		PreferenceActivity profile = start(ProfileActivity.class, null).get();
		// Each key must exist on its own screen: general keys here, profile keys on
		// ProfileActivity and taxi keys on PreferencesTaxi.
		for (String key : new String[] {"metric", "imperial", "proof", "country", "advanced", "intox", "language",
				"bac_units", "retention_length", "drink_list_order", "show_max", "start_drinking_button",
				"hide_start_button", "hide_save_button", "unlock_code"})
			assertNotNull(key, find(s, key));
		for (String key : new String[] {"weight", "height", "is_female", "metabolism", "has_eaten"})
			assertNotNull(key, find(profile, key));
		for (String key : new String[] {"pref_taxi_app", "taxi_button_enable", "taxi_button_always_visible",
				"taxi_button_orig_icon"})
			assertNotNull(key, find(taxi, key));
	}
}
