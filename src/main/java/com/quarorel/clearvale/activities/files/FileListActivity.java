/*
 * Lists the folders and files of one folder in a space, loaded in pages of up to limit entries
 * from FileDAO on background threads. Each worker thread posts its result or error to handler,
 * which updates the views, adapter and offset on the UI thread. onCreate starts the first load,
 * and its LOAD_DONE message builds the adapter in setFiles and then wires pull-to-refresh and
 * load-more in initRefresher. offset tracks where the next page starts, and the list footer stays
 * only while more pages may exist.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.adapters.FilesListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.view.CustomListView;

import java.util.ArrayList;
import java.util.Locale;

public class FileListActivity extends Activity{
	private FilesListAdapter fileListAdapter;
	private ArrayList<File> fileList;
	private TextView noFiles;
	private LinearLayout noContentLayout;
	private LinearLayout mMain;
	private LinearLayout mLoadingLayout;
	/**
	 * Start of the next page to request; at the root it is the list size minus 2, otherwise the
	 * list size.
	 */
	private int offset = 0;
	/**
	 * Page size for every request; a page shorter than this is treated as the last one.
	 */
	private int limit = 20;
	/**
	 * True once the footer is off the list; it also keeps onLoadMore from starting any request.
	 */
	private boolean isFootViewRemoved = false;
	/**
	 * Defaults to the root id "top"; onCreate replaces it with the intent's folderId when that
	 * differs.
	 */
	private String folderId = "top";
    private CustomListView fileListView;
    private View footerView;
	private FileDAO fileDAO = new FileDAO(this);
	/**
	 * Set in onCreate; the first load uses it to choose how offset is computed.
	 */
	private boolean isRootDirectory = false;
	private int is_guest;
	private String is_guest_string;

	/**
	 * Receives every result from the worker threads: msg.what picks the case and msg.obj carries
	 * the page, if there is one.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each request hands its own page in msg.obj, so a refresh and a load-more that run at
			// once do not read each other's list.
			ArrayList<File> tempFiles;
			switch (msg.what) {
			case Constant.REFRESH:
				tempFiles = (ArrayList<File>) msg.obj;
				// A refresh that again returns a full page puts back a footer that an earlier
				// short page removed, so load-more works again.
				if (isFootViewRemoved && tempFiles.size() == limit) {
					isFootViewRemoved = false;
					fileListView.addFooterView(footerView);
				}

				// The refresh replaces the whole list with the first page, since refreshFiles
				// always asks from offset 0.
				fileListAdapter.getList().clear();
				fileListAdapter.getList().addAll(tempFiles);
				
				// Same offset rule as the first load: at the root two entries are left out of the
				// count, so 22 shown entries give an offset of 20.
				if ("top".equalsIgnoreCase(folderId)) {
					offset = fileList.size() - 2;
				}else{
					offset = fileList.size();
				}
				
				fileListAdapter.notifyDataSetChanged();
				break;
			case Constant.GET_MORE:
				tempFiles = (ArrayList<File>) msg.obj;
				// A short page is the last one: with limit 20, a page of 13 removes the footer,
				// blocks further load-more and moves offset on by 13.
				if (tempFiles.size() < limit) {
					isFootViewRemoved = true;
					fileListView.removeFooterView(footerView);					
				}
				fileListAdapter.getList().addAll(tempFiles);
				offset += tempFiles.size();
				fileListAdapter.notifyDataSetChanged();
				break;
			case Constant.NO_MORE:
				Toast.makeText(getApplicationContext(), R.string.noMoreFile,
						Toast.LENGTH_LONG).show();
				fileListView.removeFooterView(footerView);
				isFootViewRemoved = true;
				break;	
			case Constant.LOAD_DONE:				      
				// The first load has finished; a null or empty result shows the empty view and
				// leaves the list and its listeners unset.
				mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				if (fileList == null || fileList.size() == 0) {
					noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
					noContentLayout.setVisibility(View.VISIBLE);
					break;
				}
				mMain = (LinearLayout) findViewById(R.id.filesMainView);
				mMain.setVisibility(View.VISIBLE);
				// setFiles must run first, and initRefresher reads fileList.size(), which the
				// check above has proved safe.
				setFiles();
				initRefresher();
				break;
			case Constant.FAILURE:
				mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				// Only a failed first load leaves nothing to list; after a failed refresh or page
				// the list stays.
				if (fileListAdapter == null) {
					noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
					noContentLayout.setVisibility(View.VISIBLE);
				}
				Toast.makeText(FileListActivity.this, R.string.operationFail, Toast.LENGTH_LONG)
						.show();
				break;
			case Constant.CONNECTION_ERROR:
				mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				// Same rule as for FAILURE: the empty view appears only when the first load never
				// built the adapter.
				if (fileListAdapter == null) {
					noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
					noContentLayout.setVisibility(View.VISIBLE);
				}
				Toast.makeText(FileListActivity.this,
						R.string.connectionError, Toast.LENGTH_LONG).show();
				break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String tmpfolderId = getIntent().getStringExtra("folderId");
		is_guest = getIntent().getIntExtra("is_guest", -1);		
		is_guest_string = getIntent().getStringExtra("is_guest_string");

		// Only the root id gets the plain layout; any other id is a subfolder with a custom title
		// bar, which must be requested before setContentView.
		if (folderId.equals(tmpfolderId)) {
			setContentView(R.layout.file_list);
			isRootDirectory = true;
		} else {
			 isRootDirectory = false;
	    	  
			 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			 folderId = tmpfolderId;			
			 setContentView(R.layout.files_sub_dir);
			 getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
			 setHeader();         
		}
		
		
		noFiles = (TextView) this.findViewById(R.id.noItemFound);
		noFiles.setText(R.string.noFile);
	    fileListView = (CustomListView) findViewById(R.id.fileList);	    
	    // Kept so the handler can later remove and add back this same footer view.
	    footerView = fileListView.getFootView(); 
		new Thread() {
			@Override
			public void run() {
				// The message defaults to LOAD_DONE, so a null result still ends the loading
				// screen; an exception only changes its what.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
				try {
					fileList = getFiles(folderId, limit, offset);
					if (fileList != null) {
						if (isRootDirectory) {
							offset = fileList.size() - 2;
						} else {
							offset = fileList.size();
						}
					}
				} catch (ConnectionException e) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException e) {
					msg.what = Constant.FAILURE;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	public void search(View view) {
		Intent intent = new Intent();
		intent.setClass(FileListActivity.this, FileSearchActivity.class);
		intent.putExtra("spaceId", getIntent().getIntExtra("spaceId",0));
		intent.putExtra("comeFrom", getIntent().getStringExtra("parentTitle"));
		intent.putExtra("spaceName", getIntent().getStringExtra("spaceName"));		
		startActivity(intent);
	}

	/**
	 * Reads the space id, server URL, user token and device language on every call, so each page
	 * request uses the values current at that moment.
	 */
	private ArrayList<File> getFiles(String folderId, int limit, int offset)
			throws ConnectionException, FailException {
		int spaceId = getIntent().getIntExtra("spaceId", 0);
		String url = CVUtil.getCurrentNetworkURL(this);
		String token = CVUtil.getCurrentUserToken(this);
		return fileDAO.getFolderAndFiles(spaceId, folderId, Locale.getDefault()
				.getLanguage(), url, token, limit, offset);
	}

	private ArrayList<File> refreshFiles() throws ConnectionException,
			FailException {
		return getFiles(folderId, limit, 0);
	}

	private ArrayList<File> getMoreFiles() throws ConnectionException,
			FailException {
		return getFiles(folderId, limit, offset);
	}

	/**
	 * Binds the adapter over the first loaded list and makes a tap open a folder or a file.
	 */
	protected void setFiles() {
		fileListAdapter = new FilesListAdapter(this, fileList);
		fileListView.setAdapter(fileListAdapter);
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent nextActivity = new Intent();
				nextActivity.setClass(FileListActivity.this,
						FileListActivity.class);

				// The row id becomes the folder id, except that ids -1 and -2 are mapped to the
				// folder ids "all" and "uncat".
				String folderId = String.valueOf(id);
				File selectedFile = (File) parent.getItemAtPosition(position);
				
				if (-1 == id){
					folderId = "all";
				}
				
				if (-2 == id){
					folderId = "uncat";
				}
				
				// A folder opens another FileListActivity with the space details passed on, so the
				// next level can build its own header and requests.
				if ("folder".equalsIgnoreCase(selectedFile.getType())) {
					nextActivity.putExtra("folderId", folderId);
					nextActivity.putExtra("parentTitle",
							selectedFile.getTitle());
					
					nextActivity.putExtra("spaceId", getIntent().getIntExtra("spaceId",0));
					nextActivity.putExtra("spaceType", getIntent().getStringExtra("spaceType"));		
					nextActivity.putExtra("spaceIconURL", getIntent().getStringExtra("spaceIconURL"));		
					nextActivity.putExtra("spaceName", getIntent().getStringExtra("spaceName"));					
					nextActivity.putExtra("is_guest", is_guest);
					nextActivity.putExtra("is_guest_string", is_guest_string);
					if(CVUtil.isExternalMembersAllowed(FileListActivity.this) && getIntent().getStringExtra("communityType")!=null){
						nextActivity.putExtra("communityType", getIntent().getStringExtra("communityType"));
					}
				} else {
					nextActivity.putExtra("fileId",
							String.valueOf(selectedFile.getId()));
					nextActivity.putExtra("comeFrom", getIntent()
							.getStringExtra("parentTitle"));
					nextActivity.putExtra("spaceName", getIntent().getStringExtra("spaceName"));
					nextActivity.putExtra("spaceType", getIntent().getStringExtra("spaceType"));					
					nextActivity.putExtra("spaceId", getIntent().getIntExtra("spaceId",0));
					// Any other item changes the target class, so a file opens in FileReadActivity
					// with its id.
					nextActivity.setClass(FileListActivity.this,
							FileReadActivity.class);
				}
				startActivity(nextActivity);
			}
		});

	}

	private void initRefresher() {

		// A refresh sends 1000, or -2 or -1 when it fails, and then ends the pull-to-refresh state
		// on the UI thread.
		fileListView.setonRefreshListener(new CustomListView.OnRefreshListener() {
			public void onRefresh() {
				new Thread(new Runnable() {
					public void run() {
						Message message = handler.obtainMessage();
						try {
							message.obj = refreshFiles();
							// A reply with a failure status gives no list: shown as a failed call.
							message.what = message.obj != null ? Constant.REFRESH : Constant.FAILURE;
						} catch (ConnectionException e) {
							message.what = Constant.CONNECTION_ERROR;
						} catch (FailException e) {
							message.what = Constant.FAILURE;
						}
						handler.sendMessage(message);
						// onRefreshComplete is posted to the UI thread after a failed refresh too,
						// so the pull-to-refresh state ends either way.
						FileListActivity.this.runOnUiThread(new Runnable() {

							public void run() {
								fileListView.onRefreshComplete();
							}
						});
					}
				}).start();

			}
		});

		// A first page shorter than limit is already the last, so the footer is removed before
		// load-more is wired.
		if (fileList.size() < limit) {
			isFootViewRemoved = true;
			fileListView.removeFooterView(fileListView.getFootView());			
		}
		fileListView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
			public void onLoadMore() {
				// The worker reads offset only when it runs, so the page it asks for starts where
				// the handler's last added page ended.
				if (!isFootViewRemoved) {
					new Thread(new Runnable() {
						public void run() {
							Message message = handler.obtainMessage();
							try {
								ArrayList<File> tempFiles = getMoreFiles();
								message.obj = tempFiles;
								// An empty page becomes 1005, which shows a toast and removes the
								// footer; no list (a failure status) is a failed call.
								if (tempFiles == null) {
									message.what = Constant.FAILURE;
								} else if (tempFiles.size() != 0) {
									message.what = Constant.GET_MORE;
								} else {
									message.what = Constant.NO_MORE;
								}
							} catch (ConnectionException e) {
								message.what = Constant.CONNECTION_ERROR;
							} catch (FailException e) {
								message.what = Constant.FAILURE;
							}
							handler.sendMessage(message);
						}
					}).start();
				}
			}
		});		
	}
	/**
	 * Fills the custom title bar of a subfolder; onCreate calls it after setContentView and
	 * setFeatureInt, because the views it looks up live in those layouts.
	 */
	private void setHeader(){	
		String spaceName = getIntent().getStringExtra("spaceName");
		String spaceIconURL = getIntent().getStringExtra("spaceIconURL");					  
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		TextView spaceGuestInfo = (TextView) findViewById(R.id.spaceGuestInfo);	
		TextView spaceNameView = (TextView) findViewById(R.id.spaceName);	

		// For a guest member, the guest text from the intent is wrapped in the markup constants
		// and rendered with Html.fromHtml.
		if(is_guest == 1){
			spaceGuestInfo.setVisibility(View.VISIBLE);
			spaceGuestInfo.setText(Html.fromHtml(Constant.RED_FONT_GUEST_LEFT+is_guest_string+Constant.RED_FONT_GUEST_RIGHT));
		}
		
		if(!"".equalsIgnoreCase(getIntent().getStringExtra("parentTitle"))){
			headerTitle.setText(getIntent().getStringExtra("parentTitle"));
			spaceNameView.setText(spaceName);
			// The community type is shown only when external members are allowed, the space is a
			// community and its type is not Internal.
			if(CVUtil.isExternalMembersAllowed(FileListActivity.this) && "community".equalsIgnoreCase(getIntent().getStringExtra("spaceType")) && !"Internal".equalsIgnoreCase(getIntent().getStringExtra("communityType"))){
				TextView communityTypeView = (TextView) findViewById(R.id.spaceType);
				communityTypeView.setVisibility(View.VISIBLE);
				communityTypeView.setText(getIntent().getStringExtra("communityType"));	
			}			
		}
		
		// A network space gets the bundled banner icon; any other space with a non-empty icon URL
		// has that image downloaded into the same view.
		if("network".equalsIgnoreCase(getIntent().getStringExtra("spaceType"))){			  
			ImageView spaceIcon = (ImageView)findViewById(R.id.spaceIcon);
			spaceIcon.setBackgroundResource(R.drawable.icon_banner_cv);
		}else if(spaceIconURL!=null && !"".equalsIgnoreCase(spaceIconURL)){			
			ImageView profileImage = (ImageView) findViewById(R.id.spaceIcon);		
			ImageDownloader imageDownloader = new ImageDownloader(FileListActivity.this,R.drawable.icon_default_person);	
			imageDownloader.download(spaceIconURL,profileImage);
		}		
	}
}
