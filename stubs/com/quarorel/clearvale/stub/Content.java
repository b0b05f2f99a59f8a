/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * Communities (API 5), members (6), folders, files and content with comments, votes, download
 * and upload (7), poll votes (8) and saved files (10).
 */
package com.quarorel.clearvale.stub;

import static com.quarorel.clearvale.stub.StubData.obj;
import static com.quarorel.clearvale.stub.StubData.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quarorel.clearvale.stub.StubData.Comment;
import com.quarorel.clearvale.stub.StubData.Community;
import com.quarorel.clearvale.stub.StubData.Folder;
import com.quarorel.clearvale.stub.StubData.Item;
import com.quarorel.clearvale.stub.StubData.Response;
import com.quarorel.clearvale.stub.StubData.User;
import com.quarorel.clearvale.stub.StubServer.Fail;
import com.quarorel.clearvale.stub.StubServer.Req;
import com.quarorel.clearvale.stub.StubServer.Resp;

import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Content {

    private static final String[] SPACE_TYPE_NAMES = {"Internal", "Guest", "External"};

    private Content() {
    }

    // ---------------------------------------------------------------- communities (API 5)

    static JsonObject community(StubData d, Community c, String site) {
        return obj("id", c.guid, "name", c.name, "icon", site + "/pg/icon/" + c.guid + "/medium",
                "owner_name", d.nameOf(c.owner), "time_updated", s(c.time),
                "space_type", c.type, "space_type_name", c.conduit ? "" : SPACE_TYPE_NAMES[c.type],
                "is_conduit", c.conduit ? "1" : "0",
                "contactperson", c.contactperson, "contactphone", c.contactphone,
                "contactemail", c.contactemail, "description", c.description);
    }

    static JsonArray communitiesForUser(StubData d, Req r, int u) {
        int id = r.pi("user_id", 0);
        if (!d.users.containsKey(id)) {
            throw new Fail(-1, "no such user");
        }
        JsonArray a = new JsonArray();
        for (Community c : d.communities.values()) {
            if (c.members.contains(id) && d.visible(c.guid, u)) {
                a.add(community(d, c, r.site));
            }
        }
        return a;
    }

    static JsonArray communityProfile(StubData d, Req r, int u) {
        int id = r.pi("community_id", 0);
        Community c = d.communities.get(id);
        if (c == null || !d.visible(id, u)) {
            throw new Fail(-1, "no access to this community");
        }
        JsonArray a = new JsonArray();
        a.add(community(d, c, r.site));
        return a;
    }

    static JsonArray allCommunities(StubData d, Req r, int u) {
        List<Community> list = new ArrayList<>();
        for (Community c : d.communities.values()) {
            if (d.visible(c.guid, u)) {
                list.add(c);
            }
        }
        JsonArray a = new JsonArray();
        for (Community c : StubData.page(list, r.pi("offset", 0), r.pi("limit", Integer.MAX_VALUE))) {
            a.add(community(d, c, r.site));
        }
        return a;
    }

    // ---------------------------------------------------------------- members (API 6)

    static JsonObject user(StubData d, User x, String site) {
        JsonObject fields = new JsonObject();
        for (String f : Arrays.asList("briefdescription", "companyname", "department", "location", "country",
                "contactemail", "mobileemail", "phone", "mobile", "skypeid", "msnid", "yahooid")) {
            String v = x.fields.get(f);
            fields.addProperty(f, v == null ? "" : v);
        }
        String icon = d.userIcon(site, x.guid);
        return obj("id", x.guid, "name", x.name, "pron_first", x.pronFirst, "pron_last", x.pronLast,
                "icon", icon, "small_icon", x.picture ? site + "/pg/icon/" + x.guid + "/medium" : icon,
                "time_created", s(x.time), "time_updated", s(x.time), "hide_data", x.hideData,
                "profile_using_custom", "0", "is_guest", x.isGuest,
                "is_guest_string", x.isGuest == 1 ? x.isGuestString : null, "fields", fields);
    }

    static JsonArray userProfile(StubData d, Req r) {
        User x = d.users.get(r.pi("user_id", 0));
        if (x == null) {
            throw new Fail(-1, "no such user");
        }
        JsonArray a = new JsonArray();
        a.add(user(d, x, r.site));
        return a;
    }

    static JsonArray members(StubData d, Req r) {
        String search = r.p("search");
        String needle = search == null || "0".equals(search) ? null : search.toLowerCase(Locale.ROOT);
        String type = r.p("type");
        List<User> list = new ArrayList<>();
        for (User x : d.users.values()) {
            boolean typeOk = "member".equals(type) ? x.isGuest == 0 : !"guest".equals(type) || x.isGuest == 1;
            boolean found = needle == null || x.name.toLowerCase(Locale.ROOT).contains(needle)
                    || x.pronFirst.toLowerCase(Locale.ROOT).contains(needle)
                    || x.pronLast.toLowerCase(Locale.ROOT).contains(needle);
            if (typeOk && found) {
                list.add(x);
            }
        }
        list.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        JsonArray a = new JsonArray();
        for (User x : StubData.page(list, r.pi("offset", 0), r.pi("limit", 50))) {
            a.add(user(d, x, r.site));
        }
        return a;
    }

    // ---------------------------------------------------------------- files (API 7.1-7.3)

    /** space_id / share_id: 0 (or absent) is the site. */
    private static int space(StubData d, Req r, String name) {
        int id = r.pi(name, 0);
        return id == 0 ? d.site.guid : id;
    }

    private static int visibleSpace(StubData d, Req r, int u) {
        int sp = space(d, r, "space_id");
        if (d.containerType(sp) == null || !d.visible(sp, u)) {
            throw new Fail(-1, "no access to this space");
        }
        return sp;
    }

    /** The files of a space, newest first; folder -1 means any folder. */
    private static List<Item> files(StubData d, int space, int folder) {
        List<Item> list = new ArrayList<>();
        for (Item it : d.items.values()) {
            if ("file".equals(it.subtype) && it.container == space && (folder < 0 || it.folder == folder)) {
                list.add(it);
            }
        }
        list.sort((a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Integer.compare(b.guid, a.guid));
        return list;
    }

    private static List<Folder> subFolders(StubData d, int space, int parent) {
        List<Folder> list = new ArrayList<>();
        for (Folder f : d.folders.values()) {
            if (f.container == space && f.parent == parent) {
                list.add(f);
            }
        }
        list.sort((a, b) -> a.title.compareToIgnoreCase(b.title));
        return list;
    }

    private static JsonObject folderRow(Folder f) {
        return obj("id", s(f.guid), "type", "folder", "title", f.title, "time_updated", s(f.time));
    }

    private static JsonObject fileRow(StubData d, Item f) {
        return obj("id", s(f.guid), "type", "file", "title", f.title, "mime_type", f.mimeType,
                "owner_name", d.nameOf(f.owner), "time_updated", s(f.time));
    }

    static JsonArray foldersAndDocuments(StubData d, Req r, int u) {
        int sp = visibleSpace(d, r, u);
        String folderId = r.p("folder_id") == null ? "top" : r.p("folder_id");
        int offset = r.pi("offset", 0);
        int limit = r.pi("limit", 20);
        JsonArray out = new JsonArray();
        List<JsonObject> rows = new ArrayList<>();
        if ("top".equals(folderId)) {
            if (offset == 0) {
                out.add(obj("id", "all", "type", "folder", "title", "All files", "time_updated", "0"));
                out.add(obj("id", "uncat", "type", "folder", "title", "Uncategorized", "time_updated", "0"));
            }
            for (Folder f : subFolders(d, sp, 0)) {
                rows.add(folderRow(f));
            }
        } else if ("all".equals(folderId) || "uncat".equals(folderId)) {
            for (Item f : files(d, sp, "all".equals(folderId) ? -1 : 0)) {
                rows.add(fileRow(d, f));
            }
        } else {
            Folder folder = d.folders.get(r.pi("folder_id", 0));
            if (folder == null || !d.visible(folder.container, u)) {
                throw new Fail(-1, "no access to this folder");
            }
            for (Folder f : subFolders(d, folder.container, folder.guid)) {
                rows.add(folderRow(f));
            }
            for (Item f : files(d, folder.container, folder.guid)) {
                rows.add(fileRow(d, f));
            }
        }
        for (JsonObject row : StubData.page(rows, offset, limit)) {
            out.add(row);
        }
        return out;
    }

    static JsonArray searchDocuments(StubData d, Req r, int u) {
        int sp = visibleSpace(d, r, u);
        String search = r.p("search") == null ? "" : r.p("search").toLowerCase(Locale.ROOT);
        List<JsonObject> rows = new ArrayList<>();
        for (Item f : files(d, sp, -1)) {
            if (f.title.toLowerCase(Locale.ROOT).contains(search)
                    || f.filename.toLowerCase(Locale.ROOT).contains(search)) {
                rows.add(fileRow(d, f));
            }
        }
        JsonArray out = new JsonArray();
        for (JsonObject row : StubData.page(rows, r.pi("offset", 0), r.pi("limit", Integer.MAX_VALUE))) {
            out.add(row);
        }
        return out;
    }

    // ---------------------------------------------------------------- entities (API 7.4-7.6)

    static JsonObject entity(StubData d, Item it, int u, String site) {
        int up = 0;
        int down = 0;
        for (int v : it.votes.values()) {
            if (v > 0) {
                up++;
            } else {
                down++;
            }
        }
        String objectType = "file".equals(it.subtype) || "event_calendar".equals(it.subtype)
                || "forum".equals(it.subtype) ? it.subtype : "object";
        JsonObject o = obj("guid", s(it.guid), "title", it.title, "description", it.description,
                "time_created", s(it.time), "owner_guid", s(it.owner), "owner_user_name", d.nameOf(it.owner),
                "user_icon", d.userIcon(site, it.owner), "object_type", objectType, "subtype", it.subtype,
                "mime_type", it.mimeType == null ? "" : it.mimeType,
                "container_guid", it.container, "container_type", d.containerType(it.container),
                "comments_on", it.comments ? "On" : "Off", "positive_votes", up, "negative_votes", down,
                "hasVoted", it.votes.containsKey(u) ? "yes" : "no");
        if ("forumtopic".equals(it.subtype)) {
            String topic = site + "/mod/topic/ajax/update_votes.php?topic_guid=" + it.guid + "&post_id=" + it.guid;
            o.addProperty("up_vote_url", topic + "&vote=1&container_guid=" + it.container);
            o.addProperty("down_vote_url", topic + "&vote=0&container_guid=" + it.container);
            o.addProperty("undo_vote_url", site + "/mod/topic/ajax/topic_undo_vote.php?topic_guid=" + it.guid
                    + "&post_id=" + it.guid + "&vote=1");
        } else {
            o.addProperty("up_vote_url", site + "/pg/vote/" + it.guid + "/up");
            o.addProperty("down_vote_url", site + "/pg/vote/" + it.guid + "/down");
            o.addProperty("undo_vote_url", site + "/pg/vote/" + it.guid + "/undo");
        }
        switch (it.subtype) {
            case "file":
                o.addProperty("is_downloadable", 1);
                if (it.mimeType.startsWith("video/")) {
                    o.addProperty("object_small_icon", "/pg/nvideo/" + it.guid + "/thumbnail/small");
                }
                break;
            case "bookmarks":
                o.addProperty("address", StubData.absolute(site, it.address));
                break;
            case "event_calendar":
                o.addProperty("start_date_label", "Start");
                o.addProperty("end_date_label", "End");
                o.addProperty("location_label", "Location");
                o.addProperty("desc_label", "Details");
                o.addProperty("location", it.location);
                o.addProperty("desc", it.description);
                o.addProperty("start_date", it.start);
                o.addProperty("end_date", it.end);
                break;
            case "poll":
                JsonArray responses = new JsonArray();
                int total = 0;
                boolean voted = false;
                for (Response resp : it.responses) {
                    responses.add(obj("name", resp.name, "count", resp.voters.size()));
                    total += resp.voters.size();
                    voted |= resp.voters.contains(u);
                }
                o.addProperty("status", it.status);
                o.addProperty("can_vote", "open".equals(it.status) && !voted ? "yes" : "no");
                o.addProperty("is_single_selection", it.single ? "yes" : "no");
                o.add("responses", responses);
                o.addProperty("user_responses_count", total);
                break;
            case "forum":
                o.addProperty("forum_icon", site + "/pg/icon/" + it.guid + "/small");
                break;
            case "task":
                Tasks.fill(d, it, u, site, o);
                break;
            default:
                break;
        }
        return o;
    }

    static JsonArray entityWithComments(StubData d, Req r, int u) {
        Item it = d.visibleItem(r.pi("entity_id", 0), u);
        if (it == null) {
            throw new Fail(-1, "no access to this content");
        }
        JsonArray a = new JsonArray();
        a.add(entity(d, it, u, r.site));
        for (Comment c : d.commentsOn(it.guid)) {
            a.add(obj("id", s(c.guid), "desc", c.text, "owner", d.nameOf(c.owner), "owner_id", s(c.owner),
                    "owner_icon", d.userIcon(r.site, c.owner), "time_created", s(c.time)));
        }
        return a;
    }

    static JsonObject addComment(StubData d, Req r, int u) {
        Item it = d.visibleItem(r.pi("entity_id", 0), u);
        String text = r.p("comment");
        if (it == null || !it.comments || text == null || text.trim().isEmpty()) {
            throw new Fail(-1, "cannot comment here");
        }
        Comment c = new Comment();
        c.guid = d.nextGuid++;
        c.entity = it.guid;
        c.owner = u;
        c.text = text;
        c.time = StubData.now();
        d.comments.put(c.guid, c);
        d.addRiver(u, "comment", it.guid, 0, text, c.time);
        return obj("guid", s(c.guid));
    }

    /** A vote URL of 7.6 (dir up, down or undo), with the session cookie. */
    static Resp vote(StubData d, Req r, int guid, String dir) {
        Integer u = r.cookieUser(d);
        if (u == null) {
            return StubServer.text(403, "text/plain; charset=utf-8", "no session");
        }
        Item it = d.visibleItem(guid, u);
        if (it == null) {
            return StubServer.text(404, "text/plain; charset=utf-8", "no such content");
        }
        if (it.owner == u) {
            return StubServer.text(403, "text/plain; charset=utf-8", "the owner cannot vote");
        }
        if ("undo".equals(dir)) {
            it.votes.remove(u);
        } else {
            it.votes.put(u, "up".equals(dir) ? 1 : -1);
        }
        return StubServer.text(200, "text/plain; charset=utf-8", "ok");
    }

    // ---------------------------------------------------------------- download and upload (7.7, 7.8)

    /** Percent-encoding, with %20 for a space. */
    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static Resp download(StubData d, Req r, Integer u) {
        if (u == null) {
            return StubServer.text(403, "text/plain; charset=utf-8", "auth_token missing, unknown or expired");
        }
        Item f = d.visibleFile(r.pi("document_id", 0), u);
        if (f == null) {
            return StubServer.text(404, "text/plain; charset=utf-8", "no such file");
        }
        return new Resp(200, f.mimeType, f.bytes)
                .header("Content-Disposition", "attachment; filename=\"" + encode(f.filename) + "\"")
                .header("Cv-Owner", encode(d.nameOf(f.owner)))
                .header("Cv-Title", encode(f.title))
                .header("Cv-Version", s(f.version))
                .header("Cv-Filectime", s(f.time));
    }

    /** Whether u may upload into a space: members only, and guests only in external communities. */
    private static boolean writable(StubData d, int space, int u) {
        boolean guest = d.users.get(u).isGuest == 1;
        Community c = d.communities.get(space);
        if (c != null) {
            return c.members.contains(u) && (!guest || c.type == 2);
        }
        return !guest && (space == d.site.guid || space == u);
    }

    static String mimeOf(String filename) {
        String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "png": return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "pdf": return "application/pdf";
            case "txt": return "text/plain";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            default:
                String guess = URLConnection.guessContentTypeFromName(filename);
                return guess == null ? "application/octet-stream" : guess;
        }
    }

    /** The first part with a file name of a multipart body: {file name, bytes}, or null. */
    private static Object[] filePart(Req r) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] body = r.body;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no CRLF in front of it.
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (at >= 0) {
            int start = at + delimiter.length - 2;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int fn = headers.indexOf("filename=\"");
            if (fn >= 0) {
                String name = headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                return new Object[] {name, Arrays.copyOfRange(body, headersEnd + 4, next)};
            }
            at = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** mobile.create_document (7.8): one multipart part, stored as a new file in no folder. */
    static JsonObject createDocument(StubData d, Req r, int u) {
        int space = space(d, r, "share_id");
        if (d.containerType(space) == null || !writable(d, space, u)) {
            throw new Fail(6, "no permission to upload here");
        }
        Object[] part = filePart(r);
        if (part == null || ((byte[]) part[1]).length == 0 || ((String) part[0]).isEmpty()) {
            throw new Fail(8, "upload failed");
        }
        Item f = new Item();
        f.guid = d.nextGuid++;
        f.subtype = "file";
        f.filename = (String) part[0];
        f.title = r.p("title") != null ? r.p("title") : f.filename;
        f.description = r.p("desc") != null ? r.p("desc") : "";
        f.mimeType = mimeOf(f.filename);
        f.bytes = (byte[]) part[1];
        f.owner = u;
        f.container = space;
        f.time = StubData.now();
        d.items.put(f.guid, f);
        d.addRiver(u, "create", f.guid, 0, null, f.time);
        return obj("guid", s(f.guid));
    }

    // ---------------------------------------------------------------- poll votes (API 8)

    static JsonObject pollPost(StubData d, Req r, int u) {
        Item poll = d.visibleItem(r.pi("poll_id", 0), u);
        Set<String> choices = new LinkedHashSet<>();
        for (int i = 0; r.params.containsKey("response[" + i + "]"); i++) {
            choices.add(r.params.get("response[" + i + "]"));
        }
        if (poll == null || !"poll".equals(poll.subtype) || !"open".equals(poll.status) || choices.isEmpty()
                || (poll.single && choices.size() > 1)) {
            throw new Fail(-1, "cannot vote on this poll");
        }
        List<Response> chosen = new ArrayList<>();
        for (Response resp : poll.responses) {
            if (resp.voters.contains(u)) {
                throw new Fail(-1, "already voted");
            }
            if (choices.contains(resp.name)) {
                chosen.add(resp);
            }
        }
        if (chosen.size() != choices.size()) {
            throw new Fail(-1, "unknown option");
        }
        for (Response resp : chosen) {
            resp.voters.add(u);
        }
        return obj("poll_id", s(poll.guid));
    }

    // ---------------------------------------------------------------- saved files (API 10)

    private static JsonObject fileInfo(StubData d, Item f) {
        return obj("title", f.title, "filename", f.filename, "mimetype", f.mimeType,
                "ownername", d.nameOf(f.owner), "size", f.bytes.length, "filectime", f.time, "version", f.version);
    }

    /** <space>_root|TAB<folder>_<name>|TAB...|TAB<file>, or the uncategorized folder u<space>. */
    private static String path(StubData d, Item f) {
        List<String> segments = new ArrayList<>();
        for (Folder x = d.folders.get(f.folder); x != null; x = d.folders.get(x.parent)) {
            segments.add(0, x.guid + "_" + x.title);
        }
        if (segments.isEmpty()) {
            segments.add("u" + f.container + "_Uncategorized");
        }
        segments.add(0, f.container + "_root");
        segments.add(s(f.guid));
        return String.join("|\t", segments);
    }

    static JsonObject reportSavedFiles(StubData d, Req r, int u) {
        Set<Integer> set = d.savedOf(u);
        List<String> confirmed = new ArrayList<>();
        String ids = r.p("ids");
        if (ids != null && !"0".equals(ids)) {
            for (String action : ids.split(",")) {
                action = action.trim();
                int dot = action.lastIndexOf('.');
                if (!action.matches("\\d{1,9}\\.[01]") || d.visibleFile(Integer.parseInt(action.substring(0, dot)), u) == null) {
                    continue;
                }
                int guid = Integer.parseInt(action.substring(0, dot));
                if (action.endsWith("1")) {
                    set.add(guid);
                } else {
                    set.remove(guid);
                }
                confirmed.add(action);
            }
        }
        JsonArray guids = new JsonArray();
        JsonObject info = new JsonObject();
        JsonArray paths = new JsonArray();
        for (int guid : set) {
            Item f = d.visibleFile(guid, u);
            if (f == null) {
                continue;
            }
            guids.add(guid);
            info.add(s(guid), fileInfo(d, f));
            paths.add(path(d, f));
        }
        return obj("saved_guids", guids, "files_info", info, "confirmed_actions", String.join(",", confirmed),
                "all_paths", paths);
    }

    static JsonObject documentsInfo(StubData d, Req r, int u) {
        JsonObject out = new JsonObject();
        String ids = r.p("ids");
        for (String id : ids == null ? new String[0] : ids.split(",")) {
            Item f = id.trim().matches("\\d{1,9}") ? d.visibleFile(Integer.parseInt(id.trim()), u) : null;
            if (f != null) {
                out.add(s(f.guid), fileInfo(d, f));
            }
        }
        return out;
    }
}
