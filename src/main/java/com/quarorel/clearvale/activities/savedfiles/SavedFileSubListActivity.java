/*
 * Shows one level of the saved-files folder tree: the rows whose parent id matches the "parentId"
 * extra, under a header titled with the "parent" extra. onCreate parses the stored path text into
 * row maps for every folder and file (initData), filters this level's rows into tmpSavedFileList,
 * then binds that list to the ListView. Tapping a folder starts another instance of this same
 * activity for that folder, and tapping a file opens it and records the view time. The header
 * button swaps between a normal adapter and an edit adapter, and doDelete, given a file id through
 * a view tag, removes the file on the server, on disk, in the database and from the list.
 */
package com.quarorel.clearvale.activities.savedfiles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.adapters.SavedFileListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class SavedFileSubListActivity extends Activity {
	/**
	 * Header title of the level shown, taken from the launching intent.
	 */
	private String parent;
	/**
	 * Folder id of the level shown; rows are kept only when their parentId equals it, ignoring
	 * case.
	 */
	private String parentId;
    private Button rightButton;
    private ListView savedFileListView;
    private SavedFileListAdapter savedFileListAdapter;
    /**
     * Every folder and file row parsed from the stored path text, across all levels; only a
     * filtered subset is shown.
     */
    private ArrayList<HashMap<String, Object>> savedFileList = new ArrayList<HashMap<String, Object>>();
    /**
     * Rows of this level that both adapters display; doDelete removes from it and then notifies
     * the adapter.
     */
    private ArrayList<HashMap<String, Object>> tmpSavedFileList = new ArrayList<HashMap<String, Object>>();
    private SavedFileDAO savedFileDAO = new SavedFileDAO(this);
    /**
     * True while the edit adapter is bound; doNext flips it after swapping adapters.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A custom title must be requested before setContentView; the title layout itself is
        // installed later with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.saved_file_sub_list);
        
        savedFileListView = (ListView) this.findViewById(R.id.savedFileList);
        
        parent = this.getIntent().getStringExtra("parent");
        parentId = this.getIntent().getStringExtra("parentId");
        
        // initData must run before the filter loop below, which reads savedFileList.
        initData();
        
        for (HashMap<String,Object> map : savedFileList) {
			// Keeps this level's rows. A folder is added once per stored path that passes through
			// it, so a folder is skipped when one with the same name, ignoring case, is already
			// kept; files are always added.
			if (parentId.equalsIgnoreCase(map.get("parentId").toString())) {
				if (!isExist(map) || "file".equalsIgnoreCase(map.get("type").toString())) {
					tmpSavedFileList.add(map);
				}
			}
		}        
        
        setSavedFileData();
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        setHeader();
    }
    
    /**
     * Each stored line is one path whose segments are split on a pipe followed by a tab. A segment
     * with an underscore is a folder written as id_name, and any other segment is a numeric
     * saved-file id. Each non-root segment takes its parent from the segment before it, so a line
     * must start with the root folder. Example: "1_root|\t5_Docs|\t42" gives folder Docs with
     * parentId 1 and parent root, then file 42 with parentId 5 and parent Docs, if the DAO finds
     * record 42.
     */
    private void initData() {
        if (CVUtil.getSavedFileInfo(this) != null) {
         	// With no stored info both lists stay empty and the screen shows no rows.
         	String[] allPaths = CVUtil.getSavedFileInfo(this).split("\n");
         	for (String s : allPaths) {
        		String[] paths = s.split("\\|\t");		
        		for (int i = 0; i < paths.length; i++) {
        			HashMap<String, Object> map = new HashMap<String, Object>();
        			// Only the first underscore splits id from name, so a name may contain
        			// underscores; the root folder gets no row of its own.
        			if (paths[i].indexOf("_") != -1) { // folder
        				if (!"root".equalsIgnoreCase(paths[i].substring(paths[i].indexOf("_") + 1))) {
        					map.put("type", "folder");
        					map.put("folderId", paths[i].substring(0, paths[i].indexOf("_")));
        					map.put("folderName", paths[i].substring(paths[i].indexOf("_") + 1));
                    		map.put("parentId", paths[i - 1].substring(0, paths[i - 1].indexOf("_")));
                    		map.put("parent", paths[i - 1].substring(paths[i - 1].indexOf("_") + 1));
                    		savedFileList.add(map);  					
        				}
        			} else { // file
        				// The segment must parse as an int; ids with no local record are skipped.
        				SavedFile savedFile = savedFileDAO.getSavedFile(Integer.parseInt(paths[i]));
        				if (savedFile != null) {
                    		map.put("type", "file");
                    		map.put("parent", paths[i - 1].substring(paths[i - 1].indexOf("_") + 1));
                    		map.put("parentId", paths[i - 1].substring(0, paths[i - 1].indexOf("_")));
                    		map.put("title", savedFile.title);
                			map.put("updatedDate",CVUtil.formatSavedFileTime(savedFile.filectime));
                			map.put("version", "[v" + savedFile.version + "]");
                			map.put("ownerName", "[" + CVUtil.decodeEntities(savedFile.ownername) + "]");
                			// Shown as size divided by 1024 with a KB suffix, e.g. 2048 gives
                			// [2KB].
                			map.put("size", "[" + savedFile.size/1024 + "KB]");
                			// Read back later as an Integer in doDelete and parsed from its string
                			// form on click.
                			map.put("fileId", savedFile.fileId);
                			map.put("dump", BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_clickable));
                			map.put("mimetype", savedFile.mimetype);
                			savedFileList.add(map);    						
        				}
        			}
        		}
        	}
        }   	
    }  
     
    /**
     * Binds the normal adapter over tmpSavedFileList. A click on a file row opens it by id, and a
     * click on a folder row pushes a new instance of this activity with folderId as parentId and
     * folderName as header.
     */
    private void setSavedFileData() {
    	savedFileListAdapter = new SavedFileListAdapter(this, tmpSavedFileList, savedFileListView);
    	savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			HashMap<String, Object> tmpMap = (HashMap<String, Object>)savedFileListAdapter.getItem(position);
    			if ("file".equalsIgnoreCase(tmpMap.get("type").toString())) {
    				viewFile(Integer.parseInt(tmpMap.get("fileId").toString()));
    			} else {
    				Intent intent = new Intent(SavedFileSubListActivity.this, SavedFileSubListActivity.class);
    				intent.putExtra("parentId", tmpMap.get("folderId").toString());
    				intent.putExtra("parent", tmpMap.get("folderName").toString());
    				SavedFileSubListActivity.this.startActivity(intent);
    				SavedFileSubListActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
    			}
    		}
    	});
    	savedFileListView.setAdapter(savedFileListAdapter);    
    }    
  
    /**
     * Titles the header with the parent name and shows the right button labelled Edit, which
     * doNext toggles.
     */
    private void setHeader() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(parent);
        
        rightButton = (Button)findViewById(R.id.buttonHeaderRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(this.getResources().getString(R.string.buttonEdit));
    }
    
    /**
     * Handler for the header's right button: in edit mode it rebinds the normal adapter and
     * relabels the button Edit, otherwise it binds the edit adapter and relabels it Done.
     */
    public void doNext(View v) {
    	if (editMode) {
    		rightButton.setText(R.string.buttonEdit);
    		setSavedFileData();  
    		editMode = false;
    	} else {
    		rightButton.setText(R.string.buttonDone);
    		editFiles();
    		editMode = true;
    	}
    }
    
    /**
     * Binds the adapter built with the edit flag over the same row list, and replaces the click
     * listener with one that ignores taps so rows are not opened while editing.
     */
    public void editFiles() {
    	savedFileListAdapter = new SavedFileListAdapter(this, tmpSavedFileList, savedFileListView, true);
    	savedFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
    		}
    	});
    	savedFileListView.setAdapter(savedFileListAdapter);  
    }
    
    /**
     * The tapped view carries the file id under R.id.tagFirst. The server is asked first, and only
     * when it returns a report are the stored path text, the file on disk, the database record and
     * the list row updated, in that order, so a failed request changes nothing locally. An id with
     * no local record does nothing.
     */
    public void doDelete(View view) {
    	int fileId = Integer.valueOf(view.getTag(R.id.tagFirst).toString());
    	SavedFile file = savedFileDAO.getSavedFile(fileId);    	
		 try {
			 SavedFilesReport report = null;
			 if (file != null) {
				 report = savedFileDAO.reportSavedFiles(fileId + Constant.SAVED_FILE_DELETE);				 
				 // A reply with a failure status gives no report.
				 if (report == null) {
					 throw new FailException();
				 }
				 CVUtil.setSavedFileInfo(this, report);
				 deleteLocalSavedFile(file);
				 savedFileDAO.deleteSavedFile(file);
				 // Removes only the first file row with this id, then refreshes the adapter over
				 // the same list.
				 for (int i = 0; i < tmpSavedFileList.size(); i++) {
					 HashMap<String,Object> map = tmpSavedFileList.get(i);
					 if ("file".equalsIgnoreCase(map.get("type").toString()) 
							 && ((Integer)map.get("fileId")).equals(fileId)) {
						 tmpSavedFileList.remove(i);
						 break;
					 }
				 }
				 savedFileListAdapter.notifyDataSetChanged();				 
			 }    			    		
		 } catch (ConnectionException e) {
			// Errors are posted to the handler, which shows a long toast.
			sendMsg(Constant.CONNECTION_ERROR);
		 } catch (FailException e) {
			sendMsg(Constant.FAILURE);
		 } 	       
    }   
    
    /**
     * Opens the file in FileOpenActivity by its stored path and mime type, then stores the view
     * time in whole seconds, e.g. 1,700,000,000,999 ms becomes 1,700,000,000.
     */
    public void viewFile(int fileId) {
    	SavedFile file = savedFileDAO.getSavedFile(fileId);
    	Intent intent = new Intent();
        intent.setClass(this, FileOpenActivity.class);
        intent.putExtra("file", file.path);
        intent.putExtra("fileMimeType", file.mimetype);
        this.startActivity(intent);
        Calendar now = Calendar.getInstance();
        file.dateViewed = now.getTime().getTime()/1000;
        savedFileDAO.updateSavedFileViewTime(file);
    }
    
    /**
     * True only when map is a folder and a folder of the same name, ignoring case, is already in
     * tmpSavedFileList; a file row always gives false.
     */
    private boolean isExist(HashMap<String, Object> map) {
    	for (HashMap<String, Object> tmpMap : tmpSavedFileList) {
    		if ("folder".equalsIgnoreCase(map.get("type").toString()) 
    				&& "folder".equalsIgnoreCase(tmpMap.get("type").toString())
    				&& tmpMap.get("folderName").toString().equalsIgnoreCase(map.get("folderName").toString())) {
    			return true;
    		}
    	}    	
    	return false;
    }
    
    private void handleException(int errorMsgId) {
    	Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Turns message codes into error toasts; codes other than the two listed are ignored.
     */
    private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
           switch (msg.what) {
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
     * Removes the copy at the record's path if it exists.
     */
    private void deleteLocalSavedFile(SavedFile localSavedFile) {
    	File file = new File(localSavedFile.path);
    	if (file.exists()) file.delete();
    } 
    
    /**
     * Queues the code on the handler instead of showing the toast directly.
     */
    private void sendMsg(int flag) {
        Message msg = handler.obtainMessage();    
        msg.what = flag;    
        handler.sendMessage(msg);         
    }
}
