/*
 * Searches the files of a space and lists them. A search starts from searchMember, which onKeyUp
 * calls when Enter is released. A worker thread calls FileDAO.searchFiles and stores the result in
 * the shared fileList field, and a runnable posted to the main thread either shows a not-found
 * message or fills the adapter. Tapping a result opens FileReadActivity for that file and passes
 * on the caller's comeFrom and spaceName extras.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.adapters.FilesListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.listeners.RightDrawableOnTouchListener;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;

public class FileSearchActivity extends Activity {

	/**
	 * Created during field initialisation with the activity as its argument, before onCreate runs.
	 */
	private FileDAO fileDAO = new FileDAO(FileSearchActivity.this);
	/**
	 * Written by the worker thread and read by the UI runnable it posts; each search replaces it.
	 */
	private ArrayList<File> fileList;
	private FilesListAdapter adapter;
	private ListView fileListView;
	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.member_search);
		fileListView = (ListView) this.findViewById(R.id.searchResultList);
		// The list stays hidden until a search returns at least one file.
		fileListView.setVisibility(View.GONE);
		adapter = new FilesListAdapter(FileSearchActivity.this,
				new ArrayList<File>());
		fileListView.setAdapter(adapter);
		editText = (EditText) findViewById(R.id.searchEditText);

		// Touching the field's right-hand drawable clears the text. The event is turned into a
		// cancel first, and onClickClean's true is handed back as the result.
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
	 * The view argument is ignored, so onKeyUp can pass null. The typed text is percent-encoded
	 * with Uri.encode, and an empty field still runs a search. spaceId falls back to 0 when the
	 * extra is missing. The network URL and token are read here, on the main thread, before the
	 * worker starts.
	 */
	public void searchMember(View view) {
		String searchKey = this.editText.getText().toString();
		final String key = Uri.encode(searchKey);
		final int spaceId = getIntent().getIntExtra("spaceId", 0);
		final String networkURL = CVUtil.getCurrentNetworkURL(this);
		final String token = CVUtil.getCurrentUserToken(this);
		// The search runs on a worker thread; what it finds is shown on the main thread.
		new Thread() {
			@Override
			public void run() {
				try {
					// The fixed arguments 99999 and 0 are passed with the key on every search.
					fileList = fileDAO.searchFiles(spaceId, key, 99999, 0,
							networkURL, token);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Null and empty results are handled alike: the adapter is cleared and
							// the not-found view shows the no-file message.
							if (fileList == null || fileList.size() == 0) {
								TextView noItem = (TextView) FileSearchActivity.this
										.findViewById(R.id.noItemFound);
								noItem.setText(R.string.noFileFound);
								adapter.getList().clear();
								adapter.notifyDataSetChanged();
								FileSearchActivity.this.findViewById(R.id.noItemFoundView).setVisibility(
										View.VISIBLE);
								fileListView.setVisibility(View.GONE);
							} else {
								FileSearchActivity.this.findViewById(R.id.noItemFoundView).setVisibility(
										View.GONE);
								fileListView.setVisibility(View.VISIBLE);
								adapter.getList().clear();
								adapter.getList().addAll(fileList);
								// The click listener is set again on every non-empty result; it
								// reads the file from the adapter at the tapped position.
								AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
										File file = (File) parent.getItemAtPosition(position);
										Intent intent = new Intent();
										intent.putExtra("fileId", file.getId());
										intent.setClass(FileSearchActivity.this,
												FileReadActivity.class);
										intent.putExtra("comeFrom",
												FileSearchActivity.this.getIntent()
														.getStringExtra("comeFrom"));
										intent.putExtra("spaceName", FileSearchActivity.this
												.getIntent().getStringExtra("spaceName"));
										startActivity(intent);
									}
								};
								fileListView.setOnItemClickListener(listener);
								adapter.notifyDataSetChanged();
							}
						}
					});
				} catch (ConnectionException | FailException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FileSearchActivity.this, R.string.connectionError,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Releasing Enter starts the search; every other key goes to the default handling.
		if ((KeyEvent.ACTION_UP == event.getAction()) && keyCode == KeyEvent.KEYCODE_ENTER) {
			searchMember(null);
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}
}
