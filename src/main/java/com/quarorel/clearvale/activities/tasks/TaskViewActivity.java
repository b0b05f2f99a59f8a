/*
 * Shows a task, or one step of a task, loaded from the server together with its comments. It lets
 * the user change the task's status, open steps, attachments and people, and add comments. Each
 * load or reload runs getTask on a worker thread, which posts a message code to the main-thread
 * handler; the handler swaps the loading and content layouts and redraws through setTaskDetail or
 * one of its parts. Steps open as nested instances of this same screen for a result, and a status
 * change at any depth is passed back up through the taskStatusChangeFlag extra set in
 * onBackPressed.
 */
package com.quarorel.clearvale.activities.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileCommentActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.adapters.CommentListAdapter;
import com.quarorel.clearvale.adapters.HtmlTextArrayAdapter;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.ActionButton;
import com.quarorel.clearvale.model.Attachment;
import com.quarorel.clearvale.model.Comment;
import com.quarorel.clearvale.model.Task;
import com.quarorel.clearvale.model.TaskAssignee;
import com.quarorel.clearvale.model.TaskStep;
import com.quarorel.clearvale.service.TaskDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.view.CustomListView;

import java.util.ArrayList;

/**
 * View a task.
 * 
 */
public class TaskViewActivity extends Activity {

    /**
     * Inflated from task_view_detail and added as the header of the comment list, so the task
     * details scroll together with the comments; every show method looks its views up inside this
     * header.
     */
    private View headerView;

    /**
     * Built with the default person drawable and used only for the owner icon.
     */
    private ImageDownloader imageDownloader;

    /**
     * Status action buttons for button index 0 and 1; they are looked up only when the task
     * carries a button list, and stay null until then.
     */
    private Button actionButton1;

    private Button actionButton2;

    private ListView assigneeListView;

    private ListView stepListView;

    private ListView attachmentListView;

    /**
     * Created by onCreateDialog on the first showDialog(1) in doAction; the handler dismisses it
     * when a status post finishes, so those handler branches rely on doAction having run first.
     */
    private ProgressDialog pDialog;

    private TaskDAO taskDAO;

    private TextView commentView;

    private CustomListView commentListview;

    /**
     * Replaced on each load by a worker thread and read on the main thread once the handler
     * receives that load's message; null until the first load finishes, and null again after a
     * failed load.
     */
    private Task task;

    private LinearLayout taskDetailLayout;

    /**
     * Shared by the assignee and step lists, so when a task has both, showTaskSteps runs second
     * and its caption is the one left showing.
     */
    private TextView listCaptionView;

    /**
     * Set when a status action here, or in a step opened from here, succeeds; onBackPressed
     * returns it so the opening screen knows to reload.
     */
    private boolean taskStatusChangeFlag = false;

    private LinearLayout taskViewLayout;

    private LinearLayout loadingLayout;

    private LinearLayout noContentLayout;

    private TextView noContentView;

    private TextView headerTitleView;

