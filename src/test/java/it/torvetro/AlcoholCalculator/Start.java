/*
 * Resolves the launcher activity from the package manager rather than naming a class, then runs it
 * through Robolectric's full setup so the real first screen is built. It then prints the estimate
 * and its maximum, the drive and sober texts, the add button's label and one line per drink in the
 * list. It makes no assertions, so it fails only when a lookup, cast or call throws.
 */
package it.torvetro.AlcoholCalculator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): launches the manifest's launcher activity inside Robolectric as
 * Android would (create, start, resume) and prints what its main screen shows.
 * Run alone with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("BAC:    " + text(a, R.id.promile) + "  " + text(a, R.id.textMax));
		System.out.println("Drive:  " + text(a, R.id.driveText));
		System.out.println("Sober:  " + text(a, R.id.soberText));
		System.out.println("Button: " + ((Button) a.findViewById(R.id.addDrink)).getText());
		ListView list = (ListView) a.findViewById(R.id.drinkList);
		// Each row is read back from the list's adapter and cast to Drink, so every item it holds
		// must be a Drink.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Drink d = (Drink) list.getAdapter().getItem(i);
			System.out.println("Drink:  " + d.toListItemString(false, a));
		}
	}

	/**
	 * Casts the found view to TextView, so the id must name a text view in the current layout.
	 */
	private static CharSequence text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText();
	}
}
