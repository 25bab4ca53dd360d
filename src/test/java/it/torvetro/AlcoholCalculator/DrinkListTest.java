/*
 * Robolectric tests of the main screen's drink list cover several areas: adding a drink through
 * the add button and its favourite picker, the start-drinking timer, and how rows render in metric
 * and US units. They also cover the tap menu that deletes, edits or copies a drink, clearing the
 * list, and the retention window in storage. Each test sets a profile and stored drinks through
 * the Screens helpers, then builds the main activity and acts on views or menu items. It runs the
 * main looper so that posted work and dialogs settle, then reads back the list adapter, text
 * views, toasts or started intents.
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DrinkListTest extends Screens {
	private static ListView list(AlcoholCalculatorActivity a) {
		return (ListView) a.findViewById(R.id.drinkList);
	}

	/**
	 * Asks the adapter for a new row with a null convertView, so a row's text can be read without
	 * the list having laid it out.
	 */
	private static View row(AlcoholCalculatorActivity a, int position) {
		ListView l = list(a);
		return l.getAdapter().getView(position, null, l);
	}

	/**
	 * Clicks an entry in the latest dialog's list, then runs the looper so the choice takes
	 * effect. In the add dialog, position 0 is the first favourite; in the drink tap dialog, the
	 * tests use 0 to delete, 1 to edit and 2 to add a copy now.
	 */
	private static void pick(int position) {
		ListView l = dialog().getListView();
		shadowOf(l).performItemClick(position);
		idle();
	}

	/**
	 * The looper runs after the click because the add button answers with a dialog or a started
	 * activity.
	 */
	private static void tapAdd(AlcoholCalculatorActivity a) {
		a.findViewById(R.id.addDrink).performClick();
		idle();
	}

	@Test
	public void withoutAWeightTheAddButtonAsksForTheProfile() {
		// A weight of "0" counts as no profile, so the add button asks for the profile instead of
		// offering favourites.
		profile("0");
		AlcoholCalculatorActivity a = main().get();
		tapAdd(a);
		assertEquals(a.getString(R.string.profile_update_msg), shadowOf(dialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		// follow asserts that the positive button started ProfileActivity.
		follow(a, ProfileActivity.class);
	}

	@Test
	public void addButtonAddsAFavouriteNowAndUpdatesTheEstimate() {
		profile("80");
		AlcoholCalculatorActivity a = main().get();
		// With no drinks the peak line stays empty.
		assertEquals("", text(a, R.id.textMax));
		tapAdd(a);
		pick(0);
		assertEquals(1, list(a).getAdapter().getCount());
		Drink d = (Drink) list(a).getAdapter().getItem(0);
		// A minutesDiff of 0 means the favourite was stamped with the current time.
		assertEquals(0, Units.minutesDiff(Calendar.getInstance(), d.getCalendar()));
		assertTrue(text(a, R.id.textMax).startsWith("Peak "));
	}

	@Test
	public void editorOpensWithoutFavouritesOnLongPressAndFromTheMenu() {
		profile("80");
		// With an empty favourites list, the add button goes straight to the editor instead of
		// showing a picker.
		new DrinksStorage(RuntimeEnvironment.getApplication()).saveSavedDrinks(new ArrayList<Drink>());
		AlcoholCalculatorActivity a = main().get();
		tapAdd(a);
		follow(a, EditDrink.class);
		a.findViewById(R.id.addDrink).performLongClick();
		follow(a, EditDrink.class);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		follow(a, EditDrink.class);
		// The long-press hint is expected as the latest toast after the three ways into the
		// editor.
		assertEquals(a.getString(R.string.long_press_add_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startDrinkingRecordsTheStartAndGivesTheNextDrinkItsLength() {
		profile("80");
		// The button only becomes a start-drinking button after the activity is recreated with
		// this preference set.
		prefs().edit().putBoolean("start_drinking_button", true).commit();
		ActivityController<AlcoholCalculatorActivity> c = main();
		c.recreate();
		AlcoholCalculatorActivity a = c.get();
		Button b = (Button) a.findViewById(R.id.addDrink);
		assertEquals(a.getString(R.string.start_drinking), b.getText().toString());
		tapAdd(a);
		assertEquals("Add drink (started 0m ago)", b.getText().toString());
		// Moving the static start time back 20 minutes and letting 30 seconds pass on the looper
		// refreshes the label to "20m ago" without real waiting.
		AlcoholCalculatorActivity.drinkStartCal.add(Calendar.MINUTE, -20);
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertEquals("Add drink (started 20m ago)", b.getText().toString());

		tapAdd(a);
		pick(0);
		// The next drink takes the 20 minutes since the start as its drinking length, and the
		// start is cleared, so the button reads start again.
		assertEquals(20, ((Drink) list(a).getAdapter().getItem(0)).getDrinkingLength());
		assertEquals(a.getString(R.string.start_drinking), b.getText().toString());

		// The button is expected to be GONE once a main screen has gone through a resume with
		// hide_start_button set.
		prefs().edit().putBoolean("hide_start_button", true).commit();
		back(main());
		assertEquals(View.GONE, main().get().findViewById(R.id.addDrink).getVisibility());
	}

	@Test
	public void rowsShowTheDrinkInTheSetUnits() {
		profile("80");
		// A retention of 2 keeps the 24-hour-old beer in the list, where its time reads
		// "yesterday".
		prefs().edit().putString("retention_length", "2").commit();
		Drink old = drink("Beer", 500, 5, 24 * 60, 15);
		store(old, drink("Wine", 150, 12, 0, 0));
		AlcoholCalculatorActivity a = main().get();
		View r = row(a, 0);
		assertEquals("Beer", text(r, R.id.drinkName));
		assertEquals("500 ml", text(r, R.id.drinkVolume));
		assertEquals("5%", text(r, R.id.drinkPercent));
		// 500 ml at 5% is 25 ml of ethanol, about 20 g at roughly 0.79 g/ml.
		assertEquals("(20 g of alcohol)", text(r, R.id.drinkWeight));
		assertEquals("yesterday " + Units.calToTime(old.getCalendar(), a), text(r, R.id.drinkTime));
		// drinkDate shows the drinking length, so 15 minutes reads "15m", and it stays empty for a
		// length of 0.
		assertEquals("15m", text(r, R.id.drinkDate));
		assertEquals("", text(row(a, 1), R.id.drinkDate));

		// In US units, 500 ml is about 1.06 US pints, shown as 1.1 pt. 5% is 10 proof, and the
		// roughly 20 g is about 11 drams.
		prefs().edit().putBoolean("metric", false).putBoolean("proof", true).commit();
		a = main().get();
		r = row(a, 0);
		assertEquals("1.1 pt", text(r, R.id.drinkVolume));
		assertEquals("10 proof", text(r, R.id.drinkPercent));
		assertEquals("(11  dr of alcohol)", text(r, R.id.drinkWeight));
	}

	@Test
	public void newestFirstOrderAndATapActsOnTheTappedDrink() {
		profile("80");
		// drink_list_order true puts the newest drink at position 0, so Wine (now) comes before
		// Beer (an hour ago).
		prefs().edit().putBoolean("drink_list_order", true).commit();
		store(drink("Beer", 500, 5, 60, 0), drink("Wine", 150, 12, 0, 0));
		AlcoholCalculatorActivity a = main().get();
		assertEquals("Wine", text(row(a, 0), R.id.drinkName));
		// Tapping row 0 and then picking 0 deletes the tapped Wine, leaving Beer.
		shadowOf(list(a)).performItemClick(0);
		idle();
		pick(0);
		assertEquals(1, list(a).getAdapter().getCount());
		assertEquals("Beer", ((Drink) list(a).getAdapter().getItem(0)).getDrinkName());
	}

	@Test
	public void editingADrinkReplacesItAndAddMakesACopyNow() {
		profile("80");
		store(drink("Beer", 500, 5, 60, 0), drink("Wine", 150, 12, 30, 0));
		ActivityController<AlcoholCalculatorActivity> c = main();
		AlcoholCalculatorActivity a = c.get();
		shadowOf(list(a)).performItemClick(0);
		idle();
		// Entry 1 opens the editor filled with the tapped drink, with its volume shown as "500.0".
		pick(1);
		EditDrink ed = follow(a, EditDrink.class).get();
		EditText vol = (EditText) ed.findViewById(R.id.volumeEdit);
		assertEquals("500.0", vol.getText().toString());
		vol.setText("330");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		a = back(c);
		// Saving an edit replaces the drink, so the count stays at 2 and position 0 now holds 330
		// ml.
		assertEquals(2, list(a).getAdapter().getCount());
		assertEquals(330f, ((Drink) list(a).getAdapter().getItem(0)).getVolume(), 0.01);

		shadowOf(list(a)).performItemClick(0);
		idle();
		// Entry 2 opens the editor on a copy; saving it adds a third drink stamped with the
		// current time.
		pick(2);
		ed = follow(a, EditDrink.class).get();
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		a = back(c);
		assertEquals(3, list(a).getAdapter().getCount());
		Drink copy = (Drink) list(a).getAdapter().getItem(2);
		assertEquals("Beer", copy.getDrinkName());
		assertEquals(0, Units.minutesDiff(Calendar.getInstance(), copy.getCalendar()));

		// After switching to fluid ounces, the editor labels the volume in fl oz. Saving unchanged
		// must still store about 330 ml, so the ml-to-oz-to-ml round trip is checked within 0.1.
		prefs().edit().putBoolean("metric", false).commit();
		shadowOf(list(a)).performItemClick(0);
		idle();
		pick(1);
		ed = follow(a, EditDrink.class).get();
		assertEquals("Volume (fl oz)", text(ed, R.id.volumeText));
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save));
		assertEquals(330f, ((Drink) list(back(c)).getAdapter().getItem(0)).getVolume(), 0.1);
	}

	@Test
	public void clearAfterConfirmingEmptiesTheListAndTheEstimate() {
		profile("80");
		store(drink("Beer", 500, 5, 60, 0));
		AlcoholCalculatorActivity a = main().get();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(a).getAdapter().getCount());
		// With no drinks the reading falls to 0.00 per mille and the peak line empties.
		assertEquals("0.00\u2030", text(a, R.id.promile));
		assertEquals("", text(a, R.id.textMax));
	}

	@Test
	public void drinksAreKeptInTheDatabaseWithinTheRetentionWindow() {
		profile("80");
		// Drinks are stored under a 3-day retention, then it is narrowed to 1 day, so both the
		// 2-day-old and the 2-day-ahead drink fall outside the window and the list is empty.
		prefs().edit().putString("retention_length", "3").commit();
		store(drink("Old", 500, 5, 2 * 24 * 60, 0), drink("Ahead", 500, 5, -2 * 24 * 60, 0));
		prefs().edit().putString("retention_length", "1").commit();
		ActivityController<AlcoholCalculatorActivity> c = main();
		assertEquals(0, list(c.get()).getAdapter().getCount());
		tapAdd(c.get());
		pick(0);
		// After stopping, storage holds only the drink added now, so the out-of-window drinks were
		// not kept.
		c.pause().stop();
		List<Drink> kept = new DrinksStorage(RuntimeEnvironment.getApplication()).getDrinks();
		assertEquals(1, kept.size());
		c.restart().start().resume();
		assertEquals(1, list(c.get()).getAdapter().getCount());
	}
}
