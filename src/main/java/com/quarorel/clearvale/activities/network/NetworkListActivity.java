/*
 * Shows the saved networks and opens the chosen one, or lets the user add or delete entries.
 * NetworkManager supplies networks and itemCount, which onCreate, doDelete and a successful token
 * refresh reload. toggleMode then rebuilds the list in view or edit mode and updates the header
 * button. In view mode a tap clears the ClearvaleAppInfo preferences and, depending on
 * connectivity and the saved status and type, goes to login, to NetworkEditActivity, to home after
 * a token refresh, or to saved files offline. Back asks before exitApp clears caches and
 * preferences and kills the process.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFilesActivity;
import com.quarorel.clearvale.adapters.NetworkListAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageCacheManager;

import java.util.ArrayList;

public class NetworkListActivity extends Activity {

	/**
	 * Current saved list, replaced after each delete or successful refresh.
	 */
	private ArrayList<Network> networks;

	/**
	 * Network last tapped, read by the click handler's branches.
	 */
	private Network network;
	/**
	 * Size of networks; 0 selects the empty layout and hides the header button.
	 */
	private int itemCount = 0;
	/**
	 * True while delete controls are shown; set only through toggleMode.
	 */
	private boolean isEditMode = false;

	private static final int OFFLINE_DIALOG_ID = 1;
	private static final int EXIT_DIALOG_ID = 2;

	/**
	 * Create Activity.
	 * 
	 * @Override
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// get networks
		NetworkManager nm = new NetworkManager(this);
		networks = nm.getNetworks();
		itemCount = networks.size();

		// With no networks, the empty layout is shown and toggleMode is skipped, so the header
		// button is hidden here directly.
		if (itemCount == 0) {
			setContentView(R.layout.network_empty);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.header);
			Button b = (Button) this.findViewById(R.id.buttonHeaderRight);
			b.setVisibility(View.INVISIBLE);
		} else {
			setContentView(R.layout.network_list);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.header);
			toggleMode(false);
		}
	}

	/**
	 * The function when click add button.
	 */
	public void addNetwork(View v) {
		// Opens the add screen and closes the list; the add screen's back action starts a new
		// list.
		Intent intent = new Intent();
		intent.setClass(NetworkListActivity.this, NetworkEditActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}

	/**
	 * The function when click the button of right top.
	 */
	public void doNext(View v) {
		// switch mode
		if (!isEditMode) {
			toggleMode(true);
		} else {
			toggleMode(false);
		}
	}

	/**
	 * The function when click a delete button.
	 */
	public void doDelete(View v) {
		Button button = (Button) v;
		// The delete button's tag must hold the network id as an Integer.
		int id = (Integer) button.getTag();

		NetworkManager nm = new NetworkManager(this);
		nm.deleteNetwork(id);
		networks = nm.getNetworks();
		itemCount = networks.size();

		// Edit mode ends once the last network is deleted, which swaps in the empty layout;
		// otherwise the list is rebuilt still in edit mode.
		if (itemCount == 0) {
			toggleMode(false);
		} else {
			toggleMode(true);
		}
	}

	/**
	 * Edit mode disables the add button and builds the list with delete controls. View mode
	 * re-enables it and attaches the tap handler.
	 */
	private void toggleMode(boolean mode) {
		this.isEditMode = mode;
		Button buttonAddANetwork = (Button) findViewById(R.id.buttonAddANetwork);
		if (mode) {
			// edit mode
			buttonAddANetwork.setClickable(false);
			fillNetworks(true);
		} else {
			buttonAddANetwork.setClickable(true);
			fillNetworks(false);
		}
		setHeader();
	}

	@Override
	public boolean onKeyDown(int keycode, KeyEvent e) {
		switch (keycode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first down event opens the exit dialog, not repeats from a held key.
			if (e.getRepeatCount() == 0) {
				showDialog(EXIT_DIALOG_ID);
			}
			break;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		// Opens saved files in offline mode, using the network info the click handler stored just
		// before.
		case OFFLINE_DIALOG_ID:
			builder.setMessage(R.string.offlineMessage);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
							Intent intent = new Intent();
							intent.setClass(NetworkListActivity.this,
									SavedFilesActivity.class);
							intent.putExtra("offlineMode", true);
							startActivity(intent);
						}
					});
			break;
		case EXIT_DIALOG_ID:
			builder.setMessage(R.string.quitMessage);
			builder.setTitle(R.string.quitTitle);
			// Not cancelable, so the user must answer yes or no.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
							exitApp();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});
			break;
		default:
			break;
		}
		return builder.create();
	}

	/**
	 * With no items, swaps in the empty layout instead of building a list.
	 */
	private void fillNetworks(final boolean isEdit) {
		if (itemCount > 0) {
			final ListView arrowList = (ListView) this
					.findViewById(R.id.networks);

			if (isEdit) {
				NetworkListAdapter networkAdapter = new NetworkListAdapter(
						this, networks, true);
				arrowList.setAdapter(networkAdapter);
			} else {

				final NetworkListAdapter adapter = new NetworkListAdapter(this,
						networks);
				arrowList.setAdapter(adapter);

				arrowList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// Each tap wipes the shared app info before deciding where to go.
								SharedPreferences settings = NetworkListActivity.this
										.getSharedPreferences(
												"ClearvaleAppInfo",
												Context.MODE_PRIVATE);
								Editor editor = settings.edit();
								editor.clear();
								editor.commit();
								
								Intent intent = new Intent();

								NetworkManager nm = new NetworkManager(view
										.getContext());
								// The row id from the adapter is used as the network id.
								network = nm.getNetwork(Integer.parseInt(String
										.valueOf(id)));

								if (CVUtil.isNetworkAvailable(NetworkListActivity.this)) {

									// Any status other than "1" skips refreshing. Normal networks
									// go to the login screen with their saved user; other types go
									// back to NetworkEditActivity with their address.
									if (!"1".equals(network.getStatus())) {
										// status other than "1": go to login
										// page or network edit page
										if ("normal"
												.equalsIgnoreCase(network.getType())) {
											intent.putExtra("id",
													String.valueOf(id));
											intent.putExtra("network",
													network.getUrl());
											intent.putExtra("username",
													network.getUserId());
											intent.setClass(
													NetworkListActivity.this,
													LoginActivity.class);
										} else {
											intent.putExtra("network",
													network.getUrl());
											intent.setClass(
													NetworkListActivity.this,
													NetworkEditActivity.class);
										}
										startActivity(intent);
									} else {
										// Status "1" re-authenticates on the UI thread. On success
										// it reloads the list and opens home; on failure it opens
										// the login screen and closes this one.
										try {
											// try to refresh token
											if (refreshToken(String
													.valueOf(id))) {
												networks = nm.getNetworks();
												adapter.setNetworks(networks);
												adapter.notifyDataSetChanged();

												intent.putExtra("id",
														String.valueOf(id));
												intent.setClass(
														NetworkListActivity.this,
														HomeActivity.class);
												startActivity(intent);
											} else {
												intent.putExtra("id",
														String.valueOf(id));
												intent.putExtra("network",
														network.getUrl());
												intent.putExtra("username",
														network.getUserId());
												intent.setClass(
														NetworkListActivity.this,
														LoginActivity.class);
												startActivity(intent);
												finish();
											}
										} catch (ConnectionException e) {
											Toast.makeText(
													NetworkListActivity.this,
													R.string.connectionError,
													Toast.LENGTH_LONG).show();
										} catch (FailException e) {
											Toast.makeText(
													NetworkListActivity.this,
													R.string.operationFail,
													Toast.LENGTH_LONG).show();
										}
									}
								} else {
									// Offline: records the network id and user name, plus the user
									// id saved in SavedFileInfo under USER_ID_<id> (USER_ID_3 for
									// id 3). It marks the session offline and then offers saved
									// files.
									SharedPreferences offlineSettings = 
											NetworkListActivity.this.getSharedPreferences(
													"ClearvaleAppInfo",
													Context.MODE_PRIVATE);
									Editor offlineEditor = offlineSettings.edit();
									offlineEditor.putInt("NETWORK_ID", network.getId());
									offlineEditor.putString("USER_NAME", network.getUserId());
									offlineEditor.putString("USER_ID", getSharedPreferences("SavedFileInfo",
											Context.MODE_PRIVATE).getString("USER_ID_" + network.getId(), null));
									offlineEditor.putBoolean("NETWORK_ONLINE", false);
									offlineEditor.commit();
											
									showDialog(OFFLINE_DIALOG_ID);
								}
							}
						});
			}
		} else {
			setContentView(R.layout.network_empty);
		}
	}

	/**
	 * Hides the right button when there is nothing to edit. Its label shows Done while editing and
	 * Edit otherwise.
	 */
	private void setHeader() {
		Button b = (Button) findViewById(R.id.buttonHeaderRight);
		if (itemCount == 0) {
			b.setVisibility(View.INVISIBLE);
		} else {
			b.setVisibility(View.VISIBLE);
		}

		if (isEditMode) {
			b.setText(R.string.buttonDone);
		} else {
			b.setText(getResources().getString(R.string.buttonEdit));
		}
	}

	/**
	 * Re-authenticates with the saved credentials, passing "openid", "gapps" or an empty type
	 * according to the network's type, case-insensitively. A non-null token has its context stored
	 * and the returned name saved to the network, and the method returns true; a null token gives
	 * false.
	 */
	private boolean refreshToken(String networkId) throws ConnectionException,
			FailException {
		boolean result = false;
		NetworkManager nm = new NetworkManager(this);
		Network nw = nm.getNetwork(Integer.parseInt(networkId));
		String tmpToken = null;

		if ("openid".equalsIgnoreCase(nw.getType())) {
			tmpToken = CVUtil.authenticateUser(nw.getUrl(), nw.getUserId(),
					nw.getPassword(), "openid");
		} else if ("gapps".equalsIgnoreCase(nw.getType())) {
			tmpToken = CVUtil.authenticateUser(nw.getUrl(), nw.getUserId(),
					nw.getPassword(), "gapps");
		} else {
			tmpToken = CVUtil.authenticateUser(nw.getUrl(), nw.getUserId(),
					nw.getPassword(), "");
		}

		if (tmpToken != null) {
			String networkName = CVUtil.storeContextInfo(nw, tmpToken, this);
			nw.setName(networkName);
			nm.updateNetwork(nw);
			result = true;
		}
		nm.close();
		return result;
	}

	/**
	 * Deletes the image cache and clears app info, then finishes. Killing the process afterwards
	 * ends every remaining activity and thread.
	 */
	private void exitApp() {
		ImageCacheManager.deleteImageCacheFolder();

		SharedPreferences settings = this.getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		editor.clear();
		editor.commit();

		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
