/*
 * Main screen of an alcohol calculator: it holds the list of drinks and simulates blood alcohol
 * one minute at a time. From that it estimates the current and peak level, when driving is allowed
 * again and when the drinker will be sober, then shows these with colours set by thresholds.
 * Drinks are reloaded from DrinksStorage in onStart and saved in onStop. Edits go out to EditDrink
 * through the static sharedDrink and editDrink fields, and onResume merges them back. While the
 * activity is started, a Runnable posted every 30 seconds reruns the simulation and refreshes the
 * add button and the taxi button; preferences control units, list order, warnings and which
 * buttons are visible.
 */
package it.torvetro.AlcoholCalculator;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the periodic refresher (run) and as the click and long-click handler of the add-drink
 * button.
 */
public class AlcoholCalculatorActivity extends Activity implements Runnable,View.OnLongClickListener,View.OnClickListener {

	/**
	 * Shared with d_adapter, so every change needs notifyDataSetChanged or invalidateViews; after
	 * each insert it is re-sorted by Drink's natural order.
	 */
	private List<Drink> drinks;
	/**
	 * Handoff slot for EditDrink: when it is non-null, onResume appends it to drinks and then sets
	 * it back to null.
	 */
	public static Drink sharedDrink = null;
	/**
	 * Index in drinks of the entry that sharedDrink replaces; -1 means the returned drink is added
	 * as a new one.
	 */
	public static int editDrink = -1;
	/**
	 * Cap on the simulated level: the simulation loop stops once the peak reaches it, and the
	 * display then shows "+ " and the too-much messages.
	 */
	private static float MAX_PROMILLE = 8;
	private DrinkAdapter d_adapter;
	private ListView drinkList;
	/**
	 * Cached so onResume can tell when the metric preference has changed and push the new value
	 * into each drink.
	 */
	private Boolean metric;
	private SharedPreferences preferences;
	private AlertDialog actionDialog;
	private AlertDialog warningDialog;
	private DrinksStorage drinksStorage;
	/**
	 * Index into drinks, not into the list rows; the item click listener converts between the two
	 * when the order is descending.
	 */
	private int currentPosition;
	final private char promille_char = '\u2030';
	final private char basispoint_char = '\u2031';
	/**
	 * Peak level from the latest updatePermilles run; updateTaxiButton compares it with
	 * allowedAlc.
	 */
	private float promille = 0;
	/**
	 * True between onStart and onStop; run() reposts itself only while this holds.
	 */
	private Boolean updating = false;
	/**
	 * Stays null when the run counter is 0, so tryDisplayAd is skipped on that launch.
	 */
	private Ad ad = null;
	private Profile profile;
	private String driveTime;
	private String soberTime;
	/**
	 * Set when the warning is accepted so onResume stops showing it; it survives rotation through
	 * the instance bundle.
	 */
	private Boolean showedWarningDialog = false;

	/**
	 * Time the start-drinking button was pressed; non-null means a timed drink is in progress, and
	 * it is saved in the bundle as epoch millis.
	 */
	static public Calendar drinkStartCal = null;

	/**
	 * Legal limit, re-read from preferences at the start of each updatePermilles run.
	 */
	private float allowedAlc; 
	/**
	 * Threshold at or below which a level counts as sober, both for the simulation's stop
	 * condition and for colorLabel.
	 */
	private float soberAlc;

	/**
	 * Applies the saved language before setContentView, so the layout is inflated after the
	 * language update has been made.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Preferences.updateLanguage(getApplicationContext(), preferences.getString("language", "default"));

		/* Set the main layout of the activity to main.xml */ 
		setContentView(R.layout.main);

		// Set the default values specified in the xml file
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		// A launch without the firstrun flag and with fewer than three recorded runs jumps to 3,
		// so a fresh install stores 4; with firstrun set and 0 runs the value stays 0 and no ad
		// view is built.
		int runs = preferences.getInt("number_of_runs", 0);

		if (!(preferences.getBoolean("firstrun", false)) && (runs < 3))
			runs = 3;

		final SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("number_of_runs", runs + 1);
		editor.commit();

		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DefaultPreferences dp = new DefaultPreferences(getApplicationContext(), preferences, tm);
		dp.resetToDefaultIfNeeded();

		/* set up the ad banner */
		if (runs > 0) {
			final LinearLayout adLayout = (LinearLayout)findViewById(R.id.adView);
			ad = new Ad(adLayout, this);
		}

		Button addDrink = (Button)findViewById(R.id.addDrink);
		addDrink.setOnClickListener(this);
		addDrink.setOnLongClickListener(this);

		// This local shadows the field but reads the same default preferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		metric = preferences.getBoolean("metric", false);

		/* Find the ListView resource. */              
		drinkList = (ListView)findViewById(R.id.drinkList);

