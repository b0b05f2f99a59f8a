package com.quarorel.clearvale.activities.savedfiles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.adapters.SavedFileListAdapter;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.model.SavedFileInfo;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class SavedFileListActivity extends Activity {
	/**
	 * The list view used to show the data
	 */
	public ListView savedFileListView;
	private LinearLayout noSavedFileLayout;
	/**
	 * Used to hold the data of saved file folder, which display parent name
	 * parent id and date
	 */
	private ArrayList<HashMap<String, Object>> savedFileList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The adapter used to the list view
	 */
	private SavedFileListAdapter savedFileListAdapter;
	/**
	 * Used to handle operations about saved files
	 */
	private SavedFileDAO savedFileDAO = new SavedFileDAO(this);
	/**
	 * Used to hold saved files information, in the same order as the
	 * displayed file list
	 */
	public ArrayList<SavedFile> fileList = new ArrayList<SavedFile>();
	/**
	 * Used to hold saved files guid which need to be updated
	 */
	private ArrayList<String> filesNeedToBeUpdated = new ArrayList<String>();
	private String fileIdsNeedToBeUpdated = "";
	/**
	 * Used to hold saved file guids which need to be added when update the
	 * saved files
	 */
	private ArrayList<Integer> fileGuidsToAdd = new ArrayList<Integer>();

	private LinearLayout savedFileMainView;

	/**
	 * Used to show updating process
	 */
	private LinearLayout updateSavedFileView;
	private ProgressBar updateProgressBar;
	/**
	 * Used to indicate how many files have been updated
	 */
	private TextView updateProgress;

	private Thread updateThread;

	private int progress;

	// need to determine whether show the folders or files
	private String type = "folder";
	
	private boolean isUpdating = false;
	
	private SavedFilesReport report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_file_list);
		initView();
		// The first screen shows folders ordered by creation time.
		initData(type, "time_created");
	}

	/**
	 * Used to initialize the view
	 */
	private void initView() {
		// This activity must be hosted by SavedFilesActivity, which owns the update progress view.
		SavedFilesActivity parent = (SavedFilesActivity) getParent();
		updateSavedFileView = parent.getUpdateView();
		this.updateProgressBar = (ProgressBar) updateSavedFileView
				.findViewById(R.id.updateProgressBar);
		progress = 0;
		updateProgressBar.setProgress(progress);
		this.updateProgress = (TextView) updateSavedFileView
				.findViewById(R.id.updateProgress);
		savedFileListView = (ListView) this.findViewById(R.id.savedFilesList);

		this.noSavedFileLayout = (LinearLayout) this
				.findViewById(R.id.noItemFoundView);
		this.savedFileMainView = (LinearLayout) findViewById(R.id.savedFileMainView);
	}
	
	/**
	 * Used to get data for display
	 * 
	 * @param type
	 * @param orderBy
	 * @return the list of displayed items
	 */
	private ArrayList<HashMap<String, Object>> initData(String type,
			String orderBy) {
		savedFileList.clear();

		if ("file".equalsIgnoreCase(type)) {
			fileList = savedFileDAO.getSavedFiles(null, orderBy);
			for (SavedFile file : fileList) {
				HashMap<String, Object> fileMap = new HashMap<String, Object>();
				fileMap.put("type", "file");
				fileMap.put("title", file.title);
				fileMap.put(
						"updatedDate",
						CVUtil.formatSavedFileTime(file.filectime));
				fileMap.put("version", "[v" + file.version + "]");
				fileMap.put(
						"ownerName",
						"["
								+ CVUtil.decodeEntities(file.ownername)
								+ "]");
				// Integer division: 1536 bytes shows as "[1KB]" and anything under 1024 bytes as
				// "[0KB]".
				fileMap.put("size", "[" + file.size / 1024 + "KB]");
				fileMap.put("fileId", file.fileId);
				fileMap.put("dump", BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_clickable));
				fileMap.put("mimetype", file.mimetype);
				savedFileList.add(fileMap);
			}
		} else {
			if (CVUtil.getSavedFileInfo(this) != null) {
				String[] allPaths = CVUtil.getSavedFileInfo(this).split("\n");
				for (String s : allPaths) {
					// Each line holds entries separated by "|" and a tab, each in "id_name" form.
					// An entry named "root" is followed by its folder: "12_root|\t34_Docs" gives
					// folderId "34", folderName "Docs", parentId "12", parent "root".
					String[] paths = s.split("\\|\t");
					for (int i = 0; i < paths.length; i++) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						if (paths[i].indexOf("_") != -1
								&& "root".equalsIgnoreCase(paths[i]
										.substring(paths[i].indexOf("_") + 1))) {
							map.put("type",
									"folder");
							map.put("folderName", paths[i + 1]
									.substring(paths[i + 1].indexOf("_") + 1));
							map.put("folderId", paths[i + 1]
									.substring(0, paths[i + 1].indexOf("_")));
							map.put("parent", paths[i]
									.substring(paths[i].indexOf("_") + 1));
							map.put("parentId", paths[i]
									.substring(0, paths[i].indexOf("_")));
							// Duplicates are found by folder name, ignoring case, not by id, so
							// two folders with the same name show as one row.
							if (!isExist(map)) {
								savedFileList.add(map);
							}
						}
					}
				}
			}
		}
		// The view is switched on the handler: an empty list shows noSavedFileLayout instead of
		// the list.
		sendMsg(Constant.LOAD_DONE);
		return savedFileList;
	}

	/**
	 * Used to identify whether the folder is exist in the savedFileList
	 * 
	 * @param map
	 * @return true if a folder with the same name is already in the list
	 */
	private boolean isExist(HashMap<String, Object> map) {
		boolean exists = false;

		for (HashMap m : savedFileList) {
			if (m.get("folderName").toString()
					.equalsIgnoreCase(map.get("folderName").toString())) {
				exists = true;
				break;
			}
		}
		return exists;
	}

	/**
	 * When user click viewing button, then need to change the adapter of
	 * savedFileListView
	 */
	public void viewFiles() {
		setSavedFileData();
	}

	/**
	 * When user click editing button, then need to change the adapter of
	 * savedFileListView
	 */
	public void editFiles() {
		savedFileListAdapter = new SavedFileListAdapter(this,
				savedFileList, savedFileListView, true);
		savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		this.savedFileListView.setAdapter(savedFileListAdapter);
	}

	/**
	 * Used to update saved file list after delete some saved file operation
	 * 
	 * @param view
	 */
	public void doDelete(View view) {
		// The row's tagFirst tag holds the file id as text.
		deleteSavedFile(Integer.valueOf(view.getTag(R.id.tagFirst).toString()));
	}

	/**
	 * Used to show saved files folder related information
	 * 
	 * @param type
	 */
	public void getSavedFileFolders(String type) {
		this.type = type;
		initData(type, null);
	}

	/**
	 * Used to show saved file related information
	 * 
	 * @param type
	 */
	public void getSavedFiles(String type) {
		this.type = type;
		initData(type, "time_created");
	}

	public void updateSavedFiles() {
		if (updateThread == null) {
			// While isUpdating is true an update is running. onBackPressed clears it, which stops
			// the download loop and skips the remaining files.
			isUpdating = true;
			progress = 0;
			// The report to the server runs on updateThread, and its result is handled on the UI
			// thread, which drops the reference unless downloads follow.
			updateThread = new Thread() {
				@Override
				public void run() {
					try {
						report = savedFileDAO.reportSavedFiles("0");
						// A reply with a failure status gives no report.
						if (report == null) {
							throw new FailException();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								updateThread = null;
								CVUtil.setSavedFileInfo(SavedFileListActivity.this, report);
								if (getToBeUpdatedFiles(report)) {
									if (fileGuidsToAdd == null || fileGuidsToAdd.size() == 0) {
										sendMsg(Constant.NO_MORE);
									} else {
										updateSavedFileView.setVisibility(View.VISIBLE);
										updateProgressBar.setMax(fileGuidsToAdd.size());
										updateProgressBar.setProgress(progress);
										updateProgress.setText(progress + "/"
												+ fileGuidsToAdd.size());
										// Downloads run off the UI thread; views are only touched through
										// sendMsg and the handler.
										updateThread = new Thread() {
											@Override
											public void run() {
												addSavedFiles(fileGuidsToAdd);
											}
										};
										updateThread.start();
									}
								} else {
									sendMsg(Constant.NO_NEED_TO_UPDATED);
								}
							}
						});
					} catch (ConnectionException e) {
						updateThread = null;
						sendMsg(Constant.CONNECTION_ERROR);
					} catch (FailException e) {
						updateThread = null;
						sendMsg(Constant.FAILURE);
					}
				}
			};
			updateThread.start();
		}
	}
	
	public void onBackPressed() {
		// Clearing the flag is what stops the worker, because the read loop and addSavedFiles
		// check it between chunks and files; interrupt() alone does not end a blocking stream
		// read.
		isUpdating = false;
		try {
			if (updateThread != null) {
				if (!updateThread.isInterrupted()) {
					updateThread.interrupt();
				}
			}
			
		} catch (Exception e) {
		} finally {
			// Reset even if interrupt throws, so that updateSavedFiles can start a new update
			// later.
			updateThread = null;
		}
		super.onBackPressed();
	}

	/**
	 * Used to get guids which need to be updated
	 * 
	 * @param report
	 * @return true if any saved file needs to be updated
	 */
	private boolean getToBeUpdatedFiles(SavedFilesReport report) {
		ArrayList<Integer> newSavedFileGuids = report.getSavedGuids();
		ArrayList<SavedFile> oldSavedFiles = savedFileDAO.getSavedFiles(
				null, null);
		this.fileGuidsToAdd.clear();
		
		// The server reports no saved files, so every local file and its record is removed.
		if (newSavedFileGuids == null || newSavedFileGuids.size() == 0) {
			for (SavedFile oldSavedFile : oldSavedFiles) {
				deleteLocalSavedFile(oldSavedFile);
				savedFileDAO.deleteSavedFile(oldSavedFile);
			}
			savedFileList.clear();
			fileList.clear();
			sendMsg(Constant.UPDATE_SUCCESS);
		}
		if (newSavedFileGuids != null && newSavedFileGuids.size() != 0) {
			for (Integer guid : newSavedFileGuids) {
				int newGuid = guid;
				// With no local files at all, every reported guid is downloaded.
				if (oldSavedFiles.size() != 0) {
					SavedFile savedFile = savedFileDAO.getSavedFile(newGuid);
					if (savedFile != null) {
						// Only a newer server version replaces the local copy; an equal or lower
						// version is kept.
						if (savedFile.version < report.getFilesInfo()
								.get(newGuid).version) {
							deleteLocalSavedFile(savedFile);
							savedFileList.remove(savedFile);
							fileList.remove(savedFile);
							savedFileDAO.deleteSavedFile(savedFile);
							this.filesNeedToBeUpdated.add(savedFile.fileId
									+ Constant.SAVED_FILE_ADD);
							this.fileGuidsToAdd.add(newGuid);
						}
					} else {
						this.filesNeedToBeUpdated.add(newGuid + Constant.SAVED_FILE_ADD);
						this.fileGuidsToAdd.add(newGuid);
					}
				} else {
					this.filesNeedToBeUpdated.add(newGuid + Constant.SAVED_FILE_ADD);
					this.fileGuidsToAdd.add(newGuid);
				}
			}
			// Local files no longer reported by the server are deleted and recorded with ".0",
			// while added files get ".1". Joined, this gives e.g. "12.1,34.0," with a trailing
			// comma.
			for (SavedFile oldSavedFile : oldSavedFiles) {
				if (!newSavedFileGuids.contains(oldSavedFile.fileId)) {
					deleteLocalSavedFile(oldSavedFile);
					savedFileList.remove(oldSavedFile);
					fileList.remove(oldSavedFile);
					savedFileDAO.deleteSavedFile(oldSavedFile);
					this.filesNeedToBeUpdated.add(oldSavedFile.fileId
							+ Constant.SAVED_FILE_DELETE);
				}
			}
			sendMsg(Constant.UPDATE_SUCCESS);
		}
		if (this.filesNeedToBeUpdated.size() != 0) {
			StringBuffer tmpStr = new StringBuffer();
			for (String id : filesNeedToBeUpdated) {
				tmpStr.append(id + ",");
			}
			this.fileIdsNeedToBeUpdated = tmpStr.toString();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Add the new saved files in local
	 * 
	 * @param fileGuids
	 */
	private void addSavedFiles(ArrayList<Integer> fileGuids) {
		int length = fileGuids.size();
		for (int i = 0; i < length; i++) {
			// Checked for each file, so clearing the flag skips every file not yet started.
			if (this.isUpdating) {
			SavedFile newFile = new SavedFile();
			Integer guid = fileGuids.get(i);
			SavedFileInfo savedFileInfo = report.getFilesInfo().get(
					guid);
			newFile.siteId = Integer.valueOf(CVUtil.getCurrentNetworkId(this));
			newFile.userId = Integer.valueOf(CVUtil.getCurrentUserId(this));
			newFile.userName = CVUtil.getCurrentUserName(this);
			newFile.fileId = guid;
			Calendar now = Calendar.getInstance();
			// Milliseconds divided by 1000, so the time is stored in seconds.
			newFile.dateAdded = now.getTime().getTime() / 1000;
			newFile.dateViewed = now.getTime().getTime() / 1000;
			newFile.filename = savedFileInfo.filename;
			newFile.mimetype = savedFileInfo.mimetype;
			newFile.ownername = savedFileInfo.ownername;
			newFile.version = savedFileInfo.version;
			newFile.title = savedFileInfo.title;
			newFile.size = savedFileInfo.size;
			newFile.filectime = savedFileInfo.filectime;
			downloadFile(newFile, savedFileInfo);
			}
		}
		// Only sent when the loop ran to the end without the flag being cleared.
		if (this.isUpdating) {
			sendMsg(Constant.UPDATE_DONE);	
		}
	}
	
	private void downloadFile(SavedFile newFile, SavedFileInfo savedFileInfo) {
		String fileId = String.valueOf(newFile.fileId);
		String url = CVUtil.getCurrentNetworkURL(this);
		String authToken = CVUtil.getCurrentUserToken(this);
		String method = "mobile.download_file";
		ClearvaleClient cvClient = new ClearvaleClient(url, method, this);
		cvClient.addParameter(new BasicNameValuePair("document_id", fileId));
		cvClient.setAuthToken(authToken);
		// The download URL is the client's base URL with the document id appended, e.g. base +
		// "&document_id=42".
		url = cvClient.getBaseURL().append("&document_id=").append(fileId).toString();
		downloadFileFromURL(url, newFile, savedFileInfo);
	}
	
	/**
     * Download and store file
     * @param fileURL the URL of the file to be downloaded
     * @param newFile
     * @param savedFileInfo
     */
    private void downloadFileFromURL(String fileURL, SavedFile newFile, SavedFileInfo savedFileInfo){
            DefaultHttpClient httpClient = null;
            FileOutputStream outputStream = null;
            try {
            	// Used as the file name when the response has no Content-Disposition attachment
            	// filename.
            	String fileName = "dump";
                // We use the apache http client library 
                // We get an instance of the http client
                httpClient = (DefaultHttpClient)ClearvaleClient.getHttpsClient();
                //We create a new http get request for this url
                HttpGet httpRequest = new HttpGet(fileURL);
                HttpContext context = new BasicHttpContext();
                context.setAttribute(ClientContext.COOKIE_STORE, ClearvaleClient.getCookieStore());
                // We execute the http get request
                HttpResponse httpResponse = httpClient.execute(httpRequest, context);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// We get the http inputStream
					InputStream inputStream = httpResponse.getEntity().getContent();
					
					Header[] responseHeaders = httpResponse.getAllHeaders();
					for (Header header : responseHeaders) {
						if ("Content-Disposition".equalsIgnoreCase(header.getName())) {
							HeaderElement[] headElements = header.getElements();
							if (headElements.length != 0) {
								HeaderElement headerElement = headElements[0];
								if ("attachment".equalsIgnoreCase(headerElement.getName())) {
									fileName = headerElement.getParameterByName("filename").getValue();
								}
								// The name from the header is URL-decoded before it is used as a
								// file name.
								fileName = URLDecoder.decode(fileName);
							}
						}
					}
					// Keep only the last path segment so the name cannot leave the target directory
					fileName = new File(fileName).getName();
					
					// Offline directory + "new" + network id + file id
					String newFileDirPath = Constant.APP_OFFLINE_DIR + File.separator + Constant.SAVED_FILES_NEW_FOLDER + File.separator + CVUtil.getCurrentNetworkId(this) + File.separator + String.valueOf(newFile.fileId);
					File newFileDir = new File(newFileDirPath);
					// Here we create all the parent directories in the way
					if (!newFileDir.exists()) {
						newFileDir.mkdirs();
					}
					// Let's prepare the full path of the resulting file
					String fileFullPath = newFileDirPath + File.separator + fileName;					
					newFile.filename = fileName;
					newFile.path = fileFullPath;
					// Let's instantiate the File output stream
					outputStream = new FileOutputStream(fileFullPath);
					// Let's write the inputStream to the new File, stopping when the update is cancelled
					byte[] buffer = new byte[1024];
					// At least one chunk is read. The loop ends at end of stream or when the flag
					// is cleared.
					do {
						int numRead = inputStream.read(buffer);
						if (numRead == -1) {
							break;
						}
						outputStream.write(buffer, 0, numRead);
					} while (this.isUpdating);
					outputStream.close();
					inputStream.close();
					// The file is recorded and listed only when the update was not stopped during
					// the copy.
					if (this.isUpdating) {
						// Avoids a second database record for the same file id.
						if(savedFileDAO.getSavedFile(newFile.fileId) == null){
							savedFileDAO.addSavedFile(newFile);
						}
						this.updateSavedFileList(newFile, savedFileInfo);
						// Counts only finished downloads. A failed download leaves progress below
						// the bar's maximum.
						progress ++;
						sendMsg(Constant.UPDATE_SUCCESS);
					}
                }
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	// Each download has a client of its own; shutting it down also closes the response
            	// stream's connection.
            	if (httpClient != null) {
            		httpClient.getConnectionManager().shutdown();
            	}
            	try {
            		if (outputStream != null) {
            			outputStream.close();
            		}
            	} catch (IOException e) {
            	}
            }
    }
    
    private void updateSavedFileList(final SavedFile newFile, SavedFileInfo fileInfo) {
    	final HashMap<String, Object> fileMap = new HashMap<String, Object>();
		fileMap.put("type", "file");
		fileMap.put("title", fileInfo.title);
		fileMap.put(
				"updatedDate",
				CVUtil.formatSavedFileTime(fileInfo.filectime));
		fileMap.put("version", "[v" + fileInfo.version + "]");
		fileMap.put(
				"ownerName",
				"["
						+ CVUtil.decodeEntities(fileInfo.ownername)
						+ "]");
		fileMap.put("size", "[" + fileInfo.size / 1024 + "KB]");
		fileMap.put("fileId", fileInfo.fileId);
		fileMap.put("dump", BitmapFactory.decodeResource(
				getResources(), R.drawable.icon_clickable));
		fileMap.put("mimetype", fileInfo.mimetype);
		fileMap.put("icon", CVUtil.getDefaultIconByFileType(
				this, fileInfo.mimetype));
		// Called on the download thread: the adapter's lists change only on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				fileList.add(newFile);
				savedFileList.add(fileMap);
				if (savedFileListAdapter != null) {
					savedFileListAdapter.notifyDataSetChanged();
				}
			}
		});
    }

	/**
	 * When user click on one file, then user can view the file
	 * 
	 * @param position
	 */
	public void viewFile(int position) {
		// position indexes fileList, which relies on fileList and savedFileList being built in the
		// same order.
		SavedFile file = fileList.get(position);
		Intent intent = new Intent();
		intent.setClass(this,
				FileOpenActivity.class);
		intent.putExtra("file", file.path);
		intent.putExtra("fileMimeType", file.mimetype);
		startActivity(intent);
		Calendar now = Calendar.getInstance();
		file.dateViewed = now.getTime().getTime() / 1000;
		savedFileDAO.updateSavedFileViewTime(file);
	}

	/**
	 * When user click on search icon to go to saved file search page
	 * 
	 * @param view
	 */
	public void search(View view) {
		Intent intent = new Intent();
		intent.setClass(this,
				SavedFilesSearchActivity.class);
		startActivity(intent);
	}

	/**
	 * Delete one saved file
	 * 
	 * @param fileId
	 */
	private void deleteSavedFile(Integer fileId) {
		SavedFile file = savedFileDAO.getSavedFile(fileId);
		try {
			if (file != null) {
				// The server is told about the removal before the local file and its record are
				// deleted; on a connection or server failure nothing local is changed.
				SavedFilesReport report = savedFileDAO.reportSavedFiles(fileId + Constant.SAVED_FILE_DELETE);
				// A reply with a failure status gives no report.
				if (report == null) {
					throw new FailException();
				}
				CVUtil.setSavedFileInfo(this, report);
				deleteLocalSavedFile(file);
				savedFileDAO.deleteSavedFile(file);
				for (int i = 0; i < savedFileList.size(); i++) {
					if (((Integer) savedFileList.get(i).get("fileId")).equals(fileId)) {
						savedFileList.remove(i);
						break;
					}
				}
				for (int i = 0; i < fileList.size(); i++) {
					SavedFile removedFile = fileList.get(i);
					if (Integer.valueOf(removedFile.fileId).equals(fileId)) {
						fileList.remove(i);
						break;
					}
				}
				// Assumes the adapter was already set by viewFiles or editFiles.
				savedFileListAdapter.notifyDataSetChanged();
			}
		} catch (ConnectionException e) {
			sendMsg(Constant.CONNECTION_ERROR);
		} catch (FailException e) {
			sendMsg(Constant.FAILURE);
		}
	}

	private void setSavedFileData() {
		savedFileListAdapter = new SavedFileListAdapter(this,
				savedFileList, savedFileListView);
		savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In file mode a click opens the file; in folder mode it opens the sub-list,
				// passing the folder name as "parent" and the folder id as "parentId".
				if ("file".equalsIgnoreCase(type)) {
					viewFile(position);
				} else {
					Intent intent = new Intent(SavedFileListActivity.this,
							SavedFileSubListActivity.class);
					HashMap tmpMap = (HashMap) savedFileListAdapter
							.getItem(position);
					intent.putExtra("parent", tmpMap.get("folderName")
							.toString());
					intent.putExtra("parentId", tmpMap.get("folderId").toString());
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
		});
		this.savedFileListView.setAdapter(savedFileListAdapter);
	}

	/**
	 * Messages from the worker thread are handled here, on the thread that created the handler, so
	 * views are changed only there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// data loaded
			case Constant.LOAD_DONE:
				if (savedFileList == null || savedFileList.size() == 0) {
					savedFileMainView.setVisibility(View.GONE);
					noSavedFileLayout.setVisibility(View.VISIBLE);
				} else {
					noSavedFileLayout.setVisibility(View.GONE);
					savedFileMainView.setVisibility(View.VISIBLE);
					if (savedFileListAdapter != null) {
						savedFileListAdapter.notifyDataSetChanged();
					} else {
						setSavedFileData();
					}
				}
				break;
			// update finished
			case Constant.UPDATE_DONE:
				// The thread reference is dropped here even when a download failed, so that a later
				// update can start.
				if (updateThread != null) {
					updateThread.interrupt();
					updateThread = null;
				}
				updateSavedFileView.setVisibility(View.GONE);
				// The toast is shown only if the update was not stopped with Back.
				if (isUpdating) {
					Toast.makeText(SavedFileListActivity.this,
							R.string.noNeedToUpdate, Toast.LENGTH_LONG).show();
				}
				break;
			// saved files changed: reload and show progress
			case Constant.UPDATE_SUCCESS:
				// Reloads files from the database; this sets type to the given value and also
				// posts 1006.
				getSavedFiles(type);
				if (savedFileList == null || savedFileList.size() == 0) {
					savedFileMainView.setVisibility(View.GONE);
					noSavedFileLayout.setVisibility(View.VISIBLE);
				} else {
					noSavedFileLayout.setVisibility(View.GONE);
					savedFileMainView.setVisibility(View.VISIBLE);
					if (savedFileListAdapter != null) {
						savedFileListAdapter.notifyDataSetChanged();
					} else {
						setSavedFileData();
					}
				}
				updateProgressBar.setProgress(progress);
				updateProgress.setText(progress + "/"
						+ fileGuidsToAdd.size());
				break;
			// nothing to update
			case Constant.NO_NEED_TO_UPDATED:
				Toast.makeText(SavedFileListActivity.this,
						R.string.noNeedToUpdate, Toast.LENGTH_LONG).show();
				break;
			// no files to download
			case Constant.NO_MORE:
				if (isUpdating) {
					Toast.makeText(SavedFileListActivity.this,
							R.string.noNeedToUpdate, Toast.LENGTH_LONG).show();
				}
				break;
			// connection error
			case Constant.CONNECTION_ERROR:
				handleException(R.string.connectionError);
				break;
			// operation failed
			case Constant.FAILURE:
				handleException(R.string.operationFail);
				break;
			}
		}
	};

	private void handleException(int errorMsgId) {
		savedFileMainView.setVisibility(View.VISIBLE);
		Toast.makeText(SavedFileListActivity.this, errorMsgId, Toast.LENGTH_LONG).show();
	}

	private void deleteLocalSavedFile(SavedFile localSavedFile) {
		File file = new File(localSavedFile.path);
		if(file.exists()){
			file.delete();
		}
	}
	
	private void sendMsg(int flag) {
		Message msg = this.handler.obtainMessage();
		msg.what = flag;
		handler.sendMessage(msg);
	}

}
