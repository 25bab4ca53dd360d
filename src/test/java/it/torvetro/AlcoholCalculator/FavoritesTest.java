/*
 * Robolectric tests of the favourites screen, opened from the main menu, cover several cases: the
 * three defaults a new database lists, their conversion for fluid ounces, and tapping one to add
 * it as a drink. They also cover deleting from the context menu, adding a favourite and replacing
 * one by name, and clearing the list. Results are checked both in the ListView adapter and in
 * storage through Screens.favourites().
 */
package it.torvetro.AlcoholCalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;


public class FavoritesTest extends Screens {
	/**
	 * Opens the screen the way a user does, from the main menu, and follows the started intent. It
	 * overloads Screens.favourites(), which takes no arguments and reads storage instead.
	 */
	private static ActivityController<FavoritesActivity> favourites(ActivityController<AlcoholCalculatorActivity> main) {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		return follow(main.get(), FavoritesActivity.class);
	}

	/**
	 * Reads the android.R.id.text1 label of a freshly rendered row, for example "Wine (12%, 150
	 * ml)".
	 */
	private static String row(FavoritesActivity f, int position) {
		ListView l = f.getListView();
		return ((TextView) l.getAdapter().getView(position, null, l).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void aNewDatabaseListsThreeFavouritesInTheSetUnits() {
		profile("80");
		FavoritesActivity f = favourites(main()).get();
		assertEquals(3, f.getListView().getAdapter().getCount());
		assertEquals("Liqueur (20%, 40 ml)", row(f, 0));
		assertEquals("Wine (12%, 150 ml)", row(f, 1));
		assertEquals("Vodka (40%, 50 ml)", row(f, 2));
	}

	@Test
	public void aNewDatabaseInFluidOuncesConvertsTheDefaultVolumes() {
		profile("80");
		prefs().edit().putBoolean("metric", false).commit();
		// In fluid-ounce mode, the first default is stored as 5 fl oz converted to ml.
		assertEquals(Units.ozToMl(5, false), favourites().get(0).getVolume(), 0.01);
	}

	@Test
	public void tappingAFavouriteAddsItNowWithTheStartDrinkingLength() {
		profile("80");
		ActivityController<AlcoholCalculatorActivity> main = main();
		FavoritesActivity f = favourites(main).get();
		// A start time 10 minutes ago gives the tapped Vodka at position 2 a 10-minute length. The
		// tap clears the start time and closes the screen.
		AlcoholCalculatorActivity.drinkStartCal = java.util.Calendar.getInstance();
		AlcoholCalculatorActivity.drinkStartCal.add(java.util.Calendar.MINUTE, -10);
		shadowOf(f.getListView()).performItemClick(2);
		assertTrue(f.isFinishing());
		AlcoholCalculatorActivity a = back(main);
		Drink d = (Drink) ((ListView) a.findViewById(R.id.drinkList)).getAdapter().getItem(0);
		assertEquals("Vodka", d.getDrinkName());
		assertEquals(10, d.getDrinkingLength());
		assertNull(AlcoholCalculatorActivity.drinkStartCal);
	}

	@Test
	public void deleteFromTheLongPressMenuRemovesIt() {
		profile("80");
		FavoritesActivity f = favourites(main()).get();
		// The subclass supplies the position-1 menu info that a real long press would attach, so
		// delete removes Wine and Vodka moves up.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
		f.onContextItemSelected(new RoboMenuItem(R.id.delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		assertEquals(2, f.getListView().getAdapter().getCount());
		assertEquals("Vodka (40%, 50 ml)", row(f, 1));
		assertEquals(2, favourites().size());
	}

	@Test
	public void addOpensTheFavouriteEditorAndTheSameNameReplacesTheOldOne() {
		profile("80");
		ActivityController<FavoritesActivity> c = favourites(main());
		// Saving Grog twice with different volumes leaves one Grog at 200 ml, so there are four
		// entries, not five. Its strength, never typed, shows as 5%.
		for (String volume : new String[] {"100", "200"}) {
			c.get().onOptionsItemSelected(new RoboMenuItem(R.id.add));
			EditDrink e = follow(c.get(), EditDrink.class).get();
			e.findViewById(R.id.button).performClick();
			((EditText) e.findViewById(R.id.nameEdit)).setText("Grog");
			e.findViewById(R.id.button2).performClick();
			((EditText) e.findViewById(R.id.volumeEdit)).setText(volume);
			e.onOptionsItemSelected(new RoboMenuItem(R.id.save));
			back(c);
		}
		assertEquals(4, c.get().getListView().getAdapter().getCount());
		assertEquals("Grog (5%, 200 ml)", row(c.get(), 1));
	}

	@Test
	public void clearAfterConfirmingRemovesThemAllAndUpReturns() {
		profile("80");
		FavoritesActivity f = favourites(main()).get();
		f.onOptionsItemSelected(new RoboMenuItem(R.id.clear));
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, f.getListView().getAdapter().getCount());
		assertEquals(0, favourites().size());
		// Up finishes the screen.
		f.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(f.isFinishing());
	}
}
