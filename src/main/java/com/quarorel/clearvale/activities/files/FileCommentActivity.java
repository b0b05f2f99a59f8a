/*
 * Lets the user type a comment on a file and posts it off the main thread. onCreate reads the file
 * id from the launching intent and sets up the custom title bar. The View callback doNext shows
 * the progress dialog, then runs commentFile on a new thread. That thread turns the outcome into a
 * message code and sends it to the handler, which dismisses the dialog and either closes the
 * screen or shows a toast.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;

public class FileCommentActivity extends Activity {

    /**
     * Built in onCreateDialog. handleMessage dismisses it, so it must exist before any result
     * message arrives.
     */
    private ProgressDialog pDialog;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog. It has the same value 1 as
     * POST_SUCCESS, but the two are used in unrelated places.
     */
    static final int    POST_COMMENT = 0x00000001;

    /**
     * Read from the "fileId" intent extra as a string. It is parsed to an int only when a
     * non-empty comment is posted.
     */
    String              fileId;
    ArrayList<File>     fileList;
    static final int    POST_SUCCESS = 0x00000001;
    /**
     * Equals the default what of a freshly obtained Message, so a false return from commentFile
     * reaches the handler as a failure without being set explicitly.
     */
    static final int    POST_FAIL    = 0x00000000;

    /**
     * This Handler is created with the activity, so handleMessage runs on the main thread and may
     * touch views. Every result dismisses the progress dialog; codes -1, -2 and POST_FAIL (0) then
     * show a toast and leave the comment for another try.
     */
    private Handler     handler      = new Handler() {
                                         public void handleMessage(Message msg) {
                                             pDialog.dismiss();
                                             switch (msg.what) {
                                             case POST_SUCCESS:
                                                 FileCommentActivity.this.finish();
                                                 break;
                                             case -1:
                                                 Toast.makeText( // 连接错误
                                                         FileCommentActivity.this,
                                                         R.string.connectionError,
                                                         Toast.LENGTH_LONG).show();
                                                 break;
                                             case -2:
                                             case POST_FAIL:
                                                 Toast.makeText(
                                                         FileCommentActivity.this,
                                                         R.string.operationFail,
                                                         Toast.LENGTH_LONG).show();
                                                 break;

                                             default:
                                                 break;
                                             }
                                         }
                                     };

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView. The header layout is
        // installed after the content view so setHeader can find its views.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.comment);
        fileId = getIntent().getStringExtra("fileId");

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        setHeader();

    }

    /**
     * Runs on the worker thread. Reads the typed text, server URL, user token and the
     * "containerId" extra (0 when absent), then returns FileDAO's result. An empty comment returns
     * true without contacting the server, so the screen simply closes.
     */
    private boolean commentFile() throws NumberFormatException,
            ConnectionException, FailException {
        FileDAO fileDAO = new FileDAO(this);

        String url = CVUtil.getCurrentNetworkURL(this);
        String token = CVUtil.getCurrentUserToken(this);

        EditText commentEditText = (EditText) findViewById(R.id.fileCommentText);
        String comment = commentEditText.getText().toString();
        int containerId = getIntent().getIntExtra("containerId", 0);

        if ("".equals(comment)) {
            return true;
        } else {
            return fileDAO.commentFile(Integer.valueOf(fileId), comment,
                    containerId, url, token);
        }

    }

    /**
     * Click callback. The dialog is shown first so pDialog exists before the worker can send its
     * result, and the network call then runs on a separate thread.
     */
    public void doNext(View v) {
        showDialog(POST_COMMENT);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The message starts with what 0, which is POST_FAIL. Only a true result or one of
                // the two caught exceptions changes it. Example: commentFile returns false, what
                // stays 0, and the handler shows operationFail.
                Message message = handler.obtainMessage();
                try {
                    boolean isSuccessful = commentFile();

                    if (isSuccessful) {
                        message.what = POST_SUCCESS;
                    }
                } catch (ConnectionException e) {
                    message.what = -1;
                } catch (FailException e) {
                    message.what = -2;
                }
                handler.sendMessage(message);

            }

        }).start();
    }

    /**
     * Fills the custom title bar inflated in onCreate: the title text, plus the right header
     * button made visible and labelled as done.
     */
    protected void setHeader() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(R.string.comment);
        Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton
                .setText(getResources().getString(R.string.buttonDone));
    }

    /**
     * Managed-dialog callback. Activity calls it on the first showDialog for an id and reuses the
     * dialog afterwards, so pDialog is assigned on that first call. Unknown ids yield null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case POST_COMMENT:
            pDialog = new ProgressDialog(FileCommentActivity.this);
            pDialog.setMessage(getResources().getString(R.string.postingComment));
            pDialog.setIndeterminate(true);
            // Back dismisses the dialog, but the worker keeps running and its result message is
            // still handled.
            pDialog.setCancelable(true);
            dialog = pDialog;
            break;
        default:
            dialog = null;
            break;
        }
        return dialog;
    }
}
