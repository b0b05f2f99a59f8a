/*
 * Shows a pull-to-refresh, load-more list of tasks fetched through TaskDAO for one section, either
 * "profile" or any other space name, narrowed by a filter id and a search key. Each fetch runs on
 * a background thread and ends by posting a message code to handler, whose handleMessage runs on
 * the UI thread and calls the matching handle method to update the views. Each section keeps its
 * own cached list, filter id, filter button text and footer-removed flag, so reloadTaskList can
 * switch sections without fetching again. The list footer acts as the load-more switch: while it
 * is removed, isFootViewRemoved is true and load-more does nothing.
 */
package com.quarorel.clearvale.activities.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.adapters.TaskListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.listeners.RightDrawableOnTouchListener;
import com.quarorel.clearvale.model.Task;
import com.quarorel.clearvale.service.TaskDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.view.CustomListView;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * Description: The task list tab implemented in this class is able to load 
 * 				task list, pull to refresh, auto load-more when getting
 * 				to the end of list, view task item.
 **************************************************************************/

public class TaskListActivity extends Activity{

	private TaskDAO taskDAO;
	/**
	 * Current rows, written by worker threads and read by the handler methods.
	 */
	private List<Task> taskList = null;
	/**
	 * Page returned by the last load-more, appended to the adapter by handleGetMore.
	 */
	private List<Task> moreTaskList = null;
	
	/**
	 * Per-section caches: the first is for "profile", the second for any other section. Both are
	 * set to the adapter's own list, so they follow its changes.
	 */
	private List<Task> assignedToMeTaskList = null;
	private List<Task> createdByMeTaskList = null;
	
	private TaskListAdapter taskItemAdaptor;
	private CustomListView taskItemview;
	private View footerView;
	/**
	 * Footer state of the current section, copied from or into the two per-section flags below
	 * whenever the section changes or the footer is added or removed.
	 */
	boolean isFootViewRemoved = false;
	private boolean isAssignedToMeFootViewRemoved = false;
	private boolean isCreatedByMeFootViewRemoved = false;
	private LinearLayout loadingLayout;
	private LinearLayout taskListLayout;
	EditText editText;
	Button rightButton;
	
