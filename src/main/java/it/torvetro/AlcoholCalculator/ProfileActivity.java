/*
 * Shows the user's profile settings screen from the profile XML. onResume registers this class as
 * a preference-change listener and unregisters it in onPause, so the pairing follows the screen's
 * foreground lifetime. The callback does nothing. onResume also sets the weight and height
 * summaries to kilograms and centimetres or pounds and inches, depending on the stored metric
 * flag. Because the units are checked on each resume, the labels match a unit change made in the
 * main settings screen by the time the user returns here. As in the other screens, the action-bar
 * home button is enabled by API level and closes the activity.
 */
package it.torvetro.AlcoholCalculator;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import it.torvetro.AlcoholCalculator.support.Support11;
import it.torvetro.AlcoholCalculator.support.Support14;

public class ProfileActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences preferences;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.profile);
        // The preferences field is filled here and used in onResume and onPause.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.getBoolean("metric", false);

        int currentapiVersion = AlcoholCalculatorActivity.getSdkInt();
        // Each helper is called only at or above its API level, so older devices skip these calls.
        if (currentapiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Support14.setHomeButtonEnabled(this, true);
        }

        if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Support11.setDisplayHomeAsUpEnabled(this, true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences,
     * java.lang.String)
     */
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        // Set up a listener whenever a key changes
        super.onResume();
        // Registration is paired with the unregistration in onPause.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // The unit labels are set on each resume rather than once in onCreate, so they follow the
        // current metric setting. The profile XML must define the "weight" and "height" keys as
        // EditTextPreference items for these casts to succeed.
        if (preferences.getBoolean("metric", false)) {
            EditTextPreference e = (EditTextPreference) findPreference("weight");
            e.setSummary(getResources().getString(R.string.weight_in_kg));
            EditTextPreference e1 = (EditTextPreference) findPreference("height");
            e1.setSummary(getResources().getString(R.string.height_summary_cm));
        } else {
            EditTextPreference e = (EditTextPreference) findPreference("weight");
            e.setSummary(getResources().getString(R.string.weight_in_lb));
            EditTextPreference e1 = (EditTextPreference) findPreference("height");
            e1.setSummary(getResources().getString(R.string.height_summary_in));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Unregister the listener whenever a key changes
        super.onPause();
        // Unregistering here stops callbacks once the screen leaves the foreground.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.preference.PreferenceActivity#onOptionsItemSelected(android.view
     * .MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action-bar home/up button enabled in onCreate closes this screen.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
}
