package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in endpoints for members and messages: the member list, private messages between
 * members, forum alerts, their mailboxes, threads, deletion and the new-message counts. The data
 * is "messaging" in stubs/data/messages.json: "members" by uid (the details the member list shows,
 * whether the member is still active, and a nick_name for members who do not log in here) and
 * "threads", each shared by its members: posts with from, to and whether the receiver read them,
 * and the uids that deleted the thread. A forum alert is a thread with "forum" true.
 */
public class MessageApi {
    private static final String[] DETAILS = {"courseTopic", "course_intention", "photo_thumb_url"};

    private final BackendServer server;
    private final JsonObject data;

    MessageApi(BackendServer server) {
        this.server = server;
        this.data = server.data.getAsJsonObject("messaging");
        server.route("GET", "/contact-list/member-data/([01])", this::contacts);
        server.route("POST", "/send-message/", this::send);
        server.route("GET", "/notifications/", this::counts);
        server.route("GET", "/notifications/notificationType/(\\w+)", this::mailbox);
        server.route("GET", "/notifications/notificationType/(\\w+)/deleteId/(\\w+)", this::delete);
        server.route("GET", "/detailed-notification/notificationType/(\\w+)/notificationId/(\\w+)", this::thread);
    }

    private JsonObject profile(String uid) {
        return data.getAsJsonObject("members").getAsJsonObject(uid);
    }

    private String nickName(String uid) {
        JsonObject member = server.member(uid);
        return member != null ? member.get("nick_name").getAsString() : profile(uid).get("nick_name").getAsString();
    }

    private boolean active(String uid) {
        return profile(uid) != null && profile(uid).get("active").getAsBoolean();
    }

    private static String uid(BackendServer.Request request) {
        return request.member.get("uid").getAsString();
    }

    /** The active members other than the caller; member-data/1 adds each one's details, 0 leaves them empty. */
    private JsonObject contacts(BackendServer.Request request) {
        String me = uid(request);
        boolean details = request.path.group(1).equals("1");
        List<JsonObject> contacts = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("members").entrySet()) {
            if (e.getKey().equals(me) || !active(e.getKey())) {
                continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("contact_id", e.getKey());
            c.addProperty("nick_name", nickName(e.getKey()));
            c.add("countryName", e.getValue().getAsJsonObject().get("countryName"));
            for (String key : DETAILS) {
                c.addProperty(key, details ? e.getValue().getAsJsonObject().get(key).getAsString() : "");
            }
            contacts.add(c);
        }
        contacts.sort(Comparator.comparing(c -> c.get("nick_name").getAsString().toLowerCase()));
        JsonObject json = BackendServer.answer(1);
        json.addProperty("screenNameSet", nickName(me).isEmpty() ? 0 : 1);
        JsonArray array = new JsonArray();
        contacts.forEach(array::add);
        json.add("contacts", array);
        return json;
    }

