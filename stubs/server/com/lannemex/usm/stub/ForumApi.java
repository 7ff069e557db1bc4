package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in endpoints for the forums: the topics, a topic's threads page by page (by module or
 * area of life goal where the topic has them), a thread's posts with their videos and reactions,
 * new threads and replies (plain or quoting a post), the reactions members give, the areas of life
 * goal, and the questions to the coach page by page with their answers, asked and edited by
 * members. All of it lives under "forum" in the data (stubs/data/forum.json): topics, goals by
 * topic, posts (a thread is its first post, thread_pid == fpid), questions, and per uid the
 * forum's picture of a member (and the screen name of those not in the members' list) and the
 * posts the member has read. Only members with a screen name may post or ask.
 */
public class ForumApi {
    private final BackendServer server;
    private final JsonObject forum;

    ForumApi(BackendServer server) {
        this.server = server;
        this.forum = server.data.getAsJsonObject("forum");
        server.route("GET", "/forum/", this::topics);
        server.route("GET", "/forum-topic-page/id/(\\w+)(?:/mid/(\\w+))?/page/(\\d+)/", this::threads);
        server.route("GET", "/forum-topic/id/(\\w+)", this::goals);
        server.route("GET", "/forum-thread/id/(\\w+)", this::thread);
        server.route("POST", "/forum-post/", this::post);
        server.route("POST", "/update-reaction/", this::reaction);
        server.route("GET", "/forum-ask-nat-pag/id/(\\w+)(?:/qmodule/(\\w+))?/page/(\\d+)/", this::questions);
        server.route("POST", "/forum-new-question", this::ask);
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /** The forum's own record of a member, made at first use. */
    private JsonObject person(String uid) {
        JsonObject members = forum.getAsJsonObject("members");
        if (!members.has(uid)) {
            members.add(uid, new JsonObject());
        }
        return members.getAsJsonObject(uid);
    }

    private String nickName(String uid) {
        JsonObject member = server.member(uid);
        return member != null ? string(member, "nick_name") : string(person(uid), "nick_name");
    }

    private int screenNameSet(BackendServer.Request request) {
        return string(request.member, "nick_name").isEmpty() ? 0 : 1;
    }

    private List<JsonObject> posts() {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : forum.getAsJsonArray("posts")) {
            posts.add(e.getAsJsonObject());
        }
        return posts;
    }

    private JsonObject find(String key, String value, String id) {
        return BackendServer.find(forum.getAsJsonArray(key), id, value);
    }

    private static String nextId(JsonArray rows, String id) {
        int max = 0;
        for (JsonElement e : rows) {
            max = Math.max(max, Integer.parseInt(string(e.getAsJsonObject(), id)));
        }
        return String.valueOf(max + 1);
    }

    private static boolean isThread(JsonObject post) {
        return string(post, "fpid").equals(string(post, "thread_pid"));
    }

    /** The rows of the page (counted from 1), newest (highest id) first, with total and page_limit. */
    private JsonArray page(JsonObject json, List<JsonObject> rows, String id, String page) {
        int limit = forum.get("page_limit").getAsInt();
        rows.sort(Comparator.comparing((JsonObject row) -> Integer.parseInt(string(row, id))).reversed());
        json.addProperty("total", rows.size());
        json.addProperty("page_limit", limit);
        JsonArray list = new JsonArray();
        int from = (Integer.parseInt(page) - 1) * limit;
        for (int i = Math.max(from, 0); i < Math.min(from + limit, rows.size()); i++) {
            list.add(rows.get(i));
        }
        return list;
    }

    private JsonObject topics(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        json.addProperty("mid", request.member.get("active_module").getAsString());
        json.add("topics", forum.get("topics"));
        return json;
    }

