/*
 * Renders Task objects as rows with a title, a due date, an optional creator line and a
 * colour-coded status label. getView inflates a new task_item row. setTaskItem then looks up its
 * views into shared fields and fills them, and showStatus reuses the statusView from that same
 * pass, so the two must run in that order. The displayCreatedBy flag decides whether the "assigned
 * by" line is filled or removed from the row.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.Task;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater mInflater;

    private List<Task> taskList = null;
    private ListView taskListView;
    /**
     * Because this flag is public it can be changed after construction; the change applies only to
     * rows built afterwards.
     */
    public boolean displayCreatedBy = true;

    private TextView titleView;
    private TextView dueDateView;
    private TextView assignedByView;
    private TextView statusView;
    private LinearLayout taskTitleLayout;

    /**
     * These are matched with equals, so case matters: "Completed" gets no special colour.
     */
    private static final String completedStatus = "completed";
    private static final String approvedStatus = "approved";
    private static final String declinedStatus = "declined";

    public TaskListAdapter(Context context, List<Task> taskList, ListView listView, boolean displayCreatedBy) {
        super();
        this.context = context;
        this.taskList = taskList;
        this.taskListView = listView;
        this.displayCreatedBy=displayCreatedBy;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (taskList != null) ? taskList.size() : 0;
    }

    @Override
    public Object getItem(final int index) {
        // Returns null for a null or empty list or any out-of-range index; for example, with 2
        // tasks, index -1 or 2 gives null.
        return (taskList != null && taskList.size() > 0 && index >= 0 && index < taskList.size()) ?
                taskList.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View taskItemView, ViewGroup parent) {
        // Inflating anew on every call means a row whose assignedByView was removed is never
        // reused for another task.
        taskItemView = mInflater.inflate(R.layout.task_item, null);
        taskItemView.setBackgroundResource(R.drawable.list_selector);

        setTaskItem(taskItemView, position);

        return taskItemView;
    }

    public List<Task> getTaskList() {
        return taskList;
    }

    /*
     * Set task item
     */
    private void setTaskItem(View taskItemView, int position) {
        titleView = (TextView) taskItemView.findViewById(R.id.title);
        dueDateView = (TextView) taskItemView.findViewById(R.id.dueDate);
        assignedByView =(TextView) taskItemView.findViewById(R.id.assignedByView);
        statusView = (TextView) taskItemView.findViewById(R.id.status);
        taskTitleLayout=(LinearLayout)taskItemView.findViewById(R.id.taskTitleLayout);

        titleView.setText(taskList.get(position).title);
        if(displayCreatedBy){
        	assignedByView.setText(context.getString(R.string.taskAssignedBy)+": "
        			+Html.fromHtml(taskList.get(position).creator));
        }else{
        	// Removing the view rather than hiding it takes it out of the row entirely.
        	taskTitleLayout.removeView(assignedByView);
        }
        dueDateView.setText(context.getString(R.string.taskDueDate)+": "+taskList.get(position).duedate);
        showStatus(position);
    }

    private void showStatus(int position) {
        statusView.setText(taskList.get(position).status_string);
        // my_status wins when it is set; for example, my_status "" with task_status "approved"
        // falls back and gets the approved colour.
        String status = taskList.get(position).my_status;
        if(status==null || status.equals("")) {
            status = taskList.get(position).task_status;
        }
        // status must be non-null here, which needs task_status to be non-null whenever my_status
        // is null or empty.
        if(status.equals(completedStatus)) {
            statusView.setTextColor(context.getResources().getColor(R.color.CompletedColor));
        } else if(status.equals(approvedStatus)) {
            statusView.setTextColor(context.getResources().getColor(R.color.ApprovedColor));
        } else if (status.equals(declinedStatus)) {
            // Any other status keeps the text colour the layout declares.
            statusView.setTextColor(context.getResources().getColor(R.color.DeclinedColor));
        }
    }
}
