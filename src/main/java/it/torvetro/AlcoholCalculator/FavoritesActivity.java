/*
 * Shows the saved favourite drinks and hands the one the user taps back to the calculator.
 * onResume reloads the list from DrinksStorage each time and wraps it in a SavedDrinkAdapter,
 * which sorts that same list in place. The menu handlers and onListItemClick read drinksStorage
 * and savedDrinks, so they rely on onResume having run first. Deleting one drink or clearing all
 * of them changes both the stored copy and the in-memory list, then refreshes the adapter. A
 * tapped drink is stamped with the current minute and placed in
 * AlcoholCalculatorActivity.sharedDrink before the activity finishes.
 */
package it.torvetro.AlcoholCalculator;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.torvetro.AlcoholCalculator.support.Support11;
import it.torvetro.AlcoholCalculator.support.Support14;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The Class FavoritesActivity.
 */
public class FavoritesActivity extends ListActivity {

    /** The drinks storage. */
    private DrinksStorage drinksStorage;

    /** The saved drinks. */
    private List<Drink> savedDrinks;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.ListActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list view is registered here so that a long press opens the menu built in
        // onCreateContextMenu.
        registerForContextMenu(getListView());
        int currentApiVersion = AlcoholCalculatorActivity.getSdkInt();
        // The Support14 and Support11 helpers are called only at or above the API levels they are
        // named for, so the Up/home affordance is enabled only on devices that can show it.
        if (currentApiVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Support14.setHomeButtonEnabled(this, true);
        }
        if (currentApiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            Support11.setDisplayHomeAsUpEnabled(this, true);
        }
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.fav_menu, menu);
	    return true;
	}
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
			
		case R.id.clear:
			// Clearing all favourites needs confirmation. The action runs only in the
			// positive-button callback, and the negative button just closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.item_delete_warning))
					.setCancelable(false)
					.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Storage is overwritten with an empty list first. The in-memory list
							// is then cleared, and because the adapter holds this same list
							// object, notifyDataSetChanged shows the empty list.
							drinksStorage.saveSavedDrinks(new ArrayList<Drink>());
							savedDrinks.clear();
							SavedDrinkAdapter adapter = (SavedDrinkAdapter) getListAdapter();
							adapter.notifyDataSetChanged();
						}
					}).setCancelable(true);
			AlertDialog confirmDialog = builder.create();
			confirmDialog.show();
			return true;
		
		case R.id.add:
			// The add_favorite_only extra is passed to EditDrink. onResume reloads storage, so a
			// favourite saved there appears when the user returns.
			Intent i = new Intent(this, EditDrink.class);
			i.putExtra("add_favorite_only",true);
	        if (i!=null) {
				this.startActivity(i);
	        }
	        return true;
         
        default:
            return super.onOptionsItemSelected(item);
		}
	}
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
     * android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fav_context_menu, menu);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the tapped row. The adapter here is never set to descending, so that
        // position is also the drink's index in savedDrinks.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.delete:
            Drink drink = (Drink) getListView().getItemAtPosition(info.position);
            // The drink is removed from persistent storage and from the shared list, which keeps
            // the screen and storage in step without a reload.
            drinksStorage.removeSavedDrink(drink);
            savedDrinks.remove(info.position);
            SavedDrinkAdapter adapter = (SavedDrinkAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Storage and the list are rebuilt on every resume, so changes made in other screens show
        // up on return.
        drinksStorage = new DrinksStorage(getApplicationContext());
        savedDrinks = drinksStorage.getSavedDrinks();
        SavedDrinkAdapter adapter = new SavedDrinkAdapter(this, savedDrinks);
        // This selects the plain list-row layout in the adapter rather than the dialog-row layout.
        adapter.setActivity(true);
        setListAdapter(adapter);
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.ListActivity#onListItemClick(android.widget.ListView,
     * android.view.View, int, long)
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Drink drink = (Drink) getListView().getItemAtPosition(position);
        Calendar calendar = Calendar.getInstance();
        // Seconds and milliseconds are zeroed so the drink's time falls on a whole minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        drink.setCalendar(calendar);
        // A non-null static start time means a start time was set before this screen opened. The
        // minutes from that start to now become the drinking length.
        if (AlcoholCalculatorActivity.drinkStartCal != null) {
            // User wishes to record a preset drinking length.
            Calendar cur_cal = Calendar.getInstance();
            int diff = Units.minutesDiff(cur_cal, AlcoholCalculatorActivity.drinkStartCal);
            drink.setDrinkingLength(diff);
            // The start time is cleared so it applies to this one drink only.
            AlcoholCalculatorActivity.drinkStartCal = null;
        }
        // The chosen drink goes back through a static field rather than an activity result, and
        // the caller reads it after this activity finishes.
        AlcoholCalculatorActivity.sharedDrink = drink;
        finish();
        super.onListItemClick(l, v, position, id);
    }
}
