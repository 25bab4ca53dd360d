/*
 * Holds one drink: its volume in ml, its alcohol fraction, when it was drunk, how long it took and
 * which unit system it displays in. Grams of alcohol are computed as volume × fraction × 0.79. The
 * weight, strength and volume are formatted in metric or in US or imperial units. Drinks sort by
 * time, or by alcohol weight when either one has no time. isTooOld and isTooNew test whether the
 * time lies outside the retention window or more than a day ahead.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class Drink implements Comparable<Drink> {
	/**
	 * With ethanol at 0.79 g/ml, 500 ml at 0.05 gives 500 × 0.05 × 0.79 = 19.75 g.
	 */
	private static final float density = (float) 0.79; // g/ml
	private String drinkName;
	private float volume;
	private float alcohol;
	private Boolean metric;
	private float weight;
	private Calendar calendar;
	private int drinkingLength;
	
	public Drink() {
		
	}
	
	/**
	 * Clones the calendar so the copy and the source never share one. A source without a calendar
	 * gives the copy the current time.
	 */
	public Drink(Drink source) {
		drinkName = source.drinkName;
		volume = source.volume;
		alcohol = source.alcohol;
		metric = source.metric;
		weight = source.weight;
		if(source.calendar != null) {
			calendar = (Calendar) source.calendar.clone();						
		} else {
			calendar = Calendar.getInstance();
		}
		drinkingLength = source.drinkingLength;
	}

	public float getWeight() {
		return weight;
	}
	
	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public float getAlcohol() {
		return alcohol;
	}

	public void setAlcohol(float alcohol) {
		this.alcohol = alcohol;
	}

	public Boolean getMetric() {
		return metric;
	}
	
	public void setMetric(Boolean metric) {
		this.metric = metric;
	}
	
	/**
	 * Returns the internal instance, so changing it changes this drink.
	 */
	final public Calendar getCalendar() {
		return calendar;
	}
	
	public void setCalendar(Calendar c) {
		// Clones the calendar and drops seconds and milliseconds, so drinks logged in the same
		// minute compare equal by time.
		this.calendar = (Calendar) c.clone();
		this.calendar.set(Calendar.SECOND, 0);
		this.calendar.set(Calendar.MILLISECOND, 0);
	}
	
	public int getDrinkingLength() {
		return drinkingLength;
	}
	
	public void setDrinkingLength(int l) {
		drinkingLength = l;
	}

	public String getDrinkName() {
		return drinkName;
	}

	public void setDrinkName(String drinkName) {
		this.drinkName = drinkName;
	}
	
	public float getAlcoholWeight() {
		return this.volume * this.alcohol * density;
	}
	
	public String getAlcoholWeightString() {
		String s;
		// metric must be set before any formatting, because unboxing a null Boolean throws.
		if(metric) {
			s = String.format("%d g", Math.round(this.getAlcoholWeight()));
		} else {
			Float result = Units.gToOz(this.getAlcoholWeight());
			String unit = " oz";
			// Amounts under 1 oz are shown in drams at 16 per oz, so 0.5 oz shows as 8 dr.
			if(result < 1) {
				result = result * 16;
				unit = " dr";
			}
			s = String.format("%d %s", Math.round(result), unit);
		}
		return s;
	}
	
	public String getAlcoholString(Boolean proof) {
		if(proof) {
			// Proof is twice the percentage: 0.4 gives "80 proof" or "40%".
			return String.format("%d proof", Math.round(alcohol*200));
		} else {
			return String.format("%d%%", Math.round(alcohol*100));
		}
	}
	
	public String getVolumeString(Context context) {
		String s;
		if(metric) {
			// 330 gives "330 ml" and 1500 gives "1.5 l". The decimal separator follows the default
			// locale.
			s = (volume < 1000) ? String.format("%d ml", Math.round(volume)) : String.format("%.1f l", volume/1000);
		} else {
			SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
			boolean imperialUnits = default_prefs.getBoolean("imperial", false);

			if(imperialUnits) {
				float vol_oz = Units.mlToImpOz(volume);
				// Imperial measures use 20 fl oz per pint and 160 per gallon. The US branch below
				// uses 16 per pint, 32 per quart and 128 per gallon, so 48 US fl oz shows as "1.5
				// qt".
				s = (vol_oz/20 < 1) ? String.format("%.1f fl oz", vol_oz) 
					: (vol_oz/160 < 1) ? String.format("%.1f pt", vol_oz/20) 
						: String.format("%.1f gal", vol_oz/160);
			} else {
				float vol_oz = Units.mlToUsOz(volume);
				s = (vol_oz/16 < 1) ? String.format("%.1f fl oz", vol_oz) 
					: (vol_oz/32 < 1) ? String.format("%.1f pt", vol_oz/16) 
						: (vol_oz/128 < 1) ? String.format("%.1f qt", vol_oz/32) 
							: String.format("%.1f gal", vol_oz/128);
			}
		}
		return s;
	}
	
	public static int compare(Drink e1, Drink e2) {
	    // If either drink has no calendar, the two are compared by grams of alcohol instead of by
	    // time.
	    if ((e1.calendar == null) || (e2.calendar == null)) {
	        Float weight1 = e1.getAlcoholWeight();
	        Float weight2 = e2.getAlcoholWeight();
	        return Float.compare(weight1, weight2);
	    }

	    Calendar cal1 = e1.getCalendar();
	    Calendar cal2 = e2.getCalendar();
	    return cal1.compareTo(cal2);
	}
	
    @Override
    public int compareTo(Drink another) {
        return compare(this, another);
    }
	
	public String toListItemString(boolean proof, Context context) {
		return String.format("%s (%s, %s)", drinkName, this.getAlcoholString(proof), this.getVolumeString(context));
	}
	
	public String getDrinkingLengthString(Context context, boolean hideIfZero) {
		return hideIfZero && (drinkingLength == 0) ? "" : String.format("%d%s",
				drinkingLength, context.getResources().getString(R.string.m_like_minutes));
	}
	
	public boolean isTooOld(Context c) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(c);
		Calendar min_cal = Calendar.getInstance();
		// The cutoff is now minus the retention in days. Drinks before it are too old.
		min_cal.add(Calendar.DAY_OF_YEAR, -Preferences.getRetention(preferences));
		
		return (this.calendar.compareTo(min_cal) < 0) ? true : false;
	}
	
	public boolean isTooNew(Context c) {
		Calendar max_cal = Calendar.getInstance();
		// Anything later than one day from now is too new.
		max_cal.add(Calendar.DAY_OF_YEAR, 1);

		return (this.calendar.compareTo(max_cal) > 0) ? true : false;
	}
}
