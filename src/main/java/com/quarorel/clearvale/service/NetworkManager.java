/*
 * Stores and reads network records in a local SQLite table named "networks" through an Android
 * database helper. Every public operation other than open and close calls open first and close
 * just before returning, so each call works on its own newly opened writable connection. The
 * instance keeps the database and helper only between those two calls. Each record maps the
 * columns network_name, network_url, user_alias, password, status and type onto Network fields,
 * with _id as the key.
 */
package com.quarorel.clearvale.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarorel.clearvale.model.Network;

import java.util.ArrayList;

/**
 * For all operation about network
 * 
 * 
 */
public class NetworkManager {
	/**
	 * Set by open and used by every query; it stays null until open runs, so calling close on a
	 * new instance throws a NullPointerException.
	 */
	private SQLiteDatabase database;
	private DatabaseOpenHelper mDbHelper;
	private final Context context;

	public NetworkManager(Context ctx) {
		this.context = ctx;
	}

	/**
	 * open database
	 */
	public void open() {
		// A fresh helper is built on each open, and close releases both it and the database.
		mDbHelper = new DatabaseOpenHelper(context);
		database = mDbHelper.getWritableDatabase();
	}

	/**
	 * Create Network
	 * 
	 * @param network
	 *            the network
	 * @return id
	 */
	public long createNetwork(Network network) {
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("network_name", network.getName());
		initialValues.put("network_url", network.getUrl());
		initialValues.put("user_alias", network.getUserId());
		initialValues.put("password", network.getPassword());
		// New rows always start with status "1", whatever status the Network object holds;
		// updateNetwork writes the object's own status instead.
		initialValues.put("status", "1");
		initialValues.put("type", network.getType());
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails, and that value
		// is passed straight back.
		long rowId = database.insert("networks", null, initialValues);
		close();
		return rowId;
	}

	/**
	 * update Network
	 * 
	 * @param network
	 *            the network
	 * @return number of rows affected
	 */
	public int updateNetwork(Network network) {
		open();
		ContentValues initialValues = new ContentValues();
		initialValues.put("network_name", network.getName());
		initialValues.put("network_url", network.getUrl());
		initialValues.put("user_alias", network.getUserId());
		initialValues.put("password", network.getPassword());
		initialValues.put("status", network.getStatus());
		initialValues.put("type", network.getType());
		// The row is matched by the id joined into the where clause, so id 7 gives "_id=7"; no
		// matching row returns 0.
		int rowCount = database.update("networks", initialValues,
				"_id=" + network.getId(), null);
		close();
		return rowCount;
	}

	/** Close database. */
	public void close() {
		database.close();
		mDbHelper.close();
	}

	/**
	 * Get all networks
	 * 
	 * @return list of network
	 */
	public ArrayList<Network> getNetworks() {
		open();
		// Rows come back with the highest _id first.
		String orderBy = "_id DESC";
		ArrayList<Network> networkList = new ArrayList<Network>();
		Cursor result = database.query("networks", null, null, null, null,
				null, orderBy);
		// moveToNext starts before the first row, so an empty table yields an empty list, not
		// null.
		while (result.moveToNext()) {
			Network network = new Network();
			Integer id = result.getInt(result.getColumnIndex("_id"));
			String name = result.getString(result
					.getColumnIndex("network_name"));
			String user = result.getString(result.getColumnIndex("user_alias"));
			String password = result.getString(result
					.getColumnIndex("password"));
			String type = result.getString(result.getColumnIndex("type"));
			network.setId(id);
			network.setName(name);
			network.setUserId(user);
			network.setPassword(password);
			network.setType(type);
			network.setUrl(result.getString(result.getColumnIndex("network_url")));
			network.setStatus(result.getString(result.getColumnIndex("status")));
			networkList.add(network);
		}
		result.close();
		close();
		return networkList;
	}

	/**
	 * Delete a network
	 * 
	 * @param id
	 *            the network's id
	 * @return true if it is deleted
	 */
	public boolean deleteNetwork(int id) {
		open();
		// delete returns how many rows it removed, so true means at least one row had that id.
		boolean result = database.delete("networks", "_id=" + id, null) > 0;
		close();
		return result;
	}

	/**
	 * Get network by id
	 * 
	 * @param id
	 *            the network's id
	 * @return return the network
	 */
	public Network getNetwork(int id) {
		open();
		Network network = null;
		String selection = "_id=" + id;
		// The query asks for distinct rows, and only the first row of the result is read.
		Cursor result = database.query(true, "networks", null, selection, null,
				null, null, null, null);
		// An empty result leaves network null, which the caller receives.
		if ((result != null) && result.getCount() > 0) {
			network = new Network();
			result.moveToFirst();
			network.setId(result.getInt(result.getColumnIndex("_id")));
			network.setName(result.getString(result
					.getColumnIndex("network_name")));
			network.setUrl(result.getString(result.getColumnIndex("network_url")));
			network.setUserId(result.getString(result
					.getColumnIndex("user_alias")));
			network.setPassword(result.getString(result
					.getColumnIndex("password")));
			network.setStatus(result.getString(result.getColumnIndex("status")));
			network.setType(result.getString(result.getColumnIndex("type")));
		}
		result.close();
		close();
		return network;
	}

	/**
	 * Get the network by URL
	 * 
	 * @param networkURL
	 *            the networkURL
	 * @return return the network if it is existed otherwise return null
	 */
	public Network getNetworkByURL(String networkURL) {
		open();
		Network network = null;
		// The URL is passed as a bound argument, so the match is on the exact stored string.
		String selection = "network_url=?";
		Cursor result = database.query(true, "networks", null, selection,
				new String[] { String.valueOf(networkURL) }, null, null, null,
				null);
		// moveToFirst is false on an empty cursor, which leaves network null when no record has
		// this URL.
		if (result != null && result.moveToFirst()) {
			network = new Network();
			network.setId(result.getInt(result.getColumnIndex("_id")));
			network.setName(result.getString(result
					.getColumnIndex("network_name")));
			network.setUrl(result.getString(result.getColumnIndex("network_url")));
			network.setUserId(result.getString(result
					.getColumnIndex("user_alias")));
			network.setPassword(result.getString(result
					.getColumnIndex("password")));
			network.setStatus(result.getString(result.getColumnIndex("status")));
			network.setType(result.getString(result.getColumnIndex("type")));
		}
		result.close();
		close();
		return network;
	}
}
