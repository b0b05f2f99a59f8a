/*
 * Shows one poll with its comments, lets the user tick options and post a vote, and shows
 * per-option results. Worker threads fetch the poll through getPollInformation into the shared
 * poll and comments fields, then post a Message whose what code the handler switches on, on the
 * main thread, to draw the header, options, results and comment list. Option clicks collect picks
 * in voteMap, vote posts them, and on success the handler calls refreshResult to refetch and
 * redraw. The first load, the return from the comment screen and pull-to-refresh all reuse the
 * same fetch and handler, and poll must be loaded before doNext or comment run.
 */
package com.quarorel.clearvale.activities.poll;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileCommentActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.adapters.FileDetailsAdapter;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.view.CustomListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class PollViewActivity extends Activity {
    /**
     * Source of the poll detail and its comments, given this activity when the instance is built.
     */
    private FileDAO fileDAO = new FileDAO(PollViewActivity.this);
    private LinearLayout mLoadingLayout;
    private LinearLayout mMain;
    private CustomListView pollView;
    private View headerView;
    private TextView pollName;
    private TextView pollDescription;
    private JsonObject poll;
    /**
     * Raw map returned by fileDAO; getPollInformation reads its "fileInfo" entry as the poll and
     * its "fileComments" entry as the comment list.
     */
    private Map pollInfoWithComments;
    /**
     * Latest fetched comments, which setPollComments copies into pollComments.
     */
    private List<JsonObject> comments;
    private ImageView ownerIcon;
    private TextView pollOwnerName;
    private TextView createdTime;
    private FileDetailsAdapter adapter;
    private TextView headerTitle;
    private String pollId;
    private LinearLayout pollOptions;
    private LinearLayout resultLayout;
    private LinearLayout pollVoteLayout;
    private Button backToVote;
    private LinearLayout noContentLayout;
    private TextView noContentView;
    private ProgressDialog progressDialog;
    private String selectedOption;
    /**
     * Button currently checked in a single-choice poll, or null when none is; the click listener
     * unchecks it before another pick.
     */
    private View singleSelection;
    
    /**
     * Request code for the comment screen; onActivityResult refreshes comments for it whatever the
     * result code.
     */
    private final int REQUEST_CODE_COMMENT_ID = 1000;
    /**
     * The one list the adapter holds; refreshes clear and refill it in place, so the adapter's
     * reference never changes.
     */
    private List<JsonObject> pollComments = new ArrayList<JsonObject>();
    /**
     * Checked options keyed by option name, with the same name as value; the key set becomes the
     * response[n] parameters of the vote post, in HashMap iteration order rather than screen
     * order.
     */
    private HashMap<String, String> voteMap = new HashMap<String, String>();
    /**
     * Handler code sent by the vote thread only when the post succeeds.
     */
    private final static int VOTE_DONE = 123456;
    /**
     * Id passed to showDialog in vote and matched in onCreateDialog.
     */
    private final int VOTING_DIALOG_ID = 9874561;
    /**
     * Set once setPollOptions sees a single-selection poll; with haveSelected and singleSelection
     * it gives radio behaviour.
     */
    private boolean isSinglePoll = false;
    private boolean haveSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, and the custom title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.poll_view);
        // Id of the poll to load, read from the "fileId" extra; it is sent as poll_id and passed
        // to the fetch.
        pollId = getIntent().getStringExtra("fileId");
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        // Views are looked up before the load thread starts, because the handler uses them when
        // the result arrives.
        initLayout();
        setHeader();
        new Thread() {

            @Override
            public void run() {
                // The message starts as LOAD_DONE and each catch only overwrites its what, so
                // exactly one message reaches the handler; a null map from getPollInformation
                // falls into the last catch as NO_FOUND.
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                try {
                    getPollInformation();
                } catch (ConnectionException e) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e) {
                    msg.what = Constant.FAILURE;
                } catch (Exception e) {
                    msg.what = Constant.NO_FOUND;
                }
                handler.sendMessage(msg);
            }

        }.start();
    }
    
    /**
     * Opens the poll in the web view. With no spaceType extra, spaceId comes from the poll's
     * container_guid or else the spaceId string extra. A container_type of "group" sends
     * "community", "user" sends no spaceType, and any other value sends "network". With a
     * spaceType extra, both values are copied from the intent, spaceId via getIntExtra with
     * default 0.
     */
    public void doNext(View v) {
        Intent intent = new Intent();
        intent.setClass(PollViewActivity.this, FileReadInWebActivity.class);
        intent.putExtra("contentId", pollId);
        if(getIntent().getStringExtra("spaceType") == null) {
            // Gson's get returns null for an absent member, so the fallback to the intent runs
            // only when the poll lacks container_guid.
            if(poll.get("container_guid") != null) {
                intent.putExtra("spaceId", poll.get("container_guid").getAsInt());
            } else if(getIntent().getStringExtra("spaceId") != null) {
                // Integer.valueOf throws NumberFormatException if the extra is not a decimal
                // integer.
                int spaceId = Integer.valueOf(getIntent().getStringExtra("spaceId"));
                intent.putExtra("spaceId", spaceId);
            }
            if(poll.get("container_type") != null) {
                String spaceType = poll.get("container_type").getAsString();
                if("group".equals(spaceType)) { // community
                    intent.putExtra("spaceType", "community");
                } else if("user".equals(spaceType)) { // personal
                    
                } else {
                    intent.putExtra("spaceType", "network");
                }
            }
        } else {
            intent.putExtra("spaceType", getIntent().getStringExtra("spaceType"));
            intent.putExtra("spaceId", getIntent().getIntExtra("spaceId", 0));
        }
        // object_type and subtype are required: for an absent member get returns null and
        // getAsString throws.
        String object_type = poll.get("object_type").getAsString();
        String  subType = poll.get("subtype").getAsString();
        intent.putExtra("object_type", object_type);
        intent.putExtra("subType", subType);
        startActivity(intent);
    }
    
    /**
     * Opens the comment screen for a result, so onActivityResult can reload comments after it
     * closes. containerId comes from container_guid when the poll has it, else from the spaceId
     * extra; with neither, no containerId is sent.
     */
    public void comment(View view) {
        Intent intent = new Intent();
        intent.setClass(this, FileCommentActivity.class);
        intent.putExtra("fileId",
                getIntent().getStringExtra("fileId"));
        if(poll.has("container_guid")) {
            intent.putExtra("containerId",
                poll.get("container_guid").getAsInt());
        } else if (getIntent().getStringExtra("spaceId") != null) {
            intent.putExtra("containerId",
                    Integer.valueOf(getIntent().getStringExtra("spaceId")));
        }
        startActivityForResult(intent, REQUEST_CODE_COMMENT_ID);
    }
    
    public void vote(View v) {
        // With nothing ticked, only a toast shows and no request is made.
        if(voteMap.isEmpty()) {
            Toast.makeText(this, R.string.pollNoSelection, Toast.LENGTH_LONG).show();
        } else {
            // The progress dialog stays up until the handler gets VOTE_DONE, CONNECTION_ERROR or
            // FAILURE and dismisses it.
            showDialog(VOTING_DIALOG_ID);
            new Thread(){
                @Override
                public void run() {
                    // what starts as -1 (failed call) and is overwritten by a connection error or
                    // by a success, so a post the server refuses shows the failure.
                    Message msg = handler.obtainMessage(Constant.FAILURE);
                    
                    String method = "mobile.poll_post";
                    String url = CVUtil.getCurrentNetworkURL(PollViewActivity.this);
                    ClearvaleClient client = new ClearvaleClient(url, method, PollViewActivity.this);
                    client.addParameter(new BasicNameValuePair("poll_id", String.valueOf(pollId)));
                    String uid = CVUtil.getCurrentUserId(PollViewActivity.this);
                    client.addParameter(new BasicNameValuePair("user_id",uid));
                    // response[0], response[1], response[2] ...
                    int count = 0;
                    // Example: ticking "Red" and "Blue" sends response[0] and response[1] carrying
                    // the two names, in whichever order the map yields them.
                    Iterator it = voteMap.keySet().iterator();
                    while(it.hasNext()) {
                        client.addParameter(new BasicNameValuePair("response[" + count + "]", it.next().toString()));
                        count++ ;
                    }
                    String token = CVUtil.getCurrentUserToken(PollViewActivity.this);
                    client.setAuthToken(token);
                    client.setSecurityMode(true);
                    String result = null;
                    try {
                       result = client.doPost();
                    } catch (ConnectionException e) {
                        msg.what = Constant.CONNECTION_ERROR;
                    } catch (FailException e) {
                        msg.what = Constant.FAILURE;
                    }
                    // Only a result accepted by CVUtil.isSuccess clears the picks and reports
                    // VOTE_DONE; otherwise the message keeps the code set above.
                    if(CVUtil.isSuccess(result)) {
                        // Picks are cleared here so a later vote starts empty; setPollOptions
                        // clears them again when it rebuilds the buttons.
                        voteMap.clear();
                        msg.what = VOTE_DONE;
                    }
                    handler.sendMessage(msg);
                }
                
            }.start();
        }
        
    }
    
    /**
     * Called from the handler after a vote. The poll is fetched again on a worker thread, and
     * then, on the main thread: when can_vote is "no", the full detail is rebuilt and
     * setPollOptions switches to the results. Otherwise results are shown and the options rebuilt.
     */
    public void refreshResult() {
        new Thread() {
            @Override
            public void run() {
                Exception failure = null;
                try {
                    getPollInformation();
                } catch (Exception e) {
                    failure = e;
                }
                // Copied into a final local so the anonymous Runnable below can read it.
                final Exception error = failure;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (error != null) {
                                // Rethrowing sends the worker's exception into the catches below,
                                // so error toasts appear on the main thread. Any other exception,
                                // including a missing can_vote, closes the screen.
                                throw error;
                            }
                            String canVote = poll.get("can_vote").getAsString();
                            if("no".equalsIgnoreCase(canVote)) {
                                setPollDetail();
                            } else {
                                // Passes null because showResult ignores its View argument.
                                showResult(null);
                                setPollOptions();
                                pollDescription.setText(Html.fromHtml(poll.get("description").getAsString()));
                            }

                        } catch (ConnectionException e) {
                            Toast.makeText(PollViewActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                        } catch (FailException e) {
                            Toast.makeText(PollViewActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(PollViewActivity.this, R.string.noObject, Toast.LENGTH_LONG).show();
                            quit();
                        }
                    }
                });
            }
        }.start();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the comment request code has an action; any other code is ignored.
        switch (requestCode) {
        case REQUEST_CODE_COMMENT_ID:
            refreshComments();
            break;
        default:
            break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // The dialog is kept in progressDialog so the handler can dismiss it. It is cancelable, so
        // the user can close it while the post goes on.
        switch (id) {
        case VOTING_DIALOG_ID:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.pollVoting));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            return progressDialog;
        }
        // Unknown ids give no dialog.
        return null;
    }
    
    /**
     * Serves as a click handler and as the call from refreshResult; it hides the vote area, shows
     * the back-to-vote button and rebuilds the result rows.
     */
    public void showResult(View v) {
        backToVote.setVisibility(View.VISIBLE);
        pollVoteLayout.setVisibility(View.GONE);
        displayResult();
    }
    
    /**
     * Hides the results and shows the vote area again. The option buttons are not rebuilt, so any
     * ticks made before stay.
     */
    public void backToVote(View v) {
        backToVote.setVisibility(View.GONE);
        pollVoteLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        
    }

    @SuppressWarnings("unchecked")
    private void getPollInformation() throws ConnectionException, FailException, Exception {
        String url = CVUtil.getCurrentNetworkURL(this);
        String token = CVUtil.getCurrentUserToken(this);
        pollInfoWithComments = fileDAO.getFileInfoWithComments(pollId,
                Locale.getDefault().getLanguage(), url, token);
        if (pollInfoWithComments == null) {
            throw new Exception();
        }
        // These unchecked casts throw ClassCastException if the entries have other types, and
        // callers treat that as a generic failure.
        poll = (JsonObject) pollInfoWithComments.get("fileInfo");
        comments = (List<JsonObject>) pollInfoWithComments
                .get("fileComments");
    }
    
    private void setHeader() {
        // Shows the right header button labelled for opening the poll on the web.
        Button right = (Button)findViewById(R.id.buttonHeaderRight);
        right.setVisibility(View.VISIBLE);
        right.setText(R.string.buttonShowOnWeb);
    }

    /**
     * The poll header is inflated with no parent and added to the comment list, so poll info
     * scrolls with the comments. Header parts are found through headerView; the loading view, main
     * view, title and backToVote come from the activity layout.
     */
    private void initLayout() {
        headerView = LayoutInflater.from(this).inflate(R.layout.poll_view_header, null);
        pollView = (CustomListView) findViewById(R.id.pollCommentList);
        // Added here, before setPollComments first sets the adapter.
        pollView.addHeaderView(headerView);
        ownerIcon = (ImageView) headerView.findViewById(R.id.pollOwnerIcon);
        pollName = (TextView) headerView.findViewById(R.id.pollName);
        pollDescription = (TextView) headerView.findViewById(R.id.pollDescription);
        pollOwnerName = (TextView) headerView.findViewById(R.id.pollOwnerName);
        createdTime = (TextView) headerView.findViewById(R.id.pollCreatedTime);
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
        mMain = (LinearLayout) findViewById(R.id.pollMainView);
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        pollOptions = (LinearLayout) headerView.findViewById(R.id.pollOptionListLayout);
        resultLayout = (LinearLayout) headerView.findViewById(R.id.pollResultLayout);
        pollVoteLayout = (LinearLayout) headerView.findViewById(R.id.pollVoteLayout);
        backToVote = (Button) findViewById(R.id.pollBackToVoteButton);
    }

    /**
     * A null poll leaves the screen unchanged. Otherwise user_icon, title, description,
     * owner_user_name, owner_guid and time_created are required, and a missing one throws on the
     * main thread. The header is filled first, then options, then comments.
     */
    private void setPollDetail() {
        if(poll != null) {
            String ownerIconUrl = poll.get("user_icon").getAsString();
            showOwnerIcon(ownerIconUrl);
            pollName.setText(Html.fromHtml(poll.get("title").getAsString()));
            pollDescription.setText(Html.fromHtml(poll.get("description").getAsString()));
            pollOwnerName.setText(Html.fromHtml(poll.get("owner_user_name")
                    .getAsString()));
            // The owner's id rides on the view tag. A click compares it case-insensitively with
            // the current user id: a match opens MyPageActivity, and any other id opens
            // MemberViewActivity with the id parsed as an int.
            pollOwnerName.setTag(poll.get("owner_guid").getAsString());
            pollOwnerName.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    if (CVUtil.getCurrentUserId(PollViewActivity.this).equalsIgnoreCase(
                            v.getTag().toString())) {
                        intent.setClass(PollViewActivity.this, MyPageActivity.class);
                    } else {
                        intent.setClass(PollViewActivity.this, MemberViewActivity.class);
                        intent.putExtra("userId", Integer.valueOf(v.getTag().toString()));
                    }
                    startActivity(intent);
                }
            });
            // time_created arrives as a string and is parsed to a long before CVUtil formats it as
            // a friendly time; a non-numeric value throws NumberFormatException.
            createdTime.setText(CVUtil.getFriendlyTime(Long.valueOf(poll.get("time_created").getAsString()), this));
            setPollOptions();
            setPollComments();
            headerTitle.setText(Html.fromHtml(poll.get("title").getAsString()));
        }
    }
   
    /**
     * Old rows are removed first, so repeated calls don't stack. A total of 0 is replaced by 100
     * to avoid dividing by zero and a zero bar maximum; with no votes every count is 0, so each
     * bar is empty and shows 0.0%. Example: counts 3 and 1 with a total of 4 give bars at 3 of 4
     * and 1 of 4, labelled 75.0% and 25.0%, and a count of 1 out of 3 shows 33.3%.
     */
    private void buildResult() {
        resultLayout.removeAllViews();
       JsonArray options = poll.get("responses").getAsJsonArray();
       int totalCounts = poll.get("user_responses_count").getAsInt();
       if (totalCounts == 0) {
           totalCounts = 100;
       }
        for (JsonElement option: options) {
            LinearLayout pollOptionResult = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.poll_result, null);
            ProgressBar progressBar = (ProgressBar) pollOptionResult.findViewById(R.id.pollResultBar);
            int count = option.getAsJsonObject().get("count").getAsInt();
            progressBar.setMax(totalCounts);
            progressBar.setProgress(count);
            TextView percent = (TextView) pollOptionResult.findViewById(R.id.pollResultPercent);
            DecimalFormat df = new DecimalFormat("0.0");
            percent.setText(df.format((double)count * 100/ totalCounts) + "%");
            TextView optionName = (TextView) pollOptionResult.findViewById(R.id.pollResultOptionName);
            optionName.setText(option.getAsJsonObject().get("name").getAsString());
            TextView optionCount = (TextView) pollOptionResult.findViewById(R.id.pollResultCount);
            optionCount.setText("(" + count + ")");
            resultLayout.addView(pollOptionResult);
        }
    }
    
    /**
     * Shows the result rows in place of the vote area.
     */
    private void displayResult() {
        pollVoteLayout.setVisibility(View.GONE);
        buildResult();
        resultLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * status, can_vote, is_single_selection and responses are required. When voting is not allowed
     * or the poll is closed, the options are hidden and results shown. Otherwise one button is
     * built per response, with keyed tags holding its two icons and a "checked" or "unchecked"
     * status, and a plain tag holding the option name, which is the voteMap key.
     */
    private void setPollOptions() {
        if (poll != null) {
            String status = poll.get("status").getAsString();
            String canVote = poll.get("can_vote").getAsString();
            String isSingleSelection = poll.get("is_single_selection").getAsString();
            JsonArray options = poll.get("responses").getAsJsonArray();
            if("no".equalsIgnoreCase(canVote) || "closed".equalsIgnoreCase(status)) {
                pollOptions.setVisibility(View.GONE);
                displayResult();
            } else {
                // Old option rows are removed so a rebuild doesn't duplicate them; the picks made on
                // them go too, since the new buttons show unchecked.
                pollOptions.removeAllViews();
                voteMap.clear();
                haveSelected = false;
                singleSelection = null;
                int emptyIcon = 0;
                int selectedIcon = 0;
                // Only the value "no" gives checkboxes; any other value gives radio buttons and
                // single-choice behaviour. isSinglePoll is set here but never set back to false.
                if("no".equalsIgnoreCase(isSingleSelection)) {
                    emptyIcon = R.drawable.icon_checkbox_empty;
                    selectedIcon = R.drawable.icon_checkbox_ok;
                } else {
                    emptyIcon = R.drawable.icon_radio_button_empty;
                    selectedIcon = R.drawable.icon_radio_button_ok;
                    isSinglePoll = true;
                }
                for(JsonElement o : options) {
                    LinearLayout pollOption = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.poll_option, null);
                    Button optionButton = (Button) pollOption.findViewById(R.id.pollOptionButton);
                    optionButton.setBackgroundResource(emptyIcon);
                    // setTag with a key needs an id resource as the key; the R.id values used here
                    // satisfy that.
                    optionButton.setTag(R.id.pollEmptyIcon, emptyIcon);
                    optionButton.setTag(R.id.pollSelectedIcon, selectedIcon);
                    optionButton.setTag(o.getAsJsonObject().get("name").getAsString());
                    optionButton.setTag(R.id.pollButtonStatus, "unchecked");
                    optionButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // In a single-choice poll the previous pick is unchecked first. Its
                            // empty icon is read from the tapped button, which holds the same icon
                            // because all buttons in one build share it.
                            if(isSinglePoll && haveSelected) {
                                if(singleSelection != null) {
                                    int emptyId = (Integer) v.getTag(R.id.pollEmptyIcon);
                                    singleSelection.setBackgroundResource(emptyId);
                                    singleSelection.setTag(R.id.pollButtonStatus, "unchecked");
                                    voteMap.remove(singleSelection.getTag().toString());
                                }
                            }
                            // Trace for a radio poll: tap A, and A is checked with singleSelection
                            // set to A. Tap B: A is unchecked by the block above, then B is
                            // checked, leaving voteMap {B}. Tap B again: the block above unchecks
                            // B, so this test sees "unchecked" and checks B again, so a radio pick
                            // can't be cleared. In a checkbox poll each tap only toggles its own
                            // button.
                            if("checked".equalsIgnoreCase(v.getTag(R.id.pollButtonStatus).toString())) {
                                if(isSinglePoll) {
                                    haveSelected = false;
                                    singleSelection = null;
                                }
                                int emptyIcon = (Integer) v.getTag(R.id.pollEmptyIcon);
                                v.setBackgroundResource(emptyIcon);
                                v.setTag(R.id.pollButtonStatus, "unchecked");
                                voteMap.remove(v.getTag().toString());
                            } else {
                                if(isSinglePoll) {
                                    haveSelected = true;
                                    singleSelection = v;
                                }
                                int selectedIcon = (Integer) v.getTag(R.id.pollSelectedIcon);
                                v.setBackgroundResource(selectedIcon);
                                v.setTag(R.id.pollButtonStatus, "checked");
                                voteMap.put(v.getTag().toString(), v.getTag().toString());
                            }
                        }
                    });
                    TextView optionText = (TextView) pollOption.findViewById(R.id.pollOptionText);
                    optionText.setText(o.getAsJsonObject().get("name").getAsString());
                    pollOptions.addView(pollOption);
                }
            }
           
        }
    }

    /**
     * Hides the poll behind the loading view and refetches. The message code 1 makes the handler
     * redraw the detail and comments; the handler reads only the what field.
     */
    private void refreshComments() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mMain.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                Message msg = handler.obtainMessage(1, "refreshComments");
                try {
                    getPollInformation();
                } catch (ConnectionException e) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e) {
                    msg.what = Constant.FAILURE;
                } catch (Exception e) {
                    msg.what = Constant.NO_FOUND;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Null comments leave the previous list shown. The adapter is made once, on the first call,
     * over pollComments; later calls only notify it of the refilled list.
     */
    private void setPollComments() {
        if (comments != null) {
            pollComments.clear();
            pollComments.addAll(comments);
        }
        if (adapter == null) {
            adapter = new FileDetailsAdapter(this, pollComments, pollView);
            pollView.setDivider(null);
            pollView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Same fetch as the first load, used by pull-to-refresh.
     */
    private void refreshPoll() throws ConnectionException, FailException, Exception {
        getPollInformation();
     }

    /**
     * Called only from the LOAD_DONE case, so pull-to-refresh is set up once and only after the
     * first successful load. Each refresh fetches on a worker thread and posts REFRESH or an error
     * code. onRefreshComplete is then posted to the main thread in both outcomes.
     */
    private void initRefresher() {
        pollView.setonRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = handler.obtainMessage();
                        try {
                            refreshPoll();
                            message.what = Constant.REFRESH;
                            handler.sendMessage(message);
                        } catch (ConnectionException e) {
                            // error toasts are shown by the handler on the UI thread
                            message.what = Constant.CONNECTION_ERROR;
                            handler.sendMessage(message);
                        } catch (FailException e) {
                            message.what = Constant.FAILURE;
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            message.what = Constant.NO_FOUND;
                            handler.sendMessage(message);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pollView.onRefreshComplete();
                            }
                        });
                    }
                }).start();
            }
        });
        // Any footer is removed and the load-more listener does nothing, so the list shows no
        // more-loading row.
        if (pollView.getFootView() != null) {
            pollView.removeFooterView(pollView.getFootView());
        }
        pollView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                
            }
        });
    }
    
    private void showOwnerIcon(String url) {
        ImageDownloader imageDownloader = new ImageDownloader(this, R.drawable.icon_default_person);
        imageDownloader.download(url, ownerIcon);
    }

    /**
     * Built by the activity's constructor on the main thread, so it is bound to the main Looper
     * and every message from the worker threads is handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case Constant.CONNECTION_ERROR:
                // The vote dialog may be up if this error came from a vote post, so it is
                // dismissed first.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(PollViewActivity.this,
                        R.string.connectionError, Toast.LENGTH_LONG)
                         .show();
                // A failed first load has no poll to show, so the screen closes; after a failed
                // comment refresh the poll shows again.
                if (poll == null) {
                    quit();
                }
                mLoadingLayout.setVisibility(View.GONE);
                mMain.setVisibility(View.VISIBLE);
                break;
            case Constant.FAILURE:
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(PollViewActivity.this,
                        R.string.operationFail, Toast.LENGTH_LONG)
                         .show();
                // A failed first load has no poll to show, so the screen closes; after a failed
                // comment refresh the poll shows again.
                if (poll == null) {
                    quit();
                }
                mLoadingLayout.setVisibility(View.GONE);
                mMain.setVisibility(View.VISIBLE);
                break;
            // Sent by refreshComments after the comment screen closes; the detail and comments are
            // redrawn.
            case 1:
                mLoadingLayout.setVisibility(View.GONE);
                mMain.setVisibility(View.VISIBLE);
                setPollDetail();
                adapter.notifyDataSetChanged();
                break;
                
                // get info 1st time
            case Constant.LOAD_DONE:
                // First successful load: the poll is drawn and pull-to-refresh is set up.
                mLoadingLayout.setVisibility(View.GONE);
                mMain.setVisibility(View.VISIBLE);
                setPollDetail();
                initRefresher();
                break;
            // Both the loading and main views are hidden and a no-access message is shown; the
            // activity stays open. Any load that fails with a generic exception lands here, the
            // pull-to-refresh one included.
            case Constant.NO_FOUND:
                mLoadingLayout.setVisibility(View.GONE);
                mMain.setVisibility(View.GONE);
                noContentLayout = (LinearLayout)findViewById(R.id.noItemFoundView);
                noContentLayout.setGravity(Gravity.CENTER);
                noContentView = (TextView)noContentLayout.findViewById(R.id.noItemFound);
                noContentView.setGravity(Gravity.CENTER_HORIZONTAL);
                noContentView.setText(R.string.noAccessToContent);
                noContentLayout.setVisibility(View.VISIBLE);
                break;
            // Pull-to-refresh succeeded; the whole detail is redrawn from the new poll.
            case Constant.REFRESH:
                setPollDetail();
                adapter.notifyDataSetChanged();
                break;
            case VOTE_DONE:
                // The progress dialog closes before the refetch that redraws results and options.
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                refreshResult();
                break;
            }
        }
    };

    private void quit() {
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // When the screen was opened from outside and isCurrent is false, HomeActivity is started
        // with the networkId extra as "id" and a fade transition, and this activity finishes.
        // super.onBackPressed still runs in both cases.
        if (getIntent().getBooleanExtra("comFromOut", false)
                && !getIntent().getBooleanExtra("isCurrent",
                        false)) {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("id",
                    getIntent().getStringExtra("networkId"));
            startActivity(intent);
            overridePendingTransition(R.anim.fade, R.anim.hold);
            this.finish();
        }
        super.onBackPressed();
    }
}