	/**
	 * Filter id in use when each section's list was last filled; reloadTaskList puts it back when
	 * it reuses that section's cached list.
	 */
	private String previousAssignedFilterId = null;
	private String previousCreatedFileterId = null;
	/**
	 * Header button text saved per section and restored on the button when the section changes.
	 */
	private String taskAssignedFilter = null;
	private String taskCreatedFilter = null;
	private String filterSpaceName;
	private String filterId;
	/**
	 * Starts empty; searchTasks and reloadTaskList set it from the search box, and every fetch
	 * sends it.
	 */
	private String searchKey = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_list);
		// The header button is found in the parent activity's layout, so this activity has to run
		// inside one. Its text is saved as each section's filter label.
		rightButton = (Button) getParent().findViewById(R.id.buttonHeaderRight);
		loadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
		taskListLayout = (LinearLayout) findViewById(R.id.taskMainView);
		
		taskDAO = new TaskDAO(this);
		
		// filterSpaceName is dereferenced by equals in many places, so the intent must carry
		// filter_space_name.
		Bundle extras = getIntent().getExtras();
		filterSpaceName = extras.getString("filter_space_name");
		filterId = extras.getString("filter_id");
		setSearchEditView();
		
		new Thread() {
			@Override
			public void run() {
				// Fetches the first page at offset 0. LOAD_DONE leads to handleLoad, which builds
				// the adapter and listeners. On an exception taskList stays null, and
				// handleException builds an empty list instead.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
				try {
					taskList = getTaskList(Constant.TASK_LOAD_LIMIT, 0);

				} catch (ConnectionException e) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException e) {
					msg.what = Constant.FAILURE;
				}
				handler.sendMessage(msg);
			}
		}.start();
		
	}	
	
	private void setSearchEditView(){
		editText = (EditText) findViewById(R.id.taskSearchView);
        editText.setOnTouchListener(new RightDrawableOnTouchListener(editText) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {
                // The event is marked cancelled and true is returned, so touching the right-hand
                // drawable only clears the text.
                event.setAction(MotionEvent.ACTION_CANCEL);
                return onClickClean(editText);
            }

        });
	}
	
	private boolean onClickClean(View v) {
        editText.setText("");
        return true;
	}
	/**
	 * Called with the search button's view. Uri.encode percent-escapes the box text, then page one
	 * is fetched again. An empty result posts NO_MATCH, which empties the list and removes the
	 * footer. Otherwise LOAD_ON_CONDITION swaps the rows into the existing adapter through
	 * handleRefresh.
	 */
	public void searchTasks(View view){

		searchKey = Uri.encode(editText.getText().toString());
		loadingLayout.setVisibility(View.VISIBLE);	
		taskListLayout.setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				// 1007: refresh and update the "created by" display
				Message msg = handler.obtainMessage(Constant.LOAD_ON_CONDITION, "loadDone");
				try {
					taskList = getTaskList(Constant.TASK_LOAD_LIMIT, 0);
					if(taskList==null||taskList.size()==0){
						msg.what = Constant.NO_MATCH;
					}
				} catch (ConnectionException e) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException e) {
					msg.what = Constant.FAILURE;
				}
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				handler.sendMessage(msg);
			}
		}.start();
		
	}
	
	/**
	 * Reloads the task list when the filter changes, e.g. when switching
	 * between filter_space_name = "profile" and other sections.
	 */
	public void reloadTaskList(String newSpaceName, String newFilterId){
		// On a section change, the target section's footer flag and button label are restored
		// before any fetch. Staying in the same section resets the footer to shown, because the
		// list is fetched again from offset 0.
		searchKey = Uri.encode(editText.getText().toString());
		final String previousSpaceName = filterSpaceName;
		filterSpaceName = newSpaceName;
		filterId = newFilterId;	
		if(!filterSpaceName.equals(previousSpaceName)){
			if(filterSpaceName.equals("profile")){
				isFootViewRemoved = isAssignedToMeFootViewRemoved;
				rightButton.setText(taskAssignedFilter);
			}
			else{
				if(taskCreatedFilter!=null)
					rightButton.setText(taskCreatedFilter);
				isFootViewRemoved = isCreatedByMeFootViewRemoved;
			}
			if(isFootViewRemoved){
				taskItemview.removeFooterView(taskItemview.getFootView());
			}
			else{
				// Removing before adding leaves exactly one footer, whether or not it was
				// attached.
				taskItemview.removeFooterView(taskItemview.getFootView()); 
				taskItemview.addFooterView(taskItemview.getFootView());
			}
		}
		else{
			isFootViewRemoved = false;
			taskItemview.removeFooterView(taskItemview.getFootView());
			taskItemview.addFooterView(taskItemview.getFootView());
		}
		
		loadingLayout.setVisibility(View.VISIBLE);		
		taskListLayout.setVisibility(View.GONE);
		
		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
				try {
					taskList = null;
					// Only a section switch can reuse a cache. Reloading the same section always
					// fetches, because taskList was just set to null. Example: switching to
					// "profile" reuses assignedToMeTaskList and its saved filter id without
					// calling the DAO.
					if(!filterSpaceName.equals(previousSpaceName)){
						if(filterSpaceName.equals("profile")){
							taskList = assignedToMeTaskList;
							// Restore filterId to previous one
							// so that if no refresh/loadmore, the previous list with its filterId
							// can be kept till now here.
							if(previousAssignedFilterId!=null)
								filterId = previousAssignedFilterId;
						}
						else{
							taskList = createdByMeTaskList;
							// Restore filterId to previous one
							if(previousCreatedFileterId!=null)
								filterId = previousCreatedFileterId;
						}
							
					}	
					// Either the section has no cached list yet or it is a same-section reload, so
					// page one is fetched with the current filter.
					if(taskList == null){
						taskList = getTaskList(Constant.TASK_LOAD_LIMIT, 0);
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
		
	
	private List<Task> getTaskList(int limit, int offset) throws ConnectionException,
																		 		FailException {
		
		return taskDAO.getTaskList(limit, offset, filterSpaceName, filterId, searchKey);		
	}
	
	private List<Task> getMoreTasks() throws ConnectionException,
	 								FailException {
		// The offset is the adapter's current count, so the next page starts after the rows
		// already loaded. If the adapter reports 40 rows, the request uses offset 40.
		return getTaskList(Constant.TASK_LOAD_LIMIT, taskItemAdaptor.getCount());
	}

	private List<Task> refreshTasks() throws ConnectionException,
											FailException {
		
		return getTaskList(Constant.TASK_LOAD_LIMIT, 0);		
	}


	/**
	 * Builds a new adapter around taskList on every call and attaches it. It then records that
	 * adapter's list, the filter id and the button label as the current section's cache.
	 */
	private void setTaskList(){
		taskItemview = (CustomListView) taskListLayout.findViewById(R.id.taskListView);
		taskItemAdaptor = new TaskListAdapter(this, taskList, taskItemview, true);
		taskItemview.setAdapter(taskItemAdaptor);

		if(filterSpaceName.equals("profile")){
			assignedToMeTaskList = taskItemAdaptor.getTaskList();
			previousAssignedFilterId = filterId;
			taskAssignedFilter = rightButton.getText().toString();
		}
		else{
			createdByMeTaskList = taskItemAdaptor.getTaskList();
			taskCreatedFilter = rightButton.getText().toString();
			previousCreatedFileterId = filterId;
		}
		
		
		taskItemview.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			 public void onItemClick(AdapterView<?> parent, View view, int position,  
			   long id) {  
				// Click positions run one ahead of the task index, so position 1 opens task 0.
				viewTask(position - 1);
			 }  
			});  
		
	}

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * can touch views. A refresh that returns nothing posts what 0, which falls to default and
	 * changes nothing.
	 */
	private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Constant.CONNECTION_ERROR:
	            	handleException(R.string.connectionError);
	                break; 
	            case Constant.FAILURE:
	            	handleException(R.string.operationFail);
	                break;
	            case Constant.REFRESH:
	            	// The refreshed list arrives in obj; the other codes read shared fields
	            	// instead.
	            	taskList = (List<Task>) msg.obj;
	            	handleRefresh();
	                break;  	                    
	            case Constant.LOAD_ON_CONDITION:
	            	// Rows show their creator only in the "profile" section.
	            	if(filterSpaceName.equals("profile"))
	            		taskItemAdaptor.displayCreatedBy = true;
	            	else
	            		taskItemAdaptor.displayCreatedBy = false;
	            	handleRefresh();
	                break;      				                    
	            case Constant.GET_MORE:
	            	handleGetMore();
	                break;
	            case Constant.NO_MORE:
	            	handleNoMore();
	                break;
	            case Constant.LOAD_DONE:
	            	handleLoad();
	                break;
	            case Constant.NO_MATCH:
	            	handleNoMatch();
	                break;
	            default:
	                break;
            }

        }
 
    };

    /**
     * Keeps the adapter and clears its list rather than replacing it. The footer is saved in
     * footerView so handleRefresh can add it back when a later fetch returns a full page.
     */
    private void handleNoMatch(){
    	loadingLayout.setVisibility(View.GONE);	
		taskItemAdaptor.getTaskList().clear();
		taskItemAdaptor.notifyDataSetChanged();
		taskListLayout.setVisibility(View.VISIBLE);
		CVUtil.toastInCenter(this, R.string.noMatchingTask);
		footerView = taskItemview.getFootView();
		taskItemview.removeFooterView(taskItemview.getFootView());
		if(filterSpaceName.equals("profile")){
			isAssignedToMeFootViewRemoved = true;
			assignedToMeTaskList.clear();
			previousAssignedFilterId = filterId;
			taskAssignedFilter = rightButton.getText().toString();
		}
		else{
			isCreatedByMeFootViewRemoved = true;
			createdByMeTaskList.clear();
			previousCreatedFileterId = filterId;
			taskCreatedFilter = rightButton.getText().toString();
		}
		isFootViewRemoved = true;
    }
    
    private void handleException(int errorMsgId){
    	loadingLayout.setVisibility(View.GONE);	
    	taskListLayout.setVisibility(View.VISIBLE);
    	// A failed first load still sets up an empty list, so a later search, reload or refresh
    	// has a list to fill.
    	if(taskItemAdaptor == null){
    		taskList = new ArrayList<Task>();
    		setTaskList();
    		setLoadListners();
    	}
		Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
    }
    
    /**
     * The footer is shown only when the fetched page is full. Example with a limit of 20: 20 rows
     * re-add the saved footer so load-more can fetch from offset 20, while 7 rows remove it and
     * mark the section as ended.
     */
    private void handleRefresh(){
		if(isFootViewRemoved){
			if(taskList.size()>=Constant.TASK_LOAD_LIMIT){
		        taskItemview.addFooterView(footerView);  
				if(filterSpaceName.equals("profile"))
					isAssignedToMeFootViewRemoved = false;
				else
					isCreatedByMeFootViewRemoved = false;
				isFootViewRemoved = false;
			}
		} 
		else{
			if(taskList.size()<Constant.TASK_LOAD_LIMIT){
				footerView = taskItemview.getFootView();
				taskItemview.removeFooterView(taskItemview.getFootView());
				if(filterSpaceName.equals("profile"))
					isAssignedToMeFootViewRemoved = true;
				else
					isCreatedByMeFootViewRemoved = true;
				isFootViewRemoved = true;				
			}
		}
		// The adapter's list is emptied and refilled in place, so taskList must be a separate list
		// object. Both callers set it from a fetch result just before.
		taskItemAdaptor.getTaskList().clear();
		taskItemAdaptor.getTaskList().addAll(taskList);
		if(filterSpaceName.equals("profile")){
			assignedToMeTaskList = taskItemAdaptor.getTaskList();
			previousAssignedFilterId = filterId;
			taskAssignedFilter = rightButton.getText().toString();
		}
		else{
			createdByMeTaskList = taskItemAdaptor.getTaskList();
			previousCreatedFileterId = filterId;
			taskCreatedFilter = rightButton.getText().toString();
		}
		taskItemAdaptor.notifyDataSetChanged();
        
		loadingLayout.setVisibility(View.GONE);	
		taskListLayout.setVisibility(View.VISIBLE);
    }
  
    
    /**
     * Appends the load-more page to the adapter's list, then points taskList and the section cache
     * at that same list.
     */
    private void handleGetMore(){
		taskItemAdaptor.getTaskList().addAll(moreTaskList);
		if(filterSpaceName.equals("profile")){
			assignedToMeTaskList = taskItemAdaptor.getTaskList();
			taskAssignedFilter = rightButton.getText().toString();
			previousAssignedFilterId = filterId;
		}
		else{
			createdByMeTaskList = taskItemAdaptor.getTaskList();
			previousCreatedFileterId = filterId;
			taskCreatedFilter = rightButton.getText().toString();
		}
		taskList = taskItemAdaptor.getTaskList();
		taskItemAdaptor.notifyDataSetChanged();
    }
    
    /**
     * An empty load-more page removes the footer. While isFootViewRemoved is true, later
     * onLoadMore calls start no thread until a refresh brings back a full page.
     */
    private void handleNoMore(){
		Toast.makeText(getApplicationContext(), R.string.noMoreTasks, Toast.LENGTH_LONG).show();
		footerView = taskItemview.getFootView();
		taskItemview.removeFooterView(taskItemview.getFootView());
		if(filterSpaceName.equals("profile"))
			isAssignedToMeFootViewRemoved = true;
		else
			isCreatedByMeFootViewRemoved = true;
		isFootViewRemoved = true;
    }
    
    /**
     * Runs after the first load and after each reloadTaskList, so every call builds a fresh
     * adapter and registers both listeners on the list view again.
     */
    private void handleLoad(){
		loadingLayout.setVisibility(View.GONE);	
		taskListLayout.setVisibility(View.VISIBLE);
		setTaskList();
    	setLoadListners();
    }
    
    
    private void setLoadListners(){
    	/**
    	 * set refresh listener
    	 */
		taskItemview.setonRefreshListener(new CustomListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					public void run() {
						try {	
							List<Task> refreshed = refreshTasks();
							// The list is handed to the UI thread with the message. An empty result
							// leaves what at 0, which the handler ignores, so the current list stays
							// on screen and in taskList.
							Message m = handler.obtainMessage(0, refreshed);
							if (refreshed.size() != 0) {
								m.what = Constant.REFRESH;
							}
							handler.sendMessage(m);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether the fetch succeeded or threw, so the pull-to-refresh header
						// always closes. A refresh error posts no message and shows no toast.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								taskItemview.onRefreshComplete();
							}
						});
					}
				}).start();
			}
		});
		
		/**
		 *  check if footview should be removed?
		 */
		if(taskList.size()<Constant.TASK_LOAD_LIMIT){
			
			// A first page shorter than the limit means there is nothing more to load, so the
			// footer is removed during setup.
			footerView = taskItemview.getFootView();
			taskItemview.removeFooterView(taskItemview.getFootView());
			if(filterSpaceName.equals("profile"))
				isAssignedToMeFootViewRemoved = true;
			else
				isCreatedByMeFootViewRemoved = true;
			isFootViewRemoved = true;						
		}			
		
    	/**
    	 * set Get More for loadmore items
    	 */
		taskItemview.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// The footer flag gates load-more: while the footer is removed, no request is
				// made.
				if(isFootViewRemoved==false){
					new Thread(new Runnable() {
						public void run() {
							Message m = new Message();
							try {
								moreTaskList = getMoreTasks();
								// A non-empty page posts GET_MORE. A null or empty page posts
								// NO_MORE, which turns load-more off.
								if (moreTaskList != null && moreTaskList.size() != 0) {
									m.what = Constant.GET_MORE;
								} else {
									m.what = Constant.NO_MORE;
								}
							}
							catch(ConnectionException e){
									m.what = Constant.CONNECTION_ERROR;
							}
							catch(FailException e){
									m.what = Constant.FAILURE;
							}
	
							handler.sendMessage(m);
							// The list's completion callback is also run on the UI thread after
							// every load-more attempt, including failed ones.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									taskItemview.onRefreshComplete();
								}
							});
						}
					}).start();
				}
			}
		});
    	
    }
    
	/**
	 * Handle Item Click
	 */
	private void viewTask(int position){
		Intent taskViewIntent = new Intent();
		taskViewIntent.setClass(this, TaskViewActivity.class);
		// The adapter's list is the one shown; taskList may hold a failed reload's null.
		taskViewIntent.putExtra("task_id", taskItemAdaptor.getTaskList().get(position).guid);
		startActivityForResult(taskViewIntent,Constant.VIEW_TASK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a task view that returns RESULT_OK with taskStatusChangeFlag set triggers a reload.
		// Because the section stays the same, the reload fetches page one again.
		if(requestCode == Constant.VIEW_TASK && resultCode == RESULT_OK){
			if(data.getBooleanExtra("taskStatusChangeFlag", false))
				reloadTaskList(filterSpaceName,filterId);
		}
	}
	
}
