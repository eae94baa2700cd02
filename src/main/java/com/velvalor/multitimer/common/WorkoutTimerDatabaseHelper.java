/*
 * Stores workout timer definitions as rows of one SQLite table and converts them to and from
 * WorkoutTimerData. Each instance method opens a new connection, does one operation and closes it
 * again. Each static overload works on a database the caller supplies and leaves that database
 * open. Writes go through workoutContentValues, and reads go through getWorkoutTimerData(Cursor),
 * which reads columns by their fixed _COL index. Each query here lists its columns in that same
 * order. Failures are logged or swallowed and return -1, false, zero, a partial or empty list, or
 * a default WorkoutTimerData.
 */
package com.velvalor.multitimer.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velvalor.workouttimer.common.WorkoutTimerData;

import java.util.ArrayList;

public class WorkoutTimerDatabaseHelper {
	// The index (key) column in WorkoutTimerTable.
	public static final String WORKOUT_KEY_ROWID = "_id";
	public static final String WORKOUT_KEY_TIMER_NAME = "timer_name";
	public static final String WORKOUT_KEY_ROUNDS = "rounds";
	public static final String WORKOUT_KEY_ROUND_TIME = "round_time_sec";
	public static final String WORKOUT_KEY_REST_TIME = "rest_time_sec";
	public static final String WORKOUT_KEY_ROUND_END_WARNING_TIME = "round_end_warning_sec";
	public static final String WORKOUT_KEY_PREP_TIME = "prep_time_sec";
	public static final String WORKOUT_KEY_THEME_SOUND = "theme_sound";
	public static final String WORKOUT_KEY_ALERT_SOUND = "alert_sound";
	public static final String WORKOUT_KEY_WARNING_SOUND = "warning_sound";
	public static final String WORKOUT_KEY_END_SOUND = "end_sound";
	public static final String WORKOUT_KEY_THREE_SECOND_SOUND = "three_second_sound";
	public static final String WORKOUT_KEY_ORDER = "order_id";

	/**
	 * These indexes must match the column order of every projection below.
	 */
	public static final int WORKOUT_KEY_ROWID_COL = 0;
	public static final int WORKOUT_KEY_TIMER_NAME_COL = 1;
	public static final int WORKOUT_KEY_ROUNDS_COL = 2;
	public static final int WORKOUT_KEY_ROUND_TIME_COL = 3;
	public static final int WORKOUT_KEY_REST_TIME_COL = 4;
	public static final int WORKOUT_KEY_ROUND_END_WARNING_TIME_COL = 5;
	public static final int WORKOUT_KEY_PREP_TIME_COL = 6;
	public static final int WORKOUT_KEY_THEME_SOUND_COL = 7;
	public static final int WORKOUT_KEY_ALERT_SOUND_COL = 8;
	public static final int WORKOUT_KEY_WARNING_SOUND_COL = 9;
	public static final int WORKOUT_KEY_END_SOUND_COL = 10;
	public static final int WORKOUT_KEY_THREE_SECOND_SOUND_COL = 11; 
	public static final int WORKOUT_KEY_ORDER_COL = 12; 

	// The name of the WORKOUT_DB_TABLE
	public static final String WORKOUT_DB_TABLE = "workout_timer";
	public static final String WORKOUT_SET_DB_TABLE = "workout_set_timer";

