package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.activities.network.NetworkEditActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens as a user would, for the tests and TryApp: screens started by the app
 * are followed, worker threads are waited for and the main looper is run in between.
 */
public final class Ui {

	public static final String HOST = "127.0.0.1";

	private Ui() {
	}

	/** Starts the stand-in server with fresh seed data and clears the app's stored networks. */
	public static void freshServer() {
		StubServer.start();
		StubServer.reset();
	}

	/** Runs the main looper until the condition holds; worker threads go on in between. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the screen did not reach the expected state");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets posted work and short-lived worker threads run for a moment. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates, starts, resumes and shows an activity for the intent. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), type);
		}
		return Robolectric.buildActivity(type, intent).setup().visible().get();
	}

	/** Waits for the next activity the app starts and returns its intent. */
	public static Intent nextIntent() {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next started activity, checks its class and launches it. */
	public static <T extends Activity> T follow(Class<T> type) {
		Intent intent = nextIntent();
		assertNotNull(intent.getComponent());
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** The activity whose views the user sees: a tab screen's current tab, else the screen. */
	public static Activity shown(Activity a) {
		if (a instanceof ActivityGroup) {
			Activity current = ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity();
			if (current != null) {
				return shown(current);
			}
		}
		return a;
	}

	/** Finds a view in the screen, its current tab or the open dialog. */
	public static View find(Activity a, int id) {
		View v = shown(a).findViewById(id);
		if (v == null) {
			v = a.findViewById(id);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (v == null && d != null && d.isShowing()) {
			v = d.findViewById(id);
		}
		assertNotNull("no view " + a.getResources().getResourceEntryName(id), v);
		return v;
	}

	public static void click(Activity a, int id) {
		find(a, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) find(a, id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) find(a, id)).getText().toString();
	}

	/** Taps row n (by adapter position, headers included) of a list, once the list has it. */
	public static void row(Activity a, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) find(a, listId);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		View row = rowView(list, position);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row view at an adapter position, laid out if the list has not shown it yet. */
	public static View rowView(AdapterView<?> list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null) {
			row = list.getAdapter().getView(position, null, (ViewGroup) list);
		}
		return row;
	}

	/** The texts of every row of a list, read through its adapter. */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	/** All the visible texts under a view, joined by " | ". */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) {
				sb.append(sb.length() > 0 ? " | " : "").append(t);
			}
		}
		if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				collect(list.getChildAt(i), sb);
			}
		}
	}

	/** The open alert dialog, waited for. */
	public static AlertDialog alert() {
		final AlertDialog[] d = new AlertDialog[1];
		waitUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			d[0] = latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
			return d[0] != null;
		});
		return d[0];
	}

	/**
	 * Adds network 127.0.0.1 from a fresh start and logs in with a password, as a user does: the
	 * Add button, the address, Go, "normal login" in the login-method dialog, user name and
	 * password, Go. Returns the network list the login leads back to.
	 */
	public static NetworkListActivity addNetworkAndLogin(String user, String password) {
		NetworkListActivity list = launch(NetworkListActivity.class, null);
		click(list, R.id.buttonAddANetwork);
		NetworkEditActivity edit = follow(NetworkEditActivity.class);
		type(edit, R.id.networkAddURL, HOST);
		click(edit, R.id.buttonHeaderRight);
		waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.normalLogin) != null;
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.normalLogin).performClick();
		LoginActivity login = follow(LoginActivity.class);
		type(login, R.id.username, user);
		type(login, R.id.password, password);
		click(login, R.id.buttonHeaderRight);
		return follow(NetworkListActivity.class);
	}

	/** Taps the home tile with that id (homePageIds). */
	public static void tile(HomeActivity home, String id) {
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) grid.getAdapter().getItem(i)).get("homeHiddenId"))) {
				row(home, R.id.gridview, i);
				return;
			}
		}
		throw new AssertionError("no tile " + id);
	}

	/** Logs in as the seed user alice and opens the network: the home grid. */
	public static HomeActivity loginHome() {
		freshServer();
		NetworkListActivity list = addNetworkAndLogin("alice", "alice123");
		row(list, R.id.networks, 0);
		return follow(HomeActivity.class);
	}
}
