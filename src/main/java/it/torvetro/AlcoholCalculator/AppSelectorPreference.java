/*
 * Offers the installed non-system apps as a list preference, with labels as entries and package
 * names as values. Apps whose label or package name contains "taxi", in any case, come first. The
 * choice dialog is filled by AppArrayAdapter. A row tap calls setResult, which saves the package
 * name as this preference's value and closes the dialog.
 */
package it.torvetro.AlcoholCalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AppSelectorPreference extends ListPreference {

	public AppSelectorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		PackageManager pm = context.getPackageManager(); 
	
		// The package list is read once here, so apps installed later appear only when the
		// preference is built again.
		List<PackageInfo> appListInfo = pm.getInstalledPackages(0);
		List<String> entriesList = new ArrayList<String>();
		List<String> entryValuesList = new ArrayList<String>();
		List<String> taxiEntriesList = new ArrayList<String>();
        List<String> taxiEntryValuesList = new ArrayList<String>();
		 
        // Will contain final entries and Values
        String[] entries = null;
        String[] entryValues  = null;
        // An exception midway keeps the pairs collected so far. Labels and package names stay
        // aligned because each pair is added together.
        try {
            for(PackageInfo p : appListInfo){
	            if(isSystemPackage(p) == false){
	            	String label = p.applicationInfo.loadLabel(pm).toString();
	            	String package_name = p.applicationInfo.packageName.toString();
	            	if(label != null && package_name != null) {
		            	if (label.toLowerCase().contains("taxi") || package_name.toLowerCase().contains("taxi")) {
		            		taxiEntriesList.add(label);
		            		taxiEntryValuesList.add(package_name);
		            	} else {
		            		entriesList.add(label);
		            		entryValuesList.add(package_name);
		            	}
	            	}
	            }
	        }
        }
        catch (Exception ex) {
            Log.e("test", "Error preparing preferences list");
            ex.printStackTrace();
        }
        // Taxi apps are listed first
        taxiEntriesList.addAll(entriesList);
        entries = taxiEntriesList.toArray(new String[0]);
        this.setEntries(entries);
        taxiEntryValuesList.addAll(entryValuesList);
        entryValues = taxiEntryValuesList.toArray(new String[0]);
        this.setEntryValues(entryValues);

	}

	@Override
	public int findIndexOfValue(String value) {
		Log.i("test", "findIndexOfValue: " + value);
		CharSequence[] choices = this.getEntryValues();
		if (value != null) {
			for (int i = 0; i < choices.length; i++) {
				if (choices[i].equals(value)) {
					return i;
				}
			}
		}
		return -1;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		SharedPreferences sharedPrefs = getSharedPreferences();
		// With nothing stored, "1" is looked up, which finds a row only if some package name
		// equals it. Otherwise the index is -1.
		String default_value = "1";
		String selectedValue  = sharedPrefs.getString(this.getKey(), default_value);
		int index = findIndexOfValue(selectedValue);
		ListAdapter listAdapter = new AppArrayAdapter(getContext(), R.layout.app_icon_row, this.getEntryValues(), index, this);
		builder.setAdapter(listAdapter, this);
		super.onPrepareDialogBuilder(builder);
	}

	private boolean isSystemPackage(PackageInfo pkgInfo){
	    // An app counts as system when the FLAG_SYSTEM bit is set in its flags.
	    return ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
	}

	public void setResult(String result) {
		// The change listener can veto the value. The dialog is closed either way, and "" + result
		// turns a null into the text "null".
		if (callChangeListener("" + result)) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(this.getKey(), "" + result);
            editor.commit();
            setValue("" + result);
        }
        // Close dialog.
        getDialog().dismiss();		
	}
}
