/*
 * Turns the up-arrow on the given activity's action bar on or off, at the Honeycomb API level.
 */
package it.torvetro.AlcoholCalculator.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Support11 {
    public static void setDisplayHomeAsUpEnabled(Activity a, boolean value) {
        a.getActionBar().setDisplayHomeAsUpEnabled(value);
    }
}
