/*
 * Hosts two tabs, one listing activities and one listing action items, which a pair of radio
 * buttons switches between instead of the tab widget's own indicators. onCreate builds both target
 * intents, wires the radio buttons, adds the tabs and fills the custom header, whose right button
 * opens a filter popup. setFilterWindow loads filter names and ids from MyStreamsDAO into two
 * parallel arrays. Picking an entry relabels the header button and passes the matching id to the
 * activities tab. doNext toggles that popup, and the popup is dismissed on back and on destroy.
 */
package com.quarorel.clearvale.activities.mystreams;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.service.MyStreamsDAO;

import java.util.HashMap;
import java.util.List;

public class MyStreamsActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private MyStreamsDAO myStreamsDAO;
	private PopupWindow filterWindow;
	private View filterView;
	/**
	 * Filter names shown in the popup; index i pairs with myStreamActivityFilterIds[i].
	 */
	private String[] myStreamActivityFilter;
	private String[] myStreamActivityFilterIds;

	private Button rightButton;
	private Intent activityIntent;
	private Intent actionItemIntent;
	private TabHost tabHost;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// use custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Comes after requestWindowFeature, which must precede it, and before setFeatureInt, which
		// can only attach the header once content exists.
		setContentView(R.layout.my_streams);
		myStreamsDAO = new MyStreamsDAO(this);

		// Both intents must exist before setupIntent, which hands them to the tab specs.
		activityIntent = new Intent(this, ActivitiesListActivity.class);
		actionItemIntent = new Intent(this, ActionItemsListActivity.class);

		setRadioButtons();
		setupIntent();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header);
		// Runs after setFeatureInt because headerTitle and buttonHeaderRight are in the header
		// layout.
		setHeader();
	}

	/**
	 * Propagates the DAO's connection and fail exceptions to the caller. When getStreamOptions
	 * returns null nothing is built and filterWindow stays null, so doNext does nothing.
	 */
	public void setFilterWindow() throws ConnectionException, FailException {

		filterView = getLayoutInflater().inflate(R.layout.filter, null);

		// filter listView item
		ListView filterList = (ListView) filterView
				.findViewById(R.id.filterList);

		// get stream options
		List<HashMap<String, String>> streamOptions = myStreamsDAO
				.getStreamOptions();

		if (null != streamOptions) {
			myStreamActivityFilter = new String[streamOptions.size()];
			myStreamActivityFilterIds = new String[streamOptions.size()];
			// Each option map supplies filter_name for display and filter_id for filtering, both
			// stored at the same index.
			for (int i = 0; i < streamOptions.size(); i++) {
				myStreamActivityFilter[i] = streamOptions.get(i).get(
						"filter_name");
				myStreamActivityFilterIds[i] = streamOptions.get(i).get(
						"filter_id");
			}

			filterList.setItemsCanFocus(true);
			filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The cast assumes the activity tab is current, and the header button that
					// opens this popup is visible only on that tab.
					ActivitiesListActivity currentActivity = (ActivitiesListActivity) getCurrentActivity();
					rightButton.setText(myStreamActivityFilter[position]);
					currentActivity
							.filterActivities(myStreamActivityFilterIds[position]);
					filterWindow.dismiss();
				}

			});
			filterList.setAdapter(new ArrayAdapter(this, R.layout.filter_item,
					R.id.filterItem, myStreamActivityFilter));
			// Fixed width of 400 pixels, with a height that fits the list.
			filterWindow = new PopupWindow(filterView, 400, ViewGroup.LayoutParams.WRAP_CONTENT);
			filterWindow.setFocusable(true);
			filterWindow.setBackgroundDrawable(new BitmapDrawable());
		}

	}

	private void setRadioButtons() {
		RadioButton rbActivity = (RadioButton) findViewById(R.id.radioButtonActivity);
		RadioButton rbActionItems = (RadioButton) findViewById(R.id.radioButtonActionItems);
		rbActivity.setOnCheckedChangeListener(this);
		rbActionItems.setOnCheckedChangeListener(this);
	}

	private void setupIntent() {
		this.tabHost = getTabHost();
		TabHost.TabSpec tabSpec;
		// These tags must match the ones onCheckedChanged passes to setCurrentTabByTag.
		tabSpec = buildTabSpec("activity_tab", R.string.activity, R.drawable.icon_mystreams, activityIntent);
		tabHost.addTab(tabSpec);
		tabSpec = buildTabSpec("action_item_tab", R.string.actionItems, R.drawable.icon_myprofile, actionItemIntent);
		tabHost.addTab(tabSpec);
	}

	protected void setHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(R.string.myStreams);
		rightButton = (Button) findViewById(R.id.buttonHeaderRight);
		rightButton.setVisibility(Button.VISIBLE);
		rightButton.setText(R.string.buttonAllActivities);
	}

	@Override
	public Activity getCurrentActivity() {
		return super.getCurrentActivity();
	}

	public void doNext(View view) {
		if (null != filterWindow) {
			// A second tap on the header button closes the open popup.
			if (!filterWindow.isShowing()) {
				filterWindow.showAsDropDown(view);
			} else {
				filterWindow.dismiss();
			}
		}
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checking one radio button unchecks its sibling, which also reports here, so only the
		// newly checked button acts.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radioButtonActivity:
				this.findViewById(R.id.buttonHeaderRight).setVisibility(
						Button.VISIBLE);
				this.tabHost.setCurrentTabByTag("activity_tab");
				break;
			case R.id.radioButtonActionItems:
				// The filter button is hidden on the action items tab because its filters go to
				// ActivitiesListActivity.
				this.findViewById(R.id.buttonHeaderRight).setVisibility(
						Button.INVISIBLE);
				this.tabHost.setCurrentTabByTag("action_item_tab");
				break;
			default:
				break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return this.tabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}
	
	@Override
	public void onBackPressed() {
		// Closes the popup before the default back handling runs.
		if (filterWindow != null && filterWindow.isShowing()) {
			filterWindow.dismiss();
		}
		super.onBackPressed();
	}


	@Override
	protected void onDestroy() {
		 // Dismissing a popup that is still showing keeps its window from outliving the destroyed
		 // activity.
		 if (filterWindow != null && filterWindow.isShowing()) {
			 filterWindow.dismiss();
			 filterWindow = null;
		 }
		super.onDestroy();
	}
}
