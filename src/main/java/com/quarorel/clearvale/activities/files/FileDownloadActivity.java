/*
 * Downloads one file by id into the app temp directory with a progress bar, then hands it to
 * FileOpenActivity, and can also copy it into the offline saved-files area. onCreate reads the
 * intent extras and calls downloadFile, which builds the request URL and starts downloadThread
 * running downloadFileFromURL. That thread streams the body to disk and updates the shared fields
 * fileName, fileSize, downLoadFileSize and responseHeaders. It reports through handler codes 0, 1,
 * 2 or -1, and the handler reads those fields on the main thread. On code 2 the handler may run
 * addToSavedFile, which needs both the saved headers and the finished temp file.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class FileDownloadActivity extends Activity {

    private ProgressBar         progressBar;                    // 进度条
    /**
     * Full download URL built in downloadFile: the client's base URL followed by "&document_id="
     * and the file id.
     */
    private String              fileURL;
    /**
     * Content length of the response cast to int, used as the progress bar maximum.
     */
    private int                 fileSize;
    /**
     * Bytes written so far. It drives the progress bar and is recorded as the saved file's size.
     */
    private int                 downLoadFileSize;
    /**
     * Taken from the Content-Disposition filename parameter and cut to its last path component. It
     * names the file in both the temp and saved directories.
     */
    private String              fileName;
    private String              fileId;
    private String              fileMimeType;

    private Thread              downloadThread;
    /**
     * Set only by cancelDownload on the main thread. Both the copy loop and the handler read it.
     */
    private Boolean             downloadCanceled       = false;

    /**
     * From the "addToSavedFile" intent extra. When true, a finished download is also copied and
     * recorded as a saved file.
     */
    boolean                     addToSavedFile         = false;
    /**
     * All headers of the 200 response, kept so convertHeadersToMap can read them after the
     * download ends.
     */
    private Header[]            responseHeaders;

    /**
     * Runs on the main thread. Every message is dropped once downloadCanceled is set. Codes:
     * 0 sets the bar maximum, 1 updates progress, 2 means done and opens the file, -1 toasts the
     * "error" string from the message bundle and closes the screen.
     */
    private Handler             handler                = new Handler() {
                                                           public void handleMessage(
                                                                   Message msg) {
                                                               if (!Thread.currentThread()
                                                                       .isInterrupted()
                                                                       && !downloadCanceled) {
                                                                   switch (msg.what) {
                                                                   case 1: // 更新进度
                                                                       progressBar.setProgress(downLoadFileSize);
                                                                       break;
                                                                   case 0: // 初始化进度
                                                                       progressBar.setMax(fileSize);
                                                                       progressBar.setProgress(downLoadFileSize);
                                                                       break;
                                                                   case 2: // 下载完成
                                                                       Intent intent2 = new Intent();
                                                                       intent2.setClass(
                                                                                       FileDownloadActivity.this,
                                                                                       FileOpenActivity.class);
                                                                       intent2.putExtra(
                                                                                       "file",
                                                                                       Constant.APP_TEMP_DIR
                                                                                                       + File.separator
                                                                                                       + fileName);
                                                                       intent2.putExtra(
                                                                                       "fileMimeType",
                                                                                       fileMimeType);
                                                                       // The copy reads the temp file that was just
                                                                       // completed, so it happens before the opener is
                                                                       // launched and this screen finishes.
                                                                       if (addToSavedFile) {
                                                                           addToSavedFile();
                                                                       }

                                                                       FileDownloadActivity.this
                                                                               .startActivity(intent2);
                                                                       // RESULT_OK tells the caller the download completed.
                                                                       // A cancel sets RESULT_CANCELED instead.
                                                                       FileDownloadActivity.this
                                                                               .setResult(Activity.RESULT_OK);
                                                                       FileDownloadActivity.this.finish();
                                                                       break;
                                                                   case -1:
                                                                       Bundle data = msg.getData();
                                                                       String errorString = data.getString("error");
                                                                       Toast.makeText(
                                                                                       FileDownloadActivity.this,
                                                                                       errorString,
                                                                                       Toast.LENGTH_LONG)
                                                                               .show();
                                                                       FileDownloadActivity.this.finish();
                                                                       break;

                                                                   default:
                                                                       break;
                                                                   }
                                                               }

                                                               super.handleMessage(msg);
                                                           }

                                                       };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_download);

        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);

        // Defaults to false when the extra is missing. The message is then INVISIBLE, which keeps
        // its layout space.
        addToSavedFile = getIntent().getBooleanExtra("addToSavedFile", false);
        TextView message = (TextView) findViewById(R.id.fileAddToSavedFileMessage);
        if (addToSavedFile) {
            message.setVisibility(View.VISIBLE);
            message.setText(R.string.savedFileDownload);
        } else {
            message.setVisibility(View.INVISIBLE);
        }

        fileId = getIntent().getStringExtra("fileId");
        fileMimeType = getIntent().getStringExtra("fileMimeType");

        // The download begins as soon as the screen is created. fileId and fileMimeType must
        // already be read, because downloadFile and the handler use them.
        downloadFile();
    }

    /**
     * Cancel button callback. The flag stops the copy loop after its current chunk and makes the
     * handler drop every later message, including the code 2 the thread still sends. The result is
     * RESULT_CANCELED whether or not a download thread exists.
     */
    public void cancelDownload(View cancelButton) {
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadCanceled = true;
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * An id that is already saved only shows a toast and copies nothing. When isSavedFileAPIEnable
     * returns 0, the copy goes under an extra "new" directory and the id plus ".1" is reported
     * before the local record is written. Otherwise only the local record is written. Header
     * names are matched in any case, and the size is the count of bytes downloaded, since a
     * chunked reply has no Content-Length.
     */
    private void addToSavedFile() {
        SavedFileDAO savedFileDAO = new SavedFileDAO(this);

        // Both branches copy the temp file into a per-network, per-file directory and record a
        // SavedFile built from the response headers. They differ in directory layout and in
        // whether the server is told first.
        if (CVUtil.isSavedFileAPIEnable(this) == 0) {
            if (savedFileDAO.getSavedFile(Integer.valueOf(fileId)) != null) {
                Toast.makeText(FileDownloadActivity.this,
                        R.string.savedFileAlreadyAdded, Toast.LENGTH_LONG)
                        .show();
            } else {
                String originalFileName = Constant.APP_TEMP_DIR + java.io.File.separator + fileName;
                // Layout: APP_OFFLINE_DIR/SAVED_FILES_NEW_FOLDER/<networkId>/<fileId>, with the
                // file name added below. mkdirs creates every missing level.
                String newFileDirPath = Constant.APP_OFFLINE_DIR
                                + java.io.File.separator + Constant.SAVED_FILES_NEW_FOLDER
                                + java.io.File.separator
                                + CVUtil.getCurrentNetworkId(this)
                                + java.io.File.separator + fileId;
                java.io.File newFileDir = new java.io.File(newFileDirPath);
                if (!newFileDir.exists()) {
                    newFileDir.mkdirs();
                }
                String newFileName = newFileDirPath + java.io.File.separator + fileName;
                copyFile(originalFileName, newFileName);
                Map<String, String> headerMap = convertHeadersToMap();
                try {
                    // The server report comes before the local record. If it throws
                    // ConnectionException or FailException, the copied file stays on disk, but no
                    // SavedFile is added and no success toast appears.
                    SavedFilesReport report = savedFileDAO.reportSavedFiles(fileId + Constant.SAVED_FILE_ADD);
                    CVUtil.setSavedFileInfo(this, report);

                    SavedFile savedFile = new SavedFile();
                    savedFile.siteId = Integer.valueOf(CVUtil.getCurrentNetworkId(this));
                    savedFile.userId = Integer.valueOf(CVUtil.getCurrentUserId(this));
                    savedFile.userName = CVUtil.getCurrentUserName(this);
                    savedFile.fileId = Integer.valueOf(fileId);

                    Calendar cal = Calendar.getInstance();
                    // Timestamps are whole seconds: milliseconds divided by 1000 with truncation,
                    // so 12,999 ms becomes 12.
                    savedFile.dateAdded = cal.getTime().getTime() / 1000;
                    savedFile.dateViewed = cal.getTime().getTime() / 1000;

                    savedFile.filename = fileName;
                    // These lookups expect the response to carry Content-Type, Cv-Owner,
                    // Cv-Version, Cv-Title and Cv-Filectime. Cv-Version and Cv-Filectime must be
                    // decimal integers, and the owner and title arrive URL-encoded.
                    savedFile.mimetype = headerMap.get(HTTP.CONTENT_TYPE);
                    savedFile.ownername = URLDecoder.decode(headerMap.get("Cv-Owner"));
                    savedFile.version = Integer.valueOf(headerMap.get("Cv-Version"));
                    savedFile.title = URLDecoder.decode(headerMap.get("Cv-Title"));
                    savedFile.size = downLoadFileSize;
                    savedFile.filectime = Integer.valueOf(headerMap.get("Cv-Filectime")).intValue();
                    savedFile.path = newFileName;

                    savedFileDAO.addSavedFile(savedFile);
                    Toast.makeText(FileDownloadActivity.this,
                            R.string.addedToSavedFile, Toast.LENGTH_LONG).show();
                } catch (ConnectionException e) {
                    e.printStackTrace();
                } catch (FailException e) {
                    e.printStackTrace();
                }

            }

        } else {
            if (savedFileDAO.getSavedFile(Integer.valueOf(fileId)) != null) {
                Toast.makeText(FileDownloadActivity.this,
                        R.string.savedFileAlreadyAdded, Toast.LENGTH_LONG)
                        .show();
            } else {
                String originalFileName = Constant.APP_TEMP_DIR + java.io.File.separator + fileName;
                // Same layout as the other branch without the SAVED_FILES_NEW_FOLDER level:
                // APP_OFFLINE_DIR/<networkId>/<fileId>.
                String newFileDirPath = Constant.APP_OFFLINE_DIR
                                + java.io.File.separator
                                + CVUtil.getCurrentNetworkId(this)
                                + java.io.File.separator + fileId;
                java.io.File newFileDir = new java.io.File(newFileDirPath);
                if (!newFileDir.exists()) {
                    newFileDir.mkdirs();
                }
                String newFileName = newFileDirPath + java.io.File.separator + fileName;
                copyFile(originalFileName, newFileName);

                // No server report in this branch, so the record is written locally straight away.
                Map<String, String> headerMap = convertHeadersToMap();

                SavedFile savedFile = new SavedFile();
                savedFile.siteId = Integer.valueOf(CVUtil.getCurrentNetworkId(this));
                savedFile.userId = Integer.valueOf(CVUtil.getCurrentUserId(this));
                savedFile.userName = CVUtil.getCurrentUserName(this);
                savedFile.fileId = Integer.valueOf(fileId);

                Calendar cal = Calendar.getInstance();
                savedFile.dateAdded = cal.getTime().getTime() / 1000;
                savedFile.dateViewed = cal.getTime().getTime() / 1000;

                savedFile.filename = fileName;
                savedFile.mimetype = headerMap.get(HTTP.CONTENT_TYPE);
                savedFile.ownername = URLDecoder.decode(headerMap.get("Cv-Owner"));
                savedFile.version = Integer.valueOf(headerMap.get("Cv-Version"));
                savedFile.title = URLDecoder.decode(headerMap.get("Cv-Title"));
                savedFile.size = downLoadFileSize;
                savedFile.filectime = Integer.valueOf(headerMap.get("Cv-Filectime")).intValue();
                savedFile.path = newFileName;

                savedFileDAO.addSavedFile(savedFile);
                Toast.makeText(FileDownloadActivity.this,
                        R.string.addedToSavedFile, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies the file byte for byte in 1444-byte chunks. A missing source copies nothing, and any
     * exception is printed and swallowed, so callers go on to record the file either way.
     */
    private void copyFile(String oldPath, String newPath) {

        try {
            int byteread = 0;

            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                // read returns -1 at end of stream. Each pass writes only the byteread bytes
                // actually filled.
                while ((byteread = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Runs on the main thread. It builds the URL and hands all network work to downloadThread.
     */
    private void downloadFile() {
        String url = CVUtil.getCurrentNetworkURL(this);
        String authToken = CVUtil.getCurrentUserToken(this);

        // use long url to download
        String method = "mobile.download_file";
        ClearvaleClient cvClient = new ClearvaleClient(url, method, this);
        // The request uses only the text built in sb. For example, fileId "42" gives the base URL
        // followed by "&document_id=42".
        BasicNameValuePair documentID = new BasicNameValuePair("document_id", fileId);
        cvClient.addParameter(documentID);
        cvClient.setAuthToken(authToken);
        StringBuffer sb = cvClient.getBaseURL();
        sb.append("&");
        sb.append("document_id");
        sb.append("=");
        sb.append(fileId);

        fileURL = sb.toString();

        // Kept in a field so cancelDownload can interrupt it.
        downloadThread = new Thread() {
            public void run() {
                downloadFileFromURL(fileURL);
            }
        };
        downloadThread.start();
    }

    /**
     * Sends a bare code. The handler takes progress values from the shared fields, not from the
     * message.
     */
    private void sendMsg(int flag) {
        Message msg = handler.obtainMessage();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    /**
     * Runs on downloadThread. A file is written only for HTTP 200. Other statuses and any
     * exception send -1 with an error for the handler to show.
     */
    private void downloadFileFromURL(String fileURL) {
        try {
            // Uses ClearvaleClient's shared HTTPS client and its cookie store, so the request runs
            // with the cookies held in that store.
            DefaultHttpClient httpClient = (DefaultHttpClient) ClearvaleClient.getHttpsClient();
            HttpGet httpRequest = new HttpGet(fileURL);

            HttpContext localContext = new BasicHttpContext();
            localContext
                    .setAttribute(ClientContext.COOKIE_STORE, ClearvaleClient.getCookieStore());

            HttpResponse httpResponse = httpClient.execute(httpRequest, localContext);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 取得返回的数据
                InputStream is = httpResponse.getEntity().getContent();
                // Headers are saved before the body is read, so addToSavedFile can use them after
                // completion.
                responseHeaders = httpResponse.getAllHeaders();

                // Looks for Content-Disposition, ignoring case. Only an "attachment" element sets
                // fileName from its filename parameter. The name is then URL-decoded and cut to
                // its last path component: "docs%2Freport.pdf" becomes "docs/report.pdf", then
                // "report.pdf".
                for (Header header : responseHeaders) {
                    if ("Content-Disposition".equalsIgnoreCase(header.getName())) {
                        HeaderElement[] headElements = header.getElements();
                        if (0 != headElements.length) {
                            HeaderElement head = headElements[0];

                            if ("attachment".equalsIgnoreCase(head.getName())) {
                                fileName = head.getParameterByName("filename").getValue();
                            }

                            fileName = new File(URLDecoder.decode(fileName)).getName();
                        }
                    }
                }

                // HttpEntity reports a negative length when the reply states none. The value is
                // cast to int for setMax.
                fileSize = (int) httpResponse.getEntity().getContentLength();
                // mkdir creates one level only, so the app directory is made before the temp
                // directory.
                File dirFile1 = new File(Constant.APP_DIR);
                if (!dirFile1.exists()) {
                    dirFile1.mkdir();
                }
                File dirFile = new File(Constant.APP_TEMP_DIR);
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                }

                // Writes to APP_TEMP_DIR/<fileName> and replaces any earlier file of that name.
                // Handler code 2 opens this same path.
                FileOutputStream fos = new FileOutputStream(Constant.APP_TEMP_DIR + File.separator
                                                            + fileName);
                // 创建写入文件内存流，通过此流向目标写文件
                byte[] buf = new byte[1024];
                // Reset before code 0, so the handler starts the bar at 0 of fileSize.
                downLoadFileSize = 0;
                sendMsg(0);

                // Each read of up to 1024 bytes is written and added to downLoadFileSize, then
                // code 1 repaints the bar. Reads of 1024, 1024 and 300 bytes leave
                // downLoadFileSize at 2348. The cancel flag is checked after each chunk, so at
                // most one more chunk is written after a cancel.
                do {
                    int numread = is.read(buf);

                    if (numread == -1) {
                        break;
                    }

                    fos.write(buf, 0, numread);

                    downLoadFileSize += numread;

                    sendMsg(1);
                } while (!downloadCanceled);

                fos.close(); // 关闭写入流
                is.close();
                // Also sent when the loop ended by cancel. The handler drops it then, because
                // downloadCanceled is set.
                sendMsg(2); // 通知下载完成
            } else {
                // A non-200 status writes nothing and reports operationFail.
                sendError(R.string.operationFail);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including an I/O failure partway through the copy, reports
            // connectionError.
            sendError(R.string.connectionError);
        }
    }

    /**
     * Resolves the string resource on the calling thread and carries the text in the message
     * bundle under "error", which handler code -1 reads.
     */
    private void sendError(int errorId) {
        Message msg = handler.obtainMessage(-1);
        msg.getData().putString("error", getString(errorId));
        handler.sendMessage(msg);
    }

    /**
     * Keys are compared ignoring case, so "Cv-Owner" also finds "cv-owner". A repeated header
     * name keeps its last value. The map is empty if no response has arrived.
     */
    private Map<String, String> convertHeadersToMap() {
        Map<String, String> headerMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (null != responseHeaders) {
            for (Header header : responseHeaders) {
                headerMap.put(header.getName(), header.getValue());
            }
        }
        return headerMap;
    }
}