    /** The caller's thread by id, or null when there is none or the caller deleted it. */
    private JsonObject findThread(String me, String id) {
        for (JsonElement e : data.getAsJsonArray("threads")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsString().equals(id) && visible(t, me)) {
                return t;
            }
        }
        return null;
    }

    private static boolean visible(JsonObject thread, String me) {
        return other(thread, me) != null && !thread.getAsJsonArray("deleted").contains(new JsonPrimitive(me));
    }

    /** The member the caller shares the thread with (a reply goes to them), or null when the caller is not in it. */
    private static String other(JsonObject thread, String me) {
        for (JsonElement p : thread.getAsJsonArray("posts")) {
            String from = p.getAsJsonObject().get("from").getAsString();
            String to = p.getAsJsonObject().get("to").getAsString();
            if (from.equals(me) || to.equals(me)) {
                return from.equals(me) ? to : from;
            }
        }
        return null;
    }

    /** A new message (no tid) starts a thread; with tid it is a reply in that thread. */
    private JsonObject send(BackendServer.Request request) {
        String me = uid(request);
        String to = request.field("uid");
        String text = request.field("message_detail");
        if (!active(to)) {
            return BackendServer.failure("This member can not receive messages.");
        }
        if (text == null || text.isEmpty()) {
            return BackendServer.failure("Message is required.");
        }
        JsonObject thread;
        String tid = request.field("tid");
        if (tid != null) {
            thread = findThread(me, tid);
            if (thread == null || thread.get("forum").getAsBoolean() || !to.equals(other(thread, me))) {
                return BackendServer.failure("No such conversation.");
            }
        } else {
            String title = request.field("message_title");
            if (title == null || title.isEmpty()) {
                return BackendServer.failure("Title is required.");
            }
            int id = 0;
            for (JsonElement e : data.getAsJsonArray("threads")) {
                id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
            }
            thread = new JsonObject();
            thread.addProperty("id", String.valueOf(id + 1));
            thread.addProperty("forum", false);
            thread.addProperty("title", title);
            thread.add("deleted", new JsonArray());
            thread.add("posts", new JsonArray());
            data.getAsJsonArray("threads").add(thread);
        }
        JsonObject post = new JsonObject();
        post.addProperty("from", me);
        post.addProperty("to", to);
        post.addProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        post.addProperty("title", request.field("message_title") == null ? "" : request.field("message_title"));
        post.addProperty("text", text);
        post.addProperty("read", false);
        thread.getAsJsonArray("posts").add(post);
        // a new post brings a deleted thread back to the one it is for
        thread.getAsJsonArray("deleted").remove(new JsonPrimitive(to));
        return BackendServer.answer(1);
    }

    /** Counts the posts of the thread sent to the caller: [all, unread]. */
    private static int[] received(JsonObject thread, String me) {
        int[] n = new int[2];
        for (JsonElement p : thread.getAsJsonArray("posts")) {
            if (p.getAsJsonObject().get("to").getAsString().equals(me)) {
                n[0]++;
                if (!p.getAsJsonObject().get("read").getAsBoolean()) {
                    n[1]++;
                }
            }
        }
        return n;
    }

    private static JsonObject last(JsonObject thread) {
        JsonArray posts = thread.getAsJsonArray("posts");
        return posts.get(posts.size() - 1).getAsJsonObject();
    }

    private static boolean sentBy(JsonObject thread, String me) {
        for (JsonElement p : thread.getAsJsonArray("posts")) {
            if (p.getAsJsonObject().get("from").getAsString().equals(me)) {
                return true;
            }
        }
        return false;
    }

    /** The caller's unread private messages and unread forum alerts, for the new-message alert. */
    private JsonObject counts(BackendServer.Request request) {
        String me = uid(request);
        int[] unread = new int[2];
        for (JsonElement e : data.getAsJsonArray("threads")) {
            JsonObject t = e.getAsJsonObject();
            if (visible(t, me)) {
                unread[t.get("forum").getAsBoolean() ? 1 : 0] += received(t, me)[1];
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("all_unread_msg", unread[0]);
        json.addProperty("unread_forum_msg", unread[1]);
        return json;
    }

    /** A mailbox: new_inbox / viewed_inbox (private threads with unread / only read posts to the caller), sent, new_forum, viewed_forum. */
    private JsonObject mailbox(BackendServer.Request request) {
        String me = uid(request);
        String box = request.path.group(1);
        List<JsonObject> threads = new ArrayList<>();
        data.getAsJsonArray("threads").forEach(e -> threads.add(e.getAsJsonObject()));
        // the latest conversation first
        threads.sort(Comparator.comparing((JsonObject t) -> last(t).get("date").getAsString()).reversed());
        JsonArray messages = new JsonArray();
        for (JsonObject t : threads) {
            if (!visible(t, me)) {
                continue;
            }
            int[] n = received(t, me);
            boolean forum = t.get("forum").getAsBoolean();
            boolean in;
            switch (box) {
                case "new_inbox": in = !forum && n[1] > 0; break;
                case "viewed_inbox": in = !forum && n[0] > 0 && n[1] == 0; break;
                case "sent": in = !forum && sentBy(t, me); break;
                case "new_forum": in = forum && n[1] > 0; break;
                case "viewed_forum": in = forum && n[0] > 0 && n[1] == 0; break;
                default: return BackendServer.failure("Unknown mailbox.");
            }
            if (!in) {
                continue;
            }
            JsonArray posts = t.getAsJsonArray("posts");
            String other = other(t, me);
            JsonObject row = new JsonObject();
            row.addProperty("notification_id", t.get("id").getAsString());
            row.addProperty("title", t.get("title").getAsString());
            row.addProperty("create_date", posts.get(0).getAsJsonObject().get("date").getAsString());
            row.addProperty("all_msg", String.valueOf(posts.size()));
            row.addProperty("nick_name", nickName(other));
            row.addProperty("sender_uid", other);
            row.addProperty("type", forum ? "forum" : "private");
            row.addProperty("all_unread_msg", String.valueOf(n[1]));
            row.addProperty("read_msg", String.valueOf(n[0] - n[1]));
            messages.add(row);
        }
        JsonObject json = BackendServer.answer(1);
        json.add("messages", messages);
        return json;
    }

    /** The thread's posts, oldest first; opening it marks the posts to the caller read. */
    private JsonObject thread(BackendServer.Request request) {
        String me = uid(request);
        JsonObject t = findThread(me, request.path.group(2));
        if (t == null) {
            return BackendServer.failure("No such message.");
        }
        boolean forum = t.get("forum").getAsBoolean();
        JsonArray thread = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            String from = p.get("from").getAsString();
            String to = p.get("to").getAsString();
            JsonObject entry = new JsonObject();
            entry.addProperty("uid", to);
            entry.addProperty("title", p.get("title").getAsString());
            entry.addProperty("date", p.get("date").getAsString());
            entry.addProperty("description", p.get("text").getAsString());
            entry.addProperty("nick_name", nickName(from));
            entry.addProperty("sender_uid", from);
            entry.addProperty("thumb_url", profile(from).get("photo_thumb_url").getAsString());
            entry.addProperty("is_private", forum ? "0" : "1");
            entry.addProperty("receiver_active", active(to) ? "1" : "0");
            entry.addProperty("thread_id", forum ? "0" : t.get("id").getAsString());
            thread.add(entry);
            if (to.equals(me)) {
                p.addProperty("read", true);
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("receiver_active", active(other(t, me)) ? "1" : "0");
        json.add("thread", thread);
        return json;
    }

    /** Removes the thread from the caller's mailboxes (the other member keeps it). */
    private JsonObject delete(BackendServer.Request request) {
        String me = uid(request);
        JsonObject t = findThread(me, request.path.group(2));
        if (t == null) {
            return BackendServer.failure("No such message.");
        }
        t.getAsJsonArray("deleted").add(me);
        return BackendServer.answer(1);
    }
}
