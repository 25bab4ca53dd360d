/*
 * Robolectric tests of the drink editor cover choosing a named drink from the spinners, the time
 * and date pickers, free-text entry, and validation toasts. They also cover conversion from fluid
 * ounces and proof, the clear, about and up menu items, and favourites-only mode. A saved drink
 * reaches the main screen through the static AlcoholCalculatorActivity.sharedDrink, which Screens
 * resets before each test, so tests check whether that field is set after saving. The helpers
 * reveal a field through its button before typing, and pick dates relative to today.
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class EditDrinkTest extends Screens {
	/**
	 * Starts the editor with an explicit intent and no extras, as a plain new drink.
	 */
	private static ActivityController<EditDrink> editor() {
		return start(EditDrink.class, new Intent(RuntimeEnvironment.getApplication(), EditDrink.class));
	}

	private static Spinner spinner(EditDrink e, int id) {
		return (Spinner) e.findViewById(id);
	}

	/**
	 * Advancing the looper 100 ms lets the spinner's posted selection callback run, so the
	 * dependent spinners update.
	 */
	private static void select(EditDrink e, int id, int position) {
		spinner(e, id).setSelection(position);
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Each text field is revealed by a button, which is only clicked while it is still visible, so
	 * a second call on the same field skips the click.
	 */
	private static void typeIn(EditDrink e, int button, int edit, String text) {
		View b = e.findViewById(button);
		if (b.getVisibility() == View.VISIBLE)
			b.performClick();
		((EditText) e.findViewById(edit)).setText(text);
	}

	/**
	 * Date picker months are zero-based like Calendar.MONTH, so the values pass straight through.
	 * daysFromNow may be negative for past dates.
	 */
	private static void pickDate(EditDrink e, int daysFromNow) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, daysFromNow);
		e.findViewById(R.id.buttonDate).performClick();
		((DatePickerDialog) dialog()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		click(DialogInterface.BUTTON_POSITIVE);
	}

	private static void save(EditDrink e) {
		e.onOptionsItemSelected(new RoboMenuItem(R.id.save));
	}

	@Test
	public void aNameFromTheListPresetsVolumeAndStrengthAndSaveHandsTheDrinkBack() {
		profile("80");
		ActivityController<AlcoholCalculatorActivity> main = main();
		main.get().findViewById(R.id.addDrink).performLongClick();
		EditDrink e = follow(main.get(), EditDrink.class).get();
		// Spinner position 5 is Whisky, which presets both other spinners to 40, later saved as 40
		// ml and 0.4 alcohol.
		select(e, R.id.spinner1, 5);
		assertEquals("Whisky", spinner(e, R.id.spinner1).getSelectedItem());
		assertEquals("40", spinner(e, R.id.spinner2).getSelectedItem());
		assertEquals("40", spinner(e, R.id.spinner3).getSelectedItem());
		// Length spinner position 3 gives the saved drink a 15-minute drinking length.
		select(e, R.id.spinnerLength, 3);

		// updateTime(0, 0) is midnight, which reads 12:00am in the 12-hour format, possibly with a
		// leading space.
		e.findViewById(R.id.buttonTime).performClick();
		((TimePickerDialog) dialog()).updateTime(0, 0);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(text(e, R.id.buttonTime).matches(" ?12:00am"));
		// A date tomorrow is refused with the future_date toast; picking today afterwards shows
		// "today".
		pickDate(e, 1);
		assertEquals(e.getString(R.string.future_date), ShadowToast.getTextOfLatestToast());
		pickDate(e, 0);
		assertEquals("today", text(e, R.id.buttonDate));

		((CheckBox) e.findViewById(R.id.add_to_fav)).setChecked(true);
		// Pressing the name button hides the name spinner and copies its choice into the text
		// field, which is then overwritten with "Malt".
		e.findViewById(R.id.button).performClick();
		assertEquals(View.GONE, spinner(e, R.id.spinner1).getVisibility());
		assertEquals("Whisky", ((EditText) e.findViewById(R.id.nameEdit)).getText().toString());
		typeIn(e, R.id.button, R.id.nameEdit, "Malt");
		save(e);
		assertTrue(e.isFinishing());

		AlcoholCalculatorActivity a = back(main);
		Drink d = (Drink) ((android.widget.ListView) a.findViewById(R.id.drinkList)).getAdapter().getItem(0);
		assertEquals("Malt", d.getDrinkName());
		assertEquals(40f, d.getVolume(), 0.01);
		assertEquals(0.4f, d.getAlcohol(), 0.001);
		assertEquals(15, d.getDrinkingLength());
		assertEquals(0, d.getCalendar().get(Calendar.HOUR_OF_DAY));
		// Checking add_to_fav adds Malt to the three favourites a new database holds, giving 4.
		assertEquals(4, favourites().size());
	}

	@Test
	public void wrongValuesAreRefusedWithAToastAndNoDrink() {
		profile("80");
		EditDrink e = editor().get();
		// Each row holds volume, percent, length and the name of the expected toast string. For
		// example, "." fails like an empty volume, "0.0", "101" and "." are out of range for the
		// percent, and 1441 minutes is one more than a day.
		String[][] cases = {
				{"", "5", "0", "wrongVolume"}, {"0", "5", "0", "wrongVolume"}, {".", "5", "0", "wrongVolume"},
				{"500", "", "0", "wrongPercent"}, {"500", "0", "0", "wrongPercent"},
				{"500", "0.0", "0", "wrongPercentRange"}, {"500", "101", "0", "wrongPercentRange"}, {"500", ".", "0", "wrongPercentRange"},
				{"500", "5", "1441", "drinking_length_too_long"}};
		for (String[] c : cases) {
			typeIn(e, R.id.button2, R.id.volumeEdit, c[0]);
			typeIn(e, R.id.button3, R.id.percentEdit, c[1]);
			typeIn(e, R.id.button4, R.id.editLength, c[2]);
			save(e);
			int res = e.getResources().getIdentifier(c[3], "string", e.getPackageName());
			// The string name is the assert message, so a failure shows which case broke.
			assertEquals(c[3], e.getString(res), ShadowToast.getTextOfLatestToast());
		}
		// 1440 minutes is accepted, so the later toasts come from the date alone: two days back is
		// too old and two days ahead is too new.
		typeIn(e, R.id.button4, R.id.editLength, "1440");
		pickDate(e, -2);
		save(e);
		assertEquals(e.getString(R.string.drink_too_old), ShadowToast.getTextOfLatestToast());
		pickDate(e, 2);
		save(e);
		assertEquals(e.getString(R.string.drink_too_new), ShadowToast.getTextOfLatestToast());
		// No attempt produced a drink, and the editor stays open.
		assertNull(AlcoholCalculatorActivity.sharedDrink);
		assertFalse(e.isFinishing());
	}

	@Test
	public void volumesInFluidOuncesAndStrengthInProofAreStoredInMlAndPercent() {
		profile("80");
		// US fluid ounces and proof are set, and hide_save_button false makes the accept button
		// visible.
		prefs().edit().putBoolean("metric", false).putBoolean("proof", true).putBoolean("hide_save_button", false).commit();
		EditDrink e = editor().get();
		assertEquals("Volume (fl oz)", text(e, R.id.volumeText));
		assertEquals(e.getString(R.string.edit_proof), text(e, R.id.percentText));
		typeIn(e, R.id.button2, R.id.volumeEdit, "12");
		typeIn(e, R.id.button3, R.id.percentEdit, "80");
		assertEquals(View.VISIBLE, e.findViewById(R.id.acceptButton).getVisibility());
		e.findViewById(R.id.acceptButton).performClick();
		// 12 US fl oz at about 29.57 ml each is about 354.9 ml, and 80 proof is 40%, stored as
		// 0.4.
		assertEquals(354.9f, AlcoholCalculatorActivity.sharedDrink.getVolume(), 0.1);
		assertEquals(0.4f, AlcoholCalculatorActivity.sharedDrink.getAlcohol(), 0.001);

		// With imperial set, 12 imperial fl oz at about 28.41 ml each is about 341.0 ml.
		prefs().edit().putBoolean("imperial", true).commit();
		e = editor().get();
		typeIn(e, R.id.button2, R.id.volumeEdit, "12");
		save(e);
		assertEquals(341.0f, AlcoholCalculatorActivity.sharedDrink.getVolume(), 0.1);
	}

	@Test
	public void switchingToMetricWhileOpenConvertsTheTypedVolume() {
		profile("80");
		prefs().edit().putBoolean("metric", false).commit();
		ActivityController<EditDrink> c = editor();
		typeIn(c.get(), R.id.button2, R.id.volumeEdit, "11");
		// Settings is opened from the editor, metric is turned on, and the editor resumes. The
		// typed 11 fl oz becomes 325 ml (11 × 29.57 ≈ 325.3) and the label reads ml.
		c.get().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		follow(c.get(), Preferences.class);
		prefs().edit().putBoolean("metric", true).commit();
		EditDrink e = back(c);
		assertEquals("325", ((EditText) e.findViewById(R.id.volumeEdit)).getText().toString());
		assertEquals("Volume (ml)", text(e, R.id.volumeText));
	}

	@Test
	public void menuClearAboutAndUpWhichLeavesWithoutSaving() {
		profile("80");
		EditDrink e = editor().get();
		typeIn(e, R.id.button, R.id.nameEdit, "Grog");
		typeIn(e, R.id.button2, R.id.volumeEdit, "200");
		typeIn(e, R.id.button3, R.id.percentEdit, "20");
		pickDate(e, -1);
		// Clear empties the three fields and resets the date from yesterday to today.
		e.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		assertEquals("", text(e, R.id.nameEdit));
		assertEquals("", text(e, R.id.volumeEdit));
		assertEquals("", text(e, R.id.percentEdit));
		assertEquals("today", text(e, R.id.buttonDate));

		e.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		idle();
		assertEquals(e.getString(R.string.aboutText), shadowOf(dialog()).getMessage());
		// Up finishes the editor without handing a drink back.
		e.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(e.isFinishing());
		assertNull(AlcoholCalculatorActivity.sharedDrink);
	}

	@Test
	public void favouritesOnlyModeHidesTheRowsAndStoresAFavouriteOnly() {
		profile("80");
		// add_favorite_only changes the title and hides these three rows and the add-to-favourites
		// box.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), EditDrink.class).putExtra("add_favorite_only", true);
		EditDrink e = start(EditDrink.class, i).get();
		assertEquals(e.getString(R.string.favorites_title), e.getTitle().toString());
		for (int id : new int[] {R.id.tableRow4, R.id.TableRow5, R.id.TableRow6, R.id.add_to_fav})
			assertEquals(View.GONE, e.findViewById(id).getVisibility());
		typeIn(e, R.id.button, R.id.nameEdit, "Grog");
		// Saving in this mode stores only a favourite, after the three defaults at index 3, and
		// leaves sharedDrink null.
		save(e);
		assertNull(AlcoholCalculatorActivity.sharedDrink);
		assertEquals("Grog", favourites().get(3).getDrinkName());
	}
}