    /**
     * Read from the isStep extra before setLayoutAndView, which needs it to hide the comment view;
     * it also disables the web button and drops the flag icon from the title.
     */
    private boolean isStep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView, and the title layout
        // is installed only after it, further down.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        taskDAO = new TaskDAO(this);
        setContentView(R.layout.task_view);
        isStep = getIntent().getBooleanExtra("isStep", false);
        setLayoutAndView();
        // Network work stays off the main thread; the result reaches the handler as LOAD_DONE, or
        // as NO_FOUND when getTask returned null because the task was missing or the request
        // failed.
        Thread taskCommentsThread = new Thread() {
            @Override
            public void run() {
                task = getTask(getIntent().getStringExtra("task_id"));
                Message msg = handler.obtainMessage(Constant.LOAD_DONE,
                        "loadDone");
                if (task == null) {
                    msg.what = Constant.NO_FOUND;
                }
                handler.sendMessage(msg);
            }
        };
        taskCommentsThread.start();
        // Header bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        // The handler is bound to the main looper, so the load message is handled only after
        // onCreate returns, and headerTitleView is already assigned when setHeaderTitle reads it.
        setHeaderBar();
    }

    public void doNext(View view) {
        // Opens the task page in the web reader from the task's guid and weburl, so it needs the
        // first load to have set task.
        Intent intent = new Intent();
        intent.setClass(this, FileReadInWebActivity.class);
        intent.putExtra("contentId", task.guid);
        intent.putExtra("webURL", task.weburl);
        startActivity(intent);
    }

    private void setLayoutAndView() {
        imageDownloader = new ImageDownloader(this, R.drawable.icon_default_person);
        taskViewLayout = (LinearLayout) findViewById(R.id.taskViewLayout);
        loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
        headerView = LayoutInflater.from(this).inflate(R.layout.task_view_detail, null);
        taskDetailLayout = (LinearLayout) headerView.findViewById(R.id.taskDetailLayout);
        listCaptionView = (TextView) headerView.findViewById(R.id.assignToView);
        assigneeListView = (ListView) headerView.findViewById(R.id.assigneeListView);
        stepListView = (ListView) headerView.findViewById(R.id.stepListView);
        attachmentListView = (ListView) headerView.findViewById(R.id.attachmentListView);
        if (isStep) {
            commentView = (TextView) findViewById(R.id.comment);
            commentView.setVisibility(View.GONE);
        }
        commentListview = (CustomListView) findViewById(R.id.commentListView);
        commentListview.addHeaderView(headerView);
    }

    private void setHeaderBar() {
        // The title stays blank until the task loads; for a step the web button keeps its label
        // but is made non-clickable.
        headerTitleView = (TextView) findViewById(R.id.headerTitle);
        headerTitleView.setText("");
        Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getString(R.string.buttonShowOnWeb));
        if (isStep) {
            rightButton.setClickable(false);
        }
    }

    private void setTaskDetail() {
        // Runs on first load, on task refresh and on pull refresh, so every step here re-renders
        // onto the same header views. Assignees must come before steps because both write the
        // shared list caption.
        setHeaderTitle();
        showTaskOwnerIcon(task.user_icon);
        showTaskTitle();
        showTaskDueDate();
        showTaskDescription();
        showTaskAssigneesList(task.assignees);
        showTaskSteps(task.steps);
        showTaskAttachements(task.attachments);
        showTaskCreationInformation();
        showTaskStatusChangeButtons(task.buttons);
        showTaskComments(task.comments);
    }

    private void setHeaderTitle() {
        headerTitleView.setText(Html.fromHtml(task.title));
    }

    private void showTaskTitle() {
        TextView titleView = (TextView) headerView.findViewById(R.id.titleView);
        if (isStep) {
            titleView.setText(Html.fromHtml(task.title));
        } else {
            // The img tag carries hasFlag as its source, and getter turns it into an icon: "0" or
            // "null" (which is also what a null hasFlag concatenates to) gives the normal icon,
            // any other value the important icon.
            String titleString = task.title + " <img src=\"" + task.hasFlag + "\"/>";
            titleView.setText(Html.fromHtml(titleString, getter, null));
        }
    }

    private void showTaskDueDate() {
        TextView dueDateView = (TextView) headerView.findViewById(R.id.duedateView);
        // A null duedate leaves the view with whatever text it already had.
        if (task.duedate != null) {
            try {
                // A numeric duedate is read as a timestamp and formatted by getStandardTime; a
                // value such as "tomorrow" fails the parse and is shown raw after the caption.
                long timeStamp = Long.parseLong(task.duedate);
                dueDateView.setText(task.duedate_caption + ": " + CVUtil.getStandardTime(timeStamp));
            } catch (NumberFormatException e) {
                dueDateView.setText(task.duedate_caption + ": " + task.duedate);
            }
        }
    }

    private void showTaskOwnerIcon(String taskOwnerIconUrl) {
        ImageView userIconView = (ImageView) headerView.findViewById(R.id.ownerIconView);
        // A URL ending in defaultsmall.gif uses the bundled default icon and skips the download; a
        // null URL still goes to the downloader.
        if (taskOwnerIconUrl != null && taskOwnerIconUrl.endsWith("defaultsmall.gif")) {
            userIconView.setImageResource(R.drawable.icon_default_person);
        } else {
            imageDownloader.download(taskOwnerIconUrl, userIconView);
        }
        userIconView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View parentView) {
                // owner_guid must parse as a long when the icon is tapped, or
                // NumberFormatException is thrown.
                CVUtil.goUserView(parentView.getContext(),
                        Long.parseLong(task.owner_guid), task.title);
            }
        });
    }

    private void showTaskDescription() {
        TextView descriptionView = (TextView) headerView.findViewById(R.id.descriptionView);
        descriptionView.setText(CVUtil.decodeEntities(task.description));
        if (task.description.contains("clearvale://")) {
            descriptionView.setText(CVUtil.getClickableSpan(new SpannableString(task.description),
                    this));
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            descriptionView.setText(CVUtil.decodeEntities(task.description));
        }
    }

    private void showTaskAssigneesList(ArrayList<TaskAssignee> assigneeList) {
        if (assigneeList != null) {
            listCaptionView.setText(task.assignees_caption);
            String[] assignees = new String[assigneeList.size()];
            for (int i = 0; i < assigneeList.size(); i++) {
                // An is_guest value of 1 marks a guest, whose name gets RED_STAR appended; the
                // HTML adapter renders the row, markup included.
                if (1 == assigneeList.get(i).is_guest) {
                    assignees[i] = assigneeList.get(i).name + Constant.RED_STAR;
                } else {
                    assignees[i] = assigneeList.get(i).name;
                }
            }
            HtmlTextArrayAdapter assigneeItemAdapter = new HtmlTextArrayAdapter(this,
                    R.layout.task_step_item, assignees);
            assigneeListView.setAdapter(assigneeItemAdapter);
            assigneeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position maps straight into task.assignees, as rows were built in
                    // that order.
                    viewAssignee(position);
                }
            });
            // The list sits inside the comment list's header, so its height is set from its rows
            // rather than scrolling on its own.
            CVUtil.setListViewHeightBasedOnChildren(assigneeListView);
        } else {
            taskDetailLayout.removeView(assigneeListView);
        }
    }

    private void viewAssignee(int position) {
        String assigneeGuid = task.assignees.get(position).guid;
        // A missing or empty guid means the member can't be opened, so a toast replaces the
        // profile screen.
        if (assigneeGuid != null && !"".equalsIgnoreCase(assigneeGuid)) {
            CVUtil.goUserView(this, Long.parseLong(assigneeGuid), task.title);
        } else {
            Toast.makeText(this, R.string.noAccessToMember, Toast.LENGTH_LONG).show();
        }

    }

    private void showTaskSteps(ArrayList<TaskStep> stepList) {
        if (stepList != null) {
            listCaptionView.setText(this.getString(R.string.taskSteps));
            String[] steps = new String[stepList.size()];
            for (int i = 0; i < stepList.size(); i++) {
                String stepName = stepList.get(i).name;
                // Each row reads "(sequence)name". active_step is 1-based: with active_step "2"
                // the row at i = 1 gets the taskActive string in red between sequence and name.
                steps[i] = "(" + stepList.get(i).sequence + ")" + stepName;
                if ((task.active_step != null) && !"".equals(task.active_step)) {
                    if (Integer.parseInt(task.active_step) == (i + 1)) {
                        steps[i] =
                                "(" + stepList.get(i).sequence + ")<font color='#FF0000' " + ">"
                                        + " (" + getString(R.string.taskActive) + ")</font>"
                                        + stepName;
                    }
                }
            }
            HtmlTextArrayAdapter stepItemAdapter = new HtmlTextArrayAdapter(this,
                    R.layout.task_step_item, steps);
            stepListView.setAdapter(stepItemAdapter);
            stepListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    viewStep(position);
                }
            });
            CVUtil.setListViewHeightBasedOnChildren(stepListView);
        } else {
            taskDetailLayout.removeView(stepListView);
        }
    }

    private void showTaskAttachements(ArrayList<Attachment> attachmentList) {
        TextView attachmentCaptionView = (TextView) headerView
                .findViewById(R.id.attachmentCaptionView);
        // A null or empty list removes both the list and its caption from the detail layout.
        if (attachmentList == null || attachmentList.size() == 0) {
            taskDetailLayout.removeView(attachmentListView);
            taskDetailLayout.removeView(attachmentCaptionView);
        } else {
            attachmentCaptionView.setText(this.getString(R.string.taskAttachment));
            String[] attachmentNames = new String[attachmentList.size()];
            for (int i = 0; i < attachmentList.size(); i++) {
                String attachmentName = attachmentList.get(i).name;
                // Names over 22 characters keep their first 22 plus "...", so a 30-character name
                // shows as 25 characters; this plain ArrayAdapter shows text as is, with no HTML.
                if ((attachmentName.length()) > 22) {
                    attachmentName = attachmentName.substring(0, 22) + "...";
                }
                attachmentNames[i] = attachmentName;
            }
            ArrayAdapter<String> attachmentListAdapter = new ArrayAdapter<String>(this,
                    R.layout.task_step_item, attachmentNames);
            attachmentListView.setAdapter(attachmentListAdapter);
            attachmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    viewAttachment(position);
                }
            });
            CVUtil.setListViewHeightBasedOnChildren(attachmentListView);
        }
    }

    private void viewAttachment(int position) {
        Intent nextActivity = new Intent();
        nextActivity.setClass(TaskViewActivity.this, FileReadActivity.class);
        // The task title is passed as both comeFrom and spaceName for the file screen.
        nextActivity.putExtra("fileId", task.attachments.get(position).guid);
        nextActivity.putExtra("comeFrom", task.title);
        nextActivity.putExtra("spaceName", task.title);
        startActivity(nextActivity);
    }

    private void viewStep(int position) {
        Intent intent = new Intent();
        // A step opens as another instance of this screen with isStep set; its result, read under
        // VIEW_TASK_STEP, tells whether its status changed.
        intent.setClass(this, TaskViewActivity.class);
        intent.putExtra("task_id", task.steps.get(position).guid);
        intent.putExtra("isStep", true);
        startActivityForResult(intent, Constant.VIEW_TASK_STEP);
    }

    private void showTaskStatusChangeButtons(ArrayList<ActionButton> buttons) {
        if (buttons != null) {
            actionButton1 = (Button) headerView.findViewById(R.id.leftButtonView);
            actionButton2 = (Button) headerView.findViewById(R.id.rightButtonView);
            int numberOfButtons = buttons.size();
            actionButton1.setVisibility(View.VISIBLE);
            actionButton2.setVisibility(View.VISIBLE);
            // The background is reset on every call, so a grey decline look from an earlier render
            // does not carry over after a refresh.
            actionButton1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_status));
            switch (numberOfButtons) {
                case 1:
                    setButtonOnClickListener(actionButton1, 0);
                    // A lone button whose URL contains submit_action=decline is drawn grey, and
                    // the second button is hidden.
                    if (task.buttons.get(0).url.contains("submit_action=decline")) {
                        actionButton1.setBackgroundDrawable(getResources().getDrawable(
                                R.drawable.button_status_grey));
                    }
                    actionButton2.setVisibility(View.GONE);
                    break;
                case 2:
                    setButtonOnClickListener(actionButton1, 0);
                    setButtonOnClickListener(actionButton2, 1);
                    break;
                // Zero or more than two buttons hide both; a null list leaves the buttons as they
                // were.
                default:
                    actionButton1.setVisibility(View.GONE);
                    actionButton2.setVisibility(View.GONE);
                    break;
            }
        }

    }

    private void setButtonOnClickListener(Button button, int i) {
        // No listener is attached here: the label is set, tagFirst holds the action URL and
        // tagSecond its index, and changeTaskStatus and doAction read both tags back from the
        // clicked view.
        button.setText(task.buttons.get(i).label);
        button.setTag(R.id.tagFirst, task.buttons.get(i).url);
        button.setTag(R.id.tagSecond, i);

    }

    private void showTaskCreationInformation() {
        TextView createByView = (TextView) headerView.findViewById(R.id.createdByView);
        createByView.setText(getString(R.string.taskCreatedby) + " "
                + Html.fromHtml(task.owner_user_name));
        TextView createTimeView = (TextView) headerView.findViewById(R.id.createTimeView);
        // time_created must be a numeric timestamp string for getFriendlyTime.
        createTimeView.setText(CVUtil.getFriendlyTime(Long.parseLong(task.time_created), this));
    }

    private void showTaskComments(ArrayList<Comment> commentsList) {
        if (commentsList != null) {
            // A new adapter is built on each call so the comments shown match the latest task; a
            // null list keeps the previous adapter.
            CommentListAdapter commentItemAdapter = new CommentListAdapter(this, commentsList,
                    commentListview, task.title);
            commentListview.setAdapter(commentItemAdapter);
        }
    }

    private void setLoadListners() {
        // Installed once, after the first load. A pull refresh reloads the whole task on a worker
        // thread and posts REFRESH, or NO_FOUND when the load returned null.
        commentListview.setonRefreshListener(new CustomListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    public void run() {
                        Message message;
                        try {
                            task = getTask(task.guid);
                            message = new Message();
                            if (task == null) {
                                message.what = Constant.NO_FOUND;
                            } else {
                                message.what = Constant.REFRESH;
                            }
                            handler.sendMessage(message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posted to the main thread after the load, even when the load threw an
                        // Exception, so the pull indicator is ended in both cases.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                commentListview.onRefreshComplete();
                            }
                        });
                    }
                }).start();
            }
        });
        // Comments arrive whole with the task from getTask, so the footer is removed and load-more
        // does nothing.
        commentListview.removeFooterView(commentListview.getFootView());
        commentListview.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
            }
        });
    }

    public void comment(View view) {
        Intent intent = new Intent();
        intent.setClass(this, FileCommentActivity.class);
        // The task_id extra serves as the file id for the comment screen; returning from it under
        // VIEW_COMMENT triggers a reload.
        intent.putExtra("fileId", getIntent().getStringExtra("task_id"));
        startActivityForResult(intent, Constant.VIEW_COMMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Constant.VIEW_TASK_STEP:
                // Only a step that reports a change causes a reload; this screen also raises its
                // own flag so the change travels further up when it closes.
                if (data != null && data.getBooleanExtra("taskStatusChangeFlag", false)) {
                    taskStatusChangeFlag = true;
                    refreshTask();
                }
                break;
            case Constant.VIEW_COMMENT:
                // Reloads after any return from the comment screen, whatever its result code; the
                // handler then redraws only the comments.
                refreshComments();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the loading view and reloads on a worker thread, until message 1002 redisplays it.
     */
    private void refreshComments() {
        // The content is hidden while loading and shown again by the handler; on NO_FOUND both
        // stay hidden.
        loadingLayout.setVisibility(View.VISIBLE);
        taskViewLayout.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                task = getTask(task.guid);
                Message msg = handler.obtainMessage(Constant.REFRESH_COMMENTS, "refreshComments");
                if (task == null) {
                    msg.what = Constant.NO_FOUND;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private void refreshTask() {
        // Same reload as refreshComments, but REFRESH_TASK makes the handler redraw every detail,
        // which is needed after a step changed the task's status.
        loadingLayout.setVisibility(View.VISIBLE);
        taskViewLayout.setVisibility(View.GONE);
        new Thread() {
            @Override
            public void run() {
                task = getTask(task.guid);
                Message msg = handler.obtainMessage(Constant.REFRESH_TASK, "refreshTask");
                if (task == null) {
                    msg.what = Constant.NO_FOUND;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Html.fromHtml calls this for each img tag in the title. Bounds are set to the intrinsic size
     * because a drawable with unset bounds is drawn with zero size.
     */
    Html.ImageGetter getter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawableImage;
            if (!source.equals("0") && !"null".equalsIgnoreCase(source)) {
                drawableImage =
                        TaskViewActivity.this.getResources().getDrawable(R.drawable.important);
            } else {
                drawableImage = TaskViewActivity.this.getResources().getDrawable(R.drawable.normal);
            }

            if (drawableImage != null) {
                drawableImage.setBounds(0, 0, drawableImage.getIntrinsicWidth(),
                        drawableImage.getIntrinsicHeight());
            }

            return drawableImage;
        }
    };

    public void changeTaskStatus(final View v) {
        // tagSecond holds an Integer, read back through its string form. Index 1, the second of
        // two buttons, first asks for confirmation with decline wording around the decoded title;
        // index 0 posts at once.
        if (1 == Integer.parseInt(v.getTag(R.id.tagSecond).toString())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.areYouSureToDeclineTask1)
                    + CVUtil.decodeEntities(task.title)
                    + getResources().getString(R.string.areYouSureToDeclineTask2));
            builder.setTitle(R.string.prompt);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TaskViewActivity.this.doAction(v);
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            this.doAction(v);
        }
    }

    private void doAction(final View view) {
        // Shows the progress dialog, creating pDialog through onCreateDialog on the first call;
        // the handler dismisses it for every post outcome except NO_FOUND.
        showDialog(1);
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                ClearvaleClient clearvaleClient = new ClearvaleClient();
                try {
                    // Posts to the action URL stored on the button, then reloads with the original
                    // task_id extra so REFRESH_BUTTONS can draw the buttons for the new status.
                    // Post failures map to CONNECTION_ERROR or FAILURE here; reload failures are
                    // handled inside getTask and give NO_FOUND.
                    clearvaleClient.doPost(view.getTag(R.id.tagFirst).toString());
                    task = getTask(getIntent().getStringExtra("task_id"));
                    if (task == null) {
                        message.what = Constant.NO_FOUND;
                    } else {
                        message.what = Constant.REFRESH_BUTTONS;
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

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // As a managed dialog it is created once, so later showDialog(1) calls show the same
            // instance that pDialog still points to.
            case 1:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getResources().getString(R.string.operate));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(true);
                return pDialog;
            default:
                return null;
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so it runs on the main looper;
     * every view update from the worker threads goes through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: -2/-1 status post failed, 1006 first load, 1003 status changed, 1002
            // comments reloaded, 1001 task reloaded, 1000 pull refresh, 1015 task missing or not
            // accessible.
            switch (msg.what) {
                case Constant.LOAD_DONE:
                    loadingLayout.setVisibility(View.GONE);
                    taskViewLayout.setVisibility(View.VISIBLE);
                    setTaskDetail();
                    setLoadListners();
                    // With the action extra "viewCurrentStep" and a set active_step, the active
                    // step opens right after the first load; active_step "3" calls viewStep(2),
                    // the third step.
                    if (getIntent().getStringExtra("action") != null) {
                        if ("viewCurrentStep".equalsIgnoreCase(getIntent()
                                .getStringExtra("action")) && task.active_step != null
                                && !"".equals(task.active_step)) {
                            viewStep(Integer.parseInt(task.active_step) - 1);
                        }
                    }
                    break;
                case Constant.CONNECTION_ERROR:
                    pDialog.dismiss();
                    Toast.makeText(TaskViewActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                    break;
                case Constant.FAILURE:
                    pDialog.dismiss();
                    Toast.makeText(TaskViewActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                    break;
                case Constant.REFRESH_BUTTONS:
                    pDialog.dismiss();
                    showTaskStatusChangeButtons(task.buttons);
                    // Marks the change so that leaving this screen makes its opener reload.
                    taskStatusChangeFlag = true;
                    break;
                case Constant.REFRESH_COMMENTS:
                    loadingLayout.setVisibility(View.GONE);
                    taskViewLayout.setVisibility(View.VISIBLE);
                    showTaskComments(task.comments);
                    break;
                case Constant.REFRESH_TASK:
                    loadingLayout.setVisibility(View.GONE);
                    taskViewLayout.setVisibility(View.VISIBLE);
                    setTaskDetail();
                    break;
                case Constant.REFRESH:
                    // The pull-refresh list is already visible, so only the details are redrawn,
                    // with no layout switch.
                    setTaskDetail();
                    break;
                case Constant.NO_FOUND:
                    // The shared result of any missing task or failed load: both layouts are
                    // hidden and noAccessToContent is shown centred.
                    loadingLayout.setVisibility(View.GONE);
                    taskViewLayout.setVisibility(View.GONE);
                    noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                    noContentLayout.setGravity(Gravity.CENTER);
                    noContentView = (TextView) noContentLayout.findViewById(R.id.noItemFound);
                    noContentView.setGravity(Gravity.CENTER_HORIZONTAL);
                    noContentView.setText(R.string.noAccessToContent);
                    noContentLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // When comFromOut is set, back goes to HomeActivity with the networkId extra as its id,
        // using the fade transition, instead of returning a result.
        if (getIntent().getBooleanExtra("comFromOut", false)) {
            String networkId = getIntent().getStringExtra("networkId");
            Intent intent = new Intent(this, HomeActivity.class);
            intent.putExtra("id", networkId);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.fade, R.anim.hold);
            this.finish();
            super.onBackPressed();
        } else {
            // Otherwise the result is always RESULT_OK, with the flag written out explicitly as
            // true or false.
            Intent returnIntent = new Intent();
            if (taskStatusChangeFlag) {
                returnIntent.putExtra("taskStatusChangeFlag", true);
            } else {
                returnIntent.putExtra("taskStatusChangeFlag", false);
            }
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Called from worker threads. A ConnectionException or FailException shows a toast on the main
     * thread, finishes the activity and returns null, which callers turn into NO_FOUND; no other
     * exception is caught here.
     */
    Task getTask(String taskId) {
        Task task = null;
        try {
            task = taskDAO.getTaskWithComments(taskId);
        } catch (ConnectionException e) {
            // May be called from a worker thread, so the toast is posted to the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TaskViewActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
                }
            });
            this.finish();
        } catch (FailException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TaskViewActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
                }
            });
            this.finish();
        }
        return task;
    }
}
