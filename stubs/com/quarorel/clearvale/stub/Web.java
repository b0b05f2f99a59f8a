/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * Every URL outside the REST endpoint: action item, vote and task status URLs, images
 * (API 7.9), the session cookie page, content pages, and the GApps and OpenID login pages
 * with their marker URLs (API 11).
 */
package com.quarorel.clearvale.stub;

import com.quarorel.clearvale.stub.StubData.Item;
import com.quarorel.clearvale.stub.StubData.User;
import com.quarorel.clearvale.stub.StubServer.Req;
import com.quarorel.clearvale.stub.StubServer.Resp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Web {

    private static final Pattern ACTION_ITEM = Pattern.compile("/action/ai/(\\d{1,9})/(\\w+)");
    private static final Pattern VOTE = Pattern.compile("/pg/vote/(\\d{1,9})/(up|down|undo)");
    private static final Pattern FILE_IMAGE = Pattern.compile("/dl/file/(\\d{1,9})/(icon|thumbnail/small|thumbnail/large)");
    private static final Pattern VIDEO_IMAGE = Pattern.compile("/pg/nvideo/(\\d{1,9})/thumbnail/small");
    private static final Pattern ICON = Pattern.compile("/pg/icon/(\\d{1,9})/(small|medium)");
    /** Content pages of 11.2: the path, and the subtype it shows (null: any). */
    private static final Object[][] PAGES = {
        {Pattern.compile("/pg/cv_content/content/view/(\\d{1,9})(/[^/]+)?"), null},
        {Pattern.compile("/pg/cv_blog/content/view/(\\d{1,9})(/[^/]+)?"), "blog"},
        {Pattern.compile("/pg/microblog/content/view/(\\d{1,9})(/[^/]+)?"), "microblog"},
        {Pattern.compile("/pg/bookmarks/[^/]+/read/(\\d{1,9})"), "bookmarks"},
        {Pattern.compile("/pg/event_calendar/view/(\\d{1,9})"), "event_calendar"},
        {Pattern.compile("/pg/poll/[^/]+/read/(\\d{1,9})"), "poll"},
        {Pattern.compile("/pg/topic/view/[^/]+/(\\d{1,9})"), "forumtopic"},
        {Pattern.compile("/pg/forum/[^/]+/view/(\\d{1,9})"), "forum"},
        {Pattern.compile("/pg/pages/view/(\\d{1,9})"), "page"},
        {Pattern.compile("/pg/cv_task/task/view/(\\d{1,9})"), "task"},
    };
    private static final String HTML = "text/html; charset=utf-8";
    private static final String OPENID_FAILED = "/action/login?view=mobile_app&e=yes";

    private Web() {
    }

    static Resp handle(StubData d, Req r) {
        String p = r.path;
        Matcher m;
        if ((m = ACTION_ITEM.matcher(p)).matches()) {
            return Streams.actionButton(d, r, Integer.parseInt(m.group(1)), m.group(2));
        }
        if ((m = VOTE.matcher(p)).matches()) {
            return Content.vote(d, r, Integer.parseInt(m.group(1)), m.group(2));
        }
        if ("/mod/topic/ajax/update_votes.php".equals(p)) {
            return Content.vote(d, r, r.pi("topic_guid", 0), "1".equals(r.p("vote")) ? "up" : "down");
        }
        if ("/mod/topic/ajax/topic_undo_vote.php".equals(p)) {
            return Content.vote(d, r, r.pi("topic_guid", 0), "undo");
        }
        if ("/action/task/status".equals(p)) {
            return Tasks.status(d, r);
        }
        if ((m = FILE_IMAGE.matcher(p)).matches()) {
            Item it = d.items.get(Integer.parseInt(m.group(1)));
            if (it == null) {
                return notFound();
            }
            if (it.mimeType != null && it.mimeType.startsWith("image/")) {
                return new Resp(200, it.mimeType, it.bytes);
            }
            return new Resp(200, "image/png", png(0xB0B0B0));
        }
        if ((m = VIDEO_IMAGE.matcher(p)).matches()) {
            return d.items.containsKey(Integer.parseInt(m.group(1)))
                    ? new Resp(200, "image/png", png(0x404040)) : notFound();
        }
        if ((m = ICON.matcher(p)).matches()) {
            int guid = Integer.parseInt(m.group(1));
            return d.containerType(guid) != null || d.items.containsKey(guid)
                    ? new Resp(200, "image/png", png(colour(guid))) : notFound();
        }
        if ("/_graphics/icons/user/defaultsmall.gif".equals(p)) {
            return new Resp(200, "image/gif", d.defaultIconGif);
        }
        if (p.startsWith("/mod/gapps/") || p.startsWith("/iphone_user_login_")) {
            return gapps(d, r);
        }
        if ("/action/login".equals(p) || "/openid/confirm".equals(p)) {
            return openId(d, r);
        }
        for (Object[] page : PAGES) {
            if ((m = ((Pattern) page[0]).matcher(p)).matches()) {
                Item it = d.items.get(Integer.parseInt(m.group(1)));
                if (it == null || (page[1] != null && !page[1].equals(it.subtype))) {
                    return notFound();
                }
                String text = it.description.replaceAll("<[^>]*>", "");
                return page(esc(it.title.isEmpty() ? text : it.title),
                        "<p>By " + esc(d.nameOf(it.owner)) + "</p><p>" + esc(text) + "</p>");
            }
        }
        return notFound();
    }

    private static Resp notFound() {
        return StubServer.text(404, HTML, "<html><body>Not found</body></html>");
    }

    private static Resp page(String title, String body) {
        return StubServer.text(200, HTML, "<html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1>" + body + "</body></html>");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** cvauth.set_cookie (11.1): an empty stylesheet that sets a session cookie. */
    static Resp setCookie(StubData d, Integer u) {
        Resp resp = new Resp(200, "text/css", new byte[0]);
        if (u != null) {
            resp.header("Set-Cookie", "CVSID=" + Streams.newSession(d, u) + "; Path=/; Secure; SameSite=None");
        }
        return resp;
    }

    private static String okMarker(Req r, User user) {
        return r.site + "/iphone_user_login_OK3A14Z/" + StubServer.webToken(user.guid) + "/" + user.guid;
    }

    /** GApps web login of 11.3. */
    private static Resp gapps(StubData d, Req r) {
        switch (r.path) {
            case "/mod/gapps/begin_auth.php":
                return page("Sign in with Google Apps", "<form method=\"post\" action=\"/mod/gapps/finish_auth.php\">"
                        + "<p>Email <input type=\"text\" name=\"email\"></p>"
                        + "<p>Password <input type=\"password\" name=\"password\"></p>"
                        + "<p><button type=\"submit\" name=\"action\" value=\"signin\">Sign in</button>"
                        + "<button type=\"submit\" name=\"action\" value=\"cancel\">Cancel</button></p></form>");
            case "/mod/gapps/finish_auth.php":
                if ("cancel".equals(r.p("action"))) {
                    return StubServer.redirect(r.site + "/iphone_user_login_CL3A14Z");
                }
                for (User user : d.users.values()) {
                    if (user.gappsEmail != null && user.gappsEmail.equalsIgnoreCase(String.valueOf(r.p("email")))
                            && user.password.equals(r.p("password"))) {
                        return StubServer.redirect(okMarker(r, user));
                    }
                }
                return StubServer.redirect(r.site + "/iphone_user_login_FL3A14Z");
            case "/mod/gapps/logout.php":
                return page("Signed out", "<p>You are signed out of Google Apps.</p>");
            default:
                if (r.path.startsWith("/iphone_user_login_OK3A14Z/")) {
                    return page("Signed in", "<p>Returning to the app.</p>");
                }
                if (r.path.equals("/iphone_user_login_FL3A14Z") || r.path.equals("/iphone_user_login_CL3A14Z")) {
                    return page("Not signed in", "<p>Returning to the app.</p>");
                }
                return notFound();
        }
    }

    /** OpenID login of 11.4. */
    private static Resp openId(StubData d, Req r) {
        if ("/action/login".equals(r.path)) {
            if ("yes".equals(r.p("e"))) {
                return page("Login failed", "<p>That OpenID could not be used.</p>");
            }
            for (User user : d.users.values()) {
                if (user.openidUrl != null && user.openidUrl.equals(r.p("openid_url"))) {
                    return page("Sign in as " + esc(user.name), "<form method=\"post\" action=\"/openid/confirm\">"
                            + "<input type=\"hidden\" name=\"guid\" value=\"" + user.guid + "\">"
                            + "<p>Password <input type=\"password\" name=\"password\"></p>"
                            + "<p><button type=\"submit\" name=\"action\" value=\"allow\">Allow</button>"
                            + "<button type=\"submit\" name=\"action\" value=\"cancel\">Cancel</button></p></form>");
                }
            }
            return StubServer.redirect(r.site + OPENID_FAILED);
        }
        User user = d.users.get(r.pi("guid", 0));
        if (user != null && user.openidUrl != null && "allow".equals(r.p("action"))
                && user.password.equals(r.p("password"))) {
            return StubServer.redirect(okMarker(r, user));
        }
        return StubServer.redirect(r.site + OPENID_FAILED);
    }

    // ---------------------------------------------------------------- generated images

    private static final int[] COLOURS = {0x3366CC, 0xDC3912, 0xFF9900, 0x109618, 0x990099, 0x0099C6, 0xDD4477,
        0x66AA00};

    private static int colour(int guid) {
        return COLOURS[guid % COLOURS.length];
    }

    /** A 48x48 PNG in one colour. */
    static byte[] png(int rgb) {
        int size = 48;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        z.write(rgb >> 16);
                        z.write(rgb >> 8);
                        z.write(rgb);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(name);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
