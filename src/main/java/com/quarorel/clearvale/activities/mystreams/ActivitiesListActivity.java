/*
 * Shows the current user's stream of activities in a pull-to-refresh list that loads 20 entries
 * per page. It also lets the user post a status, upload a photo from the camera or gallery, and
 * save a file from the stream. Each network call runs on a worker thread that stores its result in
 * the activities or tempActivities field and posts a message code; the handler switches on that
 * code and changes the views on the UI thread. filterActivities starts the first load, and the
 * LOAD_DONE case builds the adapter before installing the refresh and load-more listeners. Status
 * posts and uploads return through onActivityResult, which reloads the first page and, after an
 * upload, records it among the recent uploads.
 */
package com.quarorel.clearvale.activities.mystreams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileUploadActivity;
import com.quarorel.clearvale.adapters.ActivitiesListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.MyStreamsDAO;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.view.CustomListView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivitiesListActivity extends Activity {
	/**
	 * Latest first page fetched by a worker thread. The handler copies it into the adapter's own
	 * list, and addToRecent reads its first entry.
	 */
	private List<com.quarorel.clearvale.model.Activity> activities;
	private ActivitiesListAdapter activityListAdapter;
	private CustomListView activityListView;
	private LinearLayout loadingLayout;
	private LinearLayout noActivityLayout;
	private LinearLayout activityMainView;
	private ImageView downFileIcon;
	private MyStreamsDAO myStreamsDAO;
	private String picturePath;
	/**
	 * Target of the camera's output. It is saved under "pictureFile" in onSaveInstanceState so
	 * that the PHOTO_WITH_CAMERA result can still find it.
	 */
	private File pictureFile;
	/**
	 * Request codes for the camera and gallery pickers, routed in onActivityResult.
	 */
	private static final int PHOTO_WITH_CAMERA = 1010;
	private static final int PHOTO_WITH_DATA = 1020;
	/**
	 * Created in onCreate when missing; mkdir creates only the last directory of the path.
	 */
	private static final File PHOTO_DIR = new File(Constant.APP_TEMP_DIR);
	/**
	 * True while the load-more footer is detached. It makes onLoadMore do nothing and keeps the
	 * footer from being removed or added twice.
	 */
	boolean isFootViewRemoved = false;
	/**
	 * Result of the last refresh or load-more fetch; the GET_MORE case appends it to the adapter.
	 */
	private List<com.quarorel.clearvale.model.Activity> tempActivities;
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private final int SINGLE_DIALOG = 276;
	/**
	 * Request code for FileDownloadActivity; its OK result disables the save icon of the clicked
	 * row.
	 */
	private final int REQUEST_CODE_ADD_TO_SAVED_FILE_ID = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities_list);
		// The camera's file outlives this activity being recreated while the camera is in front.
		if (savedInstanceState != null && savedInstanceState.getString("pictureFile") != null) {
			pictureFile = new File(savedInstanceState.getString("pictureFile"));
		}
		if (!PHOTO_DIR.exists())
			PHOTO_DIR.mkdir();
		activityListView = (CustomListView) this
				.findViewById(R.id.activities);
		myStreamsDAO = new MyStreamsDAO(this);
		// The user id is set once here; the other query parameters are set on every fetch by
		// getActivities.
		myStreamsDAO.setUserId(CVUtil.getCurrentUserId(this));
		// Loads the first page with filter id "-1" as soon as the views exist. The result arrives
		// as LOAD_DONE or as an error code.
		filterActivities("-1");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pictureFile != null) {
			outState.putString("pictureFile", pictureFile.getPath());
		}
	}

	/**
	 * Sets all four query parameters on the shared DAO and then fetches, so each call overwrites
	 * every value left by the previous one. A first page uses rid "0", offset 0 and guids "0";
	 * load-more passes the last rid and the ids already shown.
	 */
	private List<com.quarorel.clearvale.model.Activity> getActivities(String rid, int offset, int limit,
			String guids) throws ConnectionException, FailException {
		myStreamsDAO.setRid(rid);
		myStreamsDAO.setOffset(offset);
		myStreamsDAO.setLimit(limit);
		myStreamsDAO.setGuids(guids);
		return myStreamsDAO.getUpdate();
	}

	public void filterActivities(final String filterId) {
		// The filter stays on the DAO, so later refreshes and load-mores use it too.
		myStreamsDAO.setFilter_id(filterId);
		new Thread() {
			public void run() {
				// The message starts as LOAD_DONE and is switched to an error code only when the
				// fetch throws one of the two checked exceptions, so one message is sent in those
				// three outcomes.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
				try {
					// The cast requires this activity to be hosted inside MyStreamsActivity.
					MyStreamsActivity parentActivity = (MyStreamsActivity) ActivitiesListActivity.this
							.getParent();
					parentActivity.setFilterWindow();
					activities = ActivitiesListActivity.this.getActivities("0",
							0, 20, "0");
				} catch (ConnectionException ce) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException fe) {
					msg.what = Constant.FAILURE;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Builds a fresh adapter over activities. Later updates refill the adapter's getList() in
	 * place instead of replacing the adapter.
	 */
	private void setActivities() {
		activityListView = (CustomListView) this
				.findViewById(R.id.activities);
		activityListAdapter = new ActivitiesListAdapter(this, activities,
				activityListView, CVUtil.getCurrentUserId(this));
		activityListView.setAdapter(activityListAdapter);
	}

	/**
	 * Installs the pull-to-refresh and load-more listeners and matches the footer to the size of
	 * activities. It is only called once activities is known to be non-empty.
	 */
	private void setLoadListener() {
		activityListView
				.setonRefreshListener(new CustomListView.OnRefreshListener() {
					public void onRefresh() {
						new Thread(new Runnable() {
							public void run() {
								try {
									// A refresh reloads the first page. A null or empty result
									// posts NO_FOUND and leaves activities as it was. An exception
									// posts nothing, but onRefreshComplete still runs on the UI
									// thread so the pull header resets.
									tempActivities = ActivitiesListActivity.this
											.getActivities("0", 0, 20, "0");
									Message message = new Message();
									if(tempActivities != null && tempActivities.size() != 0) {
										activities = tempActivities;
										message.what = Constant.REFRESH;
									}
									else {
										message.what = Constant.NO_FOUND;
									}

									handler.sendMessage(message);
								} catch (Exception e) {
									e.printStackTrace();
								}
								runOnUiThread(new Runnable() {
									public void run() {
										activityListView.onRefreshComplete();
									}
								});
							}
						}).start();
					}
				});
		// A first page with fewer than 20 entries means nothing is left to load, so the footer is
		// removed and the flag turns onLoadMore into a no-op. A full page brings a removed footer
		// back, as a refresh does.
		if (20 > activities.size()) {
			isFootViewRemoved = true;
			activityListView.removeFooterView(activityListView.getFootView());
		} else if (isFootViewRemoved) {
			isFootViewRemoved = false;
			activityListView.addFooterView(activityListView.getFootView());
		}
		activityListView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
			public void onLoadMore() {
				if (!isFootViewRemoved) {
					new Thread(new Runnable() {
						public void run() {
							try {
								// The cursor is the rid of the last shown entry, and guids joins
								// the object ids of every shown entry with ';'. For example, ids 5
								// and 9 give "5;9" once the trailing separator is cut.
								String rid = activityListAdapter.getList()
										.get(activityListAdapter.getList()
												.size() - 1).getRid();
								String guids = "";
								for (int i = 0; i < activityListAdapter
										.getList().size(); i++) {
									guids += activityListAdapter.getList()
											.get(i).getObject_id() + ";";
								}
								guids = guids
										.substring(0, guids.length() - 1);
								// The new entries stay in tempActivities for GET_MORE to append.
								// An empty page posts NO_MORE, which detaches the footer.
								tempActivities = ActivitiesListActivity.this
										.getActivities(rid, 0, 20, guids);
								Message message = new Message();
								if (tempActivities != null
										&& tempActivities.size() != 0) {
									message.what = Constant.GET_MORE;
								} else {
									message.what = Constant.NO_MORE;
								}
								handler.sendMessage(message);
							} catch (Exception e) {
							}

							runOnUiThread(new Runnable() {
								public void run() {
									activityListView.onRefreshComplete();
								}
							});
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Created on the UI thread while the activity is built, so every case runs there and may touch
	 * views. The worker threads only set fields and send codes.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constant.REFRESH:// endRefresh with data
				// A refresh that returns a full page of 20 reattaches the footer that NO_MORE or a
				// short first page had detached.
				if (isFootViewRemoved && activities.size() == 20) {
					isFootViewRemoved = false;
					activityListView.addFooterView(activityListView
							.getFootView());
				}
				// Refills the list the adapter already holds, so the list view keeps the same
				// adapter.
				activityListAdapter.getList().clear();
				activityListAdapter.getList().addAll(activities);
				activityListAdapter.notifyDataSetChanged();
				break;
			case Constant.GET_MORE:// endLoadMore with data
				activityListAdapter.getList().addAll(tempActivities);
				activityListAdapter.notifyDataSetChanged();
				break;
			case Constant.NO_MORE:// endLoadMore with no data
				Toast.makeText(getApplicationContext(), R.string.noMoreActivities,
						Toast.LENGTH_LONG).show();
				activityListView.removeFooterView(activityListView
						.getFootView());
				isFootViewRemoved = true;
				break;
			case Constant.LOAD_DONE:
				// Hides the full-screen spinner, then shows either the list, building its adapter
				// and listeners, or the empty view.
				loadingLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.fullscreenLoading);
				loadingLayout.setVisibility(View.GONE);
				if(activities != null && activities.size() != 0) {
					findViewById(R.id.noItemFoundView).setVisibility(View.GONE);
					activityMainView = (LinearLayout) ActivitiesListActivity.this
									.findViewById(R.id.activityMainView);
							activityMainView.setVisibility(View.VISIBLE);
					setActivities();
					setLoadListener();	
				} else {
					activityMainView = (LinearLayout) ActivitiesListActivity.this
							.findViewById(R.id.activityMainView);
					activityMainView.setVisibility(View.GONE);
					noActivityLayout = (LinearLayout) ActivitiesListActivity.this
							.findViewById(R.id.noItemFoundView);
					noActivityLayout.setVisibility(View.VISIBLE);
				}

				break;
			case Constant.CONNECTION_ERROR:
				// Both error cases hide the spinner, show the empty view and differ only in the
				// toast text.
				loadingLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.fullscreenLoading);
				loadingLayout.setVisibility(View.GONE);
				noActivityLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.noItemFoundView);
				noActivityLayout.setVisibility(View.VISIBLE);
				Toast.makeText(ActivitiesListActivity.this,
						R.string.connectionError, Toast.LENGTH_LONG).show();
				break;
			case Constant.FAILURE:
				loadingLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.fullscreenLoading);
				loadingLayout.setVisibility(View.GONE);
				noActivityLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.noItemFoundView);
				noActivityLayout.setVisibility(View.VISIBLE);
				Toast.makeText(ActivitiesListActivity.this,
						R.string.operationFail, Toast.LENGTH_LONG).show();
				break;
			case Constant.NO_FOUND:
				activityMainView = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.activityMainView);
				activityMainView.setVisibility(View.GONE);
				noActivityLayout = (LinearLayout) ActivitiesListActivity.this
						.findViewById(R.id.noItemFoundView);
				noActivityLayout.setVisibility(View.VISIBLE);
				// Dropping the adapter marks the list as gone, so the next LOAD_ON_CONDITION
				// builds a fresh adapter and listeners instead of refilling this one.
				activityListAdapter = null;
				break;
			case Constant.LOAD_ON_CONDITION:// a status post or an upload reloaded the first page
				// A null adapter means the list was never built or was emptied by NO_FOUND; in
				// both cases the views and listeners are set up from scratch.
				if (activityListAdapter == null) {
					noActivityLayout.setVisibility(View.GONE);
					activityMainView = (LinearLayout) ActivitiesListActivity.this
							.findViewById(R.id.activityMainView);
					activityMainView.setVisibility(View.VISIBLE);
					setActivities();
					setLoadListener();
				} else {
					activityListAdapter.getList().clear();
					for (int i = 0; i < activities.size(); i++) {
						activityListAdapter.getList().add(
								activities.get(i));
					}
				}
				activityListAdapter.notifyDataSetChanged();
				// An upload's result carries its file size.
				if (msg.obj != null) {
					// The size is the boxed double passed to obtainMessage in the upload branch of
					// onActivityResult.
					ActivitiesListActivity.this.addToRecent((Double) msg.obj);
				}
				break;
			case Constant.OPERATION_FAILED:// the status was not posted
				// The status was rejected; the dialog's OK button only dismisses it.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ActivitiesListActivity.this);
				builder.setMessage(R.string.createMicroblogError)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int id) {

									}
								});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
			case 1016:// a post or its reload failed to connect
				Toast.makeText(ActivitiesListActivity.this, R.string.connectionError,
						Toast.LENGTH_LONG).show();
				break;
			case 1017:// a post or its reload failed
				Toast.makeText(ActivitiesListActivity.this, R.string.operationFail,
						Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	public void inputUserStatus(View view) {
		Intent intent = new Intent();
		intent.setClass(ActivitiesListActivity.this,
				UserStatusInputActivity.class);
		// Request code 1 routes the typed status to the posting branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other result codes skip every branch and go straight to super.
		if (RESULT_OK == resultCode) {
			// Used only by the two photo branches, which start FileUploadActivity with it.
			Intent intent = new Intent(ActivitiesListActivity.this,
					FileUploadActivity.class);
			switch (requestCode) {
			// The post and the reload run on a worker thread; handler case 1007 shows the new
			// first page.
			case 1:
				// The status text arrives under "status" inside the "data" bundle extra.
				final String desc = data.getBundleExtra("data").getString("status");
				new Thread() {
					public void run() {
						// The message carries no obj, so the handler refreshes the list without
						// writing a recent entry. A post that createMicroblog rejects becomes
						// OPERATION_FAILED, and the first page is not reloaded.
						Message msg = handler.obtainMessage(Constant.LOAD_ON_CONDITION);
						try {
							if (CVUtil.createMicroblog(ActivitiesListActivity.this,
									CVUtil.getCurrentUserId(ActivitiesListActivity.this), desc)) {
								activities = getActivities("0", 0, 20, "0");
							} else {
								msg.what = Constant.OPERATION_FAILED;
							}
						} catch (ConnectionException ce) {
							msg.what = 1016;
						} catch (FailException fe) {
							msg.what = 1017;
						}
						handler.sendMessage(msg);
					}
				}.start();
				break;
			case 2:
				// Only a "success" status triggers a reload. The size travels as the message's obj
				// so that the handler records the upload.
				if ("success".equals(data.getBundleExtra("data").getString(
						"status"))) {
					final double fileSize = data.getBundleExtra("data").getDouble("fileSize");
					new Thread() {
						public void run() {
							Message msg = handler.obtainMessage(Constant.LOAD_ON_CONDITION, fileSize);
							try {
								activities = getActivities("0", 0, 20, "0");
							} catch (ConnectionException ce) {
								msg.what = 1016;
							} catch (FailException fe) {
								msg.what = 1017;
							}
							handler.sendMessage(msg);
						}
					}.start();
				}
				break;
			case REQUEST_CODE_ADD_TO_SAVED_FILE_ID:
				// downFileIcon was captured in fileToSavedFiles from the row that started the
				// save. The early return keeps the trailing super call from running a second time.
				downFileIcon.setImageResource(R.drawable.icon_download_grey);
				downFileIcon.setClickable(false);
				super.onActivityResult(requestCode, resultCode, data);
				return;
			// pictureFile was set and passed as EXTRA_OUTPUT before the camera was launched (and is
			// kept over a recreation), so the photo is read from there. The upload is started with
			// request code 2 so its result reaches the reload branch.
			case PHOTO_WITH_CAMERA:
				picturePath = pictureFile.getAbsolutePath();
				intent.putExtra("filePath", picturePath);
				intent.putExtra("shareId", "0");
				intent.putExtra("fileName", getPhotoFileName());
				intent.putExtra("space", CVUtil.getCurrentNetworkName(this));
				intent.putExtra("spaceId", CVUtil.getCurrentNetworkId(this));
				this.startActivityForResult(intent, 2);
				break;
			// A "file" URI gives the path directly; for a "content" URI the path is read from the
			// first row's data column. Any other scheme leaves "filePath" unset.
			case PHOTO_WITH_DATA:
				Uri originalUri = data.getData();
				String scheme = originalUri.getScheme();
				if (scheme.equalsIgnoreCase("file")) {
					picturePath = originalUri.getPath();
					intent.putExtra("filePath", picturePath);
				} else if (scheme.equalsIgnoreCase("content")) {
					Cursor cursor = ActivitiesListActivity.this
							.getContentResolver().query(originalUri,
									new String[] { MediaStore.Images.Media.DATA },
									null, null, null);
					cursor.moveToFirst();
					picturePath = cursor.getString(0);
					intent.putExtra("filePath", picturePath);
				}
				intent.putExtra("shareId", "0");
				intent.putExtra("fileName", getPhotoFileName());
				intent.putExtra("space", CVUtil.getCurrentNetworkName(this));
				intent.putExtra("spaceId", CVUtil.getCurrentNetworkId(this));
				this.startActivityForResult(intent, 2);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only opens the picker dialog; the choice is handled in onCreateDialog's click listener.
	 */
	public void openCamera(View view) {
		showDialog(SINGLE_DIALOG);
	}

	public void fileToSavedFiles(View view) {
		// Keeps the clicked row's icon so the result can disable it. The file id and MIME type
		// come from that view's tags.
		downFileIcon = (ImageView) view.findViewById(R.id.file2SavedFiles);
		Intent intent = new Intent();
		intent.setClass(this, FileDownloadActivity.class);
		intent.putExtra("fileId", view.getTag(R.id.tagFirst).toString());
		intent.putExtra("addToSavedFile", true);
		intent.putExtra("fileMimeType", view.getTag(R.id.tagSecond).toString());
		this.startActivityForResult(intent, REQUEST_CODE_ADD_TO_SAVED_FILE_ID);
	}

	public Dialog onCreateDialog(int id, Bundle arg) {
		Dialog dialog = null;
		// The dialog is themed through the parent activity's context. Any id other than
		// SINGLE_DIALOG returns null.
		Context context = new ContextThemeWrapper(this.getParent(),
				android.R.style.Theme_Light);
		switch (id) {
		case SINGLE_DIALOG:
			String[] items = {
					getResources().getString(R.string.takePhote),
					getResources().getString(R.string.chooseFromLibrary) };
			ListAdapter adapter = new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.pictureFrom);
			builder.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							switch (which) {
							case 0:
								// The photo is written into PHOTO_DIR on external storage, so the
								// camera is offered only when that storage is mounted; otherwise a
								// toast is shown.
								if (Environment.getExternalStorageState().equals(
										Environment.MEDIA_MOUNTED)) {
									Intent iCamera = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									pictureFile = new File(PHOTO_DIR,
											getPhotoFileName());
									try {
										// The empty file is created first and its URI is passed as
										// EXTRA_OUTPUT. If creation throws, the camera is still
										// launched, but without EXTRA_OUTPUT.
										pictureFile.createNewFile();
										iCamera.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(pictureFile));
									} catch (IOException e) {
										e.printStackTrace();
									}// create a file to save the picture
									ActivitiesListActivity.this.startActivityForResult(
											iCamera, PHOTO_WITH_CAMERA);
								} else {
									Toast.makeText(getApplicationContext(),
											R.string.noSDCard,
											Toast.LENGTH_LONG).show();
								}
								break;
							case 1:
								// Item 1 opens any app that can supply an image, and its URI comes
								// back under PHOTO_WITH_DATA.
								Intent iLib = new Intent();
								iLib.setType("image/*");
								iLib.setAction(Intent.ACTION_GET_CONTENT);
								ActivitiesListActivity.this.startActivityForResult(
										iLib, PHOTO_WITH_DATA);
								break;
							default:
								break;
							}
						}
					});
			dialog = builder.create();
		}
		return dialog;
	}

	@SuppressLint("SimpleDateFormat")
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'IMG'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}

	/**
	 * Records the newest upload in the recent uploads table. The item is taken from the first
	 * entry of the freshly reloaded activities, and its name is the "name" value in that entry's
	 * third params map.
	 */
	private void addToRecent(double size) {
		RecentDAO recentDAO = new RecentDAO(this);
		RecentItem recent = new RecentItem();
		recent.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
		recent.setUserId(Integer.parseInt((CVUtil.getCurrentUserId(this))));
		recent.setFileId(Integer
				.parseInt(activities.get(0).getObject_id()));
		// Seconds since the epoch, cast to int.
		recent.setViewDate((int) (System.currentTimeMillis() / 1000));
		recent.setIcon("file icon");
		recent.setName(activities.get(0).getParams().get(2)
				.get("name"));
		recent.setDesc(activities.get(0).getDescription());
		recent.setFilePath("file path");
		recent.setSpaceId(Integer.parseInt((CVUtil.getCurrentUserId(this))));
		// The size is rounded to two decimals, then scaled by 100 and truncated: 0.756 formats as
		// "0.76" and is stored as 76.
		recent.setSpaceName(CVUtil.getCurrentNetworkName(this));
		// Locale.US forces '.' as the decimal separator so that parseDouble can read the formatted
		// text back; under a comma locale the text "0,76" would not parse.
		DecimalFormat formater = new DecimalFormat("#0.##", new DecimalFormatSymbols(Locale.US));
		recent.setStatus((int) (Double.parseDouble(formater.format(size)) * 100));
		recent.setUrl("https://" + CVUtil.getCurrentNetworkURL(this)
				+ "/pg/cvapi/rest/json?auth_token="
				+ CVUtil.getCurrentUserToken(this)
				+ "&method=mobile.create_document");

		// If a row for this object id already exists, it is updated; otherwise a new one is
		// created, so the table keeps one recent entry per object id.
		if (recentDAO.isExists(Constant.RECENT_UPLOADS, activities.get(0).getObject_id())) {
			recentDAO
					.updateRecent(
							recent,
							Integer.parseInt(activityListAdapter
									.getList().get(0).getObject_id()),
							Constant.RECENT_UPLOADS);
		} else {
			recentDAO.createRecent(recent, Constant.RECENT_UPLOADS);
		}
	}

}
