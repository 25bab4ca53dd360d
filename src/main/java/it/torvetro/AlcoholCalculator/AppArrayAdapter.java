/*
 * Fills each row of the app picker with the label and icon of the package named by that row's
 * item. The row at the preselected index gets a checked radio button. A tap on a row hands its
 * package name back to the owning AppSelectorPreference through setResult. Labels and icons are
 * looked up on first display and kept in arrays that run parallel to the items.
 */
package it.torvetro.AlcoholCalculator;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class AppArrayAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

	/**
	 * Row that starts checked. It is -1 when the stored value matched no package, so no radio is
	 * checked.
	 */
	int index;
	Context c;
	PackageManager pm;
	AppSelectorPreference as;
	/**
	 * A null entry means the lookup for that position has not succeeded yet.
	 */
	String[] names;
	Drawable icons[];
	
	public AppArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int index, AppSelectorPreference as) {
		super(context, textViewResourceId, objects);
		this.index = index;
		this.as = as;
		c = context;
		pm = c.getPackageManager();
		names = new String[objects.length];
		icons = new Drawable[objects.length];
	}
	
	private class AppHolder {
		String appId;
		ImageView image;
		TextView text;
		RadioButton radio;
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
        CharSequence o = this.getItem(position);
        
        // When the package is not found, the name stays null, so the lookup is repeated on every
        // bind and the row shows no text and no icon.
        if (names[position] == null) {
        	try {
				names[position] = pm.getApplicationInfo(o.toString(), 0).loadLabel(pm).toString();
	        	icons[position] = pm.getApplicationIcon((String)o);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        }
        
        AppHolder holder;
		if (rowView == null) {
			// The cast requires the adapter's context to be an Activity.
			rowView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.app_icon_row, parent, false);
			holder = new AppHolder();
		    holder.image = (ImageView) rowView.findViewById(R.id.list_app_image);
		    holder.text = (TextView) rowView.findViewById(R.id.list_app_name);
		    holder.radio = (RadioButton) rowView.findViewById(R.id.list_app_check);
		    rowView.setTag(holder);
		    // The listener is set only on newly inflated rows. Recycled rows keep it, and onClick
		    // reads the package from the holder, which the line below rebinds each time.
		    rowView.setOnClickListener(this);
		} else {
			holder = (AppHolder) rowView.getTag();
		}
		holder.appId = (String)o;
	            
		holder.text.setText(names[position]);
	    holder.image.setImageDrawable(icons[position]);
	    
	    if (position == index) {
	    	holder.radio.setChecked(true);
	    } else {
	    	holder.radio.setChecked(false);
	    }
	    // A non-clickable radio lets taps fall through to the row's click listener.
	    holder.radio.setClickable(false);
	    
	    return rowView;
	}

	@Override
	public void onClick(View v) {
		AppHolder holder = (AppHolder) v.getTag();
		as.setResult(holder.appId);
	}

}
