/*
 * Searches the locally saved files by a typed key and lists the matches. searchMember queries the
 * DAO, turns each SavedFile into a row map and posts LOAD_DONE; the handler then shows either the
 * list or the empty view, creating the adapter on the first non-empty result and otherwise just
 * notifying it. fileList and savedFileList are filled in the same order, so a row position picks
 * the matching SavedFile when a row is opened. A search starts from the Enter key or from a view
 * that calls searchMember, and touching the drawable at the right of the text box clears the text.
 */
package com.quarorel.clearvale.activities.savedfiles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.adapters.SavedFileListAdapter;
import com.quarorel.clearvale.listeners.RightDrawableOnTouchListener;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SavedFilesSearchActivity extends Activity {
	private ListView savedFileListView;
	private SavedFileListAdapter savedFileListAdapter;
	private EditText editText;
	private SavedFileDAO savedFileDAO;
	private LinearLayout noSavedFileLayout;
	/**
	 * Row maps shown by the adapter; the same list object is cleared and refilled on each search,
	 * so an existing adapter keeps pointing at it.
	 */
	private ArrayList<HashMap<String, Object>> savedFileList = new ArrayList<HashMap<String, Object>>();	
	/**
	 * SavedFile records of the latest search, parallel to savedFileList by index.
	 */
	private ArrayList<SavedFile> fileList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.member_search);
		savedFileListView = (ListView) findViewById(R.id.searchResultList);
		// The list stays hidden until a search returns rows.
		savedFileListView.setVisibility(View.GONE);
		noSavedFileLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
		savedFileDAO = new SavedFileDAO(this);
		editText = (EditText) findViewById(R.id.searchEditText);
		// A touch on the right-side drawable has its action rewritten to cancel, then clears the
		// text and returns true to report it handled.
		editText.setOnTouchListener(new RightDrawableOnTouchListener(editText) {
			@Override
			public boolean onDrawableTouch(final MotionEvent event) {
				event.setAction(MotionEvent.ACTION_CANCEL);
				return onClickClean(editText);
			}
		});
	}

    private boolean onClickClean(View view) {
    	editText.setText("");
    	return true;
    }

	/**
	 * Called from a view, or with null from onKeyUp.
	 */
	public void searchMember(View view) {
		savedFileList.clear();
		
		String searchKey = editText.getText().toString();
		// Queries by the typed key with "time_created" as the second argument; an empty key is
		// passed as is.
		fileList = savedFileDAO.getSavedFiles(searchKey, "time_created");
		
		for (SavedFile file : fileList) {
			HashMap<String, Object> fileMap = new HashMap<String, Object>();
			fileMap.put("type", "file");
			fileMap.put("title", file.title);
			fileMap.put("updatedDate",CVUtil.formatSavedFileTime(file.filectime));
			fileMap.put("version", "[v" + file.version + "]");
			fileMap.put("ownerName", "[" + CVUtil.decodeEntities(file.ownername) + "]");
			// Same row fields as the folder screen; size is divided by 1024 for the KB label.
			fileMap.put("size", "[" + file.size/1024 + "KB]");
			fileMap.put("fileId", file.fileId);
			fileMap.put("dump", BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_clickable));
			fileMap.put("mimetype", file.mimetype);
			savedFileList.add(fileMap);
		}
		
		// The list is updated through the handler's LOAD_DONE case, which also handles an empty
		// result.
		sendMsg(Constant.LOAD_DONE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isSuccess = true;
		if (KeyEvent.ACTION_UP == event.getAction()) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER:
				searchMember(null);
				break;
			default:
				isSuccess = super.onKeyUp(keyCode, event);
				break;
			}
		} else {
			isSuccess = super.onKeyUp(keyCode, event);
		}
		return isSuccess;
	}
	
	private void setSavedFileData() {
		savedFileListAdapter = new SavedFileListAdapter(this, savedFileList, savedFileListView);
		savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
    			viewFile(position);
			}
		});
		savedFileListView.setAdapter(savedFileListAdapter);    
	}
	
	/**
	 * position comes from the adapter and is used directly on fileList, which relies on both lists
	 * sharing order. The view time is stored in whole seconds after FileOpenActivity is started.
	 */
	private void viewFile(int position) {
		SavedFile file = fileList.get(position);
    	Intent intent = new Intent();
        intent.setClass(this, FileOpenActivity.class);
        intent.putExtra("file", file.path);
        intent.putExtra("fileMimeType", file.mimetype);
        this.startActivity(intent);
        Calendar now = Calendar.getInstance();
		file.dateViewed = (now.getTime().getTime())/1000;
		savedFileDAO.updateSavedFileViewTime(file);
	}   
    
    private void handleException(int errorMsgId) {
    	Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
    }
    
    /**
     * LOAD_DONE swaps between the list and the empty view; the two error codes show long toasts.
     */
    private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
           switch (msg.what) {
        		case Constant.LOAD_DONE:
        			if (savedFileList == null || savedFileList.size()==0) {
        				savedFileListView.setVisibility(View.GONE);
        				noSavedFileLayout.setVisibility(View.VISIBLE);
        			} else {
        				savedFileListView.setVisibility(View.VISIBLE);
        				noSavedFileLayout.setVisibility(View.GONE);
        				// The adapter is made once; later searches reuse it because savedFileList
        				// stays the same list object.
        				if(savedFileListAdapter != null){
        					savedFileListAdapter.notifyDataSetChanged();
        				}else{
        					setSavedFileData();
        				}
        			}
        			break;             	
	        	case Constant.CONNECTION_ERROR:
	        		handleException(R.string.connectionError);
	        		break;
	        	case Constant.FAILURE:
	        		handleException(R.string.operationFail);
	        		break;	
           }
       }          
    };
    
    /**
     * Queues the code for the handler instead of acting on it directly.
     */
    private void sendMsg(int flag) {
        Message msg = handler.obtainMessage();    
        msg.what = flag;    
        handler.sendMessage(msg);         
    }  
}
