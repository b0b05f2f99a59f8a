/*
 * Shows the user's saved offline files inside a tab activity that hosts a single list activity;
 * three radio buttons choose which set that list shows, and a header button switches it between
 * viewing and editing. The update action collects the listed file ids and asks the server for
 * their latest info through FileDAO. Each file whose server version is higher is then downloaded
 * into a per-network, per-file directory, its database record is rewritten, and the old copy is
 * deleted if its path changed. All of this runs synchronously inside the click handler.
 * currentTabId is shared by onCheckedChanged and refresh, so a refresh reloads the set the user
 * last picked.
 */
package com.quarorel.clearvale.activities.savedfiles;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class PSavedFilesActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener  {
    
    /**
     * Assigned in setupIntent, which adds exactly one tab to it.
     */
    private TabHost tabHost;
    /**
     * Assigned in setHeader; doNext changes its text, so it must not be clicked before onCreate
     * finishes.
     */
    private Button rightButton;
    /**
     * True while the header button reads Done; doNext flips it on every click.
     */
    private boolean editMode = false;
    private Intent addedFilesIntent;
    /**
     * Last checked radio button id; starts on added files to match the initial list.
     */
    private int currentTabId = R.id.savedFilesAddedFiles;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Custom title must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.psaved_files_main);
        
        // Finds the radio buttons by id, so it has to come after setContentView.
        setupIntent();

        // A missing preference counts as offline, which hides the update button.
        boolean isOnline = getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE)
			.getBoolean("NETWORK_ONLINE", false);
        if(!isOnline){
        	((Button)findViewById(R.id.savedFilesUpdate)).setVisibility(View.INVISIBLE);
        }
        
        // setHeader looks up views in the header layout, so this must run first.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        setHeader();
    }
    

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The current tab is the list activity added in setupIntent.
        PSavedFileListActivity currentActivity = (PSavedFileListActivity) getCurrentActivity();
        // The listener also fires on the button being unchecked; acting only on the checked one
        // loads exactly one set per switch.
        if(isChecked ==  true) {
            int id = buttonView.getId();
            switch (id) {
            case R.id.savedFilesAddedFiles: 
                currentTabId = R.id.savedFilesAddedFiles;
                currentActivity.setAddedFiles();
                break;
            case R.id.savedFilesUpdatedFiles:
                currentTabId = R.id.savedFilesUpdatedFiles;
                currentActivity.setUpdatedFiles();
                break;
            case R.id.savedFilesViewedFiles:
                currentTabId = R.id.savedFilesViewedFiles;
                currentActivity.setViewedFiles();
                break;
            default:
                break;
            }
        }
    }
    

    public void doNext(View v) {
        PSavedFileListActivity currentActivity = (PSavedFileListActivity) getCurrentActivity();
        if (editMode) {
            rightButton.setText(R.string.buttonEdit);
            editMode = false;
            // An empty or null list skips the mode switch, but the flag and text still flip,
            // keeping the two in step.
            if (currentActivity.fileList != null && currentActivity.fileList.size() > 0) {
                currentActivity.viewFiles();    
            }
        } else {
            rightButton.setText(R.string.buttonDone);
            if (currentActivity.fileList != null && currentActivity.fileList.size() > 0) {
                currentActivity.editFiles();    
            }
            editMode = true;
        }
    }
    
    public void updateFiles(View view) {
        PSavedFileListActivity savedFileListActivity = (PSavedFileListActivity) getCurrentActivity();
        ArrayList<SavedFile> fileList = savedFileListActivity.fileList;
        
        // An empty list shows the no-file message and skips the server call; refresh still runs.
        if (fileList.size() > 0) {
            int[] ids = new int[fileList.size()];
            for (int i=0; i<fileList.size(); i++) {
                ids[i] = fileList.get(i).fileId;
            }
           
            FileDAO fileDAO = new FileDAO(this);

            ArrayList<SavedFile> toBeUpdatedFileList = new ArrayList<SavedFile>();
            try {
                // One request fetches info for all ids at once.
                ArrayList<SavedFile> latestFileList = fileDAO.getFilesInfo(ids, 
                        CVUtil.getCurrentNetworkURL(this), CVUtil.getCurrentUserToken(this));

                HashMap<Integer, SavedFile> latestFileMap = new HashMap<Integer, SavedFile>();
                HashMap<Integer, SavedFile> originalFileMap = new HashMap<Integer, SavedFile>();

                // Keyed by file id; a repeated id keeps the last entry.
                for (SavedFile file: latestFileList) {
                    latestFileMap.put(file.fileId, file);
                }

                for (SavedFile file: fileList) {
                    SavedFile newFile = latestFileMap.get(file.fileId);
                    // the file is changed
                    if (newFile != null && file.version < newFile.version) {
                        toBeUpdatedFileList.add(newFile);
                        // Keeps the old record so updateFile can find the previous path for
                        // deletion.
                        originalFileMap.put(file.fileId, file);
                    }
                }

                updateFiles(toBeUpdatedFileList, originalFileMap);
                // Shown after the loop whether or not each download succeeded.
                Toast.makeText(PSavedFilesActivity.this,
                        R.string.filesUpToDate, Toast.LENGTH_LONG).show();
            	} catch (ConnectionException e) {
                   Toast.makeText(PSavedFilesActivity.this, R.string.connectionError,
                           Toast.LENGTH_LONG).show();
               } catch (FailException e) {
                   Toast.makeText(PSavedFilesActivity.this, R.string.operationFail,
                           Toast.LENGTH_LONG).show();
               }
        } else {
            Toast.makeText(PSavedFilesActivity.this,
                    R.string.noFileFound, Toast.LENGTH_LONG).show();    
        }

        // Reloads the list for the selected tab so new versions and paths appear.
        refresh();
    }


    private void updateFiles(ArrayList<SavedFile> newFileList,
            HashMap<Integer, SavedFile> originalFileList) {
        for (SavedFile file: newFileList) {
            updateFile(file, originalFileList.get(file.fileId));
        }
    }

    private void updateFile(SavedFile newFile, SavedFile oriFile) {
        // Stamps the current network and user on the record before it is saved.
        newFile.siteId = Integer.valueOf(CVUtil.getCurrentNetworkId(this));
        newFile.userId = Integer.valueOf(CVUtil.getCurrentUserId(this));
        // download file; when it fails, the saved file and its record stay as they were
        if (!downloadFile(newFile)) {
            return;
        }
        // update DB
        updateDatabase(newFile);
        
        // Compared case-insensitively: old ".../12/a.pdf" and new ".../12/b.pdf" deletes a.pdf,
        // while an equal path means the download overwrote the file in place.
        if (newFile.path != null && !newFile.path.equalsIgnoreCase(oriFile.path)) {
            // delete original file
            deleteOriFile(oriFile);
        }
    }
    
    private void deleteOriFile(SavedFile oriFile) {
        File file = new File(oriFile.path);
        if (file.exists()) {
            file.delete();    
        }
    }
    
    private void refresh() {
        PSavedFileListActivity currentActivity = (PSavedFileListActivity) getCurrentActivity();
        switch (currentTabId) {
        case R.id.savedFilesAddedFiles: 
            currentActivity.setAddedFiles();
            break;
        case R.id.savedFilesUpdatedFiles:
            currentActivity.setUpdatedFiles();
            break;
        case R.id.savedFilesViewedFiles:
            currentActivity.setViewedFiles();
            break;
        default:
            break;
        }
    }


    private void updateDatabase(SavedFile newFile) {
        SavedFileDAO savedFileDAO = new SavedFileDAO(this);
        savedFileDAO.updateSavedFile(newFile);
    }

    private boolean downloadFile(SavedFile newFile) {
        String fileId = String.valueOf(newFile.fileId);
        String url = CVUtil.getCurrentNetworkURL(this);
        String authToken = CVUtil.getCurrentUserToken(this);
        String method = "mobile.download_file";

        ClearvaleClient cvClient = new ClearvaleClient(url, method, this);
        cvClient.addParameter(new BasicNameValuePair("document_id", fileId));
        cvClient.setAuthToken(authToken);

        // The request URL is the client's base URL plus a document_id pair; cvClient is used here
        // only to build that URL.
        url = cvClient.getBaseURL().append("&document_id=").append(fileId).toString();

        return downloadFileFromURL(url, newFile);
    }
    
    /**
     * Returns true only when the whole file was written.
     */
    private boolean downloadFileFromURL(String fileURL, SavedFile newFile) {
        boolean downloaded = false;
        DefaultHttpClient httpClient = null;
        FileOutputStream fos = null;
        try {
        	
        	// Fallback name kept when no attachment filename header is present.
        	String fileName = "dump";
        	
            httpClient = (DefaultHttpClient) ClearvaleClient.getHttpsClient();
            HttpGet httpRequest = new HttpGet(fileURL);
            HttpContext context = new BasicHttpContext();
            context.setAttribute(ClientContext.COOKIE_STORE, ClearvaleClient.getCookieStore());
            HttpResponse httpResponse = httpClient.execute(httpRequest, context);
            // Any status but 200 writes nothing and returns false.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {

                InputStream is = httpResponse.getEntity().getContent();
                Header[] responseHeaders = httpResponse.getAllHeaders();
                for(Header header : responseHeaders){
                	// For "attachment; filename=report%20q1.pdf" the name becomes "report q1.pdf";
                	// a missing filename parameter throws, and the catch returns false.
                	if("Content-Disposition".equalsIgnoreCase(header.getName())){
	                	HeaderElement[] headElements = header.getElements();
	                	if(headElements.length != 0){
		                	HeaderElement headerElement = headElements[0]; 
		                	if("attachment".equalsIgnoreCase(headerElement.getName())){
		                		fileName = headerElement.getParameterByName("filename").getValue();
		                	}
		                	// Decoding applies to the fallback too, and it turns '+' into a space.
		                	fileName = URLDecoder.decode(fileName);
	                	}
                	}
                }
                
                // Layout is APP_OFFLINE_DIR/<networkId>/<fileId>, so each file id has its own
                // folder.
                String newFileDirPath = Constant.APP_OFFLINE_DIR + File.separator +
                		CVUtil.getCurrentNetworkId(this) + File.separator + String.valueOf(newFile.fileId);
                File newFileDir = new File(newFileDirPath);
                if(!newFileDir.exists()){
                	newFileDir.mkdirs();
                }
                String fileFullPath = newFileDirPath + File.separator + fileName;
                File targetFile = new File(fileFullPath);
                // Rejects any name that would place the file outside that folder, e.g. "../x" or
                // "a/b.pdf", whose canonical parent is not the folder; the IOException makes the
                // method return false.
                if (!targetFile.getCanonicalFile().getParentFile().equals(newFileDir.getCanonicalFile())) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                // Path is set before writing, so a failed write leaves it changed, but updateFile
                // then returns without saving the record.
                newFile.path = fileFullPath;
                fos = new FileOutputStream(fileFullPath);
                // Copies in 1024-byte chunks until read returns -1.
                byte[] buf = new byte[1024];
                int numread;
                while((numread = is.read(buf)) != -1){
                    fos.write(buf, 0, numread);
                }
                fos.close();
                // Reached only after every chunk is written and the stream closes without error.
                downloaded = true;
            }
        } catch (Exception e) {
            // Every failure ends here and is logged; updateFile then leaves the database as it is.
            e.printStackTrace();
        } finally {
            // Each download has a client of its own; shutting it down also closes the response
            // stream's connection.
            if (httpClient != null) {
                // Shutting down the connection manager releases the connection of this one-off
                // client.
                httpClient.getConnectionManager().shutdown();
            }
            try {
                if (fos != null) {
                    // Closes the stream again on the error path; after a successful close this
                    // second close is harmless.
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        return downloaded;
    }
    
    /**
     * Builds a tab with a text label from resLabel, a drawable icon from resIcon and the given
     * intent as content.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
        return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
                getResources().getDrawable(resIcon)).setContent(content);
    }
    
    private void setHeader() {
        TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
        // Header title and right button belong to the custom title layout set in onCreate.
        headerTitle.setText(getResources().getString(R.string.savedFiles));
        rightButton = (Button)findViewById(R.id.buttonHeaderRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(getResources().getString(R.string.buttonEdit));
    }
    
    /**
     * Registers this activity as the listener for all three radio buttons and hosts the list
     * activity in a single tab.
     */
    private void setupIntent() {
        RadioButton addedFiles = (RadioButton) findViewById(R.id.savedFilesAddedFiles);
        addedFiles.setOnCheckedChangeListener(this);
        
        RadioButton updatedFiles = (RadioButton) findViewById(R.id.savedFilesUpdatedFiles);
        updatedFiles.setOnCheckedChangeListener(this);

        RadioButton viewedFile = (RadioButton) findViewById(R.id.savedFilesViewedFiles);
        viewedFile.setOnCheckedChangeListener(this);

        this.tabHost = getTabHost();

        this.addedFilesIntent = new Intent(this, PSavedFileListActivity.class);
        
        // The tab tag is fixed; the shown code never looks it up.
        tabHost.addTab(buildTabSpec("savedFiles_addedFiles", R.string.activity,
                R.drawable.icon_mystreams, addedFilesIntent));
    }
}
