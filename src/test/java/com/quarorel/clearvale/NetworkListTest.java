/*
 * Drives NetworkListActivity under Robolectric to check the saved-network launcher screen. With
 * nothing stored, it shows only the add button and the app's tables exist. Networks created
 * through NetworkManager are listed newest first and can be removed one at a time in edit mode.
 * Each test builds its state through NetworkManager before launch, then reads it back through the
 * view tree with the Ui helpers and through NetworkManager again.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1 and J7: the saved networks on the launcher screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {

	@Test
	public void freshStartShowsTheEmptyListWithItsAddButtonAndMakesTheTables() {
		// A null intent and an empty store mean no list view with id networks is inflated, so
		// findViewById returns null and the empty page with its add button takes its place.
		NetworkListActivity list = Ui.launch(NetworkListActivity.class, null);

		assertNull(list.findViewById(R.id.networks));
		assertTrue(Ui.texts(list.getWindow().getDecorView()).contains(list.getString(R.string.buttonAddANetwork)));
		// With nothing to edit, the header's right button is INVISIBLE rather than GONE, so it
		// keeps its space in the header.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.buttonHeaderRight).getVisibility());
		// Opening the helper checks that launching alone created each table; sqlite_master has one
		// row per table, so moveToFirst is false when one is missing, and the table name becomes
		// the failure message.
		String[] tables = { "networks", "recent_member", "recent_community", "recent_upload", "saved_files" };
		SQLiteDatabase appDb = new com.quarorel.clearvale.service.DatabaseOpenHelper(list).getReadableDatabase();
		for (String table : tables) {
			Cursor c = appDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
					new String[] { table });
			assertTrue(table, c.moveToFirst());
			c.close();
		}
	}

	@Test
	public void editThenDeleteRemovesNetworksUntilTheEmptyPageShows() {
		// Both networks are stored before the activity starts, so it reads them when it is
		// created.
		NetworkManager nm = new NetworkManager(RuntimeEnvironment.getApplication());
		nm.createNetwork(network("First network", "one.example"));
		nm.createNetwork(network("Second network", "two.example"));
		NetworkListActivity list = Ui.launch(NetworkListActivity.class, null);
		ListView networks = (ListView) list.findViewById(R.id.networks);
		// The network created second is listed first, and getNetworks() uses the same order, since
		// its index 0 is the two.example network.
		assertEquals("[Second network, First network]", Ui.rows(networks).toString());
		Network listed = nm.getNetworks().get(0);
		// The status string "1" set in network() reads back unchanged from storage, together with
		// the URL.
		assertEquals("two.example 1", listed.getUrl() + " " + listed.getStatus());

		// The header's right button switches the list to edit mode and relabels itself Done; rows
		// then carry a delete button.
		Ui.click(list, R.id.buttonHeaderRight);
		assertEquals(list.getString(R.string.buttonDone), Ui.text(list, R.id.buttonHeaderRight));
		// getView(0, null, ...) builds a new row view for position 0 rather than taking the one on
		// screen; doDelete is given that row's button, as a click would pass it.
		View first = networks.getAdapter().getView(0, null, networks);
		list.doDelete(first.findViewById(R.id.buttonNetworkDelete));
		// The remaining row still shows its Delete label, so the list stays in edit mode after a
		// deletion.
		assertEquals("[First network | Delete]", Ui.rows(networks).toString());

		Button delete = (Button) networks.getAdapter().getView(0, null, networks)
				.findViewById(R.id.buttonNetworkDelete);
		assertNotNull(delete);
		list.doDelete(delete);
		// Deleting the last network replaces the list with the empty page, and storage is empty as
		// well.
		assertNull(list.findViewById(R.id.networks));
		assertTrue(Ui.texts(list.getWindow().getDecorView()).contains(list.getString(R.string.buttonAddANetwork)));
		assertTrue(nm.getNetworks().isEmpty());
	}

	/**
	 * Builds an unsaved Network with fixed credentials, status "1" and type normal; only the name
	 * and URL differ between calls.
	 */
	private static Network network(String name, String url) {
		Network n = new Network();
		n.setName(name);
		n.setUrl(url);
		n.setUserId("alice");
		n.setPassword("secret");
		n.setStatus("1");
		n.setType("normal");
		return n;
	}
}
