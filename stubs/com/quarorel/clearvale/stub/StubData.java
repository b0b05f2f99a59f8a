/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * The stand-in's data set: the model, the loading of stubs/seed.json, and the rules that
 * several handlers share (visibility, names and icons, river entries of API 3.1 and 12).
 */
package com.quarorel.clearvale.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StubData {

    // ---------------------------------------------------------------- the model (seed.json)

    static final class Site {
        int guid;
        String name;
        Map<String, Integer> flags = new LinkedHashMap<>();
    }

    static final class User {
        int guid;
        String login;
        String password;
        String name;
        String pronFirst = "";
        String pronLast = "";
        int isGuest;
        String isGuestString;
        /** false: no picture, the default icon of API 7.9. */
        boolean picture = true;
        String hideData = "NO";
        String gappsEmail;
        String openidUrl;
        Map<String, String> fields = new LinkedHashMap<>();
        String age;
        long time;
    }

    static final class Community {
        int guid;
        String name;
        /** 0 internal, 1 guest, 2 external. */
        int type;
        int owner;
        List<Integer> members = new ArrayList<>();
        boolean closed;
        /** A conduit community: it has no type name, so the app shows its conduit label. */
        boolean conduit;
        String contactperson = "";
        String contactphone = "";
        String contactemail = "";
        String description = "";
        String age;
        long time;
    }

    static final class Folder {
        int guid;
        String title;
        int container;
        /** 0 at the top of the space. */
        int parent;
        String age;
        long time;
    }

    /** Every content object: files, blogs, bookmarks, events, polls, forums, topics, tasks... */
    static final class Item {
        int guid;
        String subtype;
        String title = "";
        String description = "";
        int owner;
        int container;
        boolean comments = true;
        /** user guid -> +1 (up) or -1 (down). */
        Map<Integer, Integer> votes = new HashMap<>();
        String age;
        long time;
        // file
        String filename;
        String mimeType;
        int folder;
        int version = 1;
        String data;
        transient byte[] bytes;
        // bookmark: a site path, or an absolute URL
        String address;
        // event
        int startInDays;
        String startTime = "10:00";
        String duration = "1h";
        String location = "";
        transient long start;
        transient long end;
        // poll
        String status = "open";
        boolean single = true;
        List<Response> responses = new ArrayList<>();
        // forum topic: its forum
        int forum;
        // task; a step has its parent task
        int parent;
        int flag;
        Integer dueDays;
        transient String duedate;
        /** user guid -> pending, completed, approved or declined. */
        Map<Integer, String> assignees = new LinkedHashMap<>();
        List<Integer> steps = new ArrayList<>();
        int activeStep;
        List<Integer> attachments = new ArrayList<>();
    }

    static final class Response {
        String name;
        List<Integer> voters = new ArrayList<>();
    }

    static final class Comment {
        int guid;
        int entity;
        int owner;
        String text;
        String age;
        long time;
    }

    /** One element of an activity's or action item's params: a guid or a text. */
    static final class Param {
        int guid;
        String text;
        String subtype;
        /** reported content: a site path or an absolute URL. */
        String url;
    }

    static final class River {
        int rid;
        int actor;
        String action;
        int object;
        /** seed: the comment of a comment entry. */
        int comment;
        /** seed: a guid that stands for the container in params[1]. */
        int target;
        String age;
        transient long time;
        transient int container;
        transient String message;
        transient String description;
        transient List<Param> params;
    }

    static final class Button {
        String label;
        String verb;
    }

    static final class ActionItem {
        int guid;
        int owner;
        String subtype;
        String message;
        String desc;
        List<Param> params = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        String age;
        long time;
    }

    static final class Seed {
        Site site;
        List<User> users;
        List<Community> communities;
        List<Folder> folders;
        List<Item> items;
        List<Comment> comments;
        List<River> river;
        List<ActionItem> actionItems;
        String defaultIconGif;
    }

    // ---------------------------------------------------------------- the data set

    Site site;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Community> communities = new LinkedHashMap<>();
    final Map<Integer, Folder> folders = new LinkedHashMap<>();
    final Map<Integer, Item> items = new LinkedHashMap<>();
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Oldest first; river ids rise. */
    final List<River> river = new ArrayList<>();
    final Map<Integer, ActionItem> actionItems = new LinkedHashMap<>();
    /** Saved files of API 10.1, per user. */
    final Map<Integer, Set<Integer>> saved = new HashMap<>();
    /** Sessions: auth token or CVSID cookie -> user guid. */
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Integer> sids = new HashMap<>();
    byte[] defaultIconGif;
    int nextGuid;
    int nextRid;

    static StubData load(String path) {
        Seed seed;
        try (Reader in = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create().fromJson(in, Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the seed data " + path, e);
        }
        long base = now();
        StubData d = new StubData();
        d.site = seed.site;
        int max = d.site.guid;
        for (User u : seed.users) {
            u.time = base - seconds(u.age);
            d.users.put(u.guid, u);
            max = Math.max(max, u.guid);
        }
        for (Community c : seed.communities) {
            c.time = base - seconds(c.age);
            d.communities.put(c.guid, c);
            max = Math.max(max, c.guid);
        }
        for (Folder f : seed.folders) {
            f.time = base - seconds(f.age);
            d.folders.put(f.guid, f);
            max = Math.max(max, f.guid);
        }
        LocalDate today = LocalDate.now();
        for (Item it : seed.items) {
            it.time = base - seconds(it.age);
            if (it.data != null) {
                it.bytes = Base64.getDecoder().decode(it.data);
                it.data = null;
            }
            if ("event_calendar".equals(it.subtype)) {
                it.start = today.plusDays(it.startInDays).atTime(LocalTime.parse(it.startTime))
                        .atZone(ZoneId.systemDefault()).toEpochSecond();
                it.end = it.start + seconds(it.duration);
            }
            d.items.put(it.guid, it);
            max = Math.max(max, it.guid);
        }
        for (Item it : d.items.values()) {
            Integer due = it.dueDays;
            if (due == null && it.parent != 0) {
                due = d.items.get(it.parent).dueDays;
            }
            if (due != null) {
                it.duedate = today.plusDays(due).toString();
            }
        }
        for (Comment c : seed.comments) {
            c.time = base - seconds(c.age);
            d.comments.put(c.guid, c);
            max = Math.max(max, c.guid);
        }
        for (ActionItem a : seed.actionItems) {
            a.time = base - seconds(a.age);
            d.actionItems.put(a.guid, a);
            max = Math.max(max, a.guid);
        }
        d.nextGuid = max + 1;
        for (River e : seed.river) {
            d.nextRid = e.rid;
            String text = e.comment != 0 ? d.comments.get(e.comment).text : null;
            d.addRiver(e.actor, e.action, e.object, e.target, text, base - seconds(e.age));
        }
        d.defaultIconGif = Base64.getDecoder().decode(seed.defaultIconGif);
        return d;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "90s", "30m", "20h", "8d" -> seconds; null -> 0. */
    static long seconds(String age) {
        if (age == null) {
            return 0;
        }
        long n = Long.parseLong(age.substring(0, age.length() - 1));
        switch (age.charAt(age.length() - 1)) {
            case 'd': return n * 86400;
            case 'h': return n * 3600;
            case 'm': return n * 60;
            default: return n;
        }
    }

    static String timeDiff(long time) {
        long d = now() - time;
        if (d < 60) {
            return "just now";
        }
        long[] sizes = {86400, 3600, 60};
        String[] units = {"day", "hour", "minute"};
        for (int i = 0; i < sizes.length; i++) {
            if (d >= sizes[i]) {
                long n = d / sizes[i];
                return n + " " + units[i] + (n == 1 ? "" : "s") + " ago";
            }
        }
        return "just now";
    }

    // ---------------------------------------------------------------- shared rules

    /** site, group or user; null when the guid is no container. */
    String containerType(int guid) {
        if (guid == site.guid) {
            return "site";
        }
        if (communities.containsKey(guid)) {
            return "group";
        }
        return users.containsKey(guid) ? "user" : null;
    }

    /** API 0.4: the site, a user, an open community, or a closed one with u as a member. */
    boolean visible(int container, int u) {
        Community c = communities.get(container);
        if (c != null) {
            return !c.closed || c.members.contains(u);
        }
        return container == site.guid || users.containsKey(container);
    }

    Item visibleItem(int guid, int u) {
        Item it = items.get(guid);
        return it != null && visible(it.container, u) ? it : null;
    }

    Item visibleFile(int guid, int u) {
        Item it = visibleItem(guid, u);
        return it != null && "file".equals(it.subtype) ? it : null;
    }

    String nameOf(int guid) {
        if (guid == site.guid) {
            return site.name;
        }
        if (users.containsKey(guid)) {
            return users.get(guid).name;
        }
        if (communities.containsKey(guid)) {
            return communities.get(guid).name;
        }
        return items.containsKey(guid) ? items.get(guid).title : "";
    }

    User userByLogin(String login) {
        for (User u : users.values()) {
            if (u.login.equals(login)) {
                return u;
            }
        }
        return null;
    }

    /** A user's small icon, or the default icon for users without a picture (API 7.9). */
    String userIcon(String siteUrl, int guid) {
        User u = users.get(guid);
        if (u != null && !u.picture) {
            return siteUrl + "/_graphics/icons/user/defaultsmall.gif";
        }
        return siteUrl + "/pg/icon/" + guid + "/small";
    }

    static String absolute(String siteUrl, String url) {
        return url.startsWith("/") ? siteUrl + url : url;
    }

    Set<Integer> savedOf(int u) {
        return saved.computeIfAbsent(u, k -> new LinkedHashSet<>());
    }

    List<Comment> commentsOn(int entity) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.entity == entity) {
                list.add(c);
            }
        }
        list.sort((a, b) -> a.time != b.time ? Long.compare(a.time, b.time) : Integer.compare(a.guid, b.guid));
        return list;
    }

    // ---------------------------------------------------------------- river (API 3.1, 12)

    static Param param(int guid) {
        Param p = new Param();
        p.guid = guid;
        return p;
    }

    static Param textParam(String text) {
        Param p = new Param();
        p.text = text;
        return p;
    }

    /**
     * Adds a river entry with the next river id, built with the templates of API 12. action is
     * create, comment, update or join; text is the comment (comment) or the status (update);
     * target, when not 0, stands for the container in params[1] of a create.
     */
    River addRiver(int actor, String action, int object, int target, String text, long time) {
        River e = new River();
        e.rid = nextRid++;
        e.actor = actor;
        e.action = action;
        e.object = object;
        e.time = time;
        Item it = items.get(object);
        e.container = it != null ? it.container : object;
        e.description = "";
        List<Param> params = new ArrayList<>();
        params.add(param(actor));
        if ("create".equals(action) && "microblog".equals(it.subtype)) {
            e.description = it.description;
            if (it.container == actor) {
                e.message = "%1$s: %2$s";
            } else {
                e.message = "%1$s in %2$s: %3$s";
                params.add(param(it.container));
            }
            params.add(textParam(it.description));
        } else if ("create".equals(action)) {
            e.message = "%1$s posted %3$s in %2$s";
            e.description = it.description.replaceAll("<[^>]*>", "");
            params.add(param(target != 0 ? target : it.container));
            params.add(param(object));
        } else if ("comment".equals(action)) {
            e.message = "%1$s commented on %2$s";
            e.description = text;
            params.add(param(object));
        } else if ("update".equals(action)) {
            e.message = "%1$s set %2$s to %3$s";
            params.add(param(object));
            params.add(textParam(text));
        } else {
            e.message = "%1$s joined %2$s";
            params.add(param(object));
        }
        e.params = params;
        river.add(e);
        return e;
    }

    /** A params element of API 3.1 / 4.1, with the current names. */
    JsonObject paramJson(Param p, String siteUrl) {
        if (p.text != null) {
            return obj("type", "text", "text", p.text);
        }
        String type = containerType(p.guid);
        JsonObject o = obj("type", type == null ? "object" : type, "name", nameOf(p.guid), "guid", s(p.guid));
        Item it = items.get(p.guid);
        if (p.subtype != null || it != null) {
            o.addProperty("subtype", p.subtype != null ? p.subtype : it.subtype);
        }
        if (p.url != null) {
            o.addProperty("url", absolute(siteUrl, p.url));
        }
        return o;
    }

    JsonObject riverJson(River e, String siteUrl) {
        Item it = items.get(e.object);
        boolean file = it != null && "file".equals(it.subtype);
        JsonArray params = new JsonArray();
        for (Param p : e.params) {
            params.add(paramJson(p, siteUrl));
        }
        JsonObject o = obj("key", s(e.rid), "river_id", s(e.rid), "rid", s(e.rid),
                "message", e.message,
                "subject_icon", userIcon(siteUrl, e.actor),
                "object_id", s(e.object),
                "object_type", it != null ? it.subtype : "group",
                "action_type", e.action,
                "description", e.description == null ? "" : e.description,
                "mime_type", file ? it.mimeType : "",
                "comments_on", it != null && it.comments ? "On" : "Off",
                "comments_count", s(it != null ? commentsOn(it.guid).size() : 0),
                "posted", s(e.time),
                "time_diff", timeDiff(e.time),
                "params", params);
        if (file) {
            o.addProperty("file_version", s(it.version));
            o.addProperty("is_downloadable", 1);
            if (it.mimeType.startsWith("video/")) {
                o.addProperty("object_small_icon", "/pg/nvideo/" + it.guid + "/thumbnail/small");
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- JSON helpers

    static String s(long n) {
        return String.valueOf(n);
    }

    /** An object from name/value pairs; strings, numbers, booleans, elements or null. */
    static JsonObject obj(Object... nameValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            JsonElement e;
            if (v == null) {
                e = JsonNull.INSTANCE;
            } else if (v instanceof JsonElement) {
                e = (JsonElement) v;
            } else if (v instanceof Number) {
                e = new JsonPrimitive((Number) v);
            } else if (v instanceof Boolean) {
                e = new JsonPrimitive((Boolean) v);
            } else {
                e = new JsonPrimitive(v.toString());
            }
            o.add((String) nameValues[i], e);
        }
        return o;
    }

    /** Elements offset .. offset+limit-1 of a list. */
    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        int to = (int) Math.min((long) from + Math.max(limit, 0), list.size());
        return list.subList(from, to);
    }
}
