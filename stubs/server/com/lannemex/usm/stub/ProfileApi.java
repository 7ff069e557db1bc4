package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in endpoints for the member's profile and the weekly calls. The profile lives on the
 * member object (backend.json's members; the profile fields a member there lacks are merged in
 * at start from profile.json, by uid or else its new_member values), so a saved screen name or
 * email is what later calls see; the form's option lists and every country's states come from
 * profile.json. The weekly calls are profile.json's list: the latest is the current call, the
 * others are the archive, newest first, and each member's completed calls are kept by uid.
 */
public class ProfileApi {
    private static final String[] LISTS = {"countries", "timezones", "email_frequencies", "preferred_reminders", "course_topics"};
    private static final String[] NAMES = {"first_name", "last_name", "nick_name", "email"};

    private final BackendServer server;
    private final JsonObject profile;
    private final JsonObject calls;

    ProfileApi(BackendServer server) {
        this.server = server;
        profile = server.data.getAsJsonObject("profile");
        calls = server.data.getAsJsonObject("weekly_call");
        for (JsonElement e : server.data.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            JsonObject own = profile.getAsJsonObject("members").getAsJsonObject(member.get("uid").getAsString());
            for (Map.Entry<String, JsonElement> field : profile.getAsJsonObject("new_member").entrySet()) {
                JsonElement value = own != null && own.has(field.getKey()) ? own.get(field.getKey()) : field.getValue();
                if (!member.has(field.getKey())) {
                    member.add(field.getKey(), value.deepCopy());
                }
            }
        }
        server.route("GET", "/profile/", this::load);
        server.route("POST", "/profile/", this::save);
        server.route("POST", "/state-list/", this::states);
        server.route("GET", "/weekly-call/", this::current);
        server.route("GET", "/weekly-call-archive/", this::archive);
        server.route("POST", "/weekly-call-set-completion-status/", this::setCompleted);
    }

    /** The member's profile fields and the option lists of the form. */
    private JsonObject load(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        for (String key : NAMES) {
            json.add(key, request.member.get(key));
        }
        for (String key : profile.getAsJsonObject("new_member").keySet()) {
            json.add(key, request.member.get(key));
        }
        for (String key : LISTS) {
            json.add(key, profile.get(key));
        }
        return json;
    }

    /** Stores the form's fields on the member; names and an email no other member has are required. */
    private JsonObject save(BackendServer.Request request) {
        for (String key : NAMES) {
            if (request.field(key) == null || request.field(key).trim().isEmpty()) {
                return BackendServer.failure("Please fill in your first name, last name, screen name and email.");
            }
        }
        for (JsonElement e : server.data.getAsJsonArray("members")) {
            if (e != request.member && e.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(request.field("email").trim())) {
                return BackendServer.failure("Another member already uses this email.");
            }
        }
        for (String key : NAMES) {
            request.member.addProperty(key, request.field(key).trim());
        }
        for (Map.Entry<String, JsonElement> field : profile.getAsJsonObject("new_member").entrySet()) {
            String value = request.field(field.getKey());
            if (value != null) {
                request.member.add(field.getKey(), field.getValue().getAsJsonPrimitive().isNumber()
                        ? new JsonPrimitive(Integer.parseInt(value)) : new JsonPrimitive(value));
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.addProperty("message", "Your profile has been saved.");
        return json;
    }

    private JsonObject states(BackendServer.Request request) {
        JsonArray states = new JsonArray();
        for (JsonElement e : profile.getAsJsonArray("states")) {
            if (e.getAsJsonObject().get("country_id").getAsString().equals(request.field("countryCode"))) {
                states.add(e);
            }
        }
        JsonObject json = BackendServer.answer(1);
        json.add("states", states);
        return json;
    }

    /** The member's completed call ids, made empty at first use. */
    private JsonArray completed(JsonObject member) {
        return BackendServer.list(calls.getAsJsonObject("completed"), member.get("uid").getAsString());
    }

    /** A call as the app reads it, with the member's completion. */
    private JsonObject call(JsonElement e, JsonObject member) {
        JsonObject call = e.getAsJsonObject().deepCopy();
        call.addProperty("completed", completed(member).contains(call.get("weeklyCallId")) ? 1 : 0);
        return call;
    }

    /** The calls, latest first. */
    private JsonArray byDate() {
        List<JsonElement> list = new ArrayList<>();
        calls.getAsJsonArray("calls").forEach(list::add);
        list.sort((a, b) -> b.getAsJsonObject().get("date").getAsString().compareTo(a.getAsJsonObject().get("date").getAsString()));
        JsonArray sorted = new JsonArray();
        list.forEach(sorted::add);
        return sorted;
    }

    private JsonObject current(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        json.add("weekly_call", call(byDate().get(0), request.member));
        return json;
    }

    private JsonObject archive(BackendServer.Request request) {
        JsonArray archive = new JsonArray();
        JsonArray sorted = byDate();
        for (int i = 1; i < sorted.size(); i++) {
            archive.add(call(sorted.get(i), request.member));
        }
        JsonObject json = BackendServer.answer(1);
        json.add("archive", archive);
        return json;
    }

    private JsonObject setCompleted(BackendServer.Request request) {
        JsonPrimitive id = new JsonPrimitive(String.valueOf(request.field("weekly_call_id")));
        boolean known = false;
        for (JsonElement e : calls.getAsJsonArray("calls")) {
            known |= e.getAsJsonObject().get("weeklyCallId").equals(id);
        }
        if (!known) {
            return BackendServer.failure("There is no such weekly call.");
        }
        JsonArray completed = completed(request.member);
        completed.remove(id);
        if ("1".equals(request.field("completed"))) {
            completed.add(id);
        }
        return BackendServer.answer(1);
    }
}
