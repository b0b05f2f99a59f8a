/*
 * Shows the activity feed of one space, picked by the "space" extra: a network, a community, or a
 * member's personal activities. onCreate picks the matching DAO and loads the first page of 20 on
 * a worker thread. Worker threads store results in the shared activities and tempActivities fields
 * and then post a code to handler. On the UI thread, handler switches between the loading, empty
 * and list views, builds the adapter and installs the refresh and load-more listeners. The screen
 * also starts status posting, photo capture or gallery picking, and file upload; a successful post
 * or upload reloads the first page, and an upload also records the file in the recent uploads
 * store.
 */
package com.quarorel.clearvale.activities;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileUploadActivity;
import com.quarorel.clearvale.activities.mystreams.UserStatusInputActivity;
import com.quarorel.clearvale.adapters.ActivitiesListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.CommunityDAO;
import com.quarorel.clearvale.service.NetworkDAO;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.service.UserDAO;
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

/**
 * Lists the activities of a network, a community or a member.
 * Depending on the space, the activities come from a different source.
 */
public class ActivitiesListActivity extends Activity {
    /**
     * Written by worker threads in getActivities and read on the UI thread by handler.
     */
    private List<com.quarorel.clearvale.model.Activity> activities;
    /**
     * Page fetched by load-more; handler reads it in the GET_MORE case and appends it to the
     * adapter's list, so it must be set before that message is sent.
     */
    private List<com.quarorel.clearvale.model.Activity> tempActivities;
    private CustomListView activityListView;
    private ActivitiesListAdapter activityListAdapter;
    private LinearLayout loadingLayout;
    private LinearLayout noActivityLayout;
    private LinearLayout activityMainView;
    private NetworkDAO networkDAO;
    private CommunityDAO communityDAO;
    private UserDAO userDAO;
    /**
     * True once the list footer has been taken off, either because a page held fewer than 20 items
     * or because NO_MORE arrived; while true, load-more requests do nothing, and a full refresh
     * page puts the footer back.
     */
    boolean isFootViewRemoved = false;
    /**
     * "network" or "community"; any other value, including a missing extra, is treated as a
     * member's personal space.
     */
    private String space;
    /**
     * Holds the site id, community id or user id, depending on space; it goes to the adapter,
     * status posting and upload extras, and addToRecent parses it as an int.
     */
    private String spaceId;
    private String userId;
    private ImageView downFileIcon;
    private String picturePath;
    private Button openCamera;
    /**
     * File the camera writes into; onSaveInstanceState keeps its path so the PHOTO_WITH_CAMERA
     * result can still read it if the activity was recreated meanwhile.
     */
    private File pictureFile;