	/**
	 * The _id column autoincrements, so inserts never supply it. The sound columns and the order
	 * column may be null, and every other column is not null.
	 */
	public static final String WORKOUT_DATABASE_CREATE =
			"create table " + WORKOUT_DB_TABLE + " (_id integer primary key autoincrement, "
					+ WORKOUT_KEY_TIMER_NAME + " text not null, "
					+ WORKOUT_KEY_ROUNDS + " integer not null, "
					+ WORKOUT_KEY_ROUND_TIME + " integer not null, "
					+ WORKOUT_KEY_REST_TIME + " integer not null, "
					+ WORKOUT_KEY_ROUND_END_WARNING_TIME + " integer not null, "
					+ WORKOUT_KEY_PREP_TIME + " integer not null, "
					+ WORKOUT_KEY_THEME_SOUND + " text, "
					+ WORKOUT_KEY_ALERT_SOUND + " text, "
					+ WORKOUT_KEY_WARNING_SOUND + " text, "
					+ WORKOUT_KEY_END_SOUND + " text, "
					+ WORKOUT_KEY_THREE_SECOND_SOUND + " text, "
					+ WORKOUT_KEY_ORDER + " integer );";

	/**
	 * Kept only so that open can build a new DatabaseHelper each time.
	 */
	private Context context;
	/**
	 * Set by open and used by every instance query. fetchAllWorkoutTimers() and both
	 * fetchWorkoutTimer methods do not open it themselves, so the caller must call open first.
	 */
	private SQLiteDatabase database;
	private DatabaseHelper dbHelper;
	private static WorkoutTimerDatabaseHelper instance = null;
	
	/**
	 * The one shared helper is created on the first call, so the Context passed on any later call
	 * is ignored.
	 */
	public static WorkoutTimerDatabaseHelper getInstance(Context c) {
		if (instance == null) {
			instance = new WorkoutTimerDatabaseHelper(c);
		}
		return instance;
	}
	
	private WorkoutTimerDatabaseHelper(Context context) {
		this.context = context;
	}

	/**
	 * Each call replaces both fields with a new helper and database, so each operation pairs one
	 * open with one close.
	 */
	public void open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Does nothing if open was never called or if the database is already closed. Otherwise it
	 * closes the connection through the helper that opened it.
	 */
	public void close() {
		if (database != null && database.isOpen()) {
			dbHelper.close();
		}
	}

	/**
	 * Runs on a database supplied by the caller rather than on this instance's connection.
	 */
	public static void createDBs(SQLiteDatabase database) {
		database.execSQL(WORKOUT_DATABASE_CREATE);
	}

