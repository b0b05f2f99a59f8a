/*
 * Keeps a local SQLite record of recently viewed items of three kinds, each in its own table:
 * recent_member, recent_community and recent_upload. Every method picks the table by comparing
 * recentType with Constant.RECENT_MEMBER and Constant.RECENT_COMMUNITY, and any other value falls
 * through to recent_upload. Each data method calls open() itself and calls close() before it
 * returns, so no connection stays open between calls. Creates, existence checks, listings and
 * deletes are scoped to the network id read once in the constructor. Updates match on the item id
 * alone.
 */
package com.quarorel.clearvale.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.util.ArrayList;

public class RecentDAO {
	
	private final Context context;
	/**
	 * Set by open() and released by close(); it is only valid between those two calls inside a
	 * single method.
	 */
	private SQLiteDatabase database;
	private DatabaseOpenHelper mDbHelper;
	/**
	 * The current network id, parsed once at construction, so a network switch later is not seen
	 * by an existing instance.
	 */
	private int siteId;
	
	public RecentDAO(Context context) {
		this.context = context;
		// Integer.valueOf throws NumberFormatException if the stored network id is not a decimal
		// integer.
		siteId = Integer.valueOf(CVUtil.getCurrentNetworkId(context));
	}

	/**
	 * Builds a new helper on every call, so the matching close() must run before open() is called
	 * again, or the earlier helper is left open.
	 */
	public void open() {
		mDbHelper = new DatabaseOpenHelper(context);
		database = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert. The five shared columns are
	 * filled first and the kind-specific ones after them.
	 */
	public long createRecent(RecentItem recent, int recentType) {
		open();
		ContentValues initialValues = new ContentValues();
		
		// site_id comes from this DAO's network, not from the item, so the row lands under the
		// current network whatever the item holds.
		initialValues.put("site_id", siteId);
		initialValues.put("user_id", recent.getUserId());
		initialValues.put("view_date", recent.getViewDate());
		initialValues.put("icon", recent.getIcon());
		initialValues.put("name", recent.getName());
		long result;
		
		if(Constant.RECENT_MEMBER == recentType) {
			initialValues.put("member_id", recent.getMemberId());
			initialValues.put("is_guest", recent.getIsGuest());
			result = database.insert("recent_member", null, initialValues);
		} else if (Constant.RECENT_COMMUNITY == recentType) {
			initialValues.put("community_id", recent.getCommunityId());
			initialValues.put("is_conduit", recent.getIsConduit());			
			result = database.insert("recent_community", null, initialValues);
		} else {
			initialValues.put("file_id", recent.getFileId());
			initialValues.put("desc", recent.getDesc());
			initialValues.put("file_path", recent.getFilePath());
			initialValues.put("space_id", recent.getSpaceId());
			initialValues.put("space_name", recent.getSpaceName());
			initialValues.put("status", recent.getStatus());
			initialValues.put("url", recent.getUrl());				
			result = database.insert("recent_upload", null, initialValues);
		}
		
		close();
		return result;
	}
	
	/**
	 * Returns the number of rows changed, widened from int. recentId is matched against member_id,
	 * community_id or file_id, depending on the kind.
	 */
	public long updateRecent(RecentItem recent, int recentId, int recentType) {
		open();
		ContentValues initialValues = new ContentValues();
		
		// Unlike createRecent, site_id is taken from the item itself.
		initialValues.put("site_id", recent.getSiteId());
		initialValues.put("user_id", recent.getUserId());
		initialValues.put("view_date", recent.getViewDate());
		initialValues.put("icon", recent.getIcon());
		initialValues.put("name", recent.getName());
		long result;
		
		if(Constant.RECENT_MEMBER == recentType) {
			initialValues.put("member_id", recent.getMemberId());
			initialValues.put("is_guest", recent.getIsGuest());			
			// The where clause has no site_id term, so rows with this member id under every
			// network are rewritten.
			result = database.update("recent_member", initialValues, "member_id=?", new String[]{String.valueOf(recentId)});
		} else if (Constant.RECENT_COMMUNITY == recentType) {
			initialValues.put("community_id", recent.getCommunityId());
			initialValues.put("is_conduit", recent.getIsConduit());			
			result = database.update("recent_community", initialValues, "community_id=?", new String[]{String.valueOf(recentId)});
		} else {
			initialValues.put("file_id", recent.getFileId());
			initialValues.put("desc", recent.getDesc());
			initialValues.put("file_path", recent.getFilePath());
			initialValues.put("space_id", recent.getSpaceId());
			initialValues.put("space_name", recent.getSpaceName());
			initialValues.put("status", recent.getStatus());
			initialValues.put("url", recent.getUrl());
			result = database.update("recent_upload", initialValues, "file_id=?", new String[]{String.valueOf(recentId)});
		}
		
		close();
		return result;
	}
	
	/**
	 * Throws NullPointerException if open() has never run, because database and mDbHelper are
	 * still null.
	 */
	public void close() {
		database.close();		
		mDbHelper.close();
	}
	
	/**
	 * Returns true as soon as the query yields at least one row for this id under the current
	 * network. An empty result gives false.
	 */
	public boolean isExists(int recentType, String recentId) {
		open();
		boolean flag = false;
		Cursor cursor;
		
		if (Constant.RECENT_MEMBER == recentType) {
			// The id is bound as an argument, and site_id is written into the SQL text as an
			// integer.
			cursor = database.query(true, "recent_member", null, "member_id=? AND "+"site_id="+siteId, new String[]{String.valueOf(recentId)}, null, null, null, null);
		} else if (Constant.RECENT_COMMUNITY == recentType) {
			cursor = database.query(true, "recent_community", null, "community_id=? AND "+"site_id="+siteId, new String[]{String.valueOf(recentId)}, null, null, null, null);
		} else {
			cursor = database.query(true, "recent_upload", null, "file_id=? AND "+"site_id="+siteId, new String[]{String.valueOf(recentId)}, null, null, null, null);
		}
		
		if (cursor.moveToNext()) {
			flag = true;
		}
		
		cursor.close();
		close();
		return flag;
	}	
	
	/**
	 * Returns at most 20 rows of the current network, newest view_date first. An empty table gives
	 * an empty list, not null.
	 */
	public ArrayList<RecentItem> getRecentItems(int recentType) {
		open();
		ArrayList<RecentItem> recentItemsList = new ArrayList<RecentItem>();
		// This local siteId hides the field, so the queries below use this.siteId for the filter
		// and the local only for values read back.
		Integer memberId = null, communityId = null, fileId = null, isGuest = null, siteId, userId, viewDate;
		String icon, isConduit = null, desc = null, name, filePath = null, spaceName = null, url = null;
		Integer spaceId = null, status = null;
		Cursor cursor;
		
		if (Constant.RECENT_MEMBER == recentType) {
			// distinct is true and the limit is passed as the string "20", which SQLite applies
			// after the ordering.
			cursor = database.query(true, "recent_member", null, "site_id="+this.siteId, null, null, null, "view_date DESC", "20");
		} else if (Constant.RECENT_COMMUNITY == recentType) {
			cursor = database.query(true, "recent_community", null, "site_id="+this.siteId, null, null, null, "view_date DESC", "20");
		} else {
			cursor = database.query(true, "recent_upload", null, "site_id="+this.siteId, null, null, null, "view_date DESC", "20");
		}
		
		while (cursor.moveToNext()) {
			RecentItem recent = new RecentItem();
			siteId = cursor.getInt(cursor.getColumnIndex("site_id"));
			userId = cursor.getInt(cursor.getColumnIndex("user_id"));
			
			// Only the columns of the chosen kind are read. The other kind-specific variables stay
			// null and are never set on the item.
			if (Constant.RECENT_MEMBER == recentType) {
				memberId = cursor.getInt(cursor.getColumnIndex("member_id"));
				isGuest = cursor.getInt(cursor.getColumnIndex("is_guest"));
			} else if (Constant.RECENT_COMMUNITY == recentType) {
				communityId = cursor.getInt(cursor.getColumnIndex("community_id"));
				isConduit = cursor.getString(cursor.getColumnIndex("is_conduit"));
			} else {
				fileId = cursor.getInt(cursor.getColumnIndex("file_id"));
				desc = cursor.getString(cursor.getColumnIndex("desc"));
				filePath = cursor.getString(cursor.getColumnIndex("file_path"));
				spaceId = cursor.getInt(cursor.getColumnIndex("space_id"));
				spaceName = cursor.getString(cursor.getColumnIndex("space_name"));
				status = cursor.getInt(cursor.getColumnIndex("status"));
				url = cursor.getString(cursor.getColumnIndex("url"));
			}
			// view_date is read as an int, so stored values must fit in 32 bits.
			viewDate = cursor.getInt(cursor.getColumnIndex("view_date"));
			icon = cursor.getString(cursor.getColumnIndex("icon"));
			name = cursor.getString(cursor.getColumnIndex("name"));		
			
			recent.setSiteId(siteId);
			recent.setUserId(userId);
						
			if (Constant.RECENT_MEMBER == recentType) {
				recent.setMemberId(memberId);
				recent.setIsGuest(isGuest);
			} else if (Constant.RECENT_COMMUNITY == recentType) {
				recent.setCommunityId(communityId);
				recent.setIsConduit(isConduit);
			} else {
				recent.setFileId(fileId);
				recent.setDesc(desc);
				recent.setFilePath(filePath);
				recent.setSpaceId(spaceId);
				recent.setSpaceName(spaceName);
				recent.setStatus(status);
				recent.setUrl(url);
			}
			recent.setViewDate(viewDate);
			recent.setIcon(icon);
			recent.setName(name);
			recentItemsList.add(recent);
		}
		cursor.close();
		close();
		return recentItemsList;
	}
	
	/**
	 * Deletes every row of the chosen kind for the current network. Returns true if at least one
	 * row went, and false when there was nothing to delete.
	 */
	public boolean deleteRecentItems(int recentType) {
		open();
		boolean result;
		
		if (Constant.RECENT_MEMBER == recentType) {
			if (database.delete("recent_member", "site_id="+siteId, null) > 0) {
				result = true;
			} else {
				result = false;
			}
		} else if (Constant.RECENT_COMMUNITY == recentType) {
			if (database.delete("recent_community", "site_id="+siteId, null) > 0) {
				result = true;
			} else {
				result = false;
			}
		} else {
			if (database.delete("recent_upload", "site_id="+siteId, null) > 0) {
				result = true;
			} else {
				result = false;
			}
		}
		close();
		return result;
	}
	
	/**
	 * Looks up a network by name and the current user's alias, and takes _id from the first match,
	 * or null when none matches.
	 */
	public Integer getNetworkIdByName(String networkName) {
		// Opens and closes its own connection like the other methods, so it can be called on its
		// own.
		open();
		Integer siteId = null;
		
		Cursor cursor = database.query(false, "networks", new String[]{"_id"}, "network_name=? AND user_alias=?", new String[]{String.valueOf(networkName), String.valueOf(CVUtil.getCurrentUserName(context))}, null, null, null, null);
		if (cursor.moveToNext()) {
			siteId = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		close();
		return siteId;
	}

}
