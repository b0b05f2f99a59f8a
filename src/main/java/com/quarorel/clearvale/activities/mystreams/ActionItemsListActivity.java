/*
 * Lists the user's action items. A worker thread loads the first 20 through MyStreamsDAO, and the
 * UI-thread handler then either shows the empty view or builds the adapter and attaches
 * pull-to-refresh and load-more listeners. Each network step runs on its own thread and reports
 * back only through a Message whose what code selects the handler case, with the actionItems and
 * tempActionItems fields carrying the data between threads. Refresh, restart and item actions
 * reload the first 20 and replace the adapter's contents, while load-more appends 10 more items
 * keyed by the last shown item's creation time.
 */
package com.quarorel.clearvale.activities.mystreams;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.adapters.ActionItemsListAdapter;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.ActionItem;
import com.quarorel.clearvale.service.MyStreamsDAO;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.view.CustomListView;

import java.util.List;

/**
 * 
 * Display action items in my stream part
 *
 */
public class ActionItemsListActivity extends Activity {
	private CustomListView actionItemListView;
	private ActionItemsListAdapter actionItemsAdapter;
	private List<ActionItem> actionItems;
	private List<ActionItem> tempActionItems;
	private MyStreamsDAO myStreamsDAO;
	private LinearLayout noActionItemLayout;
	private LinearLayout mLoadingLayout;
	private LinearLayout mMain;
	private ProgressDialog pDialog;  
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	this.setContentView(R.layout.action_items);
    	myStreamsDAO = new MyStreamsDAO(this); 
    	
