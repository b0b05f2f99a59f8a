/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * Login and network info (API 1, 2), activity streams and status posts (API 3), action items
 * and their buttons (API 4).
 */
package com.quarorel.clearvale.stub;

import static com.quarorel.clearvale.stub.StubData.obj;
import static com.quarorel.clearvale.stub.StubData.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quarorel.clearvale.stub.StubData.ActionItem;
import com.quarorel.clearvale.stub.StubData.Button;
import com.quarorel.clearvale.stub.StubData.Community;
import com.quarorel.clearvale.stub.StubData.Item;
import com.quarorel.clearvale.stub.StubData.River;
import com.quarorel.clearvale.stub.StubData.User;
import com.quarorel.clearvale.stub.StubServer.Fail;
import com.quarorel.clearvale.stub.StubServer.Req;
import com.quarorel.clearvale.stub.StubServer.Resp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Streams {

    private Streams() {
    }

    /** auth.gettoken (API 1.1): a token, and the CVSID session cookie. */
    static Resp login(StubData d, Req r) {
        String name = r.p("username");
        String password = r.p("password");
        String system = r.p("auth_system");
        User user = null;
        if (name != null && password != null) {
            if (system == null) {
                user = d.userByLogin(name);
                if (user != null && !password.equals(user.password)) {
                    user = null;
                }
            }
            if (user == null && (system == null || "gapps".equals(system) || "openid".equals(system))
                    && name.matches("\\d{1,9}")) {
                User byGuid = d.users.get(Integer.parseInt(name));
                if (byGuid != null && password.equals(StubServer.webTokens.get(byGuid.guid))) {
                    user = byGuid;
                }
            }
        }
        if (user == null) {
            return StubServer.fail(-1, "wrong user name or password");
        }
        String token = StubServer.randomToken(32);
        d.tokens.put(token, user.guid);
        return StubServer.ok(token).header("Set-Cookie", "CVSID=" + newSession(d, user.guid) + "; Path=/; Secure; HttpOnly");
    }

    static String newSession(StubData d, int u) {
        String sid = StubServer.randomToken(32);
        d.sids.put(sid, u);
        return sid;
    }

    private static int flag(StubData d, String name) {
        Integer v = d.site.flags.get(name);
        return v == null ? 0 : v;
    }

    static JsonObject networkInfo(StubData d, Req r) {
        return obj("is_eco_root_network", flag(d, "is_eco_root_network") == 1,
                "gapps_is_enabled", flag(d, "gapps_is_enabled"),
                "gapps_logout_url", r.site + "/mod/gapps/logout.php",
                "openid_is_enabled", flag(d, "openid_is_enabled"));
    }

    static JsonObject contextInfo(StubData d, Req r, int u) {
        JsonObject o = obj("network_name", d.site.name, "user_guid", s(u), "network_url", r.site,
                "site_id", s(d.site.guid));
        for (Map.Entry<String, Integer> f : d.site.flags.entrySet()) {
            o.addProperty(f.getKey(), f.getValue());
        }
        o.addProperty("is_guest", d.users.get(u).isGuest);
        return o;
    }

    // ---------------------------------------------------------------- streams (API 3)

    /** Visible entries newest first, older than rid when rid > 0, then offset and limit (3.2). */
    private static JsonArray page(StubData d, Req r, int u, JsonArray into, Predicate<River> keep) {
        int rid = r.pi("rid", 0);
        List<River> list = new ArrayList<>();
        for (int i = d.river.size() - 1; i >= 0; i--) {
            River e = d.river.get(i);
            if ((rid <= 0 || e.rid < rid) && d.visible(e.container, u) && keep.test(e)) {
                list.add(e);
            }
        }
        for (River e : StubData.page(list, r.pi("offset", 0), r.pi("limit", 20))) {
            into.add(d.riverJson(e, r.site));
        }
        return into;
    }

    static JsonArray updates(StubData d, Req r, int u) {
        String filter = r.p("filter_id");
        Predicate<River> keep;
        if ("1".equals(filter)) {
            keep = e -> e.actor == u;
        } else if ("2".equals(filter)) {
            keep = e -> d.items.containsKey(e.object) && "file".equals(d.items.get(e.object).subtype);
        } else if ("3".equals(filter)) {
            keep = e -> d.communities.containsKey(e.container);
        } else if ("4".equals(filter)) {
            keep = e -> d.items.containsKey(e.object) && "microblog".equals(d.items.get(e.object).subtype);
        } else {
            keep = e -> true;
        }
        return page(d, r, u, new JsonArray(), keep);
    }

    static JsonObject streamOptions() {
        String[][] options = {{"-1", "All activities"}, {"1", "My activities"}, {"2", "Files"},
            {"3", "Communities"}, {"4", "Status updates"}};
        JsonArray a = new JsonArray();
        for (String[] o : options) {
            a.add(obj("filter_id", o[0], "filter_name", o[1]));
        }
        return obj("options", a);
    }

    static JsonArray networkActivities(StubData d, Req r, int u) {
        return page(d, r, u, new JsonArray(), e -> e.container == d.site.guid);
    }

    /** The client drops result[0], so a header element comes first (3.6). */
    private static JsonArray withHeader(int guid, String name) {
        JsonArray a = new JsonArray();
        a.add(obj("type", "space", "guid", s(guid), "name", name));
        return a;
    }

    static JsonArray communityActivities(StubData d, Req r, int u) {
        int id = r.pi("community_id", 0);
        Community c = d.communities.get(id);
        if (c == null || !d.visible(id, u)) {
            throw new Fail(-1, "no access to this community");
        }
        return page(d, r, u, withHeader(id, c.name), e -> e.container == id);
    }

    static JsonArray personalActivities(StubData d, Req r, int u) {
        int id = r.pi("user_id", 0);
        User user = d.users.get(id);
        if (user == null) {
            throw new Fail(-1, "no such user");
        }
        return page(d, r, u, withHeader(id, user.name), e -> e.actor == id || e.container == id);
    }

    /** mobile.create_microblog (3.8): a status post into the site, a community or a user. */
    static JsonObject createMicroblog(StubData d, Req r, int u) {
        String text = r.p("text");
        int container = r.pi("container_guid", 0);
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(-1, "empty text");
        }
        if (d.containerType(container) == null || !d.visible(container, u)) {
            throw new Fail(-1, "no access to this space");
        }
        Item it = new Item();
        it.guid = d.nextGuid++;
        it.subtype = "microblog";
        it.description = text;
        it.owner = u;
        it.container = container;
        it.time = StubData.now();
        d.items.put(it.guid, it);
        d.addRiver(u, "create", it.guid, 0, null, it.time);
        return obj("guid", s(it.guid));
    }

    // ---------------------------------------------------------------- action items (API 4)

    static JsonArray actionItems(StubData d, Req r, int u) {
        String divider = r.p("time_divider");
        long before = divider != null && divider.matches("\\d{1,18}") ? Long.parseLong(divider) : Long.MAX_VALUE;
        List<ActionItem> list = new ArrayList<>();
        for (ActionItem a : d.actionItems.values()) {
            if (a.owner == u && a.time < before) {
                list.add(a);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        JsonArray out = new JsonArray();
        for (ActionItem a : StubData.page(list, 0, r.pi("limit", 20))) {
            int sender = a.params.get(0).guid;
            JsonArray buttons = new JsonArray();
            for (Button b : a.buttons) {
                buttons.add(obj("label", b.label, "url", r.site + "/action/ai/" + a.guid + "/" + b.verb));
            }
            JsonArray params = new JsonArray();
            for (StubData.Param p : a.params) {
                params.add(d.paramJson(p, r.site));
            }
            JsonObject o = obj("subtype", a.subtype, "time_created", s(a.time), "time_diff", StubData.timeDiff(a.time),
                    "message", a.message, "sender_id", s(sender), "sender_icon", d.userIcon(r.site, sender),
                    "buttons", buttons, "params", params);
            if (a.desc != null) {
                o.addProperty("desc", a.desc);
            }
            out.add(o);
        }
        return out;
    }

    /** A button URL of 4.2: <site>/action/ai/<itemId>/<verb>, with the session cookie. */
    static Resp actionButton(StubData d, Req r, int id, String verb) {
        Integer u = r.cookieUser(d);
        if (u == null) {
            return StubServer.text(403, "text/plain; charset=utf-8", "no session");
        }
        ActionItem a = d.actionItems.get(id);
        boolean offered = false;
        if (a != null) {
            for (Button b : a.buttons) {
                offered |= b.verb.equals(verb);
            }
        }
        if (a == null || a.owner != u || !offered) {
            return StubServer.text(404, "text/plain; charset=utf-8", "no such action item");
        }
        d.actionItems.remove(id);
        Community c = a.params.size() > 1 ? d.communities.get(a.params.get(1).guid) : null;
        if ("accept".equals(verb) && c != null && !c.members.contains(a.params.get(0).guid)) {
            c.members.add(a.params.get(0).guid);
        } else if ("join".equals(verb) && c != null) {
            if (!c.members.contains(u)) {
                c.members.add(u);
            }
            d.addRiver(u, "join", c.guid, 0, null, StubData.now());
        }
        return StubServer.text(200, "text/plain; charset=utf-8", "done");
    }
}
