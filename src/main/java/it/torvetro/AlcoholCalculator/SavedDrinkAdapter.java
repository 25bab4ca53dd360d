/*
 * Adapts a list of Drink objects for list and dialog views. The constructor sorts the caller's
 * list in place, so the caller's own indices follow the sorted order. getView reuses or inflates a
 * row, choosing the layout from the isActivity flag. It fills text1 with each drink's list text,
 * using the "proof" preference. When descending is set, getView reads rows from the end of the
 * list.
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

import java.util.Collections;
import java.util.List;

public class SavedDrinkAdapter extends BaseAdapter {
	private List<Drink> items;
	private Context context;
	private boolean descending;
	private boolean isActivity = false;
	
	public SavedDrinkAdapter(Context context, List<Drink> objects) {
		this.items = objects;
		this.context = context;
		this.descending = false;
		// Collections.sort needs Drink to be Comparable. The sort reorders the passed list itself
		// rather than a copy.
		Collections.sort(objects);
	}
	
	public void setActivity(boolean b) {
		isActivity = b;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when there is no recycled view. The plain list layout is used for
		// an activity and the dialog-item layout otherwise.
		if (v == null) {
		LayoutInflater vi = (LayoutInflater) context.getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		if (isActivity) {
			v = vi.inflate(android.R.layout.simple_list_item_1, null);
		} else {
			v = vi.inflate(android.R.layout.select_dialog_item, null);
		}
		}
		Drink o;
		if (descending) {
			// In descending order, position 0 of a list of 5 items maps to index 4.
			o = items.get(items.size() - position - 1);
		} else {
			o = items.get(position);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (o != null) {
		TextView n = (TextView) v.findViewById(android.R.id.text1);
		if (n != null) {
			n.setText(o.toListItemString(prefs.getBoolean("proof", false), context));
		}
		}
		return v;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
}
