/*
 * Lists files saved on the device from SavedFileDAO. Each file becomes a map of keys to values
 * that a SimpleAdapter binds to row views. savedFileList (the row maps) and fileList (the
 * SavedFile objects) are kept in the same order, so a row position indexes both; viewFile and
 * deleteSavedFile rely on this. The public set methods re-query with a different sort column and
 * date label. viewFiles and editFiles swap the view binder to toggle between a read mode and an
 * edit mode with a delete button on each row.
 */
package com.quarorel.clearvale.activities.savedfiles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * show read files in device activity
 */
public class PSavedFileListActivity extends Activity {
	public ListView savedFileListView;
	/**
	 * getSavedFiles refills this same list in place, so the adapter built on it keeps seeing the
	 * current rows.
	 */
	private ArrayList<HashMap<String, Object>> savedFileList = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter adapter;
	private SavedFileDAO savedFileDAO;
	/**
	 * Replaced on each query and kept in the same order as savedFileList's rows.
	 */
	public ArrayList<SavedFile> fileList;

	public PSavedFileListActivity() {
		// Created in the constructor so it exists before onCreate's first query.
		this.savedFileDAO = new SavedFileDAO(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first load uses the literal label "Added", while setAddedFiles uses the text of
		// R.string.added.
		savedFileList = getSavedFiles("date_added", "Added");
		// With no files, the empty layout is shown and adapter stays null. The set methods check
		// for null because of this case.
		if (savedFileList == null || savedFileList.size() <= 0) {
			setContentView(R.layout.list_empty);
		} else {
			setContentView(R.layout.psaved_file_list);
			this.savedFileListView = (ListView) findViewById(R.id.savedFilesList);

			// Keys map to view ids by position: "fileId" binds to the delete button, and "dump"
			// binds to the clickable indicator image.
			this.adapter = new SimpleAdapter(this, savedFileList,
					R.layout.psaved_file_item, new String[] { "title",
							"createdDate", "version", "ownerName", "size",
							"icon", "fileId", "dump" }, new int[] {
							R.id.savedFilesFileName,
							R.id.savedFilesFileCreateDate,
							R.id.savedFilesFileVersion,
							R.id.savedFilesFileOwnerName,
							R.id.savedFilesFileSize, R.id.savedFileIcon,
							R.id.buttonSavedFileDelete,
							R.id.savedFileClickable });

			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					// The non-short-circuit & evaluates both instanceof checks, with the same
					// result as &&. Returning false leaves the value to SimpleAdapter's default
					// binding.
					if ((view instanceof ImageView) & (data instanceof Bitmap)) {
						ImageView imageView = (ImageView) view;
						Bitmap bitmap = (Bitmap) data;
						imageView.setImageBitmap(bitmap);
						return true;
					}
					return false;
				}
			});
			savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					viewFile(position);
				}
			});
			this.savedFileListView.setAdapter(this.adapter);
		}
	}

	/**
	 * view files ui
	 */
	public void viewFiles() {
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {

					// In read mode the indicator is only made visible. Its bitmap is not set here,
					// so it keeps the image its layout gives it.
					if (view.getId() == R.id.savedFileClickable) {
						view.setVisibility(View.VISIBLE);
						return true;
					} else {
						ImageView imageView = (ImageView) view;
						Bitmap bitmap = (Bitmap) data;
						imageView.setImageBitmap(bitmap);
						return true;
					}
				} else if (view instanceof Button) {
					// The tag stores the file id for a later delete. The button is hidden and made
					// non-focusable, since a focusable child in a ListView row can keep the row
					// from receiving item clicks.
					view.setTag(data);
					((Button) view).setText(R.string.buttonDelete);
					view.setVisibility(View.GONE);
					view.setFocusable(false);
					return true;
				}
				return false;
			}
		});
		// Rebinds the rows with the binder just installed.
		adapter.notifyDataSetChanged();
	}

	public void editFiles() {
		adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				if ((view instanceof ImageView) & (data instanceof Bitmap)) {

					// Edit mode reverses read mode: the indicator is hidden and the delete button
					// is shown.
					if (view.getId() == R.id.savedFileClickable) {
						view.setVisibility(View.GONE);
						return true;
					} else {
						ImageView imageView = (ImageView) view;
						Bitmap bitmap = (Bitmap) data;
						imageView.setImageBitmap(bitmap);
						return true;
					}
				} else if (view instanceof Button) {
					view.setTag(data);
					((Button) view).setText(R.string.buttonDelete);
					view.setVisibility(View.VISIBLE);
					view.setFocusable(true);
					view.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// The id is read back from the tag set just above and parsed from its
							// string form.
							deleteSavedFile(Integer.valueOf(v.getTag()
									.toString()));
						}
					});
					return true;
				}
				return false;
			}
		});
		adapter.notifyDataSetChanged();
	}

	/**
	 * get files in sdcard from database
	 * 
	 * @param orderBy
	 *            String of date_added, time_created or date_viewed
	 * @param tabFlag
	 *            String of the flag for difference between Added,Update and
	 *            View
	 * @return ArrayList of HashMap including the savedFile Info
	 */
	private ArrayList<HashMap<String, Object>> getSavedFiles(String orderBy,
			String tabFlag) {
		// The shared list is cleared in place instead of replaced, so the adapter's reference
		// stays valid.
		savedFileList.clear();
		fileList = this.savedFileDAO.getSavedFiles(null, orderBy);

		for (SavedFile file : fileList) {
			HashMap<String, Object> fileMap = new HashMap<String, Object>();
			fileMap.put("title", file.title);
			// Defaults to the added date. For example, orderBy "date_viewed" shows dateViewed, so
			// the displayed date matches the sort.
			long time = file.dateAdded;
			if ("time_created".equals(orderBy)) {
				time = file.filectime;
			} else if ("date_viewed".equals(orderBy)) {
				time = file.dateViewed;
			}
			// Produces, for example, "Added " followed by the friendly form of the chosen time.
			fileMap.put("createdDate", new StringBuilder(tabFlag).append(" ")
					.append(CVUtil.getFriendlyTime(time, this)).toString());
			fileMap.put("version", "[v" + file.version + "]");
			fileMap.put("ownerName", "["
					+ CVUtil.decodeEntities(file.ownername) + "]");
			// Integer division: 1536000 bytes gives "[1500KB]", and a file under 1024 bytes shows
			// "[0KB]".
			fileMap.put("size", "[" + file.size / 1024 + "KB]");
			fileMap.put("fileId", file.fileId);
			// The same indicator bitmap is decoded again for every row.
			fileMap.put("dump", BitmapFactory.decodeResource(getResources(),
					R.drawable.icon_clickable));
			fileMap.put("icon",
					CVUtil.getDefaultIconByFileType(this, file.mimetype));
			savedFileList.add(fileMap);
		}
		return savedFileList;
	}

	/**
	 * get added savedFile info and update the ListView
	 */
	public void setAddedFiles() {
		if (this.adapter != null) {
			getSavedFiles("date_added", getResources().getString(
					R.string.added));
			this.adapter.notifyDataSetChanged();
		}
	}

	/**
	 * get updated savedFile info and update the ListView
	 */
	public void setUpdatedFiles() {
		if (adapter != null) {
			getSavedFiles("time_created", getResources().getString(
					R.string.updated));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * get viewed savedFile info and update the ListView
	 */
	public void setViewedFiles() {
		if (adapter != null) {
			getSavedFiles("date_viewed", getResources().getString(
					R.string.viewed));
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * view file detail
	 * @param position -int
	 */
	public void viewFile(int position) {
		// The position indexes fileList directly, which works because it has the same order as the
		// adapter's rows.
		SavedFile file = fileList.get(position);
		Intent mIntent = new Intent();
		mIntent.setClass(this, FileOpenActivity.class);
		mIntent.putExtra("file", file.path);
		mIntent.putExtra("fileMimeType", file.mimetype);
		this.startActivity(mIntent);
		Calendar now = Calendar.getInstance();
		// Stored in seconds (milliseconds / 1000) after the open activity is started, then saved
		// through the DAO.
		file.dateViewed = now.getTime().getTime() / 1000;
		this.savedFileDAO.updateSavedFileViewTime(file);
	}

	/**
	 * open files search activity
	 * @param myview
	 */
	public void search(View myview) {
		Intent intent = new Intent();
		intent.setClass(PSavedFileListActivity.this,
				SavedFilesSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Removes the database record and the device file, then the first matching entry from each of
	 * the two lists. The list entries are removed even when the DAO has no record for the id.
	 */
	private void deleteSavedFile(Integer fileId) {
		SavedFile file = this.savedFileDAO.getSavedFile(fileId);
		if (file != null) {
			this.savedFileDAO.deleteSavedFile(file);
			File fileOnDevice = new File(file.path);
			if (fileOnDevice.exists()) {
				fileOnDevice.delete();
			}
		}
		for (int i = 0; i < savedFileList.size(); i++) {
			// Compares the map's stored fileId object with the given Integer using equals.
			if (savedFileList.get(i).get("fileId").equals(fileId)) {
				savedFileList.remove(i);
				break;
			}
		}

		for (int j = 0; j < fileList.size(); j++) {
			SavedFile removedFile = fileList.get(j);
			if (Integer.valueOf(removedFile.fileId).equals(fileId)) {
				fileList.remove(j);
				break;
			}

		}
		// Refreshes the rows after savedFileList has shrunk.
		adapter.notifyDataSetChanged();
	}

}
