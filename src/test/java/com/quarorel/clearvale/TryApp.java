/*
 * Runs the app one step at a time from the try.steps property, split on ';'. A step is "click:id",
 * "type:id=text", "row:n" or "row:list:n", "tab:n", "dialog:positive" or any other dialog word,
 * "back" or "wait". After each step, perform opens every activity the step started, pushing it on
 * a stack, and pops finished screens. show then prints the top screen's text, any showing dialog
 * and any new toast, and saves a PNG.
 */
package com.quarorel.clearvale;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarorel.clearvale.activities.network.NetworkListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Starts the app for a person: the stand-in server, then the launcher activity, then the steps of
 * system property try.steps (see README), printing each screen and writing target/try/NN-step.png.
 * Surefire's default run skips it; start it with -Dtest=TryApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TryApp {

	/**
	 * The top entry is the screen steps act on; the bottom entry, the first screen, is never
	 * popped.
	 */
	private final Deque<Activity> screens = new ArrayDeque<Activity>();
	/**
	 * Numbers the pictures 00, 01, ... in the order taken.
	 */
	private int shot = 0;
	/**
	 * Toast text at the last show, so an unchanged toast is not printed again.
	 */
	private String lastToast;

	@Test
	public void run() throws Exception {
		Ui.freshServer();
		screens.push(Ui.launch(NetworkListActivity.class, null));
		show("start");
		String steps = System.getProperty("try.steps", "");
		for (String step : steps.split(";")) {
			// Empty parts, as after a trailing ';', are skipped.
			if (step.trim().length() > 0) {
				perform(step.trim());
				show(step.trim());
			}
		}
	}

	private void perform(String step) {
		Activity a = screens.peek();
		// Split at the first ':' only: "row:taskListView:2" gives verb "row" and argument
		// "taskListView:2".
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		if ("click".equals(verb)) {
			Ui.click(a, id(arg));
		} else if ("type".equals(verb)) {
			// Split at the first '=', so the text may itself contain '='.
			Ui.type(a, id(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
		} else if ("row".equals(verb)) {
			// With a list id before ':' that list is used; otherwise the first shown AdapterView
			// of the shown screen.
			AdapterView<?> list = arg.contains(":") ? (AdapterView<?>) Ui.find(a, id(arg.substring(0, arg.indexOf(':'))))
					: firstList(Ui.shown(a).getWindow().getDecorView());
			// Row n as the user counts them: a list's header views (pull to refresh) come first.
			int n = Integer.parseInt(arg.substring(arg.indexOf(':') + 1))
					+ (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
			// Waits until the adapter holds position n; "row:0" on a list with one header clicks
			// position 1.
			Ui.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > n);
			list.performItemClick(Ui.rowView(list, n), n, list.getItemIdAtPosition(n));
		} else if ("tab".equals(verb)) {
			((TabActivity) a).getTabHost().setCurrentTab(Integer.parseInt(arg));
		} else if ("dialog".equals(verb)) {
			// Any argument except "positive" presses the negative button.
			Ui.alert().getButton("positive".equals(arg) ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE)
					.performClick();
		} else if ("back".equals(verb)) {
			// A showing dialog takes Back first; the screen sees Back only when no dialog shows.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				d.dismiss();
			} else {
				// A screen's own onKeyDown answers Back (a quit dialog, say); others go back.
				Activity s = Ui.shown(a);
				if (ownsKeys(s.getClass())) {
					s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				} else {
					s.onBackPressed();
				}
				// Robolectric's finish() does not tell a tab's parent, as Activity.finish does.
				if (s != a && s.isFinishing()) {
					s.getParent().finishFromChild(s);
				}
			}
		} else if (!"wait".equals(verb)) {
			throw new IllegalArgumentException("unknown step " + step);
		}
		// Follow what the step started, and drop screens that finished.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			Ui.settle(100);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
							.asSubclass(Activity.class);
					// The activity is built from its intent and run through setup and visible
					// before it is pushed.
					screens.push(Robolectric.buildActivity(type, next).setup().visible().get());
				} catch (Exception e) {
					System.out.println("(could not open " + next + ": " + e + ")");
				}
				end = System.currentTimeMillis() + 1500;
			} else if (next != null) {
				// Intents without a component are only printed, never opened.
				System.out.println("(handed to another app: " + next + ")");
			}
		}
		// Pops finished screens from the top, but keeps the first screen.
		while (screens.size() > 1 && screens.peek().isFinishing()) {
			screens.pop();
		}
	}

	private static boolean ownsKeys(Class<?> type) {
		// Walks up the superclasses until a class in an android. package; any app class declaring
		// onKeyDown(int, KeyEvent) counts.
		for (Class<?> c = type; !c.getName().startsWith("android."); c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("onKeyDown", int.class, KeyEvent.class);
				return true;
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		return false;
	}

	private int id(String name) {
		// Looks up the id in the app's package first, then in android's; getIdentifier gives 0
		// when neither has it.
		int id = screens.peek().getResources().getIdentifier(name, "id", "com.quarorel.clearvale.activities");
		if (id == 0) {
			id = screens.peek().getResources().getIdentifier(name, "id", "android");
		}
		return id;
	}

	/**
	 * Depth first and in child order; an AdapterView's own children are never searched.
	 */
	private static AdapterView<?> firstList(View v) {
		if (v instanceof AdapterView && v.isShown()) {
			return (AdapterView<?>) v;
		}
		if (v instanceof android.view.ViewGroup && !(v instanceof AdapterView)) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				AdapterView<?> l = firstList(g.getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	private void show(String step) throws Exception {
		Activity a = screens.peek();
		System.out.println("== " + step + " -> " + Ui.shown(a).getClass().getSimpleName());
		System.out.println("   " + Ui.texts(a.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("   dialog: " + Ui.texts(d.getWindow().getDecorView()));
		}
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && !toast.equals(lastToast)) {
			System.out.println("   toast: " + toast);
		}
		lastToast = toast;
		// With a dialog showing, the picture takes the dialog window's size, the activity is drawn
		// first, and the dialog over it.
		View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
		// At least 1 by 1, since Bitmap.createBitmap rejects a zero width or height.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (d != null && d.isShowing()) {
			a.getWindow().getDecorView().draw(new Canvas(bitmap));
		}
		root.draw(new Canvas(bitmap));
		File dir = new File("target/try");
		dir.mkdirs();
		// Runs of other characters become '_': shot 3 of "click:buttonHeaderRight" is
		// "03-click_buttonHeaderRight.png".
		String name = String.format("%02d-%s.png", shot++, step.replaceAll("[^A-Za-z0-9]+", "_"));
		// A name over 60 characters keeps its first 56 and gets ".png" again.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name.length() > 60 ? name.substring(0, 56) + ".png" : name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
