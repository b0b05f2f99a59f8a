/*
 * Hosts a task screen whose single tab runs TaskListActivity. A header button opens a popup list
 * of filters, and two radio buttons switch between the assigned-to-me (profile) and created-by-me
 * (others) filter spaces. The filter spaces are fetched once through TaskDAO and kept in static
 * fields, so later instances reuse them. Picking a filter or switching space updates the static
 * current space and menu index, rebuilds or repaints the popup, renames the header button, and
 * asks the tab's TaskListActivity to reload with the chosen space name and filter id.
 */
package com.quarorel.clearvale.activities.tasks;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.TaskFilter;
import com.quarorel.clearvale.model.TaskFilterSpace;
import com.quarorel.clearvale.service.TaskDAO;
import com.quarorel.clearvale.util.Constant;

import java.util.ArrayList;

/**
 * 
 * @Title: TaskActivity.java
 * @Package com.quarorel.clearvale.activities.tasks
 * @Description:task tab activity
 */
public class TaskActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TabHost tabHost;
	/**
	 * Static, so once a fetch succeeds, later instances share it and getFillterSpaces skips the
	 * DAO while it is non-null.
	 */
	private static TaskFilterSpace taskFilterSpace = null;
	/**
	 * Built from taskFilterSpace.profile in list order, so entry i names filter i of that list;
	 * othersFilterNames does the same for others.
	 */
	private static String[] profileFilterNames = null;
	private static String[] othersFilterNames = null;
	/**
	 * Maps the current menu index to its index in the new space: row is the old index, column 0 is
	 * for assigned-to-me and column 1 for created-by-me. For example, old index 1 becomes 6 when
	 * switching to assigned-to-me, and old index 6 becomes 1 when switching to created-by-me. The
	 * seven rows require the index to be 0 to 6.
	 */
	private static int spaceIndexMap[][] = {{0, 0}, {6, 0}, {2, 2}, {3, 3}, {0, 0}, {0, 0}, {0, 1}};
	private static ArrayList<TaskFilter> currentFilterSpace = null;
	private static int currentFilterSpaceTabId = R.id.assignedToMeTabView;
	private static int currentFilterMenuIndex = 0;
	private String[] currentFilterNameList;
	private String currentFilterSpaceName;
	private View filterLayout;
	private PopupWindow filterWindow;
	/**
	 * Background of the first row the adapter inflates, used to clear a row's highlight;
	 * drawableSet makes sure it is captured only once.
	 */
	private static Drawable defaultBackground = null;
	private static boolean drawableSet = false;
	private Intent taskListIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFillterSpaces();
		// Without filter spaces there is nothing to show; getFillterSpaces has toasted why.
		if (taskFilterSpace == null) {
			finish();
			return;
		}
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.task_main);

		// set the initial filter space and fitler menu name
		currentFilterSpaceTabId = R.id.assignedToMeTabView;
		currentFilterMenuIndex = 0;
		// Must run before setHeader and setFilterWindow, which both read currentFilterNameList.
		resetFilter(currentFilterSpaceTabId);
		
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE,
				R.layout.header);
		setHeader();

		setFilterWindow();
		taskListIntent = new Intent(this, TaskListActivity.class);
		taskListIntent.putExtra("filter_space_name", currentFilterSpaceName);
		// The tab opens on the first filter of the profile space, so that list must not be empty.
		taskListIntent.putExtra("filter_id", currentFilterSpace.get(0).filter_id);
		setFilterSpaceButton();
		// Runs after taskListIntent is built, because the tab's content is that intent.
		setIntentForFilterSpaceButton();
    
	}

	public void doNext(View view) {

		if (filterWindow != null) {
			if (!filterWindow.isShowing()) {
				// Anchors the popup below the tapped view; tapping again while it is open closes
				// it.
				filterWindow.showAsDropDown(view);
			} else {
				filterWindow.dismiss();
			}
		}

	}

	@Override
	public void onBackPressed() {
		if (filterWindow != null) {
			if (filterWindow.isShowing()) {
				filterWindow.dismiss();
			}
		}

		// The popup is closed first, and the back press is still passed on to the activity.
		super.onBackPressed();

	}

	@Override
	protected void onDestroy() {
		if (filterWindow != null) {
			if (filterWindow.isShowing()){
				filterWindow.dismiss();
				filterWindow = null;
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches the filter spaces only when the static cache is null. A null result finishes the
	 * activity, and a connection or operation failure shows a toast. In all of these cases
	 * taskFilterSpace stays null, which onCreate checks.
	 */
	private void getFillterSpaces() {
		TaskDAO taskDAO = new TaskDAO(this);
		if (taskFilterSpace == null) {
			try {
				taskFilterSpace = taskDAO.getFilterSpace();
				if (taskFilterSpace == null) {
					this.finish();
					return;
				}
				profileFilterNames = new String[taskFilterSpace.profile.size()];
				int i;
				for (i = 0; i < taskFilterSpace.profile.size(); i++) {
					profileFilterNames[i] = taskFilterSpace.profile.get(i).filter_name;
				}

				othersFilterNames = new String[taskFilterSpace.others.size()];
				for (i = 0; i < taskFilterSpace.others.size(); i++) {
					othersFilterNames[i] = taskFilterSpace.others.get(i).filter_name;
				}
			} catch (ConnectionException e) {
				Toast.makeText(this, R.string.connectionError, Toast.LENGTH_LONG).show();
			} catch (FailException e) {
				Toast.makeText(this, R.string.operationFail, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Any tab id other than assignedToMeTabView selects the created-by-me space.
	 */
	private void resetFilter(int spaceTabId) {
		if (spaceTabId == R.id.assignedToMeTabView) {
			currentFilterSpaceName = Constant.ASSIGNED_TO_ME_TAG;
			currentFilterSpace = taskFilterSpace.profile;
			currentFilterNameList = profileFilterNames;
		} else {
			currentFilterSpaceName = Constant.CREATED_BY_ME_TAG;
			currentFilterSpace = taskFilterSpace.others;
			currentFilterNameList = othersFilterNames;
		}
	}
	
	/**
	 * Overwrites the old index with its mapped value; see spaceIndexMap for the table and an
	 * example.
	 */
	private void mapSpaceIndex(int spaceTabId) {
		if (spaceTabId == R.id.assignedToMeTabView) {
			currentFilterMenuIndex = spaceIndexMap[currentFilterMenuIndex][0];
		} else {
			currentFilterMenuIndex = spaceIndexMap[currentFilterMenuIndex][1];
		}
	}

	private void setHeader() {
		((TextView) findViewById(R.id.headerTitle)).setText(R.string.titleTasks);
		// Needs currentFilterMenuIndex to be within currentFilterNameList, which holds 0 on
		// create.
		setFitlerMenuButton(currentFilterNameList[currentFilterMenuIndex]);
	}

	/**
	 * Builds a new popup over the current name list. It is called again on each space switch, so
	 * the list shows the new space's filters.
	 */
	private void setFilterWindow() {
		filterLayout = getLayoutInflater().inflate(R.layout.filter, null);

		final ListView filterListView = ((ListView) filterLayout.findViewById(R.id.filterList));

		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.filter_item, R.id.filterItem, currentFilterNameList) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A fresh row is inflated for every position, so each starts with the layout's
				// background, and only the selected index gets the highlight.
				View rowView = inflater.inflate(R.layout.filter_item, null);
				TextView filterName = (TextView) rowView
						.findViewById(R.id.filterItem);
				filterName.setText(getItem(position));
				// store the default background image
				if (!drawableSet) {
					defaultBackground = rowView.getBackground();
					drawableSet = true;
				}
				if (position == currentFilterMenuIndex) {
					rowView.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.filter_item_bg_sel));
				}

				return rowView;
			}
		};

		filterListView.setAdapter(arrayAdapter);
		filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reading the name from currentFilterSpace works because currentFilterNameList
				// holds the same names in the same order.
				setFitlerMenuButton(currentFilterSpace.get(position).filter_name);
				
				// The old highlight is cleared before the index is overwritten, because the old
				// index is needed to find that row.
				// Children are the visible rows only, so a scrolled-off old row has none; it is
				// drawn plain when it comes back.
				View oldRow = parent.getChildAt(currentFilterMenuIndex - parent.getFirstVisiblePosition());
				if (oldRow != null) {
					oldRow.setBackgroundDrawable(defaultBackground);
				}
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.filter_item_bg_sel));
				currentFilterMenuIndex = position;
				// reload the task list
				TaskListActivity taskListActiity = (TaskListActivity) getCurrentActivity();
				// The only tab is TaskListActivity, so the current activity can be cast to it.
				taskListActiity.reloadTaskList(currentFilterSpaceName, 
						currentFilterSpace.get(currentFilterMenuIndex).filter_id);
				
				filterWindow.dismiss();

			}
		});

		// PopupWindow takes the width in pixels; the height wraps the list.
		filterWindow = new PopupWindow(filterLayout, 180, ViewGroup.LayoutParams.WRAP_CONTENT);
		filterWindow.setFocusable(true);
		// Giving the popup a background drawable, together with focus, lets it close when touched
		// outside or when back is pressed.
		filterWindow.setBackgroundDrawable(new BitmapDrawable()); 
	}

	private void setFilterSpaceButton() {
		((RadioButton) findViewById(R.id.assignedToMeTabView)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.createdByMeTabView)).setOnCheckedChangeListener(this);
		return;
	}
	
	
	private void setIntentForFilterSpaceButton(){
		tabHost = getTabHost();
	    // Adds the single tab, which starts TaskListActivity with the initial space name and
	    // filter id.
	    tabHost.addTab(buildTabSpec("assignedToMe",   R.string.buttonAssignedToMeTasks, R.drawable.icon_tasks, taskListIntent));
		return;
	}

	private void setFitlerMenuButton(String fitlerMenuName) {
		Button buttonHeaderRight = (Button) findViewById(R.id.buttonHeaderRight);
		buttonHeaderRight.setVisibility(View.VISIBLE);
		buttonHeaderRight.setText(fitlerMenuName);
		return;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Unchecking a button also fires this listener; only the newly checked button drives the
		// switch.
		if (isChecked) {
			currentFilterSpaceTabId = buttonView.getId();
			
			resetFilter(currentFilterSpaceTabId);
			mapSpaceIndex(currentFilterSpaceTabId);
			// Rebuilt after resetFilter and mapSpaceIndex, so the adapter uses the new names and
			// highlights the mapped index.
			setFilterWindow();
			setFitlerMenuButton(currentFilterSpace.get(currentFilterMenuIndex).filter_name);
			
			TaskListActivity taskListActiity = (TaskListActivity) getCurrentActivity();
			taskListActiity.reloadTaskList(currentFilterSpaceName, currentFilterSpace.get(currentFilterMenuIndex).filter_id);
			
		}
		
	}
	
    /**
     * Creates a tab with a text label and an icon, whose content is the activity started by the
     * given intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
        return tabHost.newTabSpec(tag).setIndicator(getString(resLabel), 
                                                      getResources().getDrawable(resIcon))
        								.setContent(content);
    }
}
