package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Stand-in endpoints for the modules: the active module with the module list by level, the
 * module events the app logs, and a module's teleseminar recording.
 */
public class ModuleApi {
    private final BackendServer server;
    private final SessionApi session;

    ModuleApi(BackendServer server, SessionApi session) {
        this.server = server;
        this.session = session;
        server.route("GET", "/active-module/", this::activeModule);
        server.route("GET", "/log-event/type/(\\w+)/mid/(\\w+)", this::logEvent);
        server.route("GET", "/module-teleseminar/mid/(\\w+)", this::teleseminar);
    }

    /**
     * The member's active module (the keys of the login answer) and every module by level: the
     * ones after the active module are locked (type "3"), and a level before the active one
     * ends with its congrats row.
     */
    private JsonObject activeModule(BackendServer.Request request) {
        JsonObject json = BackendServer.answer(1);
        json.addProperty("uid", request.member.get("uid").getAsString());
        json.addProperty("is_admin", request.member.get("is_admin").getAsString());
        session.activeModule(request.member, json);
        JsonObject active = server.module(request.member.get("active_module").getAsString());
        JsonObject levels = new JsonObject();
        for (int level = 1; level <= 4; level++) {
            JsonArray rows = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("modules")) {
                JsonObject module = e.getAsJsonObject();
                if (module.get("level").getAsInt() == level) {
                    JsonObject row = module.deepCopy();
                    row.addProperty("is_congrats", 0);
                    row.addProperty("mid", module.get("id").getAsString());
                    row.addProperty("name", module.get("module_name").getAsString());
                    row.addProperty("type", BackendServer.numbering(module) > BackendServer.numbering(active) ? "3" : "1");
                    rows.add(row);
                }
            }
            if (level < active.get("level").getAsInt()) {
                JsonObject congrats = new JsonObject();
                congrats.addProperty("is_congrats", 1);
                congrats.addProperty("congrats_id", level);
                congrats.addProperty("name", "Level " + level + " Congratulations");
                rows.add(congrats);
            }
            levels.add(String.valueOf(level), rows);
        }
        json.add("levels", levels);
        return json;
    }

    private JsonObject logEvent(BackendServer.Request request) {
        JsonObject event = new JsonObject();
        event.addProperty("type", request.path.group(1));
        event.addProperty("mid", request.path.group(2));
        BackendServer.list(request.member, "events").add(event);
        return BackendServer.answer(1);
    }

    private JsonObject teleseminar(BackendServer.Request request) {
        JsonObject module = server.module(request.path.group(1));
        if (module == null || module.get("teleseminar").getAsString().isEmpty()) {
            return BackendServer.failure("This module has no teleseminar recording.");
        }
        JsonObject json = BackendServer.answer(1);
        JsonObject teleseminar = new JsonObject();
        teleseminar.addProperty("recAndroid", module.get("teleseminar").getAsString());
        json.add("teleseminar", teleseminar);
        return json;
    }
}
