package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in endpoints for a member's own notes on a module: journal entries (list, save, delete)
 * and weekly actions with their ratings (list, save, delete). They are kept in server.data under
 * "notes", by member uid, then "journal" or "weekly", then module id.
 */
public class NotesApi {
    private static final Pattern NEW_ACTION = Pattern.compile("actions-new\\[(\\d+)\\]");

    private final BackendServer server;
    private final MasteryApi mastery;

    NotesApi(BackendServer server, MasteryApi mastery) {
        this.server = server;
        this.mastery = mastery;
        server.route("GET", "/module-journal/mid/(\\w+)", this::journal);
        server.route("POST", "/module-journal/mid/(\\w+)", this::deleteJournal);
        server.route("POST", "/journal-add/", this::saveJournal);
        server.route("GET", "/module-weekly/mid/(\\w+)", this::weekly);
        server.route("POST", "/weekly-save/", this::saveWeekly);
        server.route("POST", "/weekly-delete/", this::deleteWeekly);
    }

    /** The member's entries of one kind ("journal" or "weekly") in one module, made empty at first use. */
    private JsonArray entries(JsonObject member, String kind, String moduleId) {
        JsonObject notes = server.data.getAsJsonObject("notes");
        String uid = member.get("uid").getAsString();
        if (!notes.has(uid)) {
            notes.add(uid, new JsonObject());
        }
        JsonObject mine = notes.getAsJsonObject(uid);
        if (!mine.has(kind)) {
            mine.add(kind, new JsonObject());
        }
        return BackendServer.list(mine.getAsJsonObject(kind), moduleId);
    }

    /** One more than the highest id of this kind among all members' entries. */
    private int nextId(String kind, String idKey) {
        int max = 0;
        for (Map.Entry<String, JsonElement> member : server.data.getAsJsonObject("notes").entrySet()) {
            JsonObject byModule = member.getValue().getAsJsonObject().getAsJsonObject(kind);
            if (byModule == null) {
                continue;
            }
            for (Map.Entry<String, JsonElement> module : byModule.entrySet()) {
                for (JsonElement e : module.getValue().getAsJsonArray()) {
                    max = Math.max(max, e.getAsJsonObject().get(idKey).getAsInt());
                }
            }
        }
        return max + 1;
    }

    private JsonObject journal(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        json.add("items", entries(request.member, "journal", request.path.group(1)).deepCopy());
        return json;
    }

    /** The same path as the list, posted with remove "1" and the entry's journalId. */
    private JsonObject deleteJournal(BackendServer.Request request) {
        JsonArray list = entries(request.member, "journal", request.path.group(1));
        JsonObject entry = BackendServer.find(list, "jeid", String.valueOf(request.field("journalId")));
        if (!"1".equals(request.field("remove")) || entry == null) {
            return BackendServer.failure("No such journal entry.");
        }
        list.remove(entry);
        return BackendServer.answer(1);
    }

    /** journalId "0" adds an entry, another id rewrites that entry; the time is the time of saving. */
    private JsonObject saveJournal(BackendServer.Request request) {
        JsonArray list = entries(request.member, "journal", String.valueOf(request.field("moduleId")));
        JsonObject entry;
        if ("0".equals(request.field("journalId"))) {
            entry = new JsonObject();
            entry.addProperty("jeid", String.valueOf(nextId("journal", "jeid")));
            list.add(entry);
        } else {
            entry = BackendServer.find(list, "jeid", String.valueOf(request.field("journalId")));
            if (entry == null) {
                return BackendServer.failure("No such journal entry.");
            }
        }
        entry.addProperty("title", request.field("journalTitle"));
        entry.addProperty("text", request.field("journalText"));
        entry.addProperty("time", new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(new Date()));
        return BackendServer.answer(1);
    }

    /** Each action with the form keys that update it: actions[id] for its text, ratings[id] for its rating. */
    private JsonObject weekly(BackendServer.Request request) {
        JsonArray actions = new JsonArray();
        for (JsonElement e : entries(request.member, "weekly", request.path.group(1))) {
            JsonObject action = e.getAsJsonObject().deepCopy();
            action.addProperty("action", "actions[" + action.get("id").getAsInt() + "]");
            action.addProperty("rate_name", "ratings[" + action.get("id").getAsInt() + "]");
            actions.add(action);
        }
        JsonObject json = BackendServer.answer(1);
        json.add("actions", actions);
        return json;
    }

    /**
     * Adds the actions posted under actions-new[R] (rating under ratings-new[R]) and updates the
     * stored ones posted under the keys the list gave them. The answer says, as an exercise save's
     * does, whether the module is complete and what follows.
     */
    private JsonObject saveWeekly(BackendServer.Request request) {
        JsonArray list = entries(request.member, "weekly", String.valueOf(request.field("mid")));
        for (JsonElement e : list) {
            JsonObject action = e.getAsJsonObject();
            String id = action.get("id").getAsString();
            if (request.form.containsKey("actions[" + id + "]")) {
                action.addProperty("value", request.field("actions[" + id + "]"));
            }
            if (request.form.containsKey("ratings[" + id + "]")) {
                action.addProperty("rate", Integer.parseInt(request.field("ratings[" + id + "]")));
            }
        }
        for (String key : request.form.keySet()) {
            Matcher m = NEW_ACTION.matcher(key);
            if (m.matches()) {
                JsonObject action = new JsonObject();
                action.addProperty("id", nextId("weekly", "id"));
                action.addProperty("value", request.field(m.group()));
                String rate = request.field("ratings-new[" + m.group(1) + "]");
                action.addProperty("rate", rate == null ? 0 : Integer.parseInt(rate));
                action.addProperty("default", 0);
                list.add(action);
            }
        }
        JsonObject json = BackendServer.answer(1);
        mastery.complete(request.member, request.field("mid"), json);
        return json;
    }

    private JsonObject deleteWeekly(BackendServer.Request request) {
        JsonArray list = entries(request.member, "weekly", String.valueOf(request.field("mid")));
        JsonObject action = BackendServer.find(list, "id", String.valueOf(request.field("id")));
        if (action == null) {
            return BackendServer.failure("No such weekly action.");
        }
        list.remove(action);
        return BackendServer.answer(1);
    }
}
