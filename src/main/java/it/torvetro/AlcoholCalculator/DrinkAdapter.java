/*
 * Shows a list of drinks in the row layout, one row per drink with name, volume, strength, grams
 * of alcohol, time and drinking length. The descending flag reverses the order by mapping a
 * position p to size-p-1 in getView, getItem and getItemId, without reordering the list itself.
 * The "proof" preference is read on every bind, so rows follow the current setting when redrawn.
 */
package it.torvetro.AlcoholCalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DrinkAdapter extends BaseAdapter {
    private List<Drink> items;
    private Context context;
    private boolean descending;
    
    public DrinkAdapter (Context context, List<Drink> objects) {
    	// The list is kept by reference, so changes the caller makes to it show up when the views
    	// are rebuilt.
    	this.items = objects;
    	this.context = context;
    	descending = false;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused, and only a missing convertView inflates a new row.
		if (v == null) {
		    LayoutInflater vi;
		    vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    v = vi.inflate(R.layout.row, null);
		}
		Drink d;
        if(descending) {
        	// With 5 drinks, position 0 shows index 4, the last one in the list.
        	d = items.get(items.size()-position-1);
        } else {
        	d = items.get(position);
        }
		SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Edit the text boxes in the layout R.layout.row
		if (d != null) {
			TextView n = (TextView) v.findViewById(R.id.drinkName);
		    if (n != null) n.setText(d.getDrinkName());
		    TextView vol = (TextView) v.findViewById(R.id.drinkVolume);
		    if (vol != null) vol.setText(d.getVolumeString(context));
		    TextView per = (TextView) v.findViewById(R.id.drinkPercent);
		    if (per != null) per.setText(d.getAlcoholString(default_prefs.getBoolean("proof", false)));
		    TextView w = (TextView) v.findViewById(R.id.drinkWeight);
		    if (w != null) w.setText(String.format("(%s %s)", d.getAlcoholWeightString(), context.getString(R.string.of_alcohol)));
		    TextView t = (TextView) v.findViewById(R.id.drinkTime);
		    // The drinkDate view shows the drinking length, which is left empty when it is zero.
		    if (t != null) t.setText(Units.calToDateTime(d.getCalendar(), context));
		    TextView t1 = (TextView) v.findViewById(R.id.drinkDate);
		    if (t1 != null) t1.setText(d.getDrinkingLengthString(context, true));
		}
		return v;
	}
    
	@Override
	public int getCount() {
	    return items.size();
	}
	
	@Override
	public Object getItem(int position) {
	    if(descending) {
	    	return items.get(items.size()-position-1);	
	    } else {
	    	return items.get(position);
	    }
	}
	
	@Override
	public long getItemId(int position) {
	    if(descending) {
	    	// The id is the index in the list, so a drink keeps the same id whichever order is
	    	// shown.
	    	return items.size()-position-1;
	    } else {
	    	return position;
	    }
	}
	
	/**
	 * Only changes the mapping. Rows already on screen change when the list view redraws, for
	 * example after notifyDataSetChanged.
	 */
	public void setDescending(boolean b) {
		descending = b;
	}
}
