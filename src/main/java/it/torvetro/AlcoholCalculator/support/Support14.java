/*
 * Makes the home button on the given activity's action bar clickable or not, at the Ice Cream
 * Sandwich API level.
 */
package it.torvetro.AlcoholCalculator.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Support14 {
    public static void setHomeButtonEnabled(Activity a, boolean value) {
        a.getActionBar().setHomeButtonEnabled(value);
    }
}
