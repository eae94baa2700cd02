/*
 * Stores the sounds and sound directories that timers can use in one table of name, path and type
 * rows, and answers lookups by name, row id or type. Instance methods on a process-wide singleton
 * open a fresh DatabaseHelper, do one operation and close it; static methods take an already open
 * SQLiteDatabase, which is how DatabaseHelper creates the table and restores rows during an
 * upgrade. Uniqueness is kept in code: every add first scans rows of the same type for an equal
 * name. Directory entries use the directory as their name, derived from a path by pathToName.
 */
package com.velvalor.multitimer.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velvalor.SoundData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkoutSoundDBHelper {
	   
	// First we define the fields of each table
	public static final String WORKOUT_SOUND_ROWID = "_id";
	/**
	 * These indexes match the order of every projection below (row id, name, path, type); the
	 * getWorkoutSound_ accessors read by them.
	 */
	public static final int WORKOUT_SOUND_ROWID_COL = 0;
	
	public static final String WORKOUT_SOUND_NAME = "name";
	public static final int WORKOUT_SOUND_NAME_COL = 1;

	public static final String WORKOUT_SOUND_PATH = "path";
	public static final int WORKOUT_SOUND_PATH_COL = 2;

	public static final String WORKOUT_SOUND_TYPE = "sound_type";
	public static final int WORKOUT_SOUND_TYPE_COL = 3;
	
    /**
     * Set by open and usable only until close; methods that use database without calling open,
     * such as fetchAllSounds() and both fetchSound, need the caller to have opened it first.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    private Context context;

	// Table for storing the sounds used by timers
	public static final String WORKOUT_SOUND_DB_TABLE = "workout_sounds";

	/**
	 * The schema has no unique constraint, so repeated name and type pairs are kept out only by
	 * the exists checks in the add methods.
	 */
	public static final String WORKOUT_SOUND_DATABASE_CREATE =
			"create table " + WORKOUT_SOUND_DB_TABLE  + " (" +
			WORKOUT_SOUND_ROWID + " integer primary key autoincrement, " +
			WORKOUT_SOUND_NAME + " text not null, " +
			WORKOUT_SOUND_PATH + " text not null, " +
			WORKOUT_SOUND_TYPE + " integer not null " + 
			");";

	private static WorkoutSoundDBHelper instance = null;
	
	/**
	 * The first caller's Context is kept for the life of the process; Contexts passed later are
	 * ignored.
	 */
	public static WorkoutSoundDBHelper getInstance( Context c ) {
		if( instance == null ) {
			instance = new WorkoutSoundDBHelper(c);
		}
		return instance;
	}
    
    /**
     * Only absolute paths are checked on disk; any other path, such as one under sounds/, counts
     * as present, so false means a missing absolute file.
     */
    public static boolean checkSounds( SoundData data ) {
    	boolean found = true;
    	if( data.path.startsWith("/") ) {
	        File f = new File( data.path );
	        found = f.exists();
        }
    	return found;
    }
    
    private WorkoutSoundDBHelper( Context context ) {
        this.context = context;
    }
    
    public void open() throws SQLException {
        dbHelper = new DatabaseHelper( context );
        database = dbHelper.getWritableDatabase();
    }

	/**
	 * Closing goes through dbHelper, which closes the database it opened; if open was never called
	 * nothing happens.
	 */
	public void close() {
		if( database != null && database.isOpen() )
			dbHelper.close();
	}

	public static void createDBs( SQLiteDatabase database ) {
    	database.execSQL(WORKOUT_SOUND_DATABASE_CREATE);
	}
	
	public static void dropDBs( SQLiteDatabase database ) {
    	database.execSQL("DROP TABLE IF EXISTS " + WORKOUT_SOUND_DB_TABLE);
	}
    
	// Column accessors for the current cursor row
	public static long getWorkoutSound_RowId(Cursor cursor) {
		return cursor.getLong(WORKOUT_SOUND_ROWID_COL);
	}	
	
	public static String getWorkoutSound_Name(Cursor cursor) {
		return cursor.getString(WORKOUT_SOUND_NAME_COL);
	}

	public static String getWorkoutSound_Path(Cursor cursor) {
		return cursor.getString(WORKOUT_SOUND_PATH_COL);
	}

	public static int getWorkoutSound_Type(Cursor cursor) {
		return cursor.getInt(WORKOUT_SOUND_TYPE_COL);
	}

	/**
	 * Returns the new row id, or -1 if a row with this name and type exists or the insert fails;
	 * soundExists opens and closes on its own, so open is called again for the insert.
	 */
	public long addWorkoutSound( SoundData sound ) {
		ContentValues initialValues = pathContentValues( sound.name, sound.path, sound.type );

		long rowId = -1;
		if( !soundExists( sound.name, sound.type ) ) {
			try {
				Log.d("WSDB-addWorkoutSound", "Adding sound: " + sound.name);
				this.open();
				rowId = database.insert(WORKOUT_SOUND_DB_TABLE, null, initialValues);
				this.close();
			} catch( Exception e ) {
				Log.d("WSDB-addWorkoutSound", "Error: " + e);
				this.close();
			}
		}
        return rowId;
	}
	
	/**
	 * The stored name is pathToName(path): adding the file /music/a.mp3 records name /music, so a
	 * later add of /music/b.mp3 with the same type is skipped as existing.
	 */
	public long addWorkoutPath( String path, SoundData.SoundTypes type ) {
		String name = pathToName( path );
		ContentValues initialValues = pathContentValues( name, path, type );
		long rowId = -1;
		if( !pathExists( path, type ) ) {
			try {
				Log.d("WSDB-addWorkoutPath", "Adding path: " + path + ", name=" + name);
				this.open();
				rowId = database.insert(WORKOUT_SOUND_DB_TABLE, null, initialValues);
				this.close();
			} catch( Exception e ) {
				Log.d("WSDB-addWorkoutPath", "Error: " + e);
				this.close();
			}
		}
        return rowId;
	}

	/**
	 * Works on the caller's open database and leaves it open, as onUpgrade needs while the
	 * database is being upgraded.
	 */
	public static long addWorkoutSound( SQLiteDatabase database, SoundData sound ) {
		ContentValues initialValues = pathContentValues( sound.name, sound.path, sound.type );

		long rowId = -1;
		if( !soundExists( database, sound.name, sound.type ) ) {
			try {
				Log.d("WSDB-addWorkoutSound-static", "Adding sound: " + sound.name);
				rowId = database.insert(WORKOUT_SOUND_DB_TABLE, null, initialValues);
			} catch( Exception e ) {
				Log.d("WSDB-addWorkoutSound-static", "Error: " + e);
			}
		}
        return rowId;
	}
	
	public static long addWorkoutPath( SQLiteDatabase database, String path, SoundData.SoundTypes type ) {
		String name = pathToName( path );
		ContentValues initialValues = pathContentValues( name, path, type );
		long rowId = -1;
		if( !pathExists( database, path, type ) ) {
			try {
				rowId = database.insert(WORKOUT_SOUND_DB_TABLE, null, initialValues);
			} catch( Exception e ) {
				Log.d("WSDB-addWorkoutPath-static", "Error: " + e);
			}
		}
        return rowId;
	}
	
	/**
	 * Loads every row of the given type and compares names with case-sensitive equals; the path
	 * column is not compared, and a query error is logged and gives false.
	 */
	public static boolean pathExists(SQLiteDatabase database, String path, SoundData.SoundTypes type) {
    	boolean found = false;

    	try {
    		String name = pathToName( path );
        	Cursor c = database.query(true, WORKOUT_SOUND_DB_TABLE, new String[] {
    				WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    				WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type),
    				null, null, null, null, null);
        	for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
    			String n = getWorkoutSound_Name(c);
    			if( n.equals(name) ) {
    				found = true;
    				break;
    			}
        	}
    		c.close();
    	} catch( Exception e ) {
    		Log.d("WSDB-pathExists", "Path: " + path + ", exception: " +e );
    	}
		Log.d("WSDB-pathExists", "Path: " + path + ", exists: " + found);
    	return( found );
	}

	/**
	 * Same scan as pathExists, but matches the given name directly; query errors are swallowed and
	 * reported as not found.
	 */
	public static boolean soundExists(SQLiteDatabase database, String name, SoundData.SoundTypes type) {
    	boolean found = false;

    	try {
            Cursor c = database.query(true, WORKOUT_SOUND_DB_TABLE, new String[] {
    				WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    				WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type) ,
    				null, null, null, null, null);
    		for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
    			String n = getWorkoutSound_Name(c);
    			if( n.equals(name) ) {
    				found = true;
    				break;
    			}
    		}
    		c.close();
    	} catch( Exception e ) {
    	}
		Log.d("soundExists", "Name: " + name + ", exists: " + found);
    	return( found );		
	}
	
    /**
     * Reads the database field, so open() must come first; the caller owns and closes the returned
     * cursor.
     */
    public Cursor fetchAllSounds() {
        return database.query(WORKOUT_SOUND_DB_TABLE, new String[] { WORKOUT_SOUND_ROWID,
        		WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    			null, null, null, null, null);
    }
    
    public static Cursor fetchAllSounds(SQLiteDatabase db) {
        return db.query(WORKOUT_SOUND_DB_TABLE, new String[] { WORKOUT_SOUND_ROWID,
        		WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    			null, null, null, null, null);
    }
    
    /**
     * Rows are matched by the derived name and type, so a file path removes the entry named after
     * its parent directory; true means at least one row was deleted.
     */
    public boolean deletePath( String path, SoundData.SoundTypes type ) {
    	boolean flag = false;
    	try {
    		this.open();
    		String name = pathToName( path );
    		if( database.delete(WORKOUT_SOUND_DB_TABLE,
    				WORKOUT_SOUND_NAME + "= ? and " + WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type),
    				new String[] { String.valueOf(name) }) > 0 )
    			flag = true;
    		else
    			flag = false;
    		
    		this.close();
    	} catch( Exception e ) {
    		Log.d("deleteSound", "Error: " + e);
    		this.close();
    	}
    	return flag;
    }
    
    /**
     * True only if a row with that id existed; errors are logged and give false.
     */
    public boolean deleteSound( long row_id ) {
    	boolean flag = false;
    	try {
    		this.open();
	    	if( database.delete(WORKOUT_SOUND_DB_TABLE,
	    			WORKOUT_SOUND_ROWID + "= " + row_id, null) > 0 )
	    		flag = true;
	    	else
	    		flag = false;
	    	
	    	this.close();
    	} catch( Exception e ) {
    		Log.d("deleteSound", "Error: " + e);
    		this.close();
    	}
    	return flag;
    }
    
    public static boolean deleteSound( SQLiteDatabase database, long row_id ) {
    	boolean flag = false;
    	try {
	    	if( database.delete(WORKOUT_SOUND_DB_TABLE,
	    			WORKOUT_SOUND_ROWID + "= " + row_id, null) > 0 )
	    		flag = true;
	    	else
	    		flag = false;
    	} catch( Exception e ) {
    		Log.d("deleteSound", "Error: " + e);
    	}
    	return flag;
    }
    
	/**
	 * Because open replaces the database field and close then closes it, calling this between
	 * another open and close on this instance leaves the outer operation with a closed database.
	 */
	public boolean soundExists(String name, SoundData.SoundTypes type) {
    	boolean found = false;

    	try {
    		this.open();
            Cursor c = database.query(true, WORKOUT_SOUND_DB_TABLE, new String[] {
    				WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    				WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type) ,
    				null, null, null, null, null);
    		for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
    			String n = getWorkoutSound_Name(c);
    			if( n.equals(name) ) {
    				found = true;
    				break;
    			}
    		}
    		c.close();
    		this.close();
    	} catch( Exception e ) {
    		this.close();
    	}
		Log.d("soundExists", "Name: " + name + ", exists: " + found);
    	return( found );		
	}
	
	public boolean pathExists(String path, SoundData.SoundTypes type) {
    	boolean found = false;
    	String name = pathToName( path );

    	try {
    		this.open();
        	Cursor c = database.query(true, WORKOUT_SOUND_DB_TABLE, new String[] {
    				WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
    				WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type),
    				null, null, null, null, null);
        	for( c.moveToFirst(); !c.isAfterLast(); c.moveToNext() ) {
    			String n = getWorkoutSound_Name(c);
    			if( n.equals(name) ) {
    				found = true;
    				break;
    			}
        	}
        	c.close();
    		this.close();
        	
    	} catch( Exception e ) {
    		Log.d("WSDB-pathExists-ns", "Path: " + path + ", exception: " +e );
    		this.close();
    	}
		Log.d("WSDB-pathExists-ns", "Path: " + path + ", name=" + name + ", exists: " + found);
    	return( found );
	}
	
    /**
     * The name is a bind argument and the type is inlined as its integer; the cursor is moved to
     * its first row, which is past the end when nothing matched. Needs open() first.
     */
    public Cursor fetchSound( String sound_name, SoundData.SoundTypes type ) throws SQLException {

        Cursor mCursor =
                database.query( WORKOUT_SOUND_DB_TABLE, new String[] {
                		WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
                		WORKOUT_SOUND_NAME + "= ? and " + 
                		WORKOUT_SOUND_TYPE + " = " + SoundData.toInt(type), 
                		new String[] { String.valueOf(sound_name) }, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
        	}
        return mCursor;
    }

    /**
     * Looks up one row by id with a distinct query; needs open() first.
     */
    public Cursor fetchSound( long rowId ) throws SQLException { 

        Cursor mCursor =
                database.query( true, WORKOUT_SOUND_DB_TABLE, new String[] {
                		WORKOUT_SOUND_ROWID, WORKOUT_SOUND_NAME, WORKOUT_SOUND_PATH, WORKOUT_SOUND_TYPE },
                		WORKOUT_SOUND_ROWID + "= " + rowId,
                		null, null, null, null, null);
            if (mCursor != null) {
                mCursor.moveToFirst();
			}
        return mCursor;
    }
    
    /**
     * Uses the filesystem at call time: an existing directory keeps its own path as name, anything
     * else, including a missing path, yields its parent, so /music/a.mp3 gives /music and a bare
     * name with no parent gives null.
     */
    private static String pathToName( String path ) {
		File f = new File(path);
		String name;
		if( f.isDirectory() ) {
    		name = path;
    	} else {
    		name = f.getParent();
    	}
		return name;
    }
    
    private static ContentValues pathContentValues( String name, String path, SoundData.SoundTypes type ) {

		ContentValues values = new ContentValues();
		values.put(WORKOUT_SOUND_NAME, name );
		values.put(WORKOUT_SOUND_PATH, path );
		values.put(WORKOUT_SOUND_TYPE, SoundData.toInt(type) );
		return values;
    }
    
    /**
     * Lists the names of all rows in table order, directory entries included; on an error it
     * closes the cursor and database and returns the names collected so far.
     */
    public ArrayList<String> getSoundNames() {
        ArrayList<String> sounds = new ArrayList<String>();
        SoundData d;
        Cursor c = null;
        try {
	    	this.open();
	
	        c = fetchAllSounds();
	        if( c != null ) {
				c.moveToFirst();
		        for (; !c.isAfterLast(); c.moveToNext()) {
		        	d = WorkoutSoundDBHelper.getSoundData(c);
		        	sounds.add(d.name);
		        }
		        c.close();
		        c = null;
	        }
	        this.close();
        } catch( Exception e ) {
			if( c != null )
				c.close();
			this.close();
        }
       return sounds;
    }
    
    /**
     * Same scan as getSoundNames(), but keeps only rows whose decoded type equals type.
     */
    public ArrayList<String> getSoundNames( SoundData.SoundTypes type ) {
        ArrayList<String> sounds = new ArrayList<String>();
        SoundData d;
        Cursor c = null;
        try {
	    	this.open();
	
	        c = fetchAllSounds();
	        if( c != null ) {
				c.moveToFirst();
		        for (; !c.isAfterLast(); c.moveToNext()) {
		        	d = WorkoutSoundDBHelper.getSoundData(c);
		        	if( d.type == type )
		        		sounds.add(d.name);
		        }
		        c.close();
		        c = null;
	        }
	        this.close();
        } catch( Exception e ) {
			if( c != null )
				c.close();
			this.close();
        }
       return sounds;
    }
    
    /**
     * Keyed by name, so when two rows of the type share a name the later row in cursor order
     * replaces the earlier one.
     */
    public HashMap<String,SoundData> getSoundDatas( SoundData.SoundTypes type ) {
        HashMap<String,SoundData> sounds = new HashMap<String,SoundData>();
        SoundData d;
        Cursor c = null;
        
        try {
	    	this.open();
	
	        c = fetchAllSounds();
	        if( c != null ) {
				c.moveToFirst();
		        for( ; !c.isAfterLast(); c.moveToNext() ) {
		        	d = WorkoutSoundDBHelper.getSoundData(c);
		        	if( d.type == type ) {
		        		sounds.put(d.name,d);
		        	}
		        }
		        c.close();
		        c = null;
	        }
	        this.close();
        } catch( Exception e ) {
			if( c != null )
				c.close();
			this.close();
        }
       return sounds;
    }
    
    /**
     * Static form over the caller's open database, which it leaves open.
     */
    public static HashMap<String,SoundData> getSoundDatas( SQLiteDatabase database, SoundData.SoundTypes type ) {
        HashMap<String,SoundData> sounds = new HashMap<String,SoundData>();
        SoundData d;
        Cursor c = null;
        
        try {
	    	c = fetchAllSounds( database );
	        if( c != null ) {
				c.moveToFirst();
		        for( ; !c.isAfterLast(); c.moveToNext() ) {
		        	d = WorkoutSoundDBHelper.getSoundData(c);
		        	if( d.type == type ) {
		        		sounds.put(d.name,d);
		        	}
		        }
		        c.close();
	        }
        } catch( Exception e ) {
			if( c != null )
				c.close();
        }
       return sounds;
    }
    
    /**
     * Reads the current row by fixed column index, so the cursor must use the four-column
     * projection and sit on a valid row; the stored int is turned back into a SoundTypes value.
     */
    public static SoundData getSoundData(Cursor c) {
    	SoundData r = new SoundData();
    	r.id = WorkoutSoundDBHelper.getWorkoutSound_RowId(c);
    	r.name = WorkoutSoundDBHelper.getWorkoutSound_Name(c);
    	r.path = WorkoutSoundDBHelper.getWorkoutSound_Path(c);
    	r.type = SoundData.toSoundTypes(WorkoutSoundDBHelper.getWorkoutSound_Type(c));
    	return r;
    }
    
    /**
     * If no row matches, reading the empty cursor throws, which is caught, so the caller gets a
     * new default SoundData rather than null.
     */
    public SoundData getSoundData( String name, SoundData.SoundTypes type ) {
    	SoundData data = new SoundData();
    	Cursor c = null;
    	
    	try {
	    	this.open();
	    	c = this.fetchSound(name, type);
	    	data = WorkoutSoundDBHelper.getSoundData(c);
	    	c.close();
	    	c = null;
	    	this.close();
    	} catch( Exception e ) {
			Log.d("WorkoutSoundDB-setupTimer",
					"Name: " + name + ", DB error: " + e );
			if( c != null )
				c.close();
			this.close();
    	}
    	return data;
    }    
    
    /**
     * Returns every row, sounds and directory entries alike, in table order; onUpgrade calls it
     * before the table is dropped.
     */
    public static ArrayList<SoundData> getAllSounds(SQLiteDatabase database) {
        ArrayList<SoundData> sounds = new ArrayList<SoundData>();
        SoundData d;
        Cursor c = null;
        try {
	    	c = fetchAllSounds(database);
	        if( c != null ) {
				c.moveToFirst();
		        for (; !c.isAfterLast(); c.moveToNext()) {
		        	d = WorkoutSoundDBHelper.getSoundData(c);
		        	sounds.add(d);
		        }
		        c.close();
	        }
        } catch( Exception e ) {
			if( c != null )
				c.close();
        }
       return sounds;
    }
    
}