		drinks = new ArrayList<Drink>();

		d_adapter = new DrinkAdapter(this, drinks);
		d_adapter.setDescending(preferences.getBoolean("drink_list_order", false));
		drinkList.setAdapter(d_adapter);

		// The item order matters: the dialog listener treats index 0 as delete, 1 as edit and
		// anything else as add-a-copy.
		CharSequence[] items = {getApplicationContext().getString(R.string.delete),
				getApplicationContext().getString(R.string.edit),
				getApplicationContext().getString(R.string.add)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					removeItem(currentPosition);
					updateTaxiButton();
				} else if (item == 1) {
					// Edit hands the list's own Drink object to EditDrink, with editDrink set so
					// onResume removes the old entry at that index.
					editDrink = currentPosition;
					sharedDrink = drinks.get(currentPosition);
					Intent i = new Intent(AlcoholCalculatorActivity.this, EditDrink.class);
					startActivity(i);
					updateTaxiButton();
				} else {
					// Add-a-copy stamps a copy of the tapped drink with the current time;
					// editDrink stays -1, so onResume appends it as a new drink.
					sharedDrink = new Drink(drinks.get(currentPosition));
					Calendar c = Calendar.getInstance();
					sharedDrink.setCalendar(c);

					Intent i = new Intent(AlcoholCalculatorActivity.this, EditDrink.class);
					startActivity(i);
					updateTaxiButton();
				}
			}
		});


		Context mContext = getApplicationContext();
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes the warning dialog's body and holds the dontshowagain
		// checkbox wired up below.
		View layout = inflater.inflate(R.layout.license_dialog, (ViewGroup)findViewById(R.id.dialog_root));

		actionDialog = builder.create();

		AlertDialog.Builder warningBuilder = new AlertDialog.Builder(this);
		warningBuilder.setMessage(getString(R.string.warning))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.decline), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Declining writes disable_warn false and closes the activity, so the warning
				// comes back on the next launch.
				final SharedPreferences.Editor e = preferences.edit();
				e.putBoolean("disable_warn", false);
				e.commit();
				finish();
			}
		})
		.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				showedWarningDialog = true;
			}
		}).setView(layout);

		warningDialog = warningBuilder.create();

		final CheckBox dontshowagain = (CheckBox)layout.findViewById(R.id.dontshowagain);
		dontshowagain.setOnCheckedChangeListener (new CheckBox.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Only checking the box writes to preferences; unchecking it later leaves
				// disable_warn true.
				if (isChecked) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					final SharedPreferences.Editor e = preferences.edit();
					e.putBoolean("disable_warn", true);
					e.commit();
				}

			}
		});


		/* Show the action dialog for the tapped drink. */
		drinkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (actionDialog != null) {
					// With descending order the rows are reversed; for example with 5 drinks, row
					// 0 maps to index 4.
					if (!preferences.getBoolean("drink_list_order", false)) {
						currentPosition = position;
					} else {
						currentPosition = drinks.size() - position - 1;
					}

					actionDialog.show();
				}                
			}
		});

		// Must exist before updatePermilles, which reads the metabolism, the liquid volume and the
		// eaten flag from it.
		profile = new Profile(preferences);

		updatePermilles();

		// A stored value of 0 means no timed drink was running.
		if (savedInstanceState != null) {
			long millis = savedInstanceState.getLong("start_time", 0);

			if (millis > 0) {
				drinkStartCal = Calendar.getInstance();
				drinkStartCal.setTimeInMillis(millis);
			}
		}

		updateButtonText();
		updateTaxiButton();

		ImageButton taxiButton = (ImageButton)findViewById(R.id.taxiButton);
		taxiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				callTaxi();
			}
		});
		taxiButton.setLongClickable(true);

		taxiButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				Intent i = new Intent(AlcoholCalculatorActivity.this, PreferencesTaxi.class);
				startActivity(i);

				return true;
			}
		});

		updateTaxiButton();

		// migrate hide_start_button
		if (getSdkInt() >= Build.VERSION_CODES.HONEYCOMB &&
				!preferences.contains("hide_start_button") && !preferences.getBoolean("start_drinking_button", false)) {
			SharedPreferences.Editor startEditor = preferences.edit();
			startEditor.putBoolean("hide_start_button", true);
			startEditor.commit();
		}

		// Created last, but before onStart, which reads drinks from it.
		drinksStorage = new DrinksStorage(getApplicationContext());
	}

	/**
	 * Uses the configured taxi app's own icon when taxi_button_orig_icon is on and the package is
	 * installed; an empty package or NameNotFoundException falls back to the bundled taxi
	 * drawable. An empty package with country "pl" first stores a fixed default package.
	 */
	private void setTaxiButtonIcon() {
		ImageButton taxiButton = (ImageButton)findViewById(R.id.taxiButton);

		String taxi_app_package = preferences.getString("pref_taxi_app", "");

		if ("".equals(taxi_app_package) && "pl".equals(preferences.getString("country", ""))) {
			taxi_app_package = "com.taxity";
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_taxi_app", taxi_app_package);
			editor.commit();
		}

		boolean icon_set = false;

		if (preferences.getBoolean("taxi_button_orig_icon", true) && !"".equals(taxi_app_package)) {
			try {
				Drawable icon = getPackageManager().getApplicationIcon(taxi_app_package);
				taxiButton.setImageDrawable(icon);
				icon_set = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		if (!icon_set) {
			taxiButton.setImageDrawable(getResources().getDrawable(R.drawable.taxi));
		}
	}

	/**
	 * Hidden when the feature is disabled; shown always when always_visible is set; otherwise
	 * shown only while the estimated peak is at or above the limit. The hint toast appears only
	 * when the button goes from GONE to visible.
	 */
	private void updateTaxiButton() {
		final ImageButton taxiButton = (ImageButton)findViewById(R.id.taxiButton);

		if (preferences.getBoolean("taxi_button_enable", true)) {
			if (!preferences.getBoolean("taxi_button_always_visible", false)) {
				if (promille < allowedAlc) {
					taxiButton.setVisibility(View.GONE);
				} else {
					if (taxiButton.getVisibility() == View.GONE) {
						Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.take_a_taxi_hint), Toast.LENGTH_SHORT).show();
					}

					setTaxiButtonIcon();
					taxiButton.setVisibility(View.VISIBLE);
				}
			} else {
				setTaxiButtonIcon();
				taxiButton.setVisibility(View.VISIBLE);
			}
		} else {
			taxiButton.setVisibility(View.GONE);
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {        
		super.onSaveInstanceState(savedInstanceState);

		if (drinkStartCal != null) {
			savedInstanceState.putLong("start_time", drinkStartCal.getTimeInMillis());
		}

		savedInstanceState.putBoolean("showedWarningDialog", showedWarningDialog);
	}

	public void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		long millis = savedInstanceState.getLong("start_time", 0);

		if (millis > 0) {
			drinkStartCal = Calendar.getInstance();
			drinkStartCal.setTimeInMillis(millis);
		}

		showedWarningDialog = savedInstanceState.getBoolean("showedWarningDialog");

		updateButtonText();
		updateTaxiButton();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The first refresh is scheduled 30 seconds out; run() keeps rescheduling itself while
		// updating is true.
		new Handler().postDelayed(this, 30000);

		updating = true;

		// Replaces the in-memory list with the stored one; onResume runs after this and merges any
		// drink handed back by EditDrink.
		drinks.clear();
		drinks.addAll(drinksStorage.getDrinks());

		d_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (metric != preferences.getBoolean("metric", false)) {
			metric = preferences.getBoolean("metric", false);

			Iterator<Drink> i = drinks.iterator();

			while(i.hasNext()) {
				Drink d = i.next();
				d.setMetric(metric);
			}

			d_adapter.notifyDataSetChanged();
		}

		// Example: drinks [A,B,C], editDrink 1 and sharedDrink B2 give [A,B,C,B2], removing index
		// 1 gives [A,C,B2], and the sort then restores order.
		if (AlcoholCalculatorActivity.sharedDrink != null) {
			drinks.add(sharedDrink);

			d_adapter.notifyDataSetChanged();

			if (editDrink >= 0 && editDrink < drinks.size())
				drinks.remove(editDrink);

			Collections.sort(drinks);

			sharedDrink = null;
		}

		d_adapter.setDescending(preferences.getBoolean("drink_list_order", false));
		drinkList.invalidateViews();

		d_adapter.notifyDataSetChanged();

		// Reset so a later return from EditDrink without an edit is treated as an add.
		editDrink = -1;
		updatePermilles();
		updateButtonText();
		
		if (ad != null) {
			if (drinks != null && drinks.size() > 0)
				ad.tryDisplayAd(getApplicationContext());
		}

		updateTaxiButton();
		setTaxiButtonIcon();

		final Button addDrink = (Button)findViewById(R.id.addDrink);

		if (preferences.getBoolean("hide_start_button", getResources().getBoolean(R.bool.hide_start_button))) {
			addDrink.setVisibility(View.GONE);
		} else {
			addDrink.setVisibility(View.VISIBLE);
		}

		// Shown on every resume until it is accepted in this instance or disabled through the
		// checkbox.
		if (!preferences.getBoolean("disable_warn", false) && !showedWarningDialog)
			warningDialog.show();
	}

	protected void onPause() {
		super.onPause();    
	}

	protected void onStop() {
		super.onStop();    
		updating = false;

		// Persists the list on every stop, including edits, deletions and clears made while
		// visible.
		drinksStorage.saveDrinks(drinks);
	}

	protected void onRestart() {
		super.onRestart();    
	}

	/**
	 * Simulates one-minute steps from the earliest drink start. Drink grams go into the stomach,
	 * whole at once or spread over the drinking length; the stomach passes them into the blood at
	 * a capped rate, elimination follows a saturating curve, and level = grams in blood / profile
	 * liquid. From this it fills the promille, peak, drive-time and sober-time views and stores
	 * the peak in promille.
	 */
	void updatePermilles() {
		int startIndex = 0;
		Calendar drink_cal = null;
		float lpromille = 0, cur_promille = 0;
		float max_promille = 0, min_promille = 0;
		Calendar cur_cal = Calendar.getInstance();
		// Truncated to the whole minute so the minute-stepped simulation clock can match it
		// exactly with compareTo == 0.
		cur_cal.set(Calendar.MILLISECOND, 0);
		cur_cal.set(Calendar.SECOND, 0);

		Calendar max_cal = (Calendar)cur_cal.clone();
		max_cal.add(Calendar.DAY_OF_YEAR, 2);

		// Stays at the current time when there are no drinks, which makes the "peak in the future"
		// test false.
		Calendar max_promille_cal = (Calendar)cur_cal.clone();

		Calendar min_promille_cal = null;
		allowedAlc = Preferences.getIntox(preferences);
		float maxAlcAbsorbedPerHour = profile.getMetabolism();
		float alcGramsInBlood = 0;
		float alcRemovedPerMin = 0;
		TextView promileView = null, textMax = null, driveText = null, soberText = null;
		promileView = (TextView)findViewById(R.id.promile);
		textMax = (TextView)findViewById(R.id.textMax);
		driveText = (TextView)findViewById(R.id.driveText);
		soberText = (TextView)findViewById(R.id.soberText);

		Drink[] drinkCopies = new Drink[drinks.size()];
		float[] digestPerMinute = new float[drinks.size()];
		float[] weightToAbsorb = new float[drinks.size()];
		float[] drinkPerMinute = new float[drinks.size()];

		Boolean future = false, driveNow = false;

		driveTime = getApplicationContext().getString(R.string.now);
		soberTime = getApplicationContext().getString(R.string.now);

		driveText.setText(driveTime);
		soberText.setText(soberTime);
		textMax.setText("");

		int index = 0;

		// Works on copies, so the weight field can be reused as remaining grams without changing
		// the list. The start is moved back by the drinking length: a drink stamped 20:30 with a
		// 30-minute length starts at 20:00.
		for (int i = 0; i < drinks.size(); i++) {
			drinkCopies[i] = new Drink(drinks.get(i));
			Calendar start = drinkCopies[i].getCalendar();

			start.add(Calendar.MINUTE, -drinkCopies[i].getDrinkingLength());
			drinkCopies[i].setCalendar(start);
			drinkCopies[i].setWeight(drinkCopies[i].getAlcoholWeight());

			// Stomach-to-blood rate: 12 g with food gives 0.1 g/min (120 minutes); without food it
			// gives 0.4 g/min (30 minutes).
			if (profile.hasEaten())
				digestPerMinute[i] = drinkCopies[i].getAlcoholWeight() / 120.0f;
			else
				digestPerMinute[i] = drinkCopies[i].getAlcoholWeight() / 30.0f;
		}

		List<Drink> drinksToSort = new ArrayList<Drink>();

		for (index=0; index < drinkCopies.length; index++)
			drinksToSort.add(drinkCopies[index]);

		Collections.sort(drinksToSort);

		drinkCopies = drinksToSort.toArray(drinkCopies);

		index = startIndex;

		// The simulation clock and both extreme timestamps start at the first copy after sorting.
		if (drinkCopies.length > 0 && index == 0) {
			drink_cal = (Calendar)drinkCopies[0].getCalendar().clone();
			max_promille_cal = (Calendar)drink_cal.clone();
			min_promille_cal = (Calendar)drink_cal.clone();
		}

		List<Drink> sortedList = Arrays.asList(drinkCopies);

		Collections.sort(sortedList);

		drinkCopies = sortedList.toArray(drinkCopies);

		// Without a valid profile nothing is simulated, and the views keep "now" and zero.
		if (drinks.size() > 0 && profile.isValid(getApplicationContext())) {
			float alcGramsInStomach;
			float alcToDrink;

			do {
				alcGramsInStomach = 0;
				alcToDrink = 0;

				for (index = 0; index < drinks.size(); index++) {
					// At a drink's start minute, an instant drink moves all its grams into the
					// stomach at once; a timed drink gets a per-minute rate instead, for example
					// 20 g over 10 minutes gives 2 g/min.
					if (Units.minutesDiff(drink_cal, drinkCopies[index].getCalendar()) < 1) {
						if (drinkCopies[index].getDrinkingLength() == 0) {
							weightToAbsorb[index] = drinkCopies[index].getWeight();
							drinkCopies[index].setWeight(0);
						} else {
							drinkPerMinute[index] = drinkCopies[index].getWeight() / drinkCopies[index].getDrinkingLength();
						}
					} else {
						// After the start, each minute moves up to the per-minute rate into the
						// stomach, clamped so the remainder never goes below zero; instant drinks
						// have rate 0 here.
						if (drinkCopies[index].getCalendar().compareTo(drink_cal) < 0) {
							float w = drinkCopies[index].getWeight() - drinkPerMinute[index];

							if (w < 0)
								w = 0;

							weightToAbsorb[index] += drinkCopies[index].getWeight() - w;
							drinkCopies[index].setWeight(w);
						}
					}

					if (weightToAbsorb[index] > 0) {
						// Absorbs at most digestPerMinute per step, or the whole remainder when
						// less is left.
						if (digestPerMinute[index] < weightToAbsorb[index]) {
							alcGramsInBlood += digestPerMinute[index];
							weightToAbsorb[index] -= digestPerMinute[index];
						} else {
							alcGramsInBlood += weightToAbsorb[index];
							weightToAbsorb[index] = 0;
						}

						// Elimination per minute is metabolism * blood / (4.2 + blood) / 60; for
						// example metabolism 10 g/h with 4.2 g in blood gives 10*4.2/8.4/60 ≈
						// 0.083 g/min. The value is recomputed only on steps that absorb
						// something.
						alcRemovedPerMin = maxAlcAbsorbedPerHour * alcGramsInBlood / (4.2f + alcGramsInBlood) / 60.0f;                     
					}

					// These totals, unconsumed drink grams and unabsorbed stomach grams, keep the
					// loop running even at a low level.
					alcToDrink += drinkCopies[index].getWeight();
					alcGramsInStomach += weightToAbsorb[index];
				}

				// On the step that reaches the current minute, the current level is the level from
				// the previous step, and all later times count as future.
				if (drink_cal.compareTo(cur_cal) == 0) {
					future = true;
					cur_promille = lpromille;
				}

				lpromille = alcGramsInBlood / profile.getLiquid();

				// Tracks the most recent peak rather than the highest one. Levels 0.5, 0.8, 0.6,
				// 0.7 set the max to 0.8, then the min to 0.6; because the min is then later than
				// the max, 0.7 ≥ 0.6 replaces the max with 0.7.
				if (min_promille_cal.compareTo(max_promille_cal) <= 0) {
					if (lpromille >= max_promille) {
						max_promille = lpromille;
						max_promille_cal = (Calendar)drink_cal.clone();
					} else {
						min_promille = lpromille;
						min_promille_cal = (Calendar)drink_cal.clone();
					}
				} else {
					if (lpromille >= min_promille) {
						max_promille = lpromille;
						max_promille_cal = (Calendar)drink_cal.clone();
					} else {
						min_promille = lpromille;
						min_promille_cal = (Calendar)drink_cal.clone();
					}
				}

				// Records the minute the level first drops below the limit, compared to two
				// decimals. A later rise clears driveNow, so a further drop overwrites driveTime;
				// a drop before the current minute shows "now".
				if (compareAlc(allowedAlc, lpromille) > 0) {
					if (!driveNow) {
						driveNow = true;

						if (future)
							driveTime = Units.calToTime(drink_cal, getApplicationContext());
						else
							driveTime = getApplicationContext().getString(R.string.now);
					}
				} else {
					if (driveNow) {
						driveNow = false;
					}
				}

				// Elimination is applied after the step's level is recorded, and blood grams are
				// clamped at zero.
				if (alcGramsInBlood > 0 && alcRemovedPerMin > 0)
					alcGramsInBlood -= alcRemovedPerMin;

				if (alcGramsInBlood <= 0)
					alcGramsInBlood = 0; 

				// After the loop, drink_cal is the minute after the stop condition was met, and it
				// becomes the sober time.
				drink_cal.add(Calendar.MINUTE, 1);
			} while((compareAlc(lpromille, soberAlc) > 0 || alcGramsInStomach > 0 || alcToDrink > 0) && max_promille < MAX_PROMILLE);
		}

		if (max_promille >= MAX_PROMILLE) {
			max_promille = MAX_PROMILLE;
		}

		// With show_max on, the large label shows the peak only while the peak is still ahead;
		// otherwise it shows the current level.
		if (preferences.getBoolean("show_max", getResources().getBoolean(R.bool.show_max))) {
			if (max_promille_cal.compareTo(cur_cal) > 0) {
				promileView.setText(formatAlcohol(max_promille));
				colorLabel(promileView, max_promille);
			} else {
				promileView.setText(formatAlcohol(cur_promille));
				colorLabel(promileView, cur_promille);
			}
		} else {
			promileView.setText(formatAlcohol(cur_promille));
			colorLabel(promileView, cur_promille);

		}


		driveText.setText(driveTime);

		// Set only if the simulation passed the current minute; otherwise the sober text stays
		// "now".
		if (future) {
			soberTime = Units.calToTime(drink_cal, getApplicationContext());
			soberText.setText(soberTime);
		}

		if (compareAlc(max_promille, 0) != 0) {
			String when_max = Units.calToTime(max_promille_cal, getApplicationContext());

			// When the peak equals the current level to two decimals, the "peak now" message is
			// shown; otherwise the message says whether the peak is ahead or past, with its minute
			// distance and time.
			if (compareAlc(max_promille, cur_promille) == 0) {
				textMax.setText(String.format(getApplicationContext().getString(R.string.max_now)));
			} else {
				int max_minutes_away = Units.minutesDiff(max_promille_cal, cur_cal);

				if (max_promille_cal.compareTo(cur_cal) > 0) {
					if (preferences.getBoolean("show_max", getResources().getBoolean(R.bool.show_max))) {
						textMax.setText(String.format(getApplicationContext().getString(R.string.current_is), formatAlcohol(cur_promille), max_minutes_away, when_max));
						colorLabel(textMax, cur_promille);
					} else {
						textMax.setText(String.format(getApplicationContext().getString(R.string.max_in), formatAlcohol(max_promille), max_minutes_away, when_max));
						colorLabel(textMax, max_promille);
					}
				} else {
					textMax.setText(String.format(getApplicationContext().getString(R.string.max_was),
							formatAlcohol(max_promille), Units.minutesDiff(max_promille_cal, cur_cal), when_max));
					colorLabel(textMax, cur_promille);
				}
			}
		} else {
			textMax.setTag("");
		}

		// Overrides the texts when the level hit the cap, because the simulation stopped early and
		// its times are not meaningful.
		if (max_promille >= MAX_PROMILLE) {
			driveText.setText("?!");
			soberText.setText("?");
			textMax.setText(getApplicationContext().getString(R.string.drank_too_much));
		}

		// Stores the peak, not the current level; the taxi button uses it.
		promille = max_promille;
	}

	// returns like String.compareTo, compares numbers truncated to 2 decimal places
	int compareAlc(float alcohol1, float alcohol2) {
		// Example: 0.499 and 0.49 both floor to 49 hundredths and compare equal.
		return Math.floor(alcohol1 * 100) > Math.floor(alcohol2 * 100) ? 1 : Math.floor(alcohol1 * 100) < Math.floor(alcohol2 * 100) ? -1 : 0;  
	}

	/**
	 * Limit colour when the level is at or above the limit, drive colour when it is above the
	 * sober threshold, sober colour otherwise, all compared to two decimals.
	 */
	void colorLabel(TextView v, float promille) {
		Resources r = getApplicationContext().getResources();

		float allowedAlc = Preferences.getIntox(preferences);

		if (compareAlc(allowedAlc, promille) <= 0) {
			v.setTextColor(r.getColor(R.color.level_intox));
		} else {
			if (compareAlc(promille, soberAlc) > 0)
				v.setTextColor(r.getColor(R.color.level_drive));
			else 
				v.setTextColor(r.getColor(R.color.level_sober));
		}
	}

	void removeItem() {
		removeItem(0);
	}

	/**
	 * The index must refer to an existing drink; the levels are recomputed even when the list is
	 * empty.
	 */
	void removeItem(int item) {
		if (drinks.size() > 0) {
			drinks.remove(item);
			drinkList.invalidateViews();
		}

		updatePermilles();
	}

	/**
	 * Appends and re-sorts rather than inserting in place, and does not recompute the levels.
	 */
	void replaceItem(int item, Drink d) {
		if (drinks.size() > 0) {
			drinks.remove(item);
			drinks.add(d);
			Collections.sort(drinks);
			drinkList.invalidateViews();
		}
	}   

	public boolean onCreateOptionsMenu(Menu menu) {       
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.clear:
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.item_delete_warning))
			.setCancelable(false)
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				// Clears only the in-memory list; onStop then saves the empty list.
				public void onClick(DialogInterface dialog, int id) {
					drinks.clear();
					d_adapter.notifyDataSetChanged();
					updatePermilles();
					updateTaxiButton();
				}
			}).setCancelable(true);

			AlertDialog alert = builder.create();

			alert.show();       
			handled = true;
			break;

		case R.id.settings:
			Intent i = new Intent(this, Preferences.class);
			startActivity(i);
			handled = true;
			break;

		case R.id.add:
			if (!profile.isValid(getApplicationContext())) {
				noProfileCreated();
			} else {
				launchEdit();

				// The hint about long-pressing is shown only while the add button is visible.
				if (!preferences.getBoolean("hide_start_button", getResources().getBoolean(R.bool.hide_start_button))) {
					Toast.makeText(getApplicationContext(), R.string.long_press_add_hint, Toast.LENGTH_SHORT).show();
				}

				handled = true;
			}
			break;

		case R.id.favorites:
			if (!profile.isValid(getApplicationContext())) {
				noProfileCreated();
			} else {
				i = new Intent(this, FavoritesActivity.class);
				startActivity(i);
				handled = true;
			}
			break;

		case R.id.profile:
			i = new Intent(this, ProfileActivity.class);
			startActivity(i);
			handled = true;
			break;

		case R.id.about:
			String message = getApplicationContext().getString(R.string.aboutText);

			message += "\n";

			final String translators[] = getResources().getStringArray(R.array.translators);
			final String translators_lang[] = getResources().getStringArray(R.array.translators_lang);
			final String lang_vals[] = getResources().getStringArray(R.array.language_vals);
			final String lang_entries[] = getResources().getStringArray(R.array.language_entries);

			// Each translator line gets the display name of every language entry whose value
			// matches that translator's code.
			for (int j = 0; j < translators.length; j++) {
				message = message + translators[j];

				String country_code = translators_lang[j];

				for (int k = 0; k < lang_vals.length; k++) {
					if (lang_vals[k].equals(country_code)) {
						message = message + String.format(" (%s)", lang_entries[k]);
					}
				}

				message = message + "\n";
			}

			message = message + getResources().getString(R.string.specialThanks) + "\n" +
					getResources().getString(R.string.specialThanksPeople);

			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert2 = builder2.create();

			ScrollView s_view = new ScrollView(getApplicationContext());
			TextView t_view = new TextView(getApplicationContext());
			t_view.setText(message);
			t_view.setTextSize(14);
			s_view.addView(t_view);

			alert2.setView(s_view);
			alert2.setTitle(R.string.about);
			alert2.show();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;    
	}

	/**
	 * The button text is refreshed on every tick, but the simulation runs and the next tick is
	 * scheduled only while updating is true.
	 */
	public void run() {
		updateButtonText();

		if (updating) {
			updatePermilles();
			updateTaxiButton();
			drinkList.invalidateViews();

			new Handler().postDelayed(this, 30000);
		}
	}

	/**
	 * Rounds to two decimals, for example 0.456 gives floor(45.6+0.5)/100 = 0.46. Unit 1 shows
	 * percent (0.046%), unit 3 shows basis points (4.6), and every other value shows per mille
	 * with two decimals.
	 */
	public String formatAlcohol(double alcohol) {
		int bac_units = Integer.parseInt(preferences.getString("bac_units", "2"));

		// Round to 2 decimal places
		double d = (Math.floor(100 * alcohol+0.5)/100); 

		String plus = "";

		// At the cap the number reads like "8.00+ ‰".
		if (d >= MAX_PROMILLE)
			plus = "+ ";

		if (bac_units == 1) {
			return String.format("%.3f%s%c", (d / 10), plus, '%');
		} else if (bac_units == 3) {
			return String.format("%.1f%s%c", (d * 10), plus, basispoint_char);
		} else if (bac_units == 4) {
			return String.format("%.2f%s%c", d, plus, promille_char);
		} else {
			return String.format("%.2f%s%c", d, plus, promille_char);
		}
	}

	/**
	 * In start-drinking mode the label is either the start text or the stop-and-add text with the
	 * minutes elapsed since drinkStartCal.
	 */
	public void updateButtonText() {
		final Button addDrink = (Button)findViewById(R.id.addDrink);

		if (preferences.getBoolean("start_drinking_button", getResources().getBoolean(R.bool.start_drinking_pref))) {
			if (drinkStartCal == null)
				addDrink.setText(R.string.start_drinking);
			else {
				addDrink.setText(String.format(getApplicationContext().getResources().getString(R.string.stopAndAddDrink), String.format("%dm", Units.minutesDiff(Calendar.getInstance(), drinkStartCal))));
			}
		} else {
			addDrink.setText(R.string.addDrink);
		}
	}

	/**
	 * In start mode the first tap only starts the timer. The next tap opens the saved-drink
	 * picker, where the chosen drink gets the elapsed minutes as its length and the timer is
	 * cleared. Without saved drinks it goes to EditDrink and the timer keeps running.
	 */
	public void onClick(View v) {
		if (!profile.isValid(getApplicationContext())) {
			noProfileCreated();
		} else {
			Boolean no_start = !preferences.getBoolean("start_drinking_button", getResources().getBoolean(R.bool.start_drinking_pref));

			if ((drinkStartCal != null) || no_start) {
				final List<Drink> savedDrinks = drinksStorage.getSavedDrinks();

				if (savedDrinks.size() > 0) {
					ListAdapter adapter = new SavedDrinkAdapter(this, savedDrinks);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setSingleChoiceItems(adapter , -1, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {

							Calendar cur_cal = Calendar.getInstance();

							Drink newDrink = new Drink(savedDrinks.get(which));

							// With no timer running, as in plain add mode, the drink is instant
							// (length 0).
							if (drinkStartCal == null) {
								newDrink.setDrinkingLength(0);
							} else {
								newDrink.setDrinkingLength(Units.minutesDiff(cur_cal, drinkStartCal));
							}

							drinkStartCal = null;

							newDrink.setCalendar(cur_cal);
							drinks.add(newDrink);
							Collections.sort(drinks);
							dialog.dismiss();
							d_adapter.notifyDataSetChanged();
							updatePermilles();
							updateButtonText();
							updateTaxiButton();
						}
					});
					builder.show();
				} else {
					launchEdit();
				}
			} else {
				drinkStartCal = Calendar.getInstance();
			}

			updateButtonText();
			updateTaxiButton();
		}
	}

	/**
	 * Opens the configured taxi app's launch intent. A null intent is handled like a missing
	 * activity: with country "pl" a dialog offers the store page or the taxi settings; otherwise
	 * the taxi settings open directly.
	 */
	private void callTaxi() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String taxi_app = preferences.getString("pref_taxi_app", "");

		if ("".equals(taxi_app) && "pl".equals(preferences.getString("country", ""))) {
			taxi_app = "com.taxity";
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("pref_taxi_app", taxi_app);
			editor.commit();

			setTaxiButtonIcon();
		}

		try {
			Intent launchIntent = getPackageManager().getLaunchIntentForPackage(taxi_app);

			// getLaunchIntentForPackage returns null for a package that is not installed or has no
			// launcher entry.
			if (launchIntent == null)
				throw new ActivityNotFoundException();

			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(launchIntent);
		} catch (ActivityNotFoundException e1) {
			if ("pl".equals(preferences.getString("country", ""))) {
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.recommend_taxi_app_title))
				.setMessage(getResources().getString(R.string.recommend_taxi_app_description))
				.setPositiveButton(getResources().getString(R.string.recommend_taxi_app_yes),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AlcoholCalculatorActivity.this).edit();
						editor.putString("pref_taxi_app", "com.taxity");
						editor.commit();

						try {
							Intent intentMarket = new Intent(Intent.ACTION_VIEW);
							intentMarket.setData(Uri.parse("market://details?id=com.taxity"));
							startActivity(intentMarket);    
						} catch (ActivityNotFoundException ene) {
						};
					}
				})
				.setNegativeButton(getResources().getString(R.string.recommend_taxi_app_no),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent i = new Intent(AlcoholCalculatorActivity.this, PreferencesTaxi.class);
							startActivity(i);
						} catch (ActivityNotFoundException e) {}
					}
				})
				.show();
			} else {
				Intent i = new Intent(AlcoholCalculatorActivity.this, PreferencesTaxi.class);
				startActivity(i);
			}
		}
	}

	/**
	 * A long press skips the start timer and saved-drink picker and opens EditDrink directly.
	 */
	public boolean onLongClick(View v) {
		if (!profile.isValid(getApplicationContext())) {
			noProfileCreated();
		} else
			launchEdit();

		return true;
	}

	public void noProfileCreated() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.profile_update_msg))
		.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		})
		.setPositiveButton(getString(R.string.edit_profile), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(AlcoholCalculatorActivity.this, ProfileActivity.class);
				startActivity(i);
			}
		});

		AlertDialog actionDialog = builder.create();
		actionDialog.show();
	}


	/**
	 * Clears the handoff so whatever EditDrink returns is treated as a new drink; the recompute
	 * here runs before EditDrink returns anything.
	 */
	void launchEdit() {
		Intent i = new Intent(this, EditDrink.class);
		sharedDrink = null;
		editDrink = -1;

		if (i != null) {
			startActivity(i);
			updatePermilles();
		}
	}

	public static int getSdkInt() {
		int i = Build.VERSION_CODES.CUPCAKE; // Assume minimum, 1.5
		String prerelease;

		prerelease = Build.VERSION.RELEASE;

		if (!prerelease.startsWith("1.5")) {
			// Use new SDK int in 1.6 or newer
			try {
				i = HelperInternal.getSdkIntInternal();
			} catch (VerifyError e) {
				// keep 3
			}
		}

		return i;
	}

	/**
	 * Keeps the SDK_INT field reference in its own class, so on platforms that lack it the
	 * VerifyError is raised inside getSdkInt's try block.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	private static class HelperInternal {
		private static int getSdkIntInternal() { 
			return Build.VERSION.SDK_INT;
		}
	}
}
