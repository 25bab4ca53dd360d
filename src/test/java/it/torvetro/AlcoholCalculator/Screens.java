/*
 * Shared base of the screen tests, run by Robolectric. It resets the activity's static fields
 * before each test, writes profiles and drinks straight into the default SharedPreferences and
 * DrinksStorage, starts and returns to activities through ActivityController, and reads dialogs,
 * texts and colours. Most helpers end by idling the main looper, so posted work such as dialogs
 * and refreshes has run before the caller asserts.
 */
package it.torvetro.AlcoholCalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The one shared way the tests start screens, set a profile and store drinks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
	/**
	 * The shared drink, edit index and start time live in static fields that outlive a single
	 * test, so each test starts with none of them set.
	 */
	@Before
	public void clearSharedState() {
		AlcoholCalculatorActivity.sharedDrink = null;
		AlcoholCalculatorActivity.editDrink = -1;
		AlcoholCalculatorActivity.drinkStartCal = null;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A later start with a metric profile in Germany (limit 0.5), warning already dismissed. */
	static void profile(String kg) {
		// bac_units "2" gives readings in per mille (‰), which the expected strings in the tests
		// assume.
		prefs().edit().putBoolean("firstrun", false).putString("country", "de").putString("intox", "0.5")
				.putBoolean("metric", true).putString("weight", kg).putString("bac_units", "2")
				.putBoolean("disable_warn", true).putBoolean("hide_start_button", false).commit();
	}

	static Drink drink(String name, float ml, float percent, int minutesAgo, int length) {
		Drink d = new Drink();
		d.setDrinkName(name);
		d.setVolume(ml);
		// The percent is stored as a fraction, so 5 becomes 0.05. A negative minutesAgo puts the
		// drink in the future.
		d.setAlcohol(percent / 100);
		// The metric flag is copied from the current preferences, so profile() has to be called
		// first.
		d.setMetric(prefs().getBoolean("metric", false));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -minutesAgo);
		d.setCalendar(c);
		d.setDrinkingLength(length);
		return d;
	}

	static void store(Drink... drinks) {
		// Arrays.asList gives a fixed-size view, which is copied into an ArrayList. Tests rely on
		// each call replacing what was stored, so store() with no drinks leaves none.
		new DrinksStorage(RuntimeEnvironment.getApplication()).saveDrinks(new ArrayList<Drink>(Arrays.asList(drinks)));
	}

	static <T extends Activity> ActivityController<T> start(Class<T> c, Intent i) {
		// setup() takes the activity through create, start and resume, and makes it visible.
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		idle();
		return controller;
	}

	static ActivityController<AlcoholCalculatorActivity> main() {
		return start(AlcoholCalculatorActivity.class, null);
	}

	/** Opens the screen that a started with its last startActivity. */
	static <T extends Activity> ActivityController<T> follow(Activity a, Class<T> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// getNextStartedActivity consumes the intent, so each started screen can be followed once,
		// and the assert names the expected class when another screen was opened.
		org.junit.Assert.assertEquals(c.getName(), i.getComponent().getClassName());
		return start(c, i);
	}

	/** The user comes back to a screen from one that it opened. */
	static <T extends Activity> T back(ActivityController<T> c) {
		// The full stop-and-restart cycle runs the same callbacks as leaving a screen and coming
		// back.
		c.pause().stop().restart().start().resume();
		idle();
		return c.get();
	}

	static AlertDialog dialog() {
		// Date and time picker dialogs also pass this cast, since they extend AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int color(int res) {
		// Reads the colour without a theme, for comparing with getCurrentTextColor.
		return RuntimeEnvironment.getApplication().getResources().getColor(res);
	}

	static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	static List<Drink> favourites() {
		return new DrinksStorage(RuntimeEnvironment.getApplication()).getSavedDrinks();
	}
}
