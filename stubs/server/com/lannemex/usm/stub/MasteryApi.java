package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Stand-in endpoints for the mastery exercises and for finishing a level: a module's exercises
 * with the member's progress, saving an exercise (its checkbox or its logged days), the completion
 * answer of a save (also given to weekly-save/ through complete), a level's congrats page, its
 * certificate as a PDF, and the level feedback.
 * <p>
 * Data: "mastery" in stubs/data/mastery.json: the exercises every module has (a "super" one is
 * extra and does not count towards completing the module), the congrats page's files, the days
 * between two modules, and per member (by uid) the day they joined and per module the day it
 * started and the saved exercises; completed modules and levels, the feedback and the generated
 * certificates are stored there too.
 * <p>
 * A module is complete once every exercise that is not "super" is at 100%. The save that
 * completes the last module of a level answers feedback (the member's first completed level) or
 * congrats, with the level as congrats id, and opens the next level's first module. The save that
 * completes another module opens the next one (graduation) once days_between_modules have passed
 * since the module started, else gives the day it opens; a later save after that day opens it.
 */
public class MasteryApi {
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US);

    private final BackendServer server;
    private final JsonObject data;

    MasteryApi(BackendServer server) {
        this.server = server;
        this.data = server.data.getAsJsonObject("mastery");
        server.route("GET", "/module-exercises/mid/(\\w+)", this::exercises);
        server.route("POST", "/exercise-save/", this::save);
        server.route("GET", "/congrats/id/(\\d+)", this::congrats);
        server.route("GET", "/generate-certificate/level/(\\d+)", this::certificate);
        server.route("POST", "/feedback/", this::feedback);
    }

    /** The member's own mastery record, made at first use. */
    private JsonObject record(JsonObject member) {
        JsonObject members = data.getAsJsonObject("members");
        String uid = member.get("uid").getAsString();
        if (!members.has(uid)) {
            JsonObject record = new JsonObject();
            record.addProperty("joined", LocalDate.now().toString());
            record.add("modules", new JsonObject());
            members.add(uid, record);
        }
        return members.getAsJsonObject(uid);
    }

    /** The member's record of a module: when it started and the saved exercises. */
    private JsonObject progress(JsonObject member, String mid) {
        JsonObject record = record(member);
        JsonObject modules = record.getAsJsonObject("modules");
        if (!modules.has(mid)) {
            JsonObject module = new JsonObject();
            module.addProperty("started", record.get("joined").getAsString());
            modules.add(mid, module);
        }
        return modules.getAsJsonObject(mid);
    }

    private static int percent(JsonObject stored, JsonObject exercise) {
        JsonObject saved = stored.getAsJsonObject(exercise.get("id").getAsString());
        if (saved == null) {
            return 0;
        }
        if (exercise.get("is_datepicker").getAsInt() == 0) {
            return saved.get("checked").getAsInt() * 100;
        }
        return Math.min(100, saved.getAsJsonArray("dates").size() * 100 / exercise.get("total").getAsInt());
    }

    private JsonObject numbered(int number) {
        for (JsonElement e : server.data.getAsJsonArray("modules")) {
            if (BackendServer.numbering(e.getAsJsonObject()) == number) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject active(JsonObject member) {
        return server.module(member.get("active_module").getAsString());
    }

    private JsonObject exercises(BackendServer.Request request) {
        if (server.module(request.path.group(1)) == null) {
            return BackendServer.failure("Unknown module.");
        }
        JsonObject stored = progress(request.member, request.path.group(1));
        JsonObject json = BackendServer.answer(1);
        json.addProperty("startExerciseDate", stored.get("started").getAsString());
        json.add("exercises", new JsonArray());
        json.add("super", new JsonArray());
        for (JsonElement e : data.getAsJsonArray("exercises")) {
            JsonObject exercise = e.getAsJsonObject();
            String id = exercise.get("id").getAsString();
            JsonObject item = new JsonObject();
            int percent = percent(stored, exercise);
            item.addProperty("id", id);
            item.addProperty("is_checked", percent == 100 ? 1 : 0);
            item.add("label", exercise.get("label"));
            item.addProperty("progress_value", percent);
            item.add("total", exercise.get("total"));
            item.add("is_datepicker", exercise.get("is_datepicker"));
            item.addProperty("total_par", id + "_total");
            item.addProperty("progress_par", id + "_progress");
            item.add("dates", stored.has(id) && stored.getAsJsonObject(id).has("dates")
                    ? stored.getAsJsonObject(id).get("dates") : new JsonArray());
            json.getAsJsonArray(exercise.get("super").getAsBoolean() ? "super" : "exercises").add(item);
        }
        return json;
    }

    /**
     * Stores what the form gives under an exercise's id (its checkbox, "1" or "0", or its logged
     * days, comma-joined) and answers with the completion of the module.
     */
    private JsonObject save(BackendServer.Request request) {
        String mid = request.field("mid");
        if (mid == null || server.module(mid) == null) {
            return BackendServer.failure("Unknown module.");
        }
        JsonObject stored = progress(request.member, mid);
        for (JsonElement e : data.getAsJsonArray("exercises")) {
            JsonObject exercise = e.getAsJsonObject();
            String value = request.field(exercise.get("id").getAsString());
            if (value == null) {
                continue;
            }
            JsonObject saved = new JsonObject();
            if (exercise.get("is_datepicker").getAsInt() == 0) {
                saved.addProperty("checked", "1".equals(value) ? 1 : 0);
            } else {
                JsonArray dates = new JsonArray();
                for (String date : new TreeSet<>(Arrays.asList(value.split(",")))) {
                    if (!date.isEmpty()) {
                        dates.add(date);
                    }
                }
                saved.add("dates", dates);
            }
            stored.add(exercise.get("id").getAsString(), saved);
        }
        JsonObject json = BackendServer.answer(1);
        complete(request.member, mid, json);
        return json;
    }

    /**
     * Adds to a save's answer what the member's stored progress in the module makes of it: the
     * keys "feedback" and "congrats" (booleans), "congrats_id" when one of them is true, and
     * "moduleInfo" {activate, complete, activation_date}. Opens the next module where it is due.
     */
    public void complete(JsonObject member, String mid, JsonObject answer) {
        JsonObject module = server.module(mid);
        JsonObject stored = progress(member, mid);
        boolean done = true;
        for (JsonElement e : data.getAsJsonArray("exercises")) {
            if (!e.getAsJsonObject().get("super").getAsBoolean()) {
                done &= percent(stored, e.getAsJsonObject()) == 100;
            }
        }
        boolean news = done && !stored.has("completed");
        if (news) {
            stored.addProperty("completed", LocalDate.now().toString());
        }
        int level = module.get("level").getAsInt();
        JsonObject next = numbered(BackendServer.numbering(module) + 1);
        LocalDate opens = LocalDate.parse(stored.get("started").getAsString())
                .plusDays(data.get("days_between_modules").getAsInt());
        boolean open = next != null && (BackendServer.numbering(next) <= BackendServer.numbering(active(member)) || !LocalDate.now().isBefore(opens));
        int activate = open ? 1 : 0;
        int complete = 0;
        answer.addProperty("feedback", false);
        answer.addProperty("congrats", false);
        if (next == null || next.get("level").getAsInt() != level) {
            if (news) {
                JsonObject record = record(member);
                BackendServer.list(record, "levels").add(level);
                boolean first = !record.has("feedback_level");
                if (first) {
                    record.addProperty("feedback_level", level);
                }
                answer.addProperty(first ? "feedback" : "congrats", true);
                answer.addProperty("congrats_id", level);
                if (next != null) {
                    open(member, next);
                }
            }
        } else if (done && open && (news || BackendServer.numbering(next) > BackendServer.numbering(active(member)))) {
            open(member, next);
            complete = 1;
        } else if (news) {
            complete = 1;
        }
        JsonObject info = new JsonObject();
        info.addProperty("activate", activate);
        info.addProperty("complete", complete);
        info.addProperty("activation_date", next == null ? "" : opens.format(SHOWN));
        answer.add("moduleInfo", info);
    }

    /** Makes the module the member's active one, started today, unless it is one already passed. */
    private void open(JsonObject member, JsonObject module) {
        if (BackendServer.numbering(module) > BackendServer.numbering(active(member))) {
            member.addProperty("active_module", module.get("id").getAsString());
            progress(member, module.get("id").getAsString()).addProperty("started", LocalDate.now().toString());
        }
    }

    /** A level is complete when the member's active module is in a later level, or once its last module is. */
    private boolean levelComplete(JsonObject member, int level) {
        JsonObject record = record(member);
        return level < active(member).get("level").getAsInt()
                || record.has("levels") && record.getAsJsonArray("levels").contains(new JsonPrimitive(level));
    }

    private JsonObject congrats(BackendServer.Request request) {
        int level = Integer.parseInt(request.path.group(1));
        if (!levelComplete(request.member, level)) {
            return BackendServer.failure("This level is not complete yet.");
        }
        JsonObject record = record(request.member);
        JsonObject json = BackendServer.answer(1);
        for (String key : data.getAsJsonObject("congrats").keySet()) {
            json.add(key, data.getAsJsonObject("congrats").get(key));
        }
        json.addProperty("level", level);
        json.addProperty("generated_certificate", record.has("certificates")
                && record.getAsJsonArray("certificates").contains(new JsonPrimitive(level)));
        return json;
    }

    private JsonObject certificate(BackendServer.Request request) {
        int level = Integer.parseInt(request.path.group(1));
        if (!levelComplete(request.member, level)) {
            return BackendServer.failure("This level is not complete yet.");
        }
        JsonArray made = BackendServer.list(record(request.member), "certificates");
        if (!made.contains(new JsonPrimitive(level))) {
            made.add(level);
        }
        JsonObject json = BackendServer.answer(1);
        json.add("certificate_filename", data.get("certificate_pdf"));
        return json;
    }

    /** Keeps the score and comment for the level the feedback was asked for, and answers its congrats id. */
    private JsonObject feedback(BackendServer.Request request) {
        JsonObject record = record(request.member);
        if (!record.has("feedback_level")) {
            return BackendServer.failure("No level is waiting for your feedback.");
        }
        JsonObject feedback = new JsonObject();
        feedback.addProperty("nps_scope", Integer.parseInt(request.field("nps_scope")));
        feedback.addProperty("user_recommendation", request.field("user_recommendation"));
        record.add("feedback", feedback);
        JsonObject json = BackendServer.answer(1);
        json.addProperty("congrats_id", record.get("feedback_level").getAsInt());
        return json;
    }
}