	/**
	 * Drops the workout table and the workout set table, and skips either one if it is missing.
	 */
	public static void dropDBs(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + WORKOUT_DB_TABLE);
		database.execSQL("DROP TABLE IF EXISTS " + WORKOUT_SET_DB_TABLE);
	}

	/**
	 * These readers take values by position, so the cursor must sit on a row whose projection
	 * follows the _COL order. A cursor from any query in this class meets that rule.
	 */
	public static long getWorkoutKey_RowId(Cursor c) {
		return c.getLong(WORKOUT_KEY_ROWID_COL);
	}
	
	public static String getWorkoutKey_TimerName(Cursor c) {
		return c.getString(WORKOUT_KEY_TIMER_NAME_COL);
	}
	
	public static int getWorkoutKey_Rounds(Cursor c) {
		return c.getInt(WORKOUT_KEY_ROUNDS_COL);
	}
	
	public static int getWorkoutKey_Order(Cursor c) {
		return c.getInt(WORKOUT_KEY_ORDER_COL);
	}
	
	public static int getWorkoutKey_RoundTime(Cursor c) {
		return c.getInt(WORKOUT_KEY_ROUND_TIME_COL);
	}
	
	public static int getWorkoutKey_RestTime(Cursor c) {
		return c.getInt(WORKOUT_KEY_REST_TIME_COL);
	}
	
	public static int getWorkoutKey_RoundEndWarningTime(Cursor c) {
		return c.getInt(WORKOUT_KEY_ROUND_END_WARNING_TIME_COL);
	}
	
	public static int getWorkoutKey_PrepTime(Cursor c) {
		return c.getInt(WORKOUT_KEY_PREP_TIME_COL);
	}

	public static String getWorkoutKey_ThemeSound(Cursor c) {
		return c.getString(WORKOUT_KEY_THEME_SOUND_COL);
	}
	
	public static String getWorkoutKey_AlertSound(Cursor c) {
		return c.getString(WORKOUT_KEY_ALERT_SOUND_COL);
	}
	
	public static String getWorkoutKey_WarningSound(Cursor c) {
		return c.getString(WORKOUT_KEY_WARNING_SOUND_COL);
	}

	public static String getWorkoutKey_EndSound(Cursor c) {
		return c.getString(WORKOUT_KEY_END_SOUND_COL);
	}
	
	private static String getWorkoutKey_ThreeSecondSound(Cursor c) {
		return c.getString(WORKOUT_KEY_THREE_SECOND_SOUND_COL);
	}
	
	/**
	 * Returns the new row id, or -1 if opening or inserting fails, for example when a null name
	 * breaks the not-null rule. The connection is closed on both paths.
	 */
	public long addWorkoutTimer(WorkoutTimerData t) {
		ContentValues initialValues = workoutContentValues(t);
		long rowId = -1;

		try {
			open();
			rowId = database.insert(WORKOUT_DB_TABLE, null, initialValues);
			close();
		} catch (Exception e) {
			Log.d("addWorkoutTimer", "Error: " + e);
			close();
		}
		return rowId;
	}

	/**
	 * Does the same insert on the caller's database and does not open or close it.
	 */
	public static long addWorkoutTimer (SQLiteDatabase db, WorkoutTimerData t) {
		ContentValues initialValues = workoutContentValues(t);

		long rowId = -1;
		try {
			rowId = db.insert(WORKOUT_DB_TABLE, null, initialValues);
		} catch (Exception e) {
			Log.d("addWorkoutTimer", "Error: " + e);
		}
		return rowId;
	}

	/**
	 * Overwrites every column except _id, including the name. The row id is written into the where
	 * clause. A row id with no match changes nothing and returns false rather than throwing.
	 */
	public boolean updateWorkoutRoutine(long rowId, WorkoutTimerData t) {
		ContentValues updateValues = workoutContentValues(t);
		
		boolean bSuccess = false;
		try {
			open();
			if (database.update(WORKOUT_DB_TABLE, updateValues, WORKOUT_KEY_ROWID + "=" + rowId, null) > 0) {
				bSuccess = true;
			} else {
				bSuccess = false;
			}
			close();
		} catch (Exception e) {
			Log.d("updateWorkoutRoutine", "Error: " + e);
			close();
		}
		return bSuccess;
	}
	
	/**
	 * The caller must close the returned cursor. No ordering is given, so rows come back in
	 * SQLite's default order, not sorted by the order column.
	 */
	public Cursor  fetchAllWorkoutTimers() {
		return database.query(WORKOUT_DB_TABLE, 
				new String[] { WORKOUT_KEY_ROWID, WORKOUT_KEY_TIMER_NAME, WORKOUT_KEY_ROUNDS,
								WORKOUT_KEY_ROUND_TIME, WORKOUT_KEY_REST_TIME, WORKOUT_KEY_ROUND_END_WARNING_TIME,
								WORKOUT_KEY_PREP_TIME, WORKOUT_KEY_THEME_SOUND, 
								WORKOUT_KEY_ALERT_SOUND, WORKOUT_KEY_WARNING_SOUND, 
								WORKOUT_KEY_END_SOUND, WORKOUT_KEY_THREE_SECOND_SOUND, 
								WORKOUT_KEY_ORDER }, 
				null, null, null, null, null);	
}
	
	/**
	 * Uses the same projection as the instance version, so getWorkoutTimerData can read its rows.
	 */
	public static Cursor  fetchAllWorkoutTimers(SQLiteDatabase db) {
		return db.query(WORKOUT_DB_TABLE, 
				new String[] { WORKOUT_KEY_ROWID, WORKOUT_KEY_TIMER_NAME, WORKOUT_KEY_ROUNDS,
								WORKOUT_KEY_ROUND_TIME, WORKOUT_KEY_REST_TIME, WORKOUT_KEY_ROUND_END_WARNING_TIME,
								WORKOUT_KEY_PREP_TIME, WORKOUT_KEY_THEME_SOUND, 
								WORKOUT_KEY_ALERT_SOUND, WORKOUT_KEY_WARNING_SOUND, 
								WORKOUT_KEY_END_SOUND, WORKOUT_KEY_THREE_SECOND_SOUND,
								WORKOUT_KEY_ORDER}, 
				null, null, null, null, null);
	}
	
	/**
	 * Names are not unique in the schema, so every row with this name is removed. Returns true if
	 * at least one row was deleted.
	 */
	public boolean deleteWorkoutTimer (String timer_name) {
		boolean isDeleted = false;
		try {
			open();
			if (database.delete(WORKOUT_DB_TABLE, WORKOUT_KEY_TIMER_NAME + "= ?",
					new String[] { String.valueOf(timer_name) }) > 0) {
				isDeleted = true;
			} else {
				isDeleted = false;
			}
			close();
		} catch (Exception e) {
			Log.d("deleteWorkoutTimer,s", "Error: " + e);
			close();
		}
		return isDeleted;
	}
	
	/**
	 * Returns true only if a row with this id existed and was deleted.
	 */
	public boolean deleteWorkoutTimer (long row_id) {
		boolean isDeleted = false;
		try {
			open();
			if (database.delete(WORKOUT_DB_TABLE, WORKOUT_KEY_ROWID + "= " + row_id, null) > 0) {
				isDeleted = true;
			} else {
				isDeleted = false;
			}
			close();
		} catch (Exception e) {
			Log.d("deleteWorkoutTimer,r", "Error: " + e);
			close();
		}
		return isDeleted;
	}
	
	/**
	 * Any failure, including a failed open, is swallowed and reported as false. Through
	 * String.valueOf, a null name is matched as the text "null".
	 */
	public boolean workoutExists(String timer_name) {
		Cursor mCursor;
		boolean exists = false;

		try {
			open();
			mCursor = database.query(true, WORKOUT_DB_TABLE, new String[] { WORKOUT_KEY_ROWID,
					WORKOUT_KEY_TIMER_NAME, WORKOUT_KEY_ROUNDS, WORKOUT_KEY_ROUND_TIME,
					WORKOUT_KEY_REST_TIME, WORKOUT_KEY_ROUND_END_WARNING_TIME, WORKOUT_KEY_PREP_TIME,
					WORKOUT_KEY_THEME_SOUND, WORKOUT_KEY_ALERT_SOUND, WORKOUT_KEY_WARNING_SOUND,
					WORKOUT_KEY_END_SOUND, WORKOUT_KEY_THREE_SECOND_SOUND, WORKOUT_KEY_ORDER}, 
					WORKOUT_KEY_TIMER_NAME + "= ?", new String[] { String.valueOf(timer_name) },
					null, null, null, null);

			// Only whether the matching cursor has any rows matters; the fetched columns are never
			// read.
			if (mCursor.getCount() > 0) {
				exists = true;
			} else {
				exists = false;
			}
			mCursor.close();
			close();
		} catch (Exception e) {
			close();
		}
		return exists;
	}

	/**
	 * Leaves the cursor on the first match. If no row matches, the cursor is empty and any read
	 * from it throws.
	 */
	public Cursor fetchWorkoutTimer(String timer_name) throws SQLException {
		Cursor mCursor = database.query(WORKOUT_DB_TABLE, 
				new String[] { WORKOUT_KEY_ROWID, WORKOUT_KEY_TIMER_NAME,
						WORKOUT_KEY_ROUNDS, WORKOUT_KEY_ROUND_TIME, WORKOUT_KEY_REST_TIME,
						WORKOUT_KEY_ROUND_END_WARNING_TIME, WORKOUT_KEY_PREP_TIME, 
						WORKOUT_KEY_THEME_SOUND, WORKOUT_KEY_ALERT_SOUND, 
						WORKOUT_KEY_WARNING_SOUND, WORKOUT_KEY_END_SOUND, 
						WORKOUT_KEY_THREE_SECOND_SOUND, WORKOUT_KEY_ORDER }, 
				WORKOUT_KEY_TIMER_NAME + "= ?", 
				new String[] { String.valueOf(timer_name) }, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Looks up by row id, with the id written straight into the where clause. Leaves the cursor on
	 * the match, and the cursor is empty when no row has that id.
	 */
	public Cursor fetchWorkoutTimer(long rowId) throws SQLException {
		Cursor mCursor = database.query(true, WORKOUT_DB_TABLE, 
				new String[] { WORKOUT_KEY_ROWID, WORKOUT_KEY_TIMER_NAME,
						WORKOUT_KEY_ROUNDS, WORKOUT_KEY_ROUND_TIME, 
						WORKOUT_KEY_REST_TIME, WORKOUT_KEY_ROUND_END_WARNING_TIME,
						WORKOUT_KEY_PREP_TIME, WORKOUT_KEY_THEME_SOUND, 
						WORKOUT_KEY_ALERT_SOUND, WORKOUT_KEY_WARNING_SOUND, 
						WORKOUT_KEY_END_SOUND, WORKOUT_KEY_THREE_SECOND_SOUND, 
						WORKOUT_KEY_ORDER }, 
				WORKOUT_KEY_ROWID + "= " + rowId, 
				null, null, null, null, null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * Every column except _id is filled, so an update through these values keeps the row's
	 * existing id.
	 */
	private static ContentValues workoutContentValues(WorkoutTimerData t) {
		ContentValues values = new ContentValues();
		values.put(WORKOUT_KEY_TIMER_NAME, t.name);
		values.put(WORKOUT_KEY_ROUNDS, t.rounds);
		values.put(WORKOUT_KEY_ROUND_TIME, t.round_time_sec);
		values.put(WORKOUT_KEY_REST_TIME, t.rest_time_sec);
		values.put(WORKOUT_KEY_ROUND_END_WARNING_TIME, t.warning_time_sec);
		values.put(WORKOUT_KEY_PREP_TIME, t.prep_time_sec);
		values.put(WORKOUT_KEY_THEME_SOUND, t.theme_sound);
		values.put(WORKOUT_KEY_ALERT_SOUND, t.alert_sound);
		values.put(WORKOUT_KEY_WARNING_SOUND, t.warning_sound);
		values.put(WORKOUT_KEY_END_SOUND, t.end_sound);
		values.put(WORKOUT_KEY_THREE_SECOND_SOUND, t.three_second_sound);
		values.put(WORKOUT_KEY_ORDER, t.order);
		
		return values;	
	}
	
	/**
	 * An empty table gives an empty list. If a read fails partway, the rows read before the
	 * failure are still returned.
	 */
	public ArrayList<WorkoutTimerData> getWorkoutTimers() {
		Cursor c = null;
		ArrayList<WorkoutTimerData> workouts = new ArrayList<WorkoutTimerData>();
		
		try {
			open();
			c = fetchAllWorkoutTimers();
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					WorkoutTimerData d = getWorkoutTimerData(c);
					workouts.add(d);
					c.moveToNext();
				}
				c.close();
				c = null;
			}
			close();
		} catch (Exception e) {
			if (c != null) c.close();
			close();
		}
		return workouts;
	}
	
	/**
	 * Works like getWorkoutTimers() but on the caller's database, which stays open.
	 */
	public static ArrayList<WorkoutTimerData> getWorkoutTimers(SQLiteDatabase database) {
		Cursor c = null;
		ArrayList<WorkoutTimerData> workouts = new ArrayList<WorkoutTimerData>();
		
		try {
			c = fetchAllWorkoutTimers(database);
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					WorkoutTimerData d = getWorkoutTimerData(c);
					workouts.add(d);
					c.moveToNext();
				}
				c.close();
			}
		} catch (Exception e) {
			if (c != null) c.close();
		}
		return workouts;
	}
	
	/**
	 * Counts by fetching every row and taking the cursor's row count. Returns 0 when opening or
	 * querying fails.
	 */
	public int getTimerCount() {
		int count = 0;
		Cursor c = null;
		
		try {
			open();
			c = fetchAllWorkoutTimers();
			if (c != null) {
				count = c.getCount();
				c.close();
				c = null;
			}
			close();
		} catch (Exception e) {
			if (c != null) c.close();
			close();
		}
		return count;
	}
	
	/**
	 * Builds the full WorkoutTimerData for each row but keeps only the name, so repeated names
	 * appear more than once.
	 */
	public ArrayList<String> getWorkoutTimerNames() {
		Cursor c = null;
		ArrayList<String> workouts = new ArrayList<String>();
		
		try {
			open();
			c = fetchAllWorkoutTimers();
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					WorkoutTimerData d = getWorkoutTimerData(c);
					workouts.add(d.name);
					c.moveToNext();
				}
				c.close();
				c = null;
			}
			close();
		} catch (Exception e) {
			if (c != null) c.close();
			close();
		}
		return workouts;
	}
	
	/**
	 * Reads only the cursor's current row and does not move the cursor. The result carries the row
	 * id and the order value.
	 */
	public static WorkoutTimerData getWorkoutTimerData(Cursor c) {
		WorkoutTimerData r = new WorkoutTimerData();
		r.id = WorkoutTimerDatabaseHelper.getWorkoutKey_RowId(c);
		r.name = WorkoutTimerDatabaseHelper.getWorkoutKey_TimerName(c);
		r.rounds = WorkoutTimerDatabaseHelper.getWorkoutKey_Rounds(c); 
		r.round_time_sec = WorkoutTimerDatabaseHelper.getWorkoutKey_RoundTime(c); 
		r.prep_time_sec = WorkoutTimerDatabaseHelper.getWorkoutKey_PrepTime(c); 
		r.rest_time_sec = WorkoutTimerDatabaseHelper.getWorkoutKey_RestTime(c); 
		r.warning_time_sec = WorkoutTimerDatabaseHelper.getWorkoutKey_RoundEndWarningTime(c);		
		
		r.theme_sound = WorkoutTimerDatabaseHelper.getWorkoutKey_ThemeSound(c);
		r.alert_sound = WorkoutTimerDatabaseHelper.getWorkoutKey_AlertSound(c);
		r.warning_sound = WorkoutTimerDatabaseHelper.getWorkoutKey_WarningSound(c);
		r.end_sound = WorkoutTimerDatabaseHelper.getWorkoutKey_EndSound(c);
		r.three_second_sound = WorkoutTimerDatabaseHelper.getWorkoutKey_ThreeSecondSound(c);
		r.order = WorkoutTimerDatabaseHelper.getWorkoutKey_Order(c);
		return r;
	}
	
	/**
	 * Returns the first row with this name. If the name is missing or the database fails, it
	 * returns a new default WorkoutTimerData. For example, with no row named "Tabata",
	 * fetchWorkoutTimer returns an empty cursor. The read then throws, the error is caught and
	 * logged, and the default object is returned.
	 */
	public WorkoutTimerData getWorkoutTimerData(String name) {
		Cursor c = null;
		WorkoutTimerData currentTimerData = new WorkoutTimerData();
		try {
			open();
			c = fetchWorkoutTimer(name);
			currentTimerData = getWorkoutTimerData(c);
			c.close();
			c = null;
			close();
		} catch (Exception e) {
			Log.d("WorkoutTimerData-setupTimer", "Name: " + name + ",DB error: " + e);
			if (c != null) c.close();
			close();
		}
		return currentTimerData;
	}
}
