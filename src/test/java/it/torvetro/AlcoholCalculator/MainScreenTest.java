/*
 * Robolectric tests of the main screen cover first-run defaults from the SIM or locale country and
 * the warning dialog. They also cover the blood-alcohol estimate with its colours, peak line, and
 * drive and sober times, plus the unit of the reading and its 30-second refresh. The remaining
 * tests cover the upper cap, a weight that isn't a number, and the ad banner. Times and some
 * digits depend on the clock when a test runs, so those texts are matched with patterns.
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


public class MainScreenTest extends Screens {
	@Test
	public void firstStartTakesDefaultsFromTheSimCountryAndLaterStartsOnlyFillGaps() {
		// The TelephonyManager shadow supplies the SIM country. No profile() call is made, so the
		// first start takes its defaults from "us".
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
		main();
		assertEquals("us", prefs().getString("country", null));
		assertEquals("0.8", prefs().getString("intox", null));
		assertFalse(prefs().getBoolean("metric", true));
		// Weight "0" is the no-profile value that other tests use to trigger the profile prompt.
		assertEquals("0", prefs().getString("weight", null));
		assertEquals("1", prefs().getString("bac_units", null));

		// A later start refills only the removed intox and keeps the stored weight and metric
		// choice.
		prefs().edit().remove("intox").putString("weight", "180").putBoolean("metric", true).commit();
		main();
		assertEquals("0.8", prefs().getString("intox", null));
		assertEquals("180", prefs().getString("weight", null));
		assertTrue(prefs().getBoolean("metric", false));
	}

	@Test
	@Config(qualifiers = "en-rUS")
	public void withoutTelephonyTheLocaleCountryIsUsed() {
		// With the locale set to en-rUS by the qualifier and null passed as the last argument,
		// resetToDefaultIfNeeded still arrives at the US defaults.
		new DefaultPreferences(RuntimeEnvironment.getApplication(), prefs(), null).resetToDefaultIfNeeded();
		assertEquals("us", prefs().getString("country", null));
		assertEquals("0.8", prefs().getString("intox", null));
		assertFalse(prefs().getBoolean("metric", true));
	}

	@Test
	public void warningShowsUntilAcceptedAndStaysClosedWhenRecreated() {
		// Without profile(), disable_warn is unset, so the warning dialog shows on start.
		ActivityController<AlcoholCalculatorActivity> c = main();
		assertTrue(dialog().isShowing());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog().isShowing());
		// After accepting, recreating the activity must neither show the dialog again nor finish
		// it.
		c.recreate();
		idle();
		assertFalse(dialog().isShowing());
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void declineClosesTheAppAndDontShowAgainKeepsTheWarningAway() {
		ActivityController<AlcoholCalculatorActivity> c = main();
		// Declining finishes the activity.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(c.get().isFinishing());

		main();
		((CheckBox) dialog().findViewById(R.id.dontshowagain)).setChecked(true);
		// Accepting with dontshowagain ticked keeps the dialog away on the next start.
		click(DialogInterface.BUTTON_POSITIVE);
		main();
		assertFalse(dialog().isShowing());
	}

	/**
	 * Matches a clock time in 12- or 24-hour form with an optional leading space, for example
	 * "9:05pm" or " 21:05".
	 */
	private static final String TIME = " ?\\d{1,2}:\\d\\d(am|pm)?";

	@Test
	public void estimateForTwoBeersAnHourApart() {
		// With the 0.5 limit from profile(), the current 0.2x reading gets level_drive, while the
		// 0.53 peak, above the limit, gets level_intox.
		profile("80");
		store(drink("Beer", 500, 5, 60, 0), drink("Beer", 500, 5, 0, 0));
		Activity a = main().get();
		assertTrue(text(a, R.id.promile).matches("0\\.2\\d\u2030"));
		assertEquals(color(R.color.level_drive), color(a, R.id.promile));
		assertTrue(text(a, R.id.textMax).matches("Peak 0\\.53\u2030 in \\d+ min at " + TIME));
		assertEquals(color(R.color.level_intox), color(a, R.id.textMax));
		assertTrue(text(a, R.id.driveText).matches(TIME));
		assertTrue(text(a, R.id.soberText).matches(TIME));

		// show_max swaps the lines: the large reading shows the peak and its colour, and the small
		// line shows the current level.
		prefs().edit().putBoolean("show_max", true).commit();
		a = main().get();
		assertEquals("0.53\u2030", text(a, R.id.promile));
		assertEquals(color(R.color.level_intox), color(a, R.id.promile));
		assertTrue(text(a, R.id.textMax).matches("Now 0\\.2\\d\u2030, peak in \\d+ min at " + TIME));
	}

	@Test
	public void peakThatHasPassedAndSoberLevel() {
		profile("80");
		store(drink("Wine", 150, 12, 90, 0));
		Activity a = main().get();
		// One wine 90 minutes ago has already peaked, so the line says how long ago, and driving
		// is possible now.
		assertTrue(text(a, R.id.textMax).matches("Peak 0\\.2\\d\u2030 was \\d+ min ago at " + TIME));
		assertEquals("now", text(a, R.id.driveText));
		assertEquals(color(R.color.level_drive), color(a, R.id.promile));

		// Vodka drunk now puts the peak ahead again; the taxi button stays hidden.
		store(drink("Vodka", 100, 40, 150, 0), drink("Vodka", 20, 40, 0, 0));
		a = main().get();
		assertTrue(text(a, R.id.textMax).matches("Peak 0\\.\\d\\d\u2030 in \\d+ min at " + TIME));
		assertEquals(View.GONE, a.findViewById(R.id.taxiButton).getVisibility());

		// store() with no drinks empties storage, giving 0.00 in the sober colour and "now".
		store();
		a = main().get();
		assertEquals("0.00\u2030", text(a, R.id.promile));
		assertEquals(color(R.color.level_sober), color(a, R.id.promile));
		assertEquals("now", text(a, R.id.soberText));
	}

	@Test
	public void unitsFollowBacUnitsAndTheScreenRefreshesEvery30Seconds() {
		profile("80");
		store(drink("Vodka", 50, 40, 60, 0));
		Activity a = main().get();
		String perMille = text(a, R.id.promile);
		assertTrue(perMille.matches("0\\.\\d\\d\u2030"));
		// Keeps the first four characters, so "0.23‰" becomes 0.23.
		float level = Float.parseFloat(perMille.substring(0, 4));

		// bac_units "1" shows percent (0.23‰ reads "0.023%"), and "3" shows per ten thousand
		// ("2.3‱"). Each change shows only after the looper advances 30 seconds.
		prefs().edit().putString("bac_units", "1").commit();
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(String.format("%.3f%%", level / 10), text(a, R.id.promile));
		prefs().edit().putString("bac_units", "3").commit();
		ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(String.format("%.1f\u2031", level * 10), text(a, R.id.promile));
	}

	@Test
	public void drinkingFarTooMuchHitsTheCap() {
		// Twelve 100 ml vodkas at 40% for a 50 kg woman, all drunk now and shown as the peak, give
		// the capped "8.00+ ‰", with "?!" and "?" for the drive and sober times.
		profile("50");
		prefs().edit().putBoolean("is_female", true).commit();
		prefs().edit().putBoolean("show_max", true).commit();
		Drink[] vodkas = new Drink[12];
		for (int i = 0; i < vodkas.length; i++)
			vodkas[i] = drink("Vodka", 100, 40, 0, 0);
		store(vodkas);
		Activity a = main().get();
		assertEquals("8.00+ \u2030", text(a, R.id.promile));
		assertEquals("?!", text(a, R.id.driveText));
		assertEquals("?", text(a, R.id.soberText));
		assertEquals(a.getString(R.string.drank_too_much), text(a, R.id.textMax));
	}

	@Test
	public void aWeightThatIsNoNumberIsRefused() {
		// A weight that doesn't parse gives the incorrect_weight_format toast and a zero reading.
		profile("eighty");
		store(drink("Beer", 500, 5, 30, 0));
		Activity a = main().get();
		assertEquals(a.getString(R.string.incorrect_weight_format), ShadowToast.getTextOfLatestToast());
		assertEquals("0.00\u2030", text(a, R.id.promile));
	}

	@Test
	public void adBannerShowsAfterTwoResumesWithDrinksAndNoCodeUnlocksIt() {
		profile("80");
		// The stored unlock code doesn't unlock the app, so ads still show.
		prefs().edit().putString("unlock_code", "me@example.org/123456").commit();
		store(drink("Beer", 500, 5, 30, 0));
		ActivityController<AlcoholCalculatorActivity> c = main();
		// The adView container holds the AdView as its first child. It is GONE after the first
		// resume and VISIBLE after the second.
		View banner = ((LinearLayout) c.get().findViewById(R.id.adView)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		assertEquals(View.GONE, banner.getVisibility());
		back(c);
		assertEquals(View.VISIBLE, banner.getVisibility());
	}
}
