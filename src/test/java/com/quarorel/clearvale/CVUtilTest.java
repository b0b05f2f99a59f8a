/*
 * Checks the CVUtil helpers for reading a reply's status, spotting a rejected token, stripping
 * quotes, decoding HTML entities and turning epoch seconds into relative phrases. Only the token
 * check needs a live reply, so it starts the StubServer and sends a token the server never issued.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonParser;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CVUtil's rules for server replies, quoted values, entities and friendly times. */
@RunWith(RobolectricTestRunner.class)
public class CVUtilTest {

	@Test
	public void repliesAreJudgedByTheirStatus() throws Exception {
		String success = "{\"status\":0,\"result\":[1]}";
		String noPermission = "{\"status\":6,\"message\":\"no permission\"}";
		assertTrue(CVUtil.isSuccess(success));
		assertEquals(0, CVUtil.getResultCode(success));
		assertFalse(CVUtil.isSuccess(noPermission));
		assertEquals(6, CVUtil.getResultCode(noPermission));
		// Null, empty, HTML and a JSON array carry no readable status object, so each reads as a
		// failure with code -1 and never as a rejected token.
		for (String unreadable : new String[] { null, "", "<html>Error</html>", "[0]" }) {
			assertFalse(unreadable, CVUtil.isSuccess(unreadable));
			assertEquals(unreadable, -1, CVUtil.getResultCode(unreadable));
			assertFalse(unreadable, CVUtil.isTokenInvalid(unreadable));
		}

		StubServer.start();
		ClearvaleClient client = new ClearvaleClient(Ui.HOST, "mobile.get_updates");
		client.setAuthToken("unknownToken");
		assertTrue(CVUtil.isTokenInvalid(client.doGet()));
		// Only a token rejection counts: success and a status of -1 with a message both answer
		// false.
		assertFalse(CVUtil.isTokenInvalid(success));
		assertFalse(CVUtil.isTokenInvalid("{\"status\":-1,\"message\":\"no access\"}"));
	}

	@Test
	public void removeQuotesStripsOnePairAndKeepsEscapes() {
		// Gson's toString escapes the inner quotes and newline again, and removeQuotes drops only
		// the outer pair, so the backslashes stay.
		assertEquals("Team \\\"A\\\"\\n", CVUtil.removeQuotes(JsonParser.parseString("\"Team \\\"A\\\"\\n\"").toString()));
		assertEquals("42", CVUtil.removeQuotes(JsonParser.parseString("42").toString()));
		assertEquals("null", CVUtil.removeQuotes(JsonParser.parseString("null").toString()));
		assertEquals("", CVUtil.removeQuotes("\"\""));
	}

	@Test
	public void friendlyTimeBucketsAndEntities() {
		Context c = RuntimeEnvironment.getApplication();
		// Ages are seconds before now and the buckets round down: 330 seconds reads as 5 minutes,
		// 5400 as 1 hour, 30 hours as yesterday, and 40 days falls back to the standard date form.
		long now = System.currentTimeMillis() / 1000;
		String[] expected = { "just now", "1 minute ago", "5 minutes ago", "1 hour ago", "3 hours ago", "yesterday",
				"4 days ago", CVUtil.getStandardTime(now - 40 * 86400) };
		long[] ages = { 10, 90, 5 * 60 + 30, 90 * 60, 3 * 3600 + 60, 30 * 3600, 4 * 86400 + 60, 40 * 86400 };
		for (int i = 0; i < ages.length; i++) {
			assertEquals(expected[i], CVUtil.getFriendlyTime(now - ages[i], c));
		}

		// Named, decimal and hex entities are decoded, while an unknown name and an ampersand
		// without its semicolon stay as typed.
		assertEquals("Tom & Jerry <b> \"hi\" A\u00e9 &bogus; &amp", CVUtil.decodeEntities(
				"Tom &amp; Jerry &lt;b&gt; &quot;hi&quot; &#65;&#xE9; &bogus; &amp"));
		assertNull(CVUtil.decodeEntities(null));
	}
}
