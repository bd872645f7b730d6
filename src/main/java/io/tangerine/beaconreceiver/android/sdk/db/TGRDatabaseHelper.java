/*
 * Keeps beacon action history and per-floor store visit state in a local SQLite database, reached
 * through one lazily cached writable handle. processLocalActionLog records when an action last ran
 * for a beacon, and isOverEnoughTimeToDoAction compares that time with a cool-down; calling
 * processLocalActionLog first would reset the time and make the check see zero elapsed seconds.
 * Store visits are one row per site and floor: saveStoreEventDataForFirstTimeEnter inserts it, the
 * enter, stay and leave updates switch its type code and modified time, and getStoreEvent reads it
 * back. Both table schemas are generated from the field enums.
 */
package io.tangerine.beaconreceiver.android.sdk.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import io.tangerine.beaconreceiver.android.sdk.service.BeaconAction;
import io.tangerine.beaconreceiver.android.sdk.service.BeaconAreaEvent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TGRDatabaseHelper extends SQLiteOpenHelper
{
	//db
	private static final String				DB_NAME				= "TGRDb";

	/**
	 * Passed to SQLiteOpenHelper; onUpgrade only logs, so raising this value alone leaves existing
	 * tables unchanged.
	 */
	private static final int				VERSION				= 1;

	private static final String				STORE_EVENT_TABLE_NAME	= "store_events";

	/**
	 * Each constant is a store_events column: name() gives the column name and fieldDef its SQLite
	 * type, so a new constant reaches only databases created afterwards, since onCreate runs only
	 * when the database file is first created.
	 */
	public enum StoreEventField
	{
		name("text"), beacon_id("integer"), site_id("integer"), floor_id("integer"), type("integer"), created("real"), modified("real");
		private StoreEventField(String fieldDef)
		{
			this.fieldDef = fieldDef;
		}

		private String	fieldDef;
	}

	private static final String				ACTION_LOG_TABLE_NAME	= "action_logs";

	/**
	 * Same scheme as StoreEventField for action_logs; created is declared real but read back with
	 * getLong as epoch milliseconds.
	 */
	public enum ActionLogField
	{
		action_id("integer"), action_type("integer"), distance("integer"), beacon_id("integer"), created("real");
		private ActionLogField(String fieldDef)
		{
			this.fieldDef = fieldDef;
		}

		private String	fieldDef;
	}

	public static enum Order
	{
		ASC, DESC
	};

	/**
	 * Query projections in enum order; the enum toString returns the constant name, so these match
	 * the column names the CREATE statements use.
	 */
	private static String[]					storeEventFields	= { StoreEventField.name.toString(), StoreEventField.beacon_id.toString(), StoreEventField.site_id.toString(), StoreEventField.floor_id.toString(), StoreEventField.type.toString(), StoreEventField.created.toString(), StoreEventField.modified.toString() };

	private static String[]					actionLogFields		= { ActionLogField.action_id.toString(), ActionLogField.action_type.toString(), ActionLogField.distance.toString(), ActionLogField.beacon_id.toString(), ActionLogField.created.toString() };

	/**
	 * Shared handle reused by every query and write; getDataBase reopens it when it is null or
	 * closed.
	 */
	private SQLiteDatabase					database;

	/**
	 * Closes the helper, and with it the database it opened, when this object is garbage
	 * collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	public TGRDatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, VERSION);
	}

	public void onCreate(SQLiteDatabase db)
	{
		createActionLogTable(db);
		createStoreEventTable(db);
	}

	/**
	 * Builds the statement from the enum, e.g. " CREATE TABLE IF NOT EXISTS store_events (  name
	 * text, beacon_id integer, ... modified real );", with the first flag putting a comma before
	 * every column except the first.
	 */
	private void createStoreEventTable(SQLiteDatabase db)
	{
		String sql = " CREATE TABLE IF NOT EXISTS " + STORE_EVENT_TABLE_NAME + " ( ";
		boolean first = true;
		for (StoreEventField f : StoreEventField.values())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sql = sql + ",";
			}
			sql = sql + " " + f.name() + " " + f.fieldDef;
		}
		sql = sql + " );";
		db.execSQL(sql);
	}

	private void createActionLogTable(SQLiteDatabase db)
	{
		String sql = " CREATE TABLE IF NOT EXISTS " + ACTION_LOG_TABLE_NAME + " ( ";
		boolean first = true;
		for (ActionLogField f : ActionLogField.values())
		{
			if (first)
			{
				first = false;
			}
			else
			{
				sql = sql + ",";
			}
			sql = sql + " " + f.name() + " " + f.fieldDef;
		}
		sql = sql + " );";
		db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.v("TGRDatabaseHelper onUpgrade ", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
	}

	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.v("TGRBookDatabaseHelper onDowngrade ", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
	}

	/**
	 * Synchronized so two threads cannot both see a missing handle and open it twice;
	 * getWritableDatabase runs onCreate, creating both tables, when the database file does not yet
	 * exist.
	 */
	synchronized private SQLiteDatabase getDataBase()
	{
		if (database == null || database.isOpen() == false)
		{
			database = getWritableDatabase();
		}
		return database;
	}

	/**
	 * Upserts the action_logs row keyed by beacon_id and action_id, overwriting created with the
	 * current time so the row marks the latest run rather than the first.
	 */
	public void processLocalActionLog(BeaconAreaEvent event, BeaconAction action)
	{
		long actionId = action.getActionId();
		long beaconId = event.getBeaconId();

		// log測定
		ActionLogData curLog = getActionLog(beaconId, actionId);

		long now = Calendar.getInstance().getTimeInMillis();
		ContentValues content = new ContentValues();

		content.put(ActionLogField.action_id.toString(), actionId);

		// Stores the ordinal of the destination area enum, so reordering that enum's constants
		// changes the meaning of codes already saved.
		int distanceCode = event.getTo().ordinal();
		content.put(ActionLogField.distance.toString(), distanceCode);
		content.put(ActionLogField.beacon_id.toString(), beaconId);
		content.put(ActionLogField.created.toString(), now);
		if (curLog == null)
		{
			// ログがないので
			getDataBase().insert(ACTION_LOG_TABLE_NAME, null, content);
		}
		else
		{
			// LOGがあるので アップデート
			getDataBase().update(ACTION_LOG_TABLE_NAME, content, ActionLogField.beacon_id + "=? and " + ActionLogField.action_id + "=?", new String[] { beaconId + "", actionId + "" });
		}
	}

	/**
	 * Reads only the first row matching the beacon and action, or returns null if none; the
	 * finally block closes the cursor on every path, including the early null return.
	 */
	public ActionLogData getActionLog(long beaconId, long actionId)
	{
		Cursor c = null;
		try
		{
			c = getDataBase().query(ACTION_LOG_TABLE_NAME, actionLogFields, ActionLogField.beacon_id + "=? and " + ActionLogField.action_id + "=?  ", new String[] { String.valueOf(beaconId), String.valueOf(actionId) }, null, null, null);
			boolean exists = c.moveToNext();
			if (!exists)
			{
				return null;
			}

			int actionIdPos = c.getColumnIndex(ActionLogField.action_id.toString());
			int actionTypePos = c.getColumnIndex(ActionLogField.action_type.toString());
			int distancePos = c.getColumnIndex(ActionLogField.distance.toString());
			int beaconIdPos = c.getColumnIndex(ActionLogField.beacon_id.toString());
			int createdPos = c.getColumnIndex(ActionLogField.created.toString());

			ActionLogData actionLog = new ActionLogData(c.getLong(actionIdPos), c.getShort(actionTypePos), c.getShort(distancePos), c.getLong(beaconIdPos), c.getLong(createdPos));
			return actionLog;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * True when no log exists or at least enoughTimeInSecords whole seconds have passed since
	 * created; e.g. a row created 29,999 ms ago gives 29 s after integer division, so a 30 s
	 * threshold still returns false.
	 */
	public boolean isOverEnoughTimeToDoAction(BeaconAreaEvent event, BeaconAction action, long enoughTimeInSecords)
	{

		// log測定
		ActionLogData curLog = getActionLog(event.getBeaconId(), action.getActionId());
		// ログがないので実行
		if (curLog == null)
		{
			return true;
		}

		long now = Calendar.getInstance().getTimeInMillis();
		// 経過時間
		long if_date_sec = (now - curLog.getCreated()) / (1000);

		if (if_date_sec >= enoughTimeInSecords)
		{
			// 経過時間を超えているので実行
			return true;
		}
		else
		{
			// 経過時間を満たしていないのでスキップ
			return false;
		}

	}

	/**
	 * Looks up the visit row for a site and floor by the same first-row rule as getActionLog,
	 * returning null when that floor has no stored row.
	 */
	public StoreEventData getStoreEvent(long siteId, long floorId)
	{
		Cursor c = null;
		try
		{
			c = getDataBase().query(STORE_EVENT_TABLE_NAME, storeEventFields, StoreEventField.site_id + "=? and " + StoreEventField.floor_id + "=?  ", new String[] { String.valueOf(siteId), String.valueOf(floorId) }, null, null, null);
			boolean exists = c.moveToNext();
			if (!exists)
			{
				return null;
			}

			int namePos = c.getColumnIndex(StoreEventField.name.toString());
			int beaconIdPos = c.getColumnIndex(StoreEventField.beacon_id.toString());
			int siteIdPos = c.getColumnIndex(StoreEventField.site_id.toString());
			int floorIdPos = c.getColumnIndex(StoreEventField.floor_id.toString());
			int typePos = c.getColumnIndex(StoreEventField.type.toString());
			int createdPos = c.getColumnIndex(StoreEventField.created.toString());
			int modifiedPos = c.getColumnIndex(StoreEventField.modified.toString());

			StoreEventData storeEventData = new StoreEventData();
			storeEventData.setName(c.getString(namePos));
			storeEventData.setBeaconId(c.getLong(beaconIdPos));
			storeEventData.setSiteId(c.getLong(siteIdPos));
			storeEventData.setFloorId(c.getLong(floorIdPos));
			storeEventData.setType(c.getShort(typePos));
			storeEventData.setCreated(c.getLong(createdPos));
			storeEventData.setModified(c.getLong(modifiedPos));

			return storeEventData;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}

	/**
	 * Marks the row as entered (type 1) and records the triggering beacon; created and name keep
	 * their insert-time values, and if no row matches, nothing is written.
	 */
	public void updateStoreEventDataForEnter(StoreEventData storeEventData, BeaconAreaEvent beaconAreaEvent)
	{
		ContentValues content = new ContentValues();
		content.put(StoreEventField.type.toString(), 1);
		content.put(StoreEventField.beacon_id.toString(), beaconAreaEvent.getBeaconId());
		content.put(StoreEventField.modified.toString(), Calendar.getInstance().getTimeInMillis());
		getDataBase().update(STORE_EVENT_TABLE_NAME, content, StoreEventField.site_id + "=? and " + StoreEventField.floor_id + "=?", new String[] { storeEventData.getSiteId() + "", storeEventData.getFloorId() + "" });
	}

	/**
	 * Same as the enter update but with type 2, the stay code.
	 */
	public void updateStoreEventDataForStay(StoreEventData storeEventData, BeaconAreaEvent beaconAreaEvent)
	{
		ContentValues content = new ContentValues();
		content.put(StoreEventField.type.toString(), 2);
		content.put(StoreEventField.beacon_id.toString(), beaconAreaEvent.getBeaconId());
		content.put(StoreEventField.modified.toString(), Calendar.getInstance().getTimeInMillis());
		getDataBase().update(STORE_EVENT_TABLE_NAME, content, StoreEventField.site_id + "=? and " + StoreEventField.floor_id + "=?", new String[] { storeEventData.getSiteId() + "", storeEventData.getFloorId() + "" });
	}

	/**
	 * Sets type 3, the only value StoreEventData.isLeft treats as left, and keeps the previous
	 * beacon_id since no beacon is passed in.
	 */
	public void updateStoreEventDataForLeave(long siteId, long floorId)
	{
		ContentValues content = new ContentValues();
		content.put(StoreEventField.type.toString(), 3);
		content.put(StoreEventField.modified.toString(), Calendar.getInstance().getTimeInMillis());
		getDataBase().update(STORE_EVENT_TABLE_NAME, content, StoreEventField.site_id + "=? and " + StoreEventField.floor_id + "=?", new String[] { siteId + "", floorId + "" });
	}

	/**
	 * Inserts a new visit row with created and modified both set to now and type 1; it does not
	 * look for an existing row, so a second call for the same site and floor adds another row, and
	 * getStoreEvent reads only the first.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveStoreEventDataForFirstTimeEnter(BeaconAreaEvent beaconAreaEvent, long siteId, long floorId)
	{
		ContentValues content = new ContentValues();

		content.put(StoreEventField.site_id.toString(), siteId);
		content.put(StoreEventField.floor_id.toString(), floorId);
		content.put(StoreEventField.beacon_id.toString(), beaconAreaEvent.getBeaconId());
		long now = Calendar.getInstance().getTimeInMillis();
		content.put(StoreEventField.created.toString(), now);
		content.put(StoreEventField.modified.toString(), now);
		content.put(StoreEventField.type.toString(), 1);

		DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
		// nameはなんとなく日付を入れておく
		content.put(StoreEventField.name.toString(), format.format(Long.valueOf(now)));

		getDataBase().insert(STORE_EVENT_TABLE_NAME, null, content);
	}
}
