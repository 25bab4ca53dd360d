/*
 * Stores the drinks log and the list of saved drink presets in a local SQLite database, and
 * rebuilds Drink objects from its rows. Unit preferences are read from the app's shared
 * preferences, which every instance opens in its constructor. onCreate and onUpgrade build or
 * migrate the two tables, and both seed the presets from string-array resources. Each public read
 * or write opens its own database handle and closes it before returning. saveDrinks and
 * saveSavedDrinks replace a whole table inside one transaction.
 */
package it.torvetro.AlcoholCalculator;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DrinksStorage extends SQLiteOpenHelper
{
	private static final String KEY_NAME = "name";
	private static final String KEY_VOLUME = "volume";
	private static final String KEY_PERCENT = "percent";
	private static final String KEY_HOURS = "hours";
	private static final String KEY_MINUTES = "minutes";
	private static final String KEY_DATE = "date";
	private static final String KEY_LENGTH = "length";
	private static final String KEY_METRIC = "metric";
	private final static String DATABASE_NAME = "drinks";
	private final static int DATABASE_VERSION = 5;
	private final static String DRINKS_TABLE_NAME = "drinks";
	/**
	 * Volume and percent are stored as TEXT and parsed back with Float.parseFloat. Writers must
	 * therefore use a dot as the decimal separator.
	 */
	private final static String DRINKS_TABLE_CREATE = "CREATE TABLE " + DRINKS_TABLE_NAME +
													  " (" +
													  KEY_NAME + " TEXT, " +
													  KEY_VOLUME + " TEXT, " +
													  KEY_PERCENT + " TEXT, " +
													  KEY_HOURS + " TEXT, " +
													  KEY_MINUTES + " TEXT, " +
													  KEY_DATE + " TIMESTAMP, " +
													  KEY_LENGTH + " INTEGER);";
	/**
	 * Holds the presets. The name column serves as the key: addUniqSavedDrink and removeSavedDrink
	 * match rows by it.
	 */
	private final static String SAVEDDRINKS_TABLE_NAME = "saved_drinks";
	private final static String SAVEDDRINKS_TABLE_CREATE = "CREATE TABLE " + SAVEDDRINKS_TABLE_NAME +
														   " (" +
														   KEY_NAME + " TEXT, " +
														   KEY_VOLUME + " TEXT, " +
														   KEY_PERCENT + " TEXT, " +
														   KEY_METRIC + " INTEGER);";

	/**
	 * Static, so the most recently built instance sets it for all instances. initializeDB and
	 * getDrinks read it, and initializeDB can run from within getWritableDatabase.
	 */
	private static SharedPreferences p;

	/**
	 * Needed after construction because onCreate and onUpgrade seed the presets from resources,
	 * and getDrinks passes it to the Drink age checks.
	 */
	private Context context;

	public DrinksStorage(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		p = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL(DRINKS_TABLE_CREATE);
		db.execSQL(SAVEDDRINKS_TABLE_CREATE);
		if (context != null)
		{
			initializeDB(context, db);
		}
	}

	// fix here if schema changes!
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Version 1 kept only hours and minutes, so a full date is rebuilt. For example, at 01:30
		// a stored 23:15 would lie in the future today, so the second update gives it yesterday's
		// date.
		if (oldVersion < 2 && newVersion >= 2)
		{
			db.execSQL("ALTER TABLE "+DRINKS_TABLE_NAME+" ADD COLUMN " + KEY_DATE + " DATE;");
			db.execSQL("update drinks set date=date('now')||' '||hours||':'||minutes||':00' where julianday('now')-julianday(date('now')||' '||hours||':'||minutes||':00') >= 0");
			db.execSQL("update drinks set date=date('now', '-1 day')||' '||hours||':'||minutes||':00' where julianday('now')-julianday(date('now')||' '||hours||':'||minutes||':00') < 0");
		}
		if (oldVersion < 3 && newVersion >= 3)
		{
			// Rows from before version 3 get length 0, so getInt never reads a null.
			db.execSQL("ALTER TABLE "+DRINKS_TABLE_NAME+" ADD COLUMN " + KEY_LENGTH + " INTEGER;");
			String where = "length is null";
			ContentValues values = new ContentValues();
			values.put(KEY_LENGTH, "0");
			db.update(DRINKS_TABLE_NAME, values, where, null); // upgrade db without default length
		}
		if (oldVersion < 4 && newVersion >= 4)
		{
			// The presets table first appears in version 4 and is seeded at that point, just as in
			// onCreate.
			db.execSQL(SAVEDDRINKS_TABLE_CREATE);
			if (context != null)
			{
				initializeDB(context, db);
			}
		}
		if (oldVersion < 5 && newVersion >= 5) {
			// Earlier rows may hold a comma decimal, such as "0,4", which would make
			// Float.parseFloat fail in getSavedDrinks.
			db.execSQL("update "+SAVEDDRINKS_TABLE_NAME+" set "+KEY_PERCENT+" = replace("+KEY_PERCENT+", ',', '.')");
		}
	}

	public List<Drink> getDrinks()
	{
		Boolean metric = p.getBoolean("metric", false);
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selections = {};
		String[] columns = {KEY_NAME, KEY_VOLUME, KEY_PERCENT, KEY_HOURS, KEY_MINUTES, KEY_DATE, KEY_LENGTH};
		Cursor c = db.query(DRINKS_TABLE_NAME, columns, "", selections, "", "", "");
		List<Drink> result = new ArrayList<Drink>();
		// Must match the pattern saveDrinks writes and the "date hh:mm:00" text that the version 2
		// upgrade writes.
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		while (c.moveToNext())
		{
			Drink d = new Drink();
			d.setDrinkName(c.getString(0));
			d.setVolume(Float.parseFloat(c.getString(1)));
			d.setAlcohol(Float.parseFloat(c.getString(2)));
			d.setMetric(metric);
			Calendar cal = Calendar.getInstance();
			Calendar cur_cal = Calendar.getInstance();
			cal.set(Calendar.SECOND,0);
			cal.set(Calendar.MILLISECOND, 0);
			cur_cal.set(Calendar.SECOND,0);
			cur_cal.set(Calendar.MILLISECOND,0);
			String time_to_format = c.getString(5);
			d.setDrinkingLength(c.getInt(6));
			try
			{
				Date date = s.parse(time_to_format);
				cal.setTime(date);
			}
			catch (Exception e)
			{
				// A missing or unparseable date falls back to the current time, truncated to the
				// minute.
				cal = cur_cal;
			}
			d.setCalendar(cal);
			// Rows are filtered on read as well as on save, so a drink can drop out of the list
			// without any write.
			if (!d.isTooNew(this.context) && !d.isTooOld(this.context))
			{
				result.add(d);
			}
		}
		c.close();
		db.close();
		return result;
	}

	public void saveDrinks(List<Drink> d)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selections = {};
		Iterator<Drink> i = d.iterator();
		db.beginTransaction();
		// The whole log is rewritten from the list. An empty list clears it.
		db.delete(DRINKS_TABLE_NAME, "", selections);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cur_cal = Calendar.getInstance();
		// The cutoff is now minus the retention in days. With a retention of 2, any drink older
		// than 48 hours is not written back.
		cur_cal.add(Calendar.DAY_OF_YEAR, -Preferences.getRetention(p));
		while (i.hasNext())
		{
			Drink dr = i.next();
			Calendar cal = dr.getCalendar();
			if (cal.compareTo(cur_cal) >= 0)
			{
				ContentValues values = new ContentValues();
				values.put(KEY_NAME, dr.getDrinkName());
				// Locale.US forces a dot decimal, which keeps the text parseable however the
				// device locale formats numbers.
				values.put(KEY_VOLUME, String.format(Locale.US, "%f", dr.getVolume()));
				values.put(KEY_PERCENT, String.format(Locale.US, "%f", dr.getAlcohol()));
				values.put(KEY_DATE, s.format(cal.getTime()));
				values.put(KEY_LENGTH, dr.getDrinkingLength());
				db.insert(DRINKS_TABLE_NAME, "", values);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public List<Drink> getSavedDrinks()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String[] selections = {};
		// The metric flag is taken from preferences, not from the stored metric column.
		Boolean metric = p.getBoolean("metric", false);
		String[] columns = {KEY_NAME, KEY_VOLUME, KEY_PERCENT, KEY_METRIC};
		Cursor c = db.query(SAVEDDRINKS_TABLE_NAME, columns, "", selections, "", "", "");
		List<Drink> result = new ArrayList<Drink>();
		while (c.moveToNext())
		{
			Drink d = new Drink();
			d.setDrinkName(c.getString(0));
			d.setVolume(Float.parseFloat(c.getString(1)));
			d.setAlcohol(Float.parseFloat(c.getString(2)));
			d.setMetric(metric);
			result.add(d);
		}
		c.close();
		db.close();
		return result;
	}

	public void addUniqSavedDrink(Drink d)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting by name first means that repeated saves of the same name leave a single row.
		removeSavedDrink(d, db);
		addSavedDrink(db, d);
		db.close();
	}

	protected void addSavedDrink(SQLiteDatabase db, Drink d)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, d.getDrinkName());
		values.put(KEY_VOLUME, String.format(Locale.US, "%f", d.getVolume()));
		values.put(KEY_PERCENT, String.format(Locale.US, "%f", d.getAlcohol()));
		values.put(KEY_METRIC, d.getMetric());
		db.insert(SAVEDDRINKS_TABLE_NAME, "", values);
	}

	public void saveSavedDrinks(List<Drink> d)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String[] selections = {};
		Iterator<Drink> i = d.iterator();
		db.beginTransaction();
		// Runs in one transaction, so a failure before setTransactionSuccessful leaves the old
		// presets in place.
		db.delete(SAVEDDRINKS_TABLE_NAME, "", selections);
		while (i.hasNext())
		{
			Drink dr = i.next();
			addSavedDrink(db, dr);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	public void initializeDB(Context c, SQLiteDatabase db)
	{
		boolean metric = p.getBoolean("metric", false);
		// The four arrays are indexed in parallel, so each must have at least as many entries as
		// names.
		String[] names = c.getResources().getStringArray(R.array.alcohol_names);
		String[] procs = c.getResources().getStringArray(R.array.alcohol_def_p);
		String[] volsm = c.getResources().getStringArray(R.array.alcohol_def_vol_metric);
		String[] vols = c.getResources().getStringArray(R.array.alcohol_def_vol);
		for (int i=0; i<names.length; i++)
		{
			// only a few of the default drinks are pre-saved
			if (i == 2 || i == 4 || i == 7)
			{
				// Percent is stored as a fraction: "40" becomes 0.400000. With metric off, the
				// volume goes through Units.ozToMl using the imperial preference. The name is
				// bound as a parameter, not formatted into the SQL.
				db.execSQL(String.format(Locale.US, "insert into saved_drinks (name, volume, percent, metric) values (?, '%s', '%f', %d)",
					metric ? volsm[i] : Units.ozToMl(Float.parseFloat(vols[i]), p.getBoolean("imperial", false)),
					Float.parseFloat(procs[i]) / 100f,
					metric ? 1 : 0
				), new Object[] { names[i] });
			}
		}
	}

	protected void removeSavedDrink(Drink d, SQLiteDatabase db)
	{
		// Removes every row with this exact name. If nothing matches, nothing happens.
		SQLiteStatement stmt = db.compileStatement("delete from " + SAVEDDRINKS_TABLE_NAME + " where name = ?");
		stmt.bindString(1, d.getDrinkName());
		stmt.execute();
		stmt.close();
	}

	public void removeSavedDrink(Drink d)
	{
		// This wrapper owns the handle. The overload above leaves closing to its caller, so that
		// addUniqSavedDrink can reuse the handle.
		SQLiteDatabase db = this.getWritableDatabase();
		removeSavedDrink(d, db);
		db.close();
	}
}