    /**
     * A page of the topic's threads; a mid other than "0" keeps those of that module (Modules) or
     * area of life goal (accountability). "new" counts the thread's posts the member has not read.
     */
    private JsonObject threads(BackendServer.Request request) {
        String ftid = request.path.group(1);
        String mid = request.path.group(2);
        JsonArray read = BackendServer.list(person(request.member.get("uid").getAsString()), "read");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject post : posts()) {
            if (isThread(post) && string(post, "ftid").equals(ftid)
                    && (mid == null || mid.equals("0") || string(post, "mid").equals(mid))) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"fpid", "post_title", "date", "uid", "mid"}) {
                    row.addProperty(key, string(post, key));
                }
                row.addProperty("nick_name", nickName(string(post, "uid")));
                int replies = 0;
                int unread = 0;
                for (JsonObject p : posts()) {
                    if (string(p, "thread_pid").equals(string(post, "fpid"))) {
                        replies += isThread(p) ? 0 : 1;
                        unread += read.contains(p.get("fpid")) ? 0 : 1;
                    }
                }
                row.addProperty("replies", String.valueOf(replies));
                row.addProperty("new", String.valueOf(unread));
                rows.add(row);
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("screenNameSet", screenNameSet(request));
        json.add("threads", page(json, rows, "fpid", request.path.group(3)));
        return json;
    }

    private JsonObject goals(BackendServer.Request request) {
        JsonElement goals = forum.getAsJsonObject("goals").get(request.path.group(1));
        if (goals == null) {
            return BackendServer.failure("This topic has no areas of life goal.");
        }
        JsonObject json = BackendServer.answer(1);
        json.add("goals", goals);
        return json;
    }

    /** The thread's posts in order, with the three reaction counts; the member has read them now. */
    private JsonObject thread(BackendServer.Request request) {
        String fpid = request.path.group(1);
        if (find("posts", fpid, "fpid") == null) {
            return BackendServer.failure("No such thread.");
        }
        JsonArray read = BackendServer.list(person(request.member.get("uid").getAsString()), "read");
        JsonArray posts = new JsonArray();
        for (JsonObject post : posts()) {
            if (string(post, "thread_pid").equals(fpid)) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"fpid", "uid", "date"}) {
                    row.addProperty(key, string(post, key));
                }
                String uid = string(post, "uid");
                row.addProperty("nick_name", nickName(uid));
                row.addProperty("thumb_url", string(person(uid), "thumb_url"));
                String text = string(post, "post");
                JsonObject quoted = post.has("quote") ? find("posts", string(post, "quote"), "fpid") : null;
                if (quoted != null) {
                    text = "<b>Quoting " + nickName(string(quoted, "uid")) + "</b><br>" + text;
                }
                row.addProperty("post", text);
                row.add("videos", post.get("videos"));
                JsonArray reactions = new JsonArray();
                for (JsonElement id : forum.getAsJsonArray("reactions")) {
                    JsonObject reaction = new JsonObject();
                    reaction.add("reaction_id", id);
                    reaction.addProperty("total_reactions", String.valueOf(post.getAsJsonObject("reactions").getAsJsonArray(id.getAsString()).size()));
                    reactions.add(reaction);
                }
                row.add("reactions", reactions);
                posts.add(row);
                if (!read.contains(post.get("fpid"))) {
                    read.add(post.get("fpid"));
                }
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("screenNameSet", screenNameSet(request));
        json.add("posts", posts);
        return json;
    }

    /**
     * A new thread (top "1": title, text, topic and the module or goal in mid) or a reply to
     * thread_pid (top "0"), quoting the post in quote when it is sent.
     */
    private JsonObject post(BackendServer.Request request) {
        if (screenNameSet(request) == 0) {
            return BackendServer.failure("Please set a screen name first.");
        }
        String text = request.field("post");
        if (text == null || text.isEmpty()) {
            return BackendServer.failure("The post has no text.");
        }
        JsonArray all = forum.getAsJsonArray("posts");
        String fpid = nextId(all, "fpid");
        JsonObject post = new JsonObject();
        post.addProperty("fpid", fpid);
        if ("1".equals(request.field("top"))) {
            String title = request.field("post_title");
            if (find("topics", request.field("ftid"), "ftid") == null || title == null || title.isEmpty()) {
                return BackendServer.failure("A new thread needs its topic and a title.");
            }
            post.addProperty("thread_pid", fpid);
            post.addProperty("ftid", request.field("ftid"));
            post.addProperty("mid", request.field("mid") == null ? "0" : request.field("mid"));
            post.addProperty("post_title", title);
        } else {
            JsonObject thread = find("posts", request.field("thread_pid"), "fpid");
            if (thread == null || !isThread(thread)) {
                return BackendServer.failure("No such thread.");
            }
            post.addProperty("thread_pid", string(thread, "fpid"));
            post.addProperty("ftid", string(thread, "ftid"));
            post.addProperty("mid", string(thread, "mid"));
            post.addProperty("post_title", "");
            if (request.field("quote") != null) {
                post.addProperty("quote", request.field("quote"));
            }
        }
        String uid = request.member.get("uid").getAsString();
        post.addProperty("uid", uid);
        post.addProperty("date", now());
        post.addProperty("post", text);
        post.add("videos", new JsonArray());
        JsonObject reactions = new JsonObject();
        for (JsonElement id : forum.getAsJsonArray("reactions")) {
            reactions.add(id.getAsString(), new JsonArray());
        }
        post.add("reactions", reactions);
        all.add(post);
        BackendServer.list(person(uid), "read").add(fpid);
        JsonObject json = BackendServer.answer(1);
        json.addProperty("fpid", fpid);
        return json;
    }

    /** Gives the member's reaction to a post, or takes it back when given already. */
    private JsonObject reaction(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        JsonObject post = find("posts", request.field("postId"), "fpid");
        String uid = request.member.get("uid").getAsString();
        JsonArray givers = post == null ? null : post.getAsJsonObject("reactions").getAsJsonArray(String.valueOf(request.field("reactionId")));
        if (givers == null) {
            json.addProperty("status", "ERROR");
            json.addProperty("message", "No such post or reaction.");
        } else if (string(post, "uid").equals(uid)) {
            json.addProperty("status", "ERROR");
            json.addProperty("message", "You cannot react to your own post.");
        } else {
            JsonElement me = new JsonPrimitive(uid);
            if (!givers.remove(me)) {
                givers.add(me);
            }
            json.addProperty("status", "OK");
            json.addProperty("total", String.valueOf(givers.size()));
        }
        return json;
    }

    /** A page of the topic's questions, of one module when qmodule is given, with their answers. */
    private JsonObject questions(BackendServer.Request request) {
        String ftid = request.path.group(1);
        String mid = request.path.group(2);
        String uid = request.member.get("uid").getAsString();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : forum.getAsJsonArray("questions")) {
            JsonObject question = e.getAsJsonObject();
            if (string(question, "ftid").equals(ftid) && (mid == null || string(question, "mid").equals(mid))) {
                JsonObject row = new JsonObject();
                for (String key : new String[]{"fqid", "uid", "mid", "date", "question", "answer_nick_name", "answer_thumbnail"}) {
                    row.addProperty(key, string(question, key));
                }
                row.add("answer_text", question.get("answer_text"));
                String asker = string(question, "uid");
                row.addProperty("nick_name", nickName(asker));
                row.addProperty("thumb_url", string(person(asker), "thumb_url"));
                int count = 0;
                for (JsonElement q : forum.getAsJsonArray("questions")) {
                    count += string(q.getAsJsonObject(), "uid").equals(asker) ? 1 : 0;
                }
                row.addProperty("user_question_count", String.valueOf(count));
                JsonArray votes = question.getAsJsonArray("votes");
                row.addProperty("vote_count", String.valueOf(votes.size()));
                row.addProperty("voted", votes.contains(new JsonPrimitive(uid)) ? "1" : "0");
                JsonArray comments = new JsonArray();
                for (JsonElement c : question.getAsJsonArray("comments")) {
                    JsonObject comment = c.getAsJsonObject().deepCopy();
                    comment.addProperty("nick_name", nickName(string(comment, "uid")));
                    comment.addProperty("thumb_url", string(person(string(comment, "uid")), "thumb_url"));
                    comments.add(comment);
                }
                row.add("comments", comments);
                rows.add(row);
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("screenNameSet", screenNameSet(request));
        json.add("questions", page(json, rows, "fqid", request.path.group(3)));
        return json;
    }

    /** A new question for a module, or, with fqid, a new text and module for one's own question. */
    private JsonObject ask(BackendServer.Request request) {
        if (screenNameSet(request) == 0) {
            return BackendServer.failure("Please set a screen name first.");
        }
        String text = request.field("question");
        String mid = request.field("mid");
        if (text == null || text.isEmpty() || mid == null || server.module(mid) == null) {
            return BackendServer.failure("A question needs its text and a module.");
        }
        String uid = request.member.get("uid").getAsString();
        JsonArray all = forum.getAsJsonArray("questions");
        JsonObject question;
        if (request.field("fqid") != null) {
            question = find("questions", request.field("fqid"), "fqid");
            if (question == null || !string(question, "uid").equals(uid)) {
                return BackendServer.failure("You can only edit your own questions.");
            }
        } else {
            if (find("topics", request.field("ftid"), "ftid") == null) {
                return BackendServer.failure("No such topic.");
            }
            question = new JsonObject();
            question.addProperty("fqid", nextId(all, "fqid"));
            question.addProperty("ftid", request.field("ftid"));
            question.addProperty("uid", uid);
            question.addProperty("date", now());
            question.add("answer_text", JsonNull.INSTANCE);
            question.addProperty("answer_nick_name", "");
            question.addProperty("answer_thumbnail", "");
            question.add("votes", new JsonArray());
            question.add("comments", new JsonArray());
            all.add(question);
        }
        question.addProperty("mid", mid);
        question.addProperty("question", text);
        JsonObject json = BackendServer.answer(1);
        json.addProperty("fqid", string(question, "fqid"));
        return json;
    }
}
