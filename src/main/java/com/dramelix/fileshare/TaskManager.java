/*
 * Wraps one SQLite file, tasks.db in the config root, holding a single GTasks table of named tasks
 * with three text parameters, a size and a status. Callers create an instance, call Open, use
 * AddTask, GetTasks or DeleteTask, then Close. If Open failed or was never called, each data
 * method does nothing, returns false or returns an empty list. TMAddTask runs that whole cycle for
 * one task and then notifies the service.
 */
package com.dramelix.fileshare;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

/**
 * The queue of background tasks (offline uploads, cache deletions, ...), kept in a SQLite table
 * under the config root until DropFolderService has done them.
 */
public class TaskManager {
	Context mContext;
	/**
	 * Null whenever the database is not open; every data method checks it first.
	 */
	SQLiteDatabase mDB = null;

	public TaskManager(Context context) {
		mContext = context;
	}

	public boolean Open() {
		try {
			mDB = SQLiteDatabase.openOrCreateDatabase(GladSettings.GetConfigRoot() + "/tasks.db", null);
			// Creates the table on first use. Id autoincrements, so ids only grow and ordering by
			// Id gives queue order.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS GTasks(Id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, "
					+ "Para1 TEXT, Para2 TEXT, Para3 TEXT, Size INTEGER, Status INTEGER)");
			return true;
		} catch (Exception e) {
			Log.e("GladProvider", "TaskManager, Open: " + e.getMessage());
			// Reset so later calls see the database as closed instead of using a half-opened
			// handle.
			mDB = null;
			return false;
		}
	}

	public void Close() {
		if (mDB != null)
			mDB.close();
		// Cleared so a closed instance behaves as never opened, and a second Close does nothing.
		mDB = null;
	}

	public boolean AddTask(String name, String para1, String para2, String para3, long size) {
		if (mDB == null)
			return false;
		ContentValues cv = new ContentValues();
		cv.put("Name", name);
		cv.put("Para1", para1);
		cv.put("Para2", para2);
		cv.put("Para3", para3);
		cv.put("Size", size);
		// Every new task starts with status 0.
		cv.put("Status", 0);
		// insert returns the new row id, or -1 on failure, so true means the row was stored.
		return mDB.insert("GTasks", null, cv) != -1;
	}

	/** The queued tasks, oldest first. */
	public ArrayList<GladTask> GetTasks() {
		ArrayList<GladTask> tasks = new ArrayList<>();
		if (mDB == null)
			return tasks;
		// Columns are read by position, so the SELECT order must match the getters below;
		// try-with-resources closes the cursor even if a read throws.
		try (Cursor c = mDB.rawQuery("SELECT Id, Name, Para1, Para2, Para3, Size, Status FROM GTasks ORDER BY Id", null)) {
			while (c.moveToNext()) {
				GladTask t = new GladTask();
				t.mTaskIndex = c.getLong(0);
				t.mTaskName = c.getString(1);
				t.mTaskPara1 = c.getString(2);
				t.mTaskPara2 = c.getString(3);
				t.mTaskPara3 = c.getString(4);
				t.mTaskSize = c.getLong(5);
				t.mTaskStatus = c.getLong(6);
				tasks.add(t);
			}
		}
		return tasks;
	}

	public void DeleteTask(long index) {
		// Deletes by primary key; an index with no row removes nothing.
		if (mDB != null)
			mDB.delete("GTasks", "Id = ?", new String[]{String.valueOf(index)});
	}

	/** Queues one task and asks the service to run the queue. */
	public static void TMAddTask(String name, String para1, String para2, String para3, long size) {
		TaskManager tm = new TaskManager(MainActivity.mThisActivity);
		// When Open fails, AddTask returns false, but the service is still notified below.
		tm.Open();
		tm.AddTask(name, para1, para2, para3, size);
		tm.Close();
		if (MainActivity.mThisActivity != null)
			MainActivity.mThisActivity.NotifyServiceSyncAttachFolder();
	}
}