    /**
     * Id passed to showDialog by openCamera and matched in onCreateDialog.
     */
    private final int SINGLE_DIALOG = 0x114;
    private EditText state;
    /**
     * Request code for FileDownloadActivity started by fileToSavedFiles; status input and upload
     * use the literal codes 1 and 2 instead.
     */
    private final int REQUEST_CODE_ADD_TO_SAVED_FILE_ID = 1001;
    private static final int PHOTO_WITH_CAMERA = 1010;// from camera
    private static final int PHOTO_WITH_DATA = 1020;// from gallery
    /**
     * Directory in which each camera picture file is created before the camera starts.
     */
    private static final File PHOTO_DIR = new File(Constant.APP_TEMP_DIR);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activities_list);
        // The camera's file outlives this activity being recreated while the camera is in front.
        if (savedInstanceState != null && savedInstanceState.getString("pictureFile") != null) {
            pictureFile = new File(savedInstanceState.getString("pictureFile"));
        }
        activityListView = (CustomListView) findViewById(R.id.activities);
        state = (EditText) findViewById(R.id.state);
        space = getIntent().getStringExtra("space");

        // Only the DAO for the chosen space is created, and getActivities picks its branch by the
        // same space string, so the two checks must stay in step.
        if ("network".equals(space)) {
            spaceId = CVUtil.getCurrentSiteID(this);
            networkDAO = new NetworkDAO(this);
        } else if ("community".equals(space)) {
            // Falls back to 1 when the extra is absent; getActivities reads the same extra again
            // with the same default.
            spaceId = String.valueOf(getIntent().getIntExtra("communityId", 1));
            communityDAO = new CommunityDAO(this);
        } else {
            // In a member space both spaceId and userId come from the "userId" extra, so posts and
            // uploads are addressed to that member.
            spaceId = String.valueOf(getIntent().getIntExtra("userId", 1));
            userId = String.valueOf(getIntent().getIntExtra("userId", 1));
            userDAO = new UserDAO(this);
            // The status input is hidden for a guest only when guest access to the network space
            // and external communities are both off.
            if (CVUtil.isGuestUser(this) && !CVUtil.isAllowGuestAccessNetworkSpace(this)
                    && !CVUtil.isExternalCommunityEnabled(this)) {
                state.setVisibility(View.GONE);
            }
            // The camera button is hidden in member spaces, so photos can be taken only from
            // network or community feeds.
            openCamera = (Button) findViewById(R.id.openCamera);
            openCamera.setVisibility(View.GONE);
        }
        // Initial load. The message starts as LOAD_DONE and becomes an error code if getActivities
        // throws; handler then reads the activities field that getActivities assigned.
        new Thread() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                try {
                    // get the activities
                    getActivities(space, "0", 20, 0, "0");
                } catch (ConnectionException e) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e) {
                    msg.what = Constant.FAILURE;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a camera capture has been started; onCreate reads the same "pictureFile"
        // key.
        if (pictureFile != null) {
            outState.putString("pictureFile", pictureFile.getPath());
        }
    }

    /**
     * Fetches one page. rid is the cursor of the last item already shown ("0" for the first page),
     * and guids lists the object ids already shown, joined by ';'. Network and community set these
     * on their DAO before fetching; the personal branch passes limit, offset and rid directly and
     * ignores guids. The result is both stored in the activities field and returned, so callers
     * may use either.
     */
    private List<com.quarorel.clearvale.model.Activity> getActivities(String space, String rid,
                                       int limit, int offset, String guids) throws ConnectionException, FailException {
        if ("community".equals(space)) { // this is for community
            // The community id is read again from the intent rather than from spaceId, with the
            // same default of 1.
            int communityId = getIntent().getIntExtra("communityId", 1);
            communityDAO.setRid(rid);
            communityDAO.setLimit(limit);
            communityDAO.setOffset(offset);
            communityDAO.setGuids(guids);
            activities = communityDAO.getCommunityActivities(communityId,
                    Locale.getDefault().getLanguage());
        } else if ("network".equals(space)) { // this is for network
            networkDAO.setRid(rid);
            networkDAO.setLimit(limit);
            networkDAO.setOffset(offset);
            networkDAO.setGuids(guids);
            activities = networkDAO.getNetworkActivities(Locale.getDefault().getLanguage());
        } else { // this is for personal activities
            activities = userDAO.getPersonalActivities(userId, limit, offset,
                    rid, "0");
        }

        return activities;
    }

    /**
     * Wraps the current activities list in a new adapter; later code edits the list returned by
     * getList and calls notifyDataSetChanged rather than building a new adapter.
     */
    private void setActivities() {
        activityListView = (CustomListView) findViewById(R.id.activities);
        activityListAdapter = new ActivitiesListAdapter(this, activities, activityListView, spaceId);
        activityListView.setAdapter(activityListAdapter);
    }

    /**
     * Must run after setActivities, because the footer check reads activities and the load-more
     * listener reads the adapter's list.
     */
    private void setLoadListener() {
        activityListView
                .setonRefreshListener(new CustomListView.OnRefreshListener() {
                    public void onRefresh() {
                        // Pull-to-refresh fetches the first page again off the UI thread;
                        // getActivities has already stored it in activities before the size check
                        // below.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    List<com.quarorel.clearvale.model.Activity> tempActivities = getActivities(
                                            space, "0", 20, 0,
                                            "0");
                                    Message message = new Message();
                                    // An empty refresh sends NO_FOUND, which hides the list;
                                    // otherwise REFRESH replaces the adapter's contents with the
                                    // new page.
                                    if (tempActivities == null
                                            || tempActivities.size() == 0) {
                                        message.what = Constant.NO_FOUND;
                                    } else {
                                        activities = tempActivities;
                                        message.what = Constant.REFRESH;
                                    }
                                    handler.sendMessage(message);
                                } catch (Exception e) {
                                }
                                // The refresh indicator belongs to a view, so it is closed on the
                                // UI thread whether or not the fetch succeeded.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        activityListView.onRefreshComplete();
                                    }
                                });
                            }
                        }).start();
                    }
                });

        // A first page shorter than 20 means there is nothing further to load. For example, 12
        // items remove the footer and set the flag, so load-more stays inactive until a full
        // refresh.
        if (20 > activities.size()) {
            isFootViewRemoved = true;
            activityListView.removeFooterView(activityListView.getFootView());
        }

        activityListView
                .setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
                    public void onLoadMore() {

                        if (!isFootViewRemoved) {
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The rid of the last shown item is the cursor from which
                                        // the next page continues.
                                        String rid = activityListAdapter
                                                .getList()
                                                .get(activityListAdapter
                                                        .getList().size() - 1)
                                                .getRid();
                                        // Every shown object id gets ';' appended, and the last
                                        // ';' is then cut off: ids 5 and 9 give "5;9;" and then
                                        // "5;9".
                                        String guids = "";
                                        for (int i = 0; i < activityListAdapter
                                                .getList().size(); i++) {
                                            guids += activityListAdapter
                                                    .getList().get(i)
                                                    .getObject_id() + ";";
                                        }
                                        guids = guids.substring(0, guids
                                                .length() - 1);
                                        // Offset stays 0 because the position is carried by rid
                                        // and guids.
                                        tempActivities = getActivities(space, rid,
                                                20, 0, guids);
                                        Message message = new Message();
                                        if (tempActivities == null
                                                || tempActivities.size() == 0) {
                                            message.what = Constant.NO_MORE;
                                        } else {
                                            message.what = Constant.GET_MORE;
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
                    }
                });
    }

    // data exchange
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.REFRESH: { // refresh finished
                    /**
                     * If the footView has been removed before and a full page was loaded,
                     * add the footView back so that more activities can be loaded.
                     */
                    if (isFootViewRemoved && activities.size() == 20) {
                        isFootViewRemoved = false;
                        activityListView.addFooterView(activityListView.getFootView());
                    }
                    // The adapter's list is cleared and refilled in place, so the existing adapter
                    // keeps working with the list view.
                    activityListAdapter.getList().clear();
                    activityListAdapter.getList().addAll(activities);
                    activityListAdapter.notifyDataSetChanged();
                    break;
                }

                // Hides the full-screen spinner. An empty or null result shows the no-items view
                // and installs no listeners; otherwise the list is shown, then the adapter and
                // listeners are set up in that order.
                case Constant.LOAD_DONE: { // initial load done
                    loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                    loadingLayout.setVisibility(View.GONE);
                    if (activities == null || activities.size() == 0) {
                        noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                        noActivityLayout.setVisibility(View.VISIBLE);
                    } else {
                        activityMainView = (LinearLayout) findViewById(R.id.activityMainView);
                        activityMainView.setVisibility(View.VISIBLE);

                        // when success to get the data, render the ListView
                        setActivities();
                        setLoadListener();
                    }
                    break;
                }

                // A connection error on the initial load leaves the empty view showing and
                // explains it with a toast.
                case Constant.CONNECTION_ERROR: { // connection error
                    loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                    loadingLayout.setVisibility(View.GONE);
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                    // show the error message to the user
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.connectionError, Toast.LENGTH_LONG)
                            .show();
                    break;
                }

                case Constant.FAILURE: { // operation failed
                    loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
                    loadingLayout.setVisibility(View.GONE);
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                    // show the error message to the user
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.operationFail, Toast.LENGTH_LONG).show();
                    break;
                }

                // Appends the page that the load-more thread stored in tempActivities.
                case Constant.GET_MORE: { // load more finished
                    activityListAdapter.getList().addAll(tempActivities);
                    activityListAdapter.notifyDataSetChanged();
                    break;
                }
                // Takes the footer off and sets the flag, so later load-more calls return without
                // starting a thread.
                case Constant.NO_MORE: { // no more activities
                    Toast.makeText(getApplicationContext(),
                            R.string.noMoreActivities, Toast.LENGTH_LONG)
                            .show();
                    activityListView.removeFooterView(activityListView
                            .getFootView());
                    isFootViewRemoved = true;
                    break;
                }
                // Clearing the adapter tells LOAD_ON_CONDITION that the list view has to be
                // rebuilt from scratch.
                case Constant.NO_FOUND: { // refresh returned nothing
                    activityMainView = (LinearLayout) findViewById(R.id.activityMainView);
                    activityMainView.setVisibility(View.GONE);
                    noActivityLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noActivityLayout.setVisibility(View.VISIBLE);
                    activityListAdapter = null;
                    break;
                }
                // With no adapter yet, because the first load was empty or a refresh found
                // nothing, the list view is shown and a fresh adapter and listeners are built;
                // otherwise the new first page replaces the adapter's contents.
                case Constant.LOAD_ON_CONDITION: { // a status post or an upload reloaded the first page
                    if (activityListAdapter == null) {
                        noActivityLayout.setVisibility(View.GONE);
                        activityMainView = (LinearLayout) findViewById(R.id.activityMainView);
                        activityMainView.setVisibility(View.VISIBLE);
                        setActivities();
                        setLoadListener();
                    } else {
                        activityListAdapter.getList().clear();
                        for (int i = 0; i < activities.size(); i++) {
                            activityListAdapter.getList().add(activities.get(i));
                        }
                    }
                    activityListAdapter.notifyDataSetChanged();
                    break;
                }
                // The OK button only closes the dialog; the list is left as it was.
                case Constant.OPERATION_FAILED: { // the status was not posted
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitiesListActivity.this);
                    builder
                            .setMessage(R.string.createMicroblogError)
                            .setPositiveButton(
                                    R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    break;
                }
                // Sent by the status-post and upload-reload threads when they catch
                // ConnectionException.
                case 1016: { // a post or its reload failed to connect
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.connectionError, Toast.LENGTH_LONG).show();
                    break;
                }
                // Sent by the same threads when they catch FailException.
                case 1017: { // a post or its reload failed
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.operationFail, Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Started with request code 1; onActivityResult case 1 reads the entered text.
     */
    public void inputUserStatus(View view) {
        Intent intent = new Intent();
        intent.setClass(ActivitiesListActivity.this, UserStatusInputActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Only RESULT_OK results are handled. The upload intent is prepared up front but started only
     * by the two photo cases, each with request code 2, so a finished upload comes back through
     * case 2.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(ActivitiesListActivity.this, FileUploadActivity.class);
            switch (requestCode) {
                // The post or the upload's reload runs on a worker thread; handler case 1007
                // shows the new first page.
                // this is the request code from create new status
                case 1: {
                    // get the value which is passed from the sub activity
                    Bundle bundle = data.getBundleExtra("data");
                    // The entered text arrives in a "data" bundle under "status".
                    final String desc = bundle.getString("status");
                    new Thread() {
                        @Override
                        public void run() {
                            Message msg = handler.obtainMessage(Constant.LOAD_ON_CONDITION);
                            try {
                                // On success the first page is reloaded into activities and
                                // LOAD_ON_CONDITION shows it; if the post is refused,
                                // OPERATION_FAILED opens the error dialog instead.
                                boolean flag = CVUtil.createMicroblog(ActivitiesListActivity.this, spaceId, desc);

                                if (flag) {
                                    activities = getActivities(space, "0", 20, 0, "0");
                                } else {
                                    msg.what = Constant.OPERATION_FAILED;
                                }
                            } catch (ConnectionException e) {
                                msg.what = 1016;
                            } catch (FailException e) {
                                msg.what = 1017;
                            }
                            handler.sendMessage(msg);
                        }
                    }.start();
                    break;
                }
                // Result of FileUploadActivity; a reload happens only when its bundle reports
                // "success".
                case 2: {
                    // get the value which is passed from the sub activity
                    final Bundle bundle = data.getBundleExtra("data");
                    String status = bundle.getString("status");
                    if ("success".equals(status)) {
                        new Thread() {
                            @Override
                            public void run() {
                                Message msg = handler.obtainMessage(Constant.LOAD_ON_CONDITION);
                                try {
                                    // get activities
                                    activities = getActivities(space, "0", 20, 0, "0");
                                    // add the file to recent
                                    addToRecent(bundle.getDouble("fileSize"));
                                } catch (ConnectionException e) {
                                    msg.what = 1016;
                                } catch (FailException e) {
                                    msg.what = 1017;
                                }
                                handler.sendMessage(msg);
                            }
                        }.start();
                    }
                    break;
                }
                // After the file is saved, its download icon is greyed and made unclickable;
                // downFileIcon was captured by fileToSavedFiles.
                case REQUEST_CODE_ADD_TO_SAVED_FILE_ID: {
                    downFileIcon.setImageResource(R.drawable.icon_download_grey);
                    downFileIcon.setClickable(false);
                    break;
                }

                case PHOTO_WITH_CAMERA:
                    //used to receive the parameters passed from the sub activity
                    picturePath = pictureFile.getAbsolutePath();
                    intent.putExtra("filePath",picturePath);
                    intent.putExtra("shareId",spaceId);
                    // The upload's display name is generated again from the current time.
                    intent.putExtra("fileName",getPhotoFileName());
                    intent.putExtra("space",space);
                    intent.putExtra("spaceId",spaceId);
                    startActivityForResult(intent, 2);
                    break;
                case PHOTO_WITH_DATA:
                    // A gallery pick returns a URI; a "file" URI carries its path directly, and a
                    // "content" URI is resolved below.
                    Uri uri = data.getData();
                    String scheme = uri.getScheme();
                    if(scheme.equalsIgnoreCase("file")){
                        picturePath = uri.getPath();
                        intent.putExtra("filePath",picturePath);
                    } else if (scheme.equalsIgnoreCase("content")) {
                        // For content URIs the path is read from the data column of the first row.
                        Cursor cursor = getContentResolver().query(uri,
                                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                        // The projection has one column, the media data path, so column 0 of the
                        // first row is the picture's path.
                        cursor.moveToFirst();
                        picturePath = cursor.getString(0);
                        intent.putExtra("filePath",picturePath);
                    }
                    intent.putExtra("shareId",spaceId);
                    intent.putExtra("fileName",getPhotoFileName());
                    intent.putExtra("space",space);
                    intent.putExtra("spaceId",spaceId);
                    startActivityForResult(intent, 2);
                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * showDialog builds the dialog through onCreateDialog on first use for this id and shows the
     * same dialog afterwards.
     */
    public void openCamera(View view){
        showDialog(SINGLE_DIALOG);
    }

    public void fileToSavedFiles(View view) {
        // Kept so that the REQUEST_CODE_ADD_TO_SAVED_FILE_ID result can grey out the icon in the
        // row that was tapped.
        downFileIcon = (ImageView)view.findViewById(R.id.file2SavedFiles);
        Intent intent = new Intent();
        intent.setClass(ActivitiesListActivity.this,FileDownloadActivity.class);
        // The tapped view carries the file id under tagFirst and the MIME type under tagSecond;
        // both tags must be set by whatever builds the row.
        intent.putExtra("fileId", view.getTag(R.id.tagFirst).toString());
        intent.putExtra("addToSavedFile",true);
        intent.putExtra("fileMimeType",view.getTag(R.id.tagSecond).toString());
        startActivityForResult(intent,REQUEST_CODE_ADD_TO_SAVED_FILE_ID);
    }

    @Override
    public Dialog onCreateDialog(int id,Bundle savedInstanceState) {
        Dialog dialog = null;
        // The context used in the dialog
        Context dialogContext = new ContextThemeWrapper(getParent(),android.R.style.Theme_Light);

        switch (id) {
            case SINGLE_DIALOG:
                String[] items = { getResources().getString(R.string.takePhote),
                        getResources().getString(R.string.chooseFromLibrary) };
                ListAdapter adapter = new ArrayAdapter<String>(
                        dialogContext,
                        android.R.layout.simple_list_item_1,
                        items);
                // Instantiate the AlertDialog.Builder class
                AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                builder.setTitle(R.string.pictureFrom);
                // Set the choice items
                builder.setSingleChoiceItems(adapter,-1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();//close it after select one action
                                // Judgment of the operated which one selected
                                switch (which) {
                                    case 0:
                                        // if there is a sd card
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            // Stored in the field so that the camera result and
                                            // onSaveInstanceState can find the file.
                                            pictureFile = new File(PHOTO_DIR, getPhotoFileName());
                                            try {
                                                pictureFile.createNewFile();
                                                // "output" is the key of MediaStore.EXTRA_OUTPUT,
                                                // which tells the camera to write the full image
                                                // into this file.
                                                intentCamera.putExtra("output", Uri.fromFile(pictureFile));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            // Trigger to start the camera action
                                            startActivityForResult(intentCamera, PHOTO_WITH_CAMERA);
                                        }else{
                                            Toast.makeText(ActivitiesListActivity.this.getApplicationContext(),R.string.noSDCard, Toast.LENGTH_LONG).show();
                                        }
                                        break;
                                    case 1:
                                        // Start the ACTION_GET_CONTENT to trigger all application which have function for implement this action
                                        Intent intentNew = new Intent();
                                        // Any image type is accepted; the pick comes back as
                                        // PHOTO_WITH_DATA.
                                        intentNew.setType("image/*");
                                        intentNew.setAction(Intent.ACTION_GET_CONTENT);
                                        startActivityForResult(intentNew,PHOTO_WITH_DATA);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                // Create the AlertDialog object and return it
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Formats the current time in the default time zone as "IMG_", eight date digits, an
     * underscore and six time digits, then ".jpg"; two calls in the same second give the same
     * name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
        return dateFormat.format(date) + ".jpg";
    }

    /**
     * Add the updated/shared file to recent
     */
    private void addToRecent(double size){
        try{
            RecentDAO dao = new RecentDAO(this);
            RecentItem recent = new RecentItem();
            recent.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
            recent.setUserId(Integer.parseInt(CVUtil.getCurrentUserId(this)));
            // The object id must parse as an int; it is also the key used to check for an existing
            // record below.
            recent.setFileId(Integer.parseInt(this.activities.get(0).getObject_id()));
            // when the operation is successful, the current system time is the operation time, so we just get the system time
            recent.setViewDate((int)(System.currentTimeMillis()/1000));
            recent.setIcon("file icon");
            // The file name is read from the "name" entry of the third params map of the newest
            // activity.
            recent.setName(activities.get(0).getParams().get(2).get("name"));
            recent.setDesc(activities.get(0).getDescription());
            recent.setFilePath("file path");
            recent.setSpaceId(Integer.parseInt(spaceId));

            if ("community".equals(space)) {
                try {
                    // In a community the space name is fetched from the server; if that fails, a
                    // toast is shown and the method returns without saving.
                    recent.setSpaceName(communityDAO.getCommunityProfile(Integer.parseInt(spaceId)).getName());
                } catch (ConnectionException e) {
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.connectionError, Toast.LENGTH_LONG).show();
                    return;
                } catch (FailException e) {
                    Toast.makeText(ActivitiesListActivity.this,
                            R.string.operationFail, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                recent.setSpaceName(CVUtil.getCurrentNetworkName(this));
            }

            //get the file size
            double sizeM = size;
            // US symbols keep '.' as the decimal separator, so the text always parses with
            // Double.parseDouble whatever the device locale.
            DecimalFormat f = new DecimalFormat("#0.##", new DecimalFormatSymbols(Locale.US));
            //round the size to two decimal places
            sizeM = Double.parseDouble(f.format(sizeM));
            // the status value is used to record the file size.
            recent.setStatus((int)(sizeM * 100));
            //format the URL of the file
            String url = "https://"+CVUtil.getCurrentNetworkURL(this) +
                    "/pg/cvapi/rest/json?auth_token=" + CVUtil.getCurrentUserToken(this) + "&method=" +
                    "mobile.create_document";
            recent.setUrl(url);

            // The same type is passed to both calls. A record keyed by the object id is created
            // the first time and updated after that.
            if(!dao.isExists(Constant.RECENT_UPLOADS,this.activities.get(0).getObject_id())){
                dao.createRecent(recent,Constant.RECENT_UPLOADS);
            }else{
                dao.updateRecent(recent,Integer.parseInt(this.activities.get(0).getObject_id()),Constant.RECENT_UPLOADS);
            }
        }catch(Exception e){
            Message message = new Message();
            message.what = Constant.ADD_TO_RECENT_ERROR;
            handler.sendMessage(message);
        }
    }
}
