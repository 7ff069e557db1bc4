package com.lannemex.usm.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in endpoints for the session: login, the push token and the first login's intro.
 */
public class SessionApi {
    private static final String[] MODULE_KEYS = {"audio", "videoAndroid", "videoImage", "pdf", "workbook", "module_numbering"};

    private final BackendServer server;

    SessionApi(BackendServer server) {
        this.server = server;
        server.openRoute("POST", "/login", this::login);
        server.route("POST", "/token-android/", this::token);
        server.route("GET", "/complete-intro/", this::completeIntro);
    }

    private JsonObject login(BackendServer.Request request) {
        String user = request.field("user");
        for (JsonElement e : server.data.getAsJsonArray("members")) {
            JsonObject member = e.getAsJsonObject();
            if (member.get("email").getAsString().equalsIgnoreCase(user == null ? "" : user)
                    && member.get("password").getAsString().equals(request.field("pass"))) {
                request.logIn(member);
                JsonObject json = BackendServer.answer(1);
                json.addProperty("action", member.get("intro_completed").getAsBoolean() ? 0 : 100);
                json.addProperty("uid", member.get("uid").getAsString());
                json.addProperty("first_name", member.get("first_name").getAsString());
                json.addProperty("is_admin", member.get("is_admin").getAsString());
                activeModule(member, json);
                json.add("getting_started", server.data.get("getting_started"));
                return json;
            }
        }
        return BackendServer.failure("Invalid email or password.");
    }

    /** Puts the member's active module under the keys the login and active-module answers share. */
    void activeModule(JsonObject member, JsonObject json) {
        JsonObject module = server.module(member.get("active_module").getAsString());
        json.addProperty("id", module.get("id").getAsString());
        json.addProperty("module_name", module.get("module_name").getAsString());
        for (String key : MODULE_KEYS) {
            json.add(key, module.get(key));
        }
    }

    private JsonObject token(BackendServer.Request request) {
        request.member.addProperty("push_token", request.field("token"));
        return BackendServer.answer(1);
    }

    private JsonObject completeIntro(BackendServer.Request request) {
        request.member.addProperty("intro_completed", true);
        return BackendServer.answer(1);
    }
}
