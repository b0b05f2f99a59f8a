/*
 * Shows a downsampled preview of the image named by the launching intent and lets the user attach
 * a description on a separate input screen. It then uploads the file as one multipart POST on a
 * background thread. The worker reports each stage by posting integer codes through sendMsg to the
 * handler, which runs on the main thread and updates the progress bar, records a recent item or
 * closes the screen. The fields file, description, uploadFileSize and uploadCanceled are shared
 * between the two threads. A back press goes through cancelUpload, which sets the cancel flag and
 * interrupts the worker.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.mystreams.UserStatusInputActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.CommunityDAO;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;

/**
 * Previews an image file and uploads it to the server
 */
public class FileUploadActivity extends Activity implements View.OnClickListener {
	
	private ImageView imageView;
	private Button writeDesc, upload;
	/** users status input which will be passed from another activity **/
	private String description = "";
	private TextView descriptionView;
	
	private File file;
	private String shareId;
	private String title;

	private ProgressBar uploadProgressBar;
	
	// uploadFileSize: the size datat that has been uploaded, and it will update every 1024 bytes
	long uploadFileSize;
	
	private Bitmap bitmap;
	
	private HttpsURLConnection httpsUrlConnection;
	private HttpURLConnection httpUrlConnection;
	
	private Thread uploadThread;
	
	final int REQUEST_CODE_DESCRIPTION_ID = 1;
	
