/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * Tasks (API 9): list options, the task list, the task fields of an entity, and the status
 * button URLs with their effects on steps and parents.
 */
package com.quarorel.clearvale.stub;

import static com.quarorel.clearvale.stub.StubData.obj;
import static com.quarorel.clearvale.stub.StubData.s;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quarorel.clearvale.stub.StubData.Item;
import com.quarorel.clearvale.stub.StubServer.Req;
import com.quarorel.clearvale.stub.StubServer.Resp;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Tasks {

    private Tasks() {
    }

    static JsonObject options() {
        String[][] profile = {{"all", "All"}, {"open", "Open"}, {"completed", "Completed"}, {"declined", "Declined"},
            {"overdue", "Overdue"}, {"flagged", "Flagged"}, {"approval", "Awaiting approval"}};
        String[][] others = {{"all", "All"}, {"approval", "Awaiting approval"}, {"completed", "Completed"},
            {"declined", "Declined"}};
        return obj("profile", filters(profile), "others", filters(others));
    }

    private static JsonArray filters(String[][] list) {
        JsonArray a = new JsonArray();
        for (String[] f : list) {
            a.add(obj("filter_name", f[1], "filter_id", f[0]));
        }
        return a;
    }

    /** U's own status, or "" when U is not an assignee. */
    static String myStatus(Item t, int u) {
        String s = t.assignees.get(u);
        return s == null ? "" : s;
    }

    /** The overall status: pending while anyone is, then completed, approved, declined. */
    static String taskStatus(Item t) {
        for (String s : new String[] {"pending", "completed", "approved"}) {
            if (t.assignees.containsValue(s)) {
                return s;
            }
        }
        return t.assignees.isEmpty() ? "pending" : "declined";
    }

    static String statusString(Item t, int u) {
        String s = myStatus(t, u).isEmpty() ? taskStatus(t) : myStatus(t, u);
        return "pending".equals(s) ? "Open" : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    private static boolean matches(Item t, String filter, String status) {
        switch (filter) {
            case "open": return "pending".equals(status);
            case "completed": return "completed".equals(status) || "approved".equals(status);
            case "declined": return "declined".equals(status);
            case "overdue": return "pending".equals(status) && t.duedate != null
                    && t.duedate.compareTo(LocalDate.now().toString()) < 0;
            case "flagged": return t.flag == 1;
            case "approval": return "completed".equals(status);
            default: return true;
        }
    }

    /** mobile.get_tasks (9.2): top-level tasks assigned to U (profile) or created by U (others). */
    static JsonArray list(StubData d, Req r, int u) {
        boolean profile = !"others".equals(r.p("view_param"));
        String filter = r.p("simpletype") == null ? "all" : r.p("simpletype");
        String search = r.p("search") == null ? "" : r.p("search").toLowerCase(Locale.ROOT);
        List<Item> list = new ArrayList<>();
        for (Item t : d.items.values()) {
            if (!"task".equals(t.subtype) || t.parent != 0 || !d.visible(t.container, u)
                    || (profile ? !t.assignees.containsKey(u) : t.owner != u)
                    || !t.title.toLowerCase(Locale.ROOT).contains(search)) {
                continue;
            }
            if (matches(t, filter, profile ? myStatus(t, u) : taskStatus(t))) {
                list.add(t);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        JsonArray out = new JsonArray();
        for (Item t : StubData.page(list, r.pi("offset", 0), r.pi("limit", 20))) {
            out.add(obj("guid", s(t.guid), "title", t.title, "creator", d.nameOf(t.owner),
                    "duedate", t.duedate == null ? "" : t.duedate, "status_string", statusString(t, u),
                    "my_status", myStatus(t, u), "task_status", taskStatus(t)));
        }
        return out;
    }

    /** The task fields of 9.3, added to the common entity fields. */
    static void fill(StubData d, Item t, int u, String site, JsonObject o) {
        o.addProperty("weburl", site + "/pg/cv_task/task/view/" + t.guid);
        o.addProperty("hasFlag", s(t.flag));
        o.addProperty("duedate", t.duedate == null ? "" : t.duedate);
        o.addProperty("duedate_caption", "Due date");
        o.addProperty("assignees_caption", "Assigned to");
        o.addProperty("creator", d.nameOf(t.owner));
        o.addProperty("creator_id", s(t.owner));
        JsonArray assignees = new JsonArray();
        for (int a : t.assignees.keySet()) {
            assignees.add(obj("guid", s(a), "name", d.nameOf(a), "is_guest", d.users.get(a).isGuest));
        }
        o.add("assignees", assignees);
        if (!t.steps.isEmpty()) {
            JsonArray steps = new JsonArray();
            for (int i = 0; i < t.steps.size(); i++) {
                int g = t.steps.get(i);
                steps.add(obj("sequence", s(i + 1), "name", d.nameOf(g), "guid", s(g)));
            }
            o.add("steps", steps);
            o.addProperty("active_step", s(Math.max(1, Math.min(t.activeStep, t.steps.size()))));
        }
        JsonArray attachments = new JsonArray();
        for (int g : t.attachments) {
            Item f = d.items.get(g);
            attachments.add(obj("guid", s(g), "name", f.title, "mimytype", f.mimeType));
        }
        o.add("attachments", attachments);
        JsonArray buttons = new JsonArray();
        String action = site + "/action/task/status?guid=" + t.guid + "&submit_action=";
        if ("pending".equals(t.assignees.get(u))) {
            buttons.add(obj("label", "Complete", "url", action + "complete"));
            buttons.add(obj("label", "Decline", "url", action + "decline"));
        } else if (t.owner == u && t.assignees.containsValue("completed")) {
            buttons.add(obj("label", "Approve", "url", action + "approve"));
        }
        o.add("buttons", buttons);
        o.addProperty("status_string", statusString(t, u));
        o.addProperty("my_status", myStatus(t, u));
        o.addProperty("task_status", taskStatus(t));
        o.addProperty("multi_step", t.steps.isEmpty() ? "0" : "1");
        o.addProperty("comment_on", t.comments ? "On" : "Off");
    }

    /** A status button URL of 9.4: /action/task/status?guid=<g>&submit_action=..., with the cookie. */
    static Resp status(StubData d, Req r) {
        Integer u = r.cookieUser(d);
        if (u == null) {
            return StubServer.text(403, "text/plain; charset=utf-8", "no session");
        }
        Item t = d.visibleItem(r.pi("guid", 0), u);
        if (t == null || !"task".equals(t.subtype)) {
            return StubServer.text(404, "text/plain; charset=utf-8", "no such task");
        }
        String action = r.p("submit_action");
        boolean pending = "pending".equals(t.assignees.get(u));
        if ("complete".equals(action) && pending) {
            complete(d, t, u);
        } else if ("decline".equals(action) && pending) {
            t.assignees.put(u, "declined");
        } else if ("approve".equals(action) && t.owner == u && t.assignees.containsValue("completed")) {
            for (Map.Entry<Integer, String> a : t.assignees.entrySet()) {
                if ("completed".equals(a.getValue())) {
                    a.setValue("approved");
                }
            }
        } else {
            return StubServer.text(403, "text/plain; charset=utf-8", "not allowed");
        }
        d.addRiver(u, "update", t.guid, 0, statusString(t, u), StubData.now());
        return StubServer.text(200, "text/plain; charset=utf-8", "ok");
    }

    /**
     * Completes a task for u, and its steps with it. Completing the active step moves the
     * parent's active step on; completing the last step completes the parent.
     */
    private static void complete(StubData d, Item t, int u) {
        t.assignees.put(u, "completed");
        for (int g : t.steps) {
            Item step = d.items.get(g);
            if (step.assignees.containsKey(u)) {
                step.assignees.put(u, "completed");
            }
        }
        Item parent = d.items.get(t.parent);
        if (parent != null) {
            int position = parent.steps.indexOf(t.guid) + 1;
            if (position == parent.activeStep && position < parent.steps.size()) {
                parent.activeStep = position + 1;
            }
            if (position == parent.steps.size() && "pending".equals(parent.assignees.get(u))) {
                complete(d, parent, u);
            }
        }
    }
}
