package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in endpoints for a module's reminders: the list with the member's delivery types and
 * profile/SMS flags, saving new and changed reminders (each must have dates, a time and one of the
 * member's delivery types; text messages only when the member's phone allows them), and deleting.
 * Kept per member (data key "reminders", by uid) and module.
 */
public class ReminderApi {
    private static final Pattern FAMILY = Pattern.compile("reminders(-new)?\\[(\\d+)\\]");

    private final BackendServer server;

    ReminderApi(BackendServer server) {
        this.server = server;
        server.route("GET", "/module-reminder/mid/(\\w+)", this::list);
        server.route("POST", "/reminders-save/mid/(\\w+)", this::save);
        server.route("POST", "/reminders-delete/", this::delete);
    }

    private JsonObject of(BackendServer.Request request) {
        return server.data.getAsJsonObject("reminders").getAsJsonObject(request.member.get("uid").getAsString());
    }

    private JsonArray reminders(BackendServer.Request request, String mid) {
        JsonObject own = of(request);
        if (!own.has("modules")) {
            own.add("modules", new JsonObject());
        }
        return BackendServer.list(own.getAsJsonObject("modules"), mid);
    }

    /** The first of the dates from today on, else the last one, as the list shows it. */
    private static String soonDate(String dates) {
        LocalDate today = LocalDate.now(), soon = null, last = null;
        for (String d : dates.split(",")) {
            LocalDate date = LocalDate.parse(d);
            if (!date.isBefore(today) && (soon == null || date.isBefore(soon))) {
                soon = date;
            }
            if (last == null || date.isAfter(last)) {
                last = date;
            }
        }
        return (soon == null ? last : soon).format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US));
    }

    private JsonObject list(BackendServer.Request request) {
        if (server.module(request.path.group(1)) == null) {
            return BackendServer.failure("Unknown module.");
        }
        JsonObject own = of(request);
        JsonObject json = BackendServer.answer(1);
        for (String key : new String[]{"profileActive", "smsAllow", "smsAllowMessage", "voice_disabled", "deliveries"}) {
            json.add(key, own.get(key));
        }
        JsonArray rows = new JsonArray();
        for (JsonElement e : reminders(request, request.path.group(1))) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            row.addProperty("soonDate", soonDate(row.get("date").getAsString()));
            row.addProperty("default", 0);
            row.addProperty("edit", 1);
            row.addProperty("isDefault", false);
            rows.add(row);
        }
        json.add("reminders", rows);
        return json;
    }

    /** Checks one reminder's six fields (suffix "-new[R]" or "[ID]"); null when they are good. */
    private String check(JsonObject own, Map<String, String> form, String suffix) {
        String text = form.get("reminders" + suffix), dates = form.get("date" + suffix);
        String hour = form.get("hour" + suffix), minute = form.get("minute" + suffix);
        String ampm = form.get("ampm" + suffix), delivery = form.get("delivery" + suffix);
        if (text == null || text.trim().isEmpty()) {
            return "Please enter the reminder's text.";
        }
        if (dates == null || !dates.matches("\\d{4}-\\d{2}-\\d{2}(,\\d{4}-\\d{2}-\\d{2})*")) {
            return "Please select at least one date for your reminder.";
        }
        if (hour == null || !hour.matches("[1-9]|1[0-2]") || minute == null || !minute.matches("[0-5]\\d")
                || !("AM".equals(ampm) || "PM".equals(ampm))) {
            return "Please select a time for your reminder.";
        }
        boolean known = false;
        for (JsonElement d : own.getAsJsonArray("deliveries")) {
            known |= d.getAsJsonObject().get("value").getAsString().equals(delivery);
        }
        if (!known) {
            return "Please select a message type.";
        }
        if (delivery.equals("1") && own.get("smsAllow").getAsString().equals("0")) {
            return own.get("smsAllowMessage").getAsString();
        }
        return null;
    }

    private JsonObject save(BackendServer.Request request) {
        String mid = request.path.group(1);
        if (server.module(mid) == null) {
            return BackendServer.failure("Unknown module.");
        }
        JsonObject own = of(request);
        JsonArray list = reminders(request, mid);
        int next = 1;
        for (Map.Entry<String, JsonElement> m : own.getAsJsonObject("modules").entrySet()) {
            for (JsonElement e : m.getValue().getAsJsonArray()) {
                next = Math.max(next, e.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        int saved = 0;
        for (String key : request.form.keySet()) {
            Matcher m = FAMILY.matcher(key);
            if (!m.matches()) {
                continue;
            }
            String suffix = (m.group(1) == null ? "" : "-new") + "[" + m.group(2) + "]";
            JsonObject reminder = m.group(1) == null ? BackendServer.find(list, "id", m.group(2)) : new JsonObject();
            if (reminder == null) {
                return BackendServer.failure("This reminder no longer exists.");
            }
            String problem = check(own, request.form, suffix);
            if (problem != null) {
                return BackendServer.failure(problem);
            }
            if (m.group(1) != null) {
                reminder.addProperty("id", next++);
                list.add(reminder);
            }
            reminder.addProperty("value", request.field("reminders" + suffix));
            reminder.addProperty("date", request.field("date" + suffix));
            reminder.addProperty("hour", Integer.parseInt(request.field("hour" + suffix)));
            reminder.addProperty("minute", request.field("minute" + suffix));
            reminder.addProperty("ampm", request.field("ampm" + suffix));
            reminder.addProperty("delivery_type", request.field("delivery" + suffix));
            saved++;
        }
        return saved == 0 ? BackendServer.failure("No reminder to save.") : BackendServer.answer(1);
    }

    private JsonObject delete(BackendServer.Request request) {
        String mid = request.field("mid");
        JsonObject reminder = mid == null || server.module(mid) == null ? null : BackendServer.find(reminders(request, mid), "id", String.valueOf(request.field("id")));
        if (reminder == null) {
            return BackendServer.failure("This reminder no longer exists.");
        }
        reminders(request, mid).remove(reminder);
        return BackendServer.answer(1);
    }
}
