/*
 * Checks the taxi button on the main screen and the taxi settings screen. It fakes installed apps
 * in Robolectric's shadow package manager with install and pushes the estimate to the limit with
 * overTheLimit. It switches behaviour by writing keys such as "pref_taxi_app", "country" and the
 * taxi_button flags straight into preferences. The tests then assert on the button's visibility
 * and drawable, the toast, the dialog, the started intents and the value stored under
 * "pref_taxi_app".
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class TaxiTest extends Screens {
	/**
	 * One shared drawable is the icon of every faked app, so assertSame can prove the button shows
	 * the chosen app's own icon object.
	 */
	private static final Drawable CAB_ICON = new ColorDrawable(Color.YELLOW);

	/**
	 * Registers a package with a plain label and a Main activity carrying a MAIN/LAUNCHER filter,
	 * so launcher queries list it and it has a launch target.
	 */
	private static void install(String pkg, String label, boolean system) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// A system app gets FLAG_SYSTEM, and the app list test expects such packages to be left
		// out.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(pm).installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
		shadowOf(pm).setApplicationIcon(pkg, CAB_ICON);
	}

	private static ImageButton taxi(AlcoholCalculatorActivity a) {
		return (ImageButton) a.findViewById(R.id.taxiButton);
	}

	/**
	 * Stores the weight profile and two beers; the first test shows this is enough to reach the
	 * limit and reveal the button.
	 */
	private static AlcoholCalculatorActivity overTheLimit() {
		profile("80");
		store(drink("Beer", 500, 5, 60, 0), drink("Beer", 500, 5, 0, 0));
		return main().get();
	}

	@Test
	public void theButtonShowsWithItsHintOnceTheEstimateReachesTheLimit() {
		profile("80");
		// With only the profile set, the button stays GONE.
		assertEquals(View.GONE, taxi(main().get()).getVisibility());
		AlcoholCalculatorActivity a = overTheLimit();
		assertEquals(View.VISIBLE, taxi(a).getVisibility());
		assertEquals(a.getString(R.string.take_a_taxi_hint), ShadowToast.getTextOfLatestToast());
		// No "pref_taxi_app" is set here, so the button falls back to the bundled taxi drawable.
		assertEquals(R.drawable.taxi, shadowOf(taxi(a).getDrawable()).getCreatedFromResId());

		// Turning taxi_button_enable off hides the button even though the stored drinks are over
		// the limit.
		prefs().edit().putBoolean("taxi_button_enable", false).commit();
		assertEquals(View.GONE, taxi(main().get()).getVisibility());
		prefs().edit().putBoolean("taxi_button_enable", true).putBoolean("taxi_button_always_visible", true).commit();
		// With the drinks cleared, only taxi_button_always_visible can keep the button shown.
		store();
		assertEquals(View.VISIBLE, taxi(main().get()).getVisibility());
	}

	@Test
	public void theButtonShowsTheChosenAppsIconAndLaunchesIt() {
		install("com.example.cab", "Cab", false);
		prefs().edit().putString("pref_taxi_app", "com.example.cab").commit();
		AlcoholCalculatorActivity a = overTheLimit();
		assertSame(CAB_ICON, taxi(a).getDrawable());
		taxi(a).performClick();
		assertEquals("com.example.cab", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		// A long click opens the taxi settings instead of the app.
		taxi(a).performLongClick();
		follow(a, PreferencesTaxi.class);
	}

	@Test
	public void aMissingAppOpensTheTaxiSettingsAndInPolandFirstTheRecommendation() {
		AlcoholCalculatorActivity a = overTheLimit();
		taxi(a).performClick();
		follow(a, PreferencesTaxi.class);

		// The chosen package is never installed, so with country "pl" the first click stores
		// "com.taxity" and shows the recommendation; the later click shows it again, and its
		// positive button opens the store page.
		prefs().edit().putString("country", "pl").commit();
		taxi(a).performClick();
		idle();
		assertEquals("com.taxity", prefs().getString("pref_taxi_app", null));
		assertEquals(a.getString(R.string.recommend_taxi_app_description), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_NEGATIVE);
		follow(a, PreferencesTaxi.class);
		taxi(a).performClick();
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.taxity", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void theAppListPutsTaxiAppsFirstAndStoresThePick() {
		install("com.example.notes", "Notes", false);
		install("com.example.city", "City Taxi", false);
		install("com.android.phone", "Phone", true);
		prefs().edit().putString("pref_taxi_app", "com.example.city").commit();
		PreferencesTaxi t = start(PreferencesTaxi.class, null).get();
		AppSelectorPreference apps = (AppSelectorPreference) t.findPreference("pref_taxi_app");
		// The taxi-labelled app, which is also the stored pick, heads both arrays.
		assertEquals("City Taxi", apps.getEntries()[0]);
		assertEquals("com.example.city", apps.getEntryValues()[0]);
		assertFalse(java.util.Arrays.asList(apps.getEntryValues()).contains("com.android.phone"));

		apps.performClick(t.getPreferenceScreen());
		idle();
		ListView list = ((AlertDialog) apps.getDialog()).getListView();
		ListAdapter adapter = list.getAdapter();
		View first = adapter.getView(0, null, list);
		assertEquals("City Taxi", ((TextView) first.findViewById(R.id.list_app_name)).getText());
		assertTrue(((RadioButton) first.findViewById(R.id.list_app_check)).isChecked());
		int notes = java.util.Arrays.asList(apps.getEntryValues()).indexOf("com.example.notes");
		// Passing the first row back as convertView checks that a recycled row is rebound and its
		// radio button cleared for a different app.
		View row = adapter.getView(notes, first, list);
		assertFalse(((RadioButton) row.findViewById(R.id.list_app_check)).isChecked());
		// Picking a row stores its package and closes the dialog.
		row.performClick();
		idle();
		assertEquals("com.example.notes", prefs().getString("pref_taxi_app", null));
		assertFalse(apps.getDialog() != null && apps.getDialog().isShowing());

		t.findPreference("taxi_search_app").performClick(t.getPreferenceScreen());
		assertEquals("market://search?q=taxi", shadowOf(t).getNextStartedActivity().getDataString());
		// The home item finishes the settings screen.
		t.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(t.isFinishing());
	}
}
