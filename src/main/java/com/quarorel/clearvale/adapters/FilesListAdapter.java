/*
 * Shows folders and files in file_item rows and reuses rows through ViewHolder tags. The type
 * field decides the row. Folders get the folder icon and hide the owner line. The types "file",
 * "external_content" and "embedded" show the owner line. Among those, image MIME types get a
 * thumbnail downloaded from the server, and other MIME types get a default icon chosen by type.
 * The updated-time line is hidden when time_updated is "0", and a folder's name height is adjusted
 * to match. getItemId maps folder ids to numbers and falls back to 0 for everything else.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class FilesListAdapter extends BaseAdapter {
	private Bitmap folderIcon = null;
	private ArrayList<File> fileList = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ImageDownloader imageDownloader;
	
	public FilesListAdapter(Context context, ArrayList<File> filesList) {
		super();
		this.fileList = filesList;
		this.mContext = context;
		mInflater = LayoutInflater.from(mContext);
		imageDownloader = new ImageDownloader(mContext, R.drawable.icon_application);
	}

	@Override
	public int getCount() {
		return fileList != null ? fileList.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return fileList != null && fileList.size() > 0
				&& index >= 0 && index < fileList.size() ? fileList.get(index)
				: null;
	}

	// Folders map to their numeric id, with -1 for "all" and -2 for "uncat"; everything else is 0
	@Override
	public long getItemId(int index) {
		// Worked values: a folder with id "42" gives 42, id "all" gives -1, and any file gives 0.
		// Any other non-numeric folder id makes Integer.valueOf throw NumberFormatException.
		return fileList != null && fileList.size() > 0
				&& index >= 0 && index < fileList.size()
				&& "folder".equalsIgnoreCase(fileList.get(index).getType()) ? 
						("all".equalsIgnoreCase(fileList.get(index).getId()) ? -1 :
						("uncat".equalsIgnoreCase(fileList.get(index).getId()) ? -2 : Integer.valueOf(fileList.get(index).getId()))) : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view == null) {
			view = mInflater.inflate(R.layout.file_item, null);
			holder = new ViewHolder();
			holder.fileIcon = (ImageView) view.findViewById(R.id.fileIcon);
			holder.ownerName = (TextView) view.findViewById(R.id.fileOwner);
			holder.fileName = (TextView) view.findViewById(R.id.fileName);
			holder.updatedTime = (TextView) view.findViewById(R.id.fileUpdateTime);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		String type = fileList.get(position).getType();
		// The folder bitmap is decoded once and kept for later calls, where it serves as the
		// starting value of icon.
		if (folderIcon == null) {
			folderIcon = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.icon_folder);
		}
		Bitmap icon = folderIcon;
		if ("folder".equalsIgnoreCase(type)) {
			holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.icon_folder));
			holder.ownerName.setVisibility(View.GONE);
		} else if (("file".equalsIgnoreCase(type)) 
				|| ("external_content".equalsIgnoreCase(type))
				|| ("embedded".equalsIgnoreCase(type))) {
			
			String mimeType = fileList.get(position).getMime_type();
			// A null MIME type skips the thumbnail and is passed to the default-icon lookup as
			// null.
			if (mimeType != null && mimeType.startsWith("image/")) {
				String url = CVUtil.getCurrentNetworkURL(mContext);
				String token = CVUtil.getCurrentUserToken(mContext);
				String op = "mobile.download_file";
				ClearvaleClient client = new ClearvaleClient(url, op, mContext);
				client.addParameter(new BasicNameValuePair("document_id",
						fileList.get(position).getId()));
				client.setAuthToken(token);
			    // The thumbnail URL is the client's root URL followed by "/dl/file/", the file id
			    // and "/icon". For id "17" that gives root + "/dl/file/17/icon".
			    url = client.getRootURL().append("/dl/file/").append(fileList.get(position).getId()).append("/icon").toString();
				
				imageDownloader.download(url, holder.fileIcon);
			} else {					
				icon = CVUtil.getDefaultIconByFileType(mContext, mimeType);
				holder.fileIcon.setImageBitmap(icon);
			}
			// The owner line is made visible again here, because a recycled row may come from a
			// folder row that hid it.
			holder.ownerName.setVisibility(View.VISIBLE);
			holder.ownerName.setText(mContext.getResources().getString(R.string.owner) + " " + fileList.get(position).getOwner_name());
		}
		holder.fileName.setText(fileList.get(position).getTitle());
		String updatedTime = fileList.get(position).getTime_updated();

		// An update time of "0" hides the time line. A folder name then takes the row's full
		// height (MATCH_PARENT) and returns to WRAP_CONTENT when a time is shown, so recycled
		// folder rows always get one of the two settings.
		if ("0".equalsIgnoreCase(updatedTime)) {
			holder.updatedTime.setVisibility(View.GONE);
			if ("folder".equalsIgnoreCase(type)) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				holder.fileName.setLayoutParams(lp);
			}

		} else {
			holder.updatedTime.setVisibility(View.VISIBLE);
			if ("folder".equalsIgnoreCase(type)) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.fileName.setLayoutParams(lp);
			}
			// time_updated must parse as a long, or Long.valueOf throws NumberFormatException.
			holder.updatedTime.setText(mContext.getResources().getString(R.string.updated) + " "
							+ CVUtil.getFriendlyTime(Long.valueOf(updatedTime), mContext));
		}
		view.setBackgroundResource(R.drawable.list_selector);
		return view;
	}
	
	public ArrayList<File> getList() {
		return fileList;
	}
	
	static class ViewHolder {
		ImageView fileIcon;
		TextView fileName;
		TextView ownerName;
		TextView updatedTime;
	}

}
