/*
 * Opens the app's SQLite database and builds its schema from string resources. R.string.tables
 * holds a comma-separated list of table names, and per-table resources prefixed create_, clear_,
 * drop_ and alter_ hold the SQL. onCreate, onUpgrade and ClearCacheTables each walk that list in
 * order and look each statement up by name at run time, so adding a table means adding its name to
 * the list along with its resources. Raising DATABASE_VERSION makes the framework call onUpgrade
 * on the next open.
 */
package com.fenvebex.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Database Helper Class
 */
public class DbHelper extends SQLiteOpenHelper {

	// DATABASE VERSION
	public static final int DATABASE_VERSION = 84;

	private Context _Ctx = null;

	private SQLiteDatabase sqliteDb;

	// PUBLIC CONSTRUCTORS
	/**
	 * Contructor For D B Helper
	 *
	 * @param context default context
	 */
	public DbHelper(Context context) {
		// Nearox uses the name "nearox", MyEnergy uses "myenergy", and any other environment uses
		// "dorterix", so each environment keeps a separate database file.
		super(context, 
				(CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.Nearox) ? "nearox" : ((CommonBase.ENVIRONMENT == CommonBase.AppEnvironment.MyEnergy) ? "myenergy" : "dorterix"),
				null, DATABASE_VERSION);		
		_Ctx = context;
	}

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);		
		_Ctx = context;
	}
	
	/**

	 * ClearCacheTables
	 * @param db of type SQLiteDatabase
	 */
	public void ClearCacheTables(SQLiteDatabase db) {
		try
		{
			// The list is split on bare commas without trimming, so "users, chats" gives " chats"
			// and a lookup of "clear_ chats".
			String[] tTables = _Ctx.getResources().getString(R.string.tables).split(",");

			for(String tTable:tTables)
			{
				// A missing resource gives id 0, and getString(0) then throws; the outer catch
				// logs that and skips the remaining tables, while blank statements are simply
				// skipped.
				int resId = _Ctx.getResources().getIdentifier("clear_"+ tTable, "string", _Ctx.getPackageName());
				if (CommonBase.isNullOrBlank(_Ctx.getResources().getString(resId)) == false) {
				Log.v("DbHelper", "EXECUTING clear_"+tTable);				
				db.execSQL(_Ctx.getResources().getString(resId));
				}
			}
			
		} catch (Exception ex) {
			CommonBase.DebugLog("DbHelper", ex);
		}
	}	
	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			String[] tTables = _Ctx.getResources().getString(R.string.tables).split(",");

			for(String tTable:tTables)
			{
				int resId = _Ctx.getResources().getIdentifier("create_"+ tTable, "string", _Ctx.getPackageName());
				if (CommonBase.isNullOrBlank(_Ctx.getResources().getString(resId)) == false) {
				Log.v("DbHelper", "EXECUTING create_"+tTable);				
				db.execSQL(_Ctx.getResources().getString(resId));
				}
			}
			
		} catch (Exception ex) {
			CommonBase.DebugLog("DbHelper", ex);
			// Rethrowing fails the open, so the framework records no version and onCreate runs
			// again on the next attempt, unlike the other schema methods, which only log.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * LIKE ignores ASCII case and treats _ and % as wildcards, so the equals check on the first
	 * row is what makes this an exact, case-sensitive match.
	 */
	private boolean hasTable(SQLiteDatabase db, String table)
	{
	    String mySql = "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE ?";
	    Cursor c = db.rawQuery(mySql, new String[] { table });
	    try {
	    if(c != null)
	        if(c.moveToFirst() && table.equals(c.getString(0)))
	            return true;
	    return false;
	    } finally {
	        if(c != null)
	            c.close();
	    }
	}

	/**
	 * Each table takes the first branch that applies: a non-blank drop_ drops the table and
	 * recreates it, losing its rows; otherwise a non-blank alter_ applies changes in place;
	 * otherwise the table is created only if it is missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try
		{
			Log.v(DbHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ".");
			String[] tTables = _Ctx.getResources().getString(R.string.tables).split(",");
	
			for(String tTable:tTables)
			{
				int resIdDrop = _Ctx.getResources().getIdentifier("drop_"+ tTable, "string", _Ctx.getPackageName());
				int resIdAlter = _Ctx.getResources().getIdentifier("alter_"+ tTable, "string", _Ctx.getPackageName());
				int resIdCreate = _Ctx.getResources().getIdentifier("create_"+ tTable, "string", _Ctx.getPackageName());
				if (CommonBase.isNullOrBlank(_Ctx.getResources().getString(resIdDrop)) == false) {
					Log.v("DbHelper", "EXECUTING drop_"+tTable);
					db.execSQL(_Ctx.getResources().getString(resIdDrop));
					if (CommonBase.isNullOrBlank(_Ctx.getResources().getString(resIdCreate)) == false) {
						Log.v("DbHelper", "EXECUTING create_"+tTable);					
						db.execSQL(_Ctx.getResources().getString(resIdCreate));
					}
				} 
				else if (CommonBase.isNullOrBlank(_Ctx.getResources().getString(resIdAlter)) == false) {
					try
					{
						// Creating the table first means it exists before its alter statements
						// run; an error such as the table already existing is only logged.
						db.execSQL(_Ctx.getResources().getString(resIdCreate));
					} 
					catch(Exception e)
					{
						CommonBase.DebugLog("DbHelper", e);
					}
					Log.v("DbHelper", "EXECUTING alter_"+tTable);	
					String aTable = _Ctx.getResources().getString(resIdAlter);
					
					// One resource can hold several statements separated by "-:-": "ALTER TABLE t
					// ADD a-:-ALTER TABLE t ADD b" runs as two calls, and if one fails it is
					// logged and the next still runs.
					if(aTable.contains("-:-"))
					{
						String[] tableUpdates = aTable.split("-:-");
						for(String tableUpdate:tableUpdates)
						{
							try
							{
								db.execSQL(tableUpdate);
							} 
							catch(Exception e)
							{
								CommonBase.DebugLog("DbHelper", e);
							}
						}
					} 
					else
					{
						try
						{
							db.execSQL(aTable);
						} 
						catch(Exception e)
						{
							CommonBase.DebugLog(null, e);
						}
					}
				}else if(!hasTable(db, tTable) && CommonBase.isNullOrBlank(_Ctx.getResources().getString(resIdCreate)) == false) {
					Log.v("DbHelper", "EXECUTING create_"+tTable);					
					db.execSQL(_Ctx.getResources().getString(resIdCreate));
				}
			}
		} catch (Exception ex) {
			// A failure outside the guarded calls skips the remaining tables but is swallowed, so
			// the upgrade completes and the new version is recorded.
			CommonBase.DebugLog("DbHelper", ex);
		}
	}

	/**
	 * @return get SQLiteDatabase
	 */
	public SQLiteDatabase getDatabase() {
		return this.sqliteDb;
	}

	/**
	 * This does nothing, so calling close() leaves the helper's open connection in place.
	 */
	@Override
	public void close() {
	}		
}