    	new Thread(){
			public void run(){
				// The message starts as LOAD_DONE and is overwritten only on an exception, so an
				// empty result still reaches LOAD_DONE, which then shows the empty view.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
				try {
					actionItems = getActionItems(20, "");
				} catch (ConnectionException e) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException e) {
					msg.what = Constant.FAILURE;
				}
				handler.sendMessage(msg);
				
			}
		}.start();
       
    }
    
    private List<ActionItem> getActionItems(int limit, String timeDivider) 
    			throws ConnectionException, FailException{
    	// onCreate, refresh, restart and actions pass limit 20 with an empty divider; load-more
    	// passes limit 10 with the last shown item's time_created.
    	myStreamsDAO.setLimit(limit);
    	myStreamsDAO.setTime_divider(timeDivider);
    	return myStreamsDAO.getActionItems();
    }
    
    private void setActionItemsList(){
    	actionItemListView = (CustomListView) findViewById(R.id.ais);
        actionItemsAdapter = new ActionItemsListAdapter(this, actionItems,
        		actionItemListView);
    	actionItemListView.setAdapter(actionItemsAdapter);
    }
    
    private void setLoadListener(){
    	actionItemListView.setonRefreshListener(
    			new CustomListView.OnRefreshListener(){
			public void onRefresh() {
				new Thread(new Runnable() {
					public void run() {
						try {
							// This local shadows the tempActionItems field, which only load-more
							// uses. The result replaces actionItems only when the current list is
							// non-empty, otherwise a Message with the default what is sent; any
							// exception is swallowed and onRefreshComplete is still posted.
							List<ActionItem> tempActionItems = getActionItems(
							20, "");
							Message message = new Message();
							if (actionItems.size() != 0) {
								
								actionItems = tempActionItems;
								message.what = Constant.REFRESH;
							}
							handler.sendMessage(message);

						} catch (Exception e) {
							
						}
						runOnUiThread(new Runnable() {
							public void run() {
								actionItemListView.onRefreshComplete();
							}
						});
					}
				}).start();
			}	
		});    	
    	// A first page shorter than 20 means there is nothing more to page, so the footer is
    	// removed and load-more is disabled; e.g. 15 items removes it, exactly 20 keeps it.
    	if (20 > actionItems.size()){
			isFootViewRemoved = true;
			actionItemListView.removeFooterView(actionItemListView.getFootView());
		}
		actionItemListView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener(){
			public void onLoadMore(){
				if( !isFootViewRemoved){
					new Thread(new Runnable(){
						public void run(){
							try{
								// The last entry in the adapter's list is the last one shown, and
								// its creation time is the paging key for the next 10.
								String timeCreated = actionItemsAdapter.getList().get(actionItemsAdapter
										.getList().size() - 1).getTime_created();
								// Stored in the field rather than a local because the GET_MORE
								// handler case appends it later on the UI thread.
								tempActionItems = getActionItems(10, timeCreated);
								Message message = new Message();
								if ( tempActionItems.size() != 0){
									message.what = Constant.GET_MORE;
								} else {									
									message.what = Constant.NO_MORE;									
								}
								handler.sendMessage(message); 
							} catch(Exception e){
								
							}
							runOnUiThread(new Runnable(){
								public void run(){
									actionItemListView.onRefreshComplete();
								}		
							});
						}
					}).start();
				}
			}
		});
    }
    
    /**
     * The view's tags drive the action: tagSecond holds the action kind, parsed as an int, and
     * tagFirst holds what doAction posts. parseInt throws if tagSecond is not numeric.
     */
    public void applyAction(View view) {
    	
    	final View v = view;
    	// tag value 1 marks a delete action, which needs confirmation
		if(1 == Integer.parseInt( 
				v.getTag(R.id.tagSecond).toString() )){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.deleteItem)
			    .setTitle(R.string.prompt)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doAction(v);					
					}	
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
					}				
				}).create().show();
		} else{
			doAction(v);
		}
	}

	private void doAction(View view) {
		// showDialog builds pDialog through onCreateDialog on first use; handler cases 1008,
		// 1013, -2 and -1 dismiss it.
		showDialog(VALIDATING_ID);
    	
		final View v = view;
		new Thread(new Runnable(){
			public void run(){
				Message message = new Message();
				ClearvaleClient clearvaleClient = new ClearvaleClient();
				try {
					// After the post succeeds the first 20 items are reloaded so the list reflects
					// the change; an empty reload leads to CONTENT_EMPTY, which hides the list.
					clearvaleClient.doPost((v.getTag(R.id.tagFirst).toString()));
					List<ActionItem> tempActionItems = getActionItems(20, "");
					if (tempActionItems.size() != 0) {
						actionItems = tempActionItems;
						message.what = Constant.OPERATION_SUCCEED;
					} else {

						message.what = Constant.CONTENT_EMPTY;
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
    /**
     * True while the footer is detached; load-more then does nothing until a REFRESH with exactly
     * 20 items adds the footer back.
     */
    boolean isFootViewRemoved = false;
    private final int VALIDATING_ID = 1;
    /**
     * showDialog calls this only the first time an id is used and reuses the dialog after that, so
     * pDialog keeps pointing at the same instance.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch(id) {
            case VALIDATING_ID:
            	pDialog = new ProgressDialog(this);
            	pDialog.setMessage(getResources().getString
            					(R.string.operate));
            	pDialog.setIndeterminate(true);
            	pDialog.setCancelable(true);
            	dialog = pDialog;
                break;
            default:
            	dialog = null;
        }
        return dialog;
    }
    
    /**
     * Created with the activity on the main thread, so every case runs on the UI thread and may
     * touch views.
     */
    private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){ 
			case Constant.GET_MORE:	
				// Appends the page that the load-more thread stored in the field.
				actionItemsAdapter.getList().addAll(tempActionItems);
				actionItemsAdapter.notifyDataSetChanged();				
				break;
			case Constant.NO_MORE:
				Toast.makeText(ActionItemsListActivity.this, 
						R.string.noMoreActionItems, Toast.LENGTH_LONG).show();
				actionItemListView.removeFooterView(actionItemListView.getFootView());
				isFootViewRemoved = true;			
				break;
			case Constant.REFRESH:
				// A full page of 20 means more may follow, so the footer removed earlier is put
				// back.
				if ( isFootViewRemoved &&
					actionItems.size() == 20) {
					isFootViewRemoved = false;
					actionItemListView.addFooterView(actionItemListView.getFootView());
				}
				actionItemsAdapter.getList().clear();
				actionItemsAdapter.getList().addAll(actionItems);
				actionItemsAdapter.notifyDataSetChanged();
				break;	
				
			case Constant.CONNECTION_ERROR:
				// An action or a reload that fails over a shown list keeps the list.
				if (pDialog != null) {
					pDialog.dismiss();
				}
				mLoadingLayout = (LinearLayout) findViewById(
						R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				// A null adapter means no list was ever built, that is the first load failed, so
				// the empty view replaces the loading view.
				if (actionItemsAdapter == null) {
					noActionItemLayout = (LinearLayout) findViewById(
						R.id.noItemFoundView);	
					noActionItemLayout.setVisibility(View.VISIBLE);
				}
				Toast.makeText(ActionItemsListActivity.this, 
					R.string.connectionError, Toast.LENGTH_LONG).show();	
				break;
			case Constant.FAILURE:
				// An action or a reload that fails over a shown list keeps the list.
				if (pDialog != null) {
					pDialog.dismiss();
				}
				mLoadingLayout = (LinearLayout) findViewById(
						R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				if (actionItemsAdapter == null) {
					noActionItemLayout = (LinearLayout) findViewById(
						R.id.noItemFoundView);	
					noActionItemLayout.setVisibility(View.VISIBLE);
				}
				Toast.makeText(ActionItemsListActivity.this, 
					R.string.operationFail, Toast.LENGTH_LONG).show();	
				break;
			case Constant.OPERATION_SUCCEED:					
				actionItemsAdapter.getList().clear();
				actionItemsAdapter.getList().addAll(actionItems);
				actionItemsAdapter.notifyDataSetChanged();	
				// Only doAction sends this case, after showDialog has created pDialog.
				pDialog.dismiss();
				break;	
			case Constant.CONTENT_EMPTY:
				pDialog.dismiss();
				mMain = (LinearLayout) findViewById(R.id.actionItemMainView);
				mMain.setVisibility(View.GONE);
				noActionItemLayout = (LinearLayout) findViewById(
					R.id.noItemFoundView);	
				noActionItemLayout.setVisibility(View.VISIBLE);						
				break;
			case Constant.LOAD_DONE:
				mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
				mLoadingLayout.setVisibility(View.GONE);
				// Both a never-assigned and a zero-length result show the empty view; the
				// listeners are attached only when the list is built.
				if( null == actionItems || actionItems.size() == 0){
					noActionItemLayout = (LinearLayout) findViewById(R.id.noItemFoundView);	
					noActionItemLayout.setVisibility(View.VISIBLE);
				} else {
					mMain = (LinearLayout) findViewById(R.id.actionItemMainView);
					mMain.setVisibility(View.VISIBLE);
					setActionItemsList();
					setLoadListener();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	@Override
    protected void onRestart(){
    	new Thread(new Runnable(){
			public void run(){
				Message message = new Message();
				try {
					List<ActionItem> tempActionItems = getActionItems(
							20, "");
					// Only a list already shown is replaced; while actionItems is null or empty
					// the message keeps its default what. Errors still send CONNECTION_ERROR or
					// FAILURE, which show a toast and keep the shown list.
					if (actionItems != null && actionItems.size() != 0) {
						actionItems = tempActionItems;
						message.what = Constant.REFRESH;
					}
				}catch (ConnectionException e) {
					message.what = Constant.CONNECTION_ERROR;
				} catch (FailException e) {
					message.what = Constant.FAILURE;
				}
				
				handler.sendMessage(message);
			}
		}).start();
    	super.onRestart();
    }
}