	/**
	 * Written on the main thread by cancelUpload and read on the upload thread, which is why it is
	 * volatile.
	 */
	private volatile boolean uploadCanceled = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_image_upload);
		imageView = (ImageView) findViewById(R.id.imageShow);
		// The extension check needs a non-null "filePath" extra; when it fails, file stays null
		// and the dialog closes the screen once OK is tapped, while the preview below is still
		// decoded.
		if(validateImageFileType(this.getIntent().getStringExtra("filePath")) == true ){
			file = new File(this.getIntent().getStringExtra("filePath"));
		}
		else{
			alert(getResources().getString(R.string.NotImageFileError));
		}
		title = this.getIntent().getStringExtra("fileName");
		shareId = this.getIntent().getStringExtra("shareId");
		
		// Prepare the bitmap for display
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		// A sample size of 4 decodes a quarter of the width and height, so a 4000x3000 photo
		// becomes a 1000x750 bitmap, one sixteenth of the pixels.
		bfOptions.inSampleSize = 4;
		bitmap = BitmapFactory.decodeFile(this.getIntent().getStringExtra("filePath"), bfOptions);
		imageView.setImageBitmap(bitmap);
		
		writeDesc = (Button) findViewById(R.id.buttonWriteDesc);
		upload    = (Button) findViewById(R.id.buttonUpload);
		writeDesc.setOnClickListener(this);
		upload.setOnClickListener(this);
		
		descriptionView = (TextView) findViewById(R.id.fileUploadDescriptionView);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonWriteDesc:
			// open a new activity for writing description
			Intent intent = new Intent(this, UserStatusInputActivity.class);
			intent.putExtra("description", this.description);
    		intent.putExtra("from", "fileUpload");
    		startActivityForResult(intent, REQUEST_CODE_DESCRIPTION_ID);
			break;
		case R.id.buttonUpload:
			uploadProgressBar = (ProgressBar) this.findViewById(R.id.uploadProgress);
			uploadProgressBar.setVisibility(View.VISIBLE);
			// Both buttons stop taking taps so no second worker or description edit starts
			// mid-upload; case 6 in the handler makes the upload button tappable again, because
			// setting a click listener re-enables clicks.
			upload.setClickable(false);
			writeDesc.setClickable(false);
			
			uploadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The network work runs here, off the main thread, and the reply is mapped
						// to a handler code: success gives 2, result code 6 gives 4 (no-permission
						// message), result code 8 gives 3 (failure message plus a recent entry),
						// anything else gives 7.
						String returnedString = uploadFile(title, description, shareId);
						if(CVUtil.isSuccess(returnedString)) {
							sendMsg(2);
						}
						else if (CVUtil.getResultCode(returnedString) == 6) {
							sendMsg(4);
						}
						else if(CVUtil.getResultCode(returnedString) == 8) {
							sendMsg(3);
						}
						else {
							sendMsg(7);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			uploadThread.start();
			break;
		default:
			break;
		}
	}
	
	public void cancelUpload() {
		if (uploadThread != null) {
			// An upload counts as unfinished until every byte of the file has been written, e.g.
			// 3072 of 4096 bytes; once uploadFileSize equals the file length, back does nothing
			// and the screen waits for the server reply.
			if (uploadFileSize != file.length()) {
				// The flag makes uploadFileUtil skip the closing boundary and the response read,
				// so it returns null. It is set before the interrupt, which the loop may see at once.
				uploadCanceled = true;
				uploadThread.interrupt();
				addToRecent();
				sendMsg(5);
			}
		}
		else {
			// With no upload started, back just closes the screen.
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_DESCRIPTION_ID:
				// The RESULT_OK reply from the input screen must carry a "data" bundle holding the
				// text under "status".
				Bundle bundle = data.getBundleExtra("data");
				description = bundle.getString("status");
				descriptionView.setText(description);
				findViewById(R.id.fileUploadDescriptionLayout).setVisibility(View.VISIBLE);
				/** displays the edit view if user wrote some description, the defalt text is write desc. **/  
				writeDesc.setText(R.string.buttonEditDesc);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Upload file to server
	 * @param title
	 * @param description
	 * @param shareId
	 * @return result
	 */
	private String uploadFile(String title, String description, String shareId) {
		String methodName = "mobile.create_document";	
		String site = CVUtil.getCurrentNetworkURL(FileUploadActivity.this);
		String authToken = CVUtil.getCurrentUserToken(FileUploadActivity.this);
		ClearvaleClient client = new ClearvaleClient(site, methodName, FileUploadActivity.this);
		// The server's "title" field gets the URI-encoded description, or the encoded default text
		// when none was written, and "desc" is sent empty.
		BasicNameValuePair nameValuePair = new BasicNameValuePair("title", validateDescription(description));
		client.addParameter(nameValuePair);
		nameValuePair = new BasicNameValuePair("share_id",shareId);
		client.addParameter(nameValuePair);
		nameValuePair = new BasicNameValuePair("desc","");
		client.addParameter(nameValuePair);
		
		client.setAuthToken(authToken);
		String site_URL = CVUtil.getCurrentSiteURL(this);
		if (site_URL.startsWith("https://")) {
			client.setSecurityMode(true);
		}
		else {
			client.setSecurityMode(true );
		}
		
		// The multipart body built by uploadFileUtil holds only the file, so the title, share id
		// and token must reach the server through this URL.
		StringBuffer url = client.getRequestUrl();
    	
		return this.uploadFileUtil(file, url.toString());
	}
	
	/**
	 *  add the current view to Recent.
	 */
	private void addToRecent() {
		CommunityDAO communityDAO = new CommunityDAO(this);
		RecentDAO recentDAO = new RecentDAO(this);
		
		RecentItem item = new RecentItem();
		item.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
		item.setUserId(Integer.parseInt(CVUtil.getCurrentUserId(this)));
		// The view date is whole seconds, e.g. a clock of 1,234,567,000 ms gives 1,234,567.
		item.setViewDate((int)(System.currentTimeMillis() / 1000l));
		// Same fallback as validateDescription, but the name is kept unencoded.
		if (description == null || "".equals(description)) {
			item.setName(getResources().getString(R.string.uploadFromAndroid));
		}
		else {
			item.setName(description);
		}
		item.setStatus(0);
		item.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
		item.setIcon("icon");
		item.setDesc("description");
		item.setUrl("url");
		item.setFilePath("filePath");
		
		// For a community space the name is fetched using the "spaceId" extra, which must parse as
		// an int; a connection or server failure shows a toast and returns before the item is
		// saved.
		if ("community".equals(getIntent().getStringExtra("space"))){
			try{
				item.setSpaceName(communityDAO.getCommunityProfile(
						Integer.parseInt(getIntent().getStringExtra("spaceId"))).getName());
			} catch (ConnectionException ce) {
				Toast.makeText(FileUploadActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
				return;
			} catch(FailException fe) {
				Toast.makeText(FileUploadActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			item.setSpaceName(CVUtil.getCurrentNetworkName(this));
		}
		// Stored under the uploads list; this runs after a cancel and after a result code 8.
		recentDAO.createRecent(item, Constant.RECENT_UPLOADS);
	}
	
	/** 
	 * displays alert dialog
	 * @param message : alert message
	 */
	private void alert(String message){       
        // The dialog cannot be dismissed, so the only way out is OK, which finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(false)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   FileUploadActivity.this.finish();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/** 
	 * check if the selected media is image or not
	 * @param mediaPath : file path
	 * @return true, if the selected media is an image
	 */
	private boolean validateImageFileType(String mediaPath){

		// Takes the text after the last dot, lowercased: "IMG_01.JPEG" gives "jpeg" and passes;
		// with no dot, lastIndexOf gives -1, so the whole lowercased path is compared.
		String end = mediaPath.substring(mediaPath.lastIndexOf(".") + 1,
				mediaPath.length()).toLowerCase();
		if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * URI-encodes the description, falling back to the default upload title when it is empty
	 */
	private String validateDescription(String description) {
		if (description == null || "".equals(description)) {
			return Uri.encode(this.getResources().getString(R.string.uploadFromAndroid));
		}
		else {
			return Uri.encode(description);
		}
	}
	
	/**
	 * upload file to server as multipart form data
	 * @param file
	 * @param RequestURL
	 * @return the server response, or null if the upload was cancelled or failed
	 */
	private String uploadFileUtil(File file, String RequestURL) {
		String result = null;
		// Parts are separated by "--" plus this boundary and the body ends with "--", the boundary
		// and "--"; a random UUID makes a clash with the file bytes unlikely.
		String BOUNDARY = UUID.randomUUID().toString();
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data";
		URL url;
		try {
			url = new URL(RequestURL);
			if (CVUtil.getCurrentSiteURL(this).startsWith("https://")) {
				httpsUrlConnection = (HttpsURLConnection) url.openConnection();
				httpsUrlConnection.setReadTimeout(Constant.TIME_OUT);
				httpsUrlConnection.setConnectTimeout(Constant.TIME_OUT);
				httpsUrlConnection.setDoInput(true);
				httpsUrlConnection.setDoOutput(true);
				httpsUrlConnection.setUseCaches(false);
				httpsUrlConnection.setRequestMethod("POST");
				httpsUrlConnection.setRequestProperty("Charset", "utf-8");
				httpsUrlConnection.setRequestProperty("connection", "keep-alive");
				httpsUrlConnection.setRequestProperty("Content-Type",
						CONTENT_TYPE + ";boundary=" + BOUNDARY);
			}
			else {
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setReadTimeout(Constant.TIME_OUT);
				httpUrlConnection.setConnectTimeout(Constant.TIME_OUT);
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Charset", "utf-8");
				httpUrlConnection.setRequestProperty("connection", "keep-alive");
				httpUrlConnection.setRequestProperty("Content-Type",
						CONTENT_TYPE + ";boundary=" + BOUNDARY);
			}
			
			// When file is null no body is written and the method returns null.
			if (file != null) {
				DataOutputStream dos ;
				if (CVUtil.getCurrentSiteURL(this).startsWith("https://")) {
					dos = new DataOutputStream(httpsUrlConnection.getOutputStream());
				}
				else {
					dos = new DataOutputStream(httpUrlConnection.getOutputStream());
				}
				StringBuffer sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				// The server receives the file under the form field "img" with its own file name;
				// the blank line below ends the part header before the raw bytes.
				sb.append("Content-Disposition: form-data; name=\"img\"; filename=\"" + file.getName() + "\""
						+ LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=utf-8" + LINE_END);
				sb.append(LINE_END);
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				// Reset per upload and advanced after each chunk so handler case 1 can show it,
				// e.g. a 2500-byte file reports 1024, 2048, then 2500.
				uploadFileSize = 0;
				
				sendMsg(0);
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
					uploadFileSize += len;
					sendMsg(1);
					// Thread.interrupted clears the interrupt status as it checks it, so the loop
					// ends at most one chunk after cancelUpload.
					if (Thread.interrupted()) {
						break;
					}
				}
				if (uploadCanceled == false) {
					is.close();
					// The CRLF ends the file part before the closing boundary line.
					dos.write(LINE_END.getBytes());
					byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
					dos.write(end_data);
					dos.flush();
					
					// Posted once the body is flushed but before the reply is read, turning the
					// upload button into Done.
					sendMsg(6);
					
					InputStream input ;
					if (CVUtil.getCurrentSiteURL(this).startsWith("https://")) {
						input = httpsUrlConnection.getInputStream();
					}
					else {
						input = httpUrlConnection.getInputStream();
					}
					StringBuffer buffer = new StringBuffer();
					int ss;
					// The reply is read one byte at a time, each byte appended as one char, until
					// the end of the stream.
					while ((ss = input.read()) != -1) {
						buffer.append((char) ss);
					}
					result = buffer.toString();
				}
				
			}
		} catch (IOException e) {
			// Any I/O failure, including a timeout from Constant.TIME_OUT, leaves result null.
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Each message carries only its code; posting it from the worker hands the UI work to the main
	 * thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
	/**
	 * Built during construction on the main thread with the no-argument constructor, so it is
	 * bound to the main looper and handleMessage runs there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Case 0 sets the maximum to the file length and falls through to case 1, so the
				// bar also shows zero progress at the start.
				uploadProgressBar.setMax((int)file.length());
			case 1:
				uploadProgressBar.setProgress((int)uploadFileSize);
				break;
			case 2:
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				
				bundle.putString("status", "success");
				// The value sent is bytes written over the file length, e.g. 4096 of 4096 gives
				// 1.0.
				bundle.putDouble("fileSize", (double)uploadFileSize / (double)file.length());
				intent.putExtra("data", bundle);
				FileUploadActivity.this.setResult(RESULT_OK, intent);
				imageView.setImageDrawable(null);
				finish();
				break;
			case 3:
				imageView.setImageDrawable(null);
				Toast.makeText(FileUploadActivity.this,
						R.string.uploadFailed, Toast.LENGTH_LONG).show();
				addToRecent();
				finish();
				break;
			case 4:
				imageView.setImageDrawable(null);
				Toast.makeText(FileUploadActivity.this.getApplicationContext(),
						R.string.noPermission, Toast.LENGTH_LONG).show();
				finish();
				break;
			case 5:
				imageView.setImageDrawable(null);
				finish();
				break;
			case 6:
				upload.setText(FileUploadActivity.this
						.getResources().getString(R.string.buttonDone));
				upload.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This hides the window without finishing the activity; the activity still
						// closes when the worker posts its result.
						FileUploadActivity.this.setVisible(false);
					}
				});
				break;
			case 7:
				imageView.setImageDrawable(null);
				// A failed or unsent upload (null reply) closes with a message; after a cancel, case
				// 5 has already closed the screen.
				if (!uploadCanceled) {
					Toast.makeText(FileUploadActivity.this,
							R.string.uploadFailed, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        
        // Only the first back event is handled, and it is consumed, so the default back action
        // never closes the screen directly; key repeats and other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			cancelUpload();
			ret = true;
        } else {
        	ret = super.onKeyDown(keyCode, event);
        }
        return ret;
	}

	@Override
	protected void onDestroy() {
		if (bitmap != null) {
			// Recycling frees the preview's pixel memory; the two gc calls only request a
			// collection.
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}
}
