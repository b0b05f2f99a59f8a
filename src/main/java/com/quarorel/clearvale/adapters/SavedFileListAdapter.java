/*
 * Shows saved files and folders from a list of string-keyed maps, choosing a file or folder row
 * layout from each map's "type" value. getView inflates a fresh row and passes the same type
 * string to initElements. initElements fills views kept in shared fields: "title", "mimetype",
 * "updatedDate", "version", "ownerName" and "size" for files, or "folderName" for folders. With
 * the show flag set, file rows reveal a delete button tagged with the file id and hide the
 * savedFileClickable image. The ListView passed in is only stored and exposed through its getter
 * and setter.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SavedFileListAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater mInflater;

    /**
     * Each map needs a non-null "type" entry plus every key read for its kind; a missing key makes
     * toString throw a NullPointerException.
     */
    private ArrayList<HashMap<String, Object>> savedFileItemList = null;
    /**
     * Set only by the four-argument constructor, and it affects file rows only.
     */
    private boolean show = false;

    /**
     * These fields point at the views of the row being built and are overwritten on each getView
     * call.
     */
    private TextView savedFileName;
    private ImageView savedFileIcon;
    private TextView savedFileUpdatedDate;
    private TextView savedFileDescription;
    private TextView savedFolderName;
    private ListView savedFileListView;

    public SavedFileListAdapter(Context context, ArrayList<HashMap<String, Object>> savedFileItemList, ListView listView) {
        super();
        this.context = context;
        this.savedFileItemList = savedFileItemList;
        this.savedFileListView = listView;
        mInflater = LayoutInflater.from(context);
    }

    public SavedFileListAdapter(Context context, ArrayList<HashMap<String, Object>> savedFileItemList, ListView listView, boolean show) {
        super();
        this.context = context;
        this.savedFileItemList = savedFileItemList;
        this.savedFileListView = listView;
        mInflater = LayoutInflater.from(context);
        this.show = show;
    }

    @Override
    public int getCount() {
        // There is no null check, so the list must not be null.
        return savedFileItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return savedFileItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ListView getSavedFileListView() {
        return savedFileListView;
    }

    public void setSavedFileListView(ListView savedFileListView) {
        this.savedFileListView = savedFileListView;
    }

    public ArrayList<HashMap<String, Object>> getList() {
        return savedFileItemList;
    }

    @Override
    public View getView(int position, View savedFileItemView, ViewGroup parent) {
        // The match ignores case, so "FILE" and "File" also count as files; any other value,
        // including an unknown type, gets the folder layout.
        if("file".equalsIgnoreCase(savedFileItemList.get(position).get("type").toString())){
            savedFileItemView = mInflater.inflate(R.layout.saved_file_item, null);
        }
        else{
            savedFileItemView = mInflater.inflate(R.layout.saved_folder_item, null);
        }

        // The same type string is passed on so initElements branches the same way as the layout
        // choice; the ids it looks up exist only in the matching layout.
        initElements(savedFileItemView, position, savedFileItemList.get(position).get("type").toString());

        savedFileItemView.setBackgroundResource(R.drawable.list_selector);

        return savedFileItemView;
    }

    private void initElements(View savedFileListItemView, int position, String type) {
        if("file".equalsIgnoreCase(type)){
            savedFileIcon = (ImageView) savedFileListItemView.findViewById(R.id.savedFileIcon);
            savedFileName = (TextView) savedFileListItemView.findViewById(R.id.savedFileName);
            savedFileUpdatedDate = (TextView) savedFileListItemView.findViewById(R.id.savedFileUpdatedDate);
            savedFileDescription = (TextView) savedFileListItemView.findViewById(R.id.savedFileDescription);

            savedFileIcon.setImageBitmap(CVUtil.getDefaultIconByFileType(context, savedFileItemList.get(position).get("mimetype").toString()));
            savedFileName.setText(savedFileItemList.get(position).get("title").toString());
            // The localized label and the stored date are joined with a single space.
            savedFileUpdatedDate.setText(context.getResources().getString(R.string.updated)+" "+savedFileItemList.get(position).get("updatedDate").toString());
            // The three values are concatenated with no separator, so any spacing must already be
            // in the stored strings.
            savedFileDescription.setText(savedFileItemList.get(position).get("version").toString()
                    +savedFileItemList.get(position).get("ownerName").toString()
                    +savedFileItemList.get(position).get("size").toString());

            if(show){
                Button deleteButton = (Button) savedFileListItemView.findViewById(R.id.buttonSavedFileDelete);
                // The tag is stored under the R.id.tagFirst key, not as the default tag, so a
                // handler must read it with getTag(R.id.tagFirst); the value is the file id as a
                // String.
                deleteButton.setTag(R.id.tagFirst, savedFileItemList.get(position).get("fileId").toString());
                // When show is false nothing is changed here, so the button keeps whatever
                // visibility the layout declares.
                deleteButton.setVisibility(View.VISIBLE);
                ImageView detailButton = (ImageView) savedFileListItemView.findViewById(R.id.savedFileClickable);
                detailButton.setVisibility(View.GONE);
            }
        }
        else{
            savedFolderName = (TextView) savedFileListItemView.findViewById(R.id.savedFolderName);
            savedFolderName.setText(savedFileItemList.get(position).get("folderName").toString());
        }
    }
}
