package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in endpoints for personal coaching: the dates with coaching time, the coaches and free
 * times of a date, booking a call and cancelling one. The data (key "coaching") has the coaches
 * with their working days (days from today) and times, and the calls booked, by member uid; the
 * days become yyyy-MM-dd dates when the server starts. A time booked by anyone is no longer free;
 * a member has at most one call a date, and a call on today's date can no longer be cancelled.
 */
public class CoachingApi {
    private final JsonObject coaching;

    CoachingApi(BackendServer server) {
        coaching = server.data.getAsJsonObject("coaching");
        for (JsonElement e : coaching.getAsJsonArray("coaches")) {
            JsonArray dates = new JsonArray();
            for (JsonElement day : e.getAsJsonObject().getAsJsonArray("days")) {
                dates.add(LocalDate.now().plusDays(day.getAsLong()).toString());
            }
            e.getAsJsonObject().add("dates", dates);
        }
        for (Map.Entry<String, JsonElement> member : coaching.getAsJsonObject("bookings").entrySet()) {
            for (JsonElement e : member.getValue().getAsJsonArray()) {
                JsonObject booking = e.getAsJsonObject();
                booking.addProperty("date", LocalDate.now().plusDays(booking.get("day").getAsLong()).toString());
            }
        }
        server.route("POST", "/call-me", this::dates);
        server.route("GET", "/call-me/date/([^/]+)", this::coaches);
        server.route("POST", "/schedule-coach-call/", this::book);
        server.route("GET", "/remove-coach-call/id/(\\w+)", this::cancel);
    }

    private JsonArray bookings(JsonObject member) {
        return BackendServer.list(coaching.getAsJsonObject("bookings"), member.get("uid").getAsString());
    }

    /** The member's call on the date, or null. */
    private JsonObject booking(JsonObject member, String date) {
        return BackendServer.find(bookings(member), "date", date);
    }

    /** Whether anyone has booked the coach at the time of the date. */
    private boolean taken(String coach, String date, String time) {
        for (Map.Entry<String, JsonElement> member : coaching.getAsJsonObject("bookings").entrySet()) {
            for (JsonElement e : member.getValue().getAsJsonArray()) {
                JsonObject booking = e.getAsJsonObject();
                if (booking.get("coach").getAsString().equals(coach) && booking.get("date").getAsString().equals(date)
                        && booking.get("time").getAsString().equals(time)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The coach's times of the date: the free ones, and the member's own call marked is_scheduled 1. */
    private JsonArray times(JsonObject coach, String date, JsonObject booked) {
        JsonArray times = new JsonArray();
        if (!coach.getAsJsonArray("dates").contains(new JsonPrimitive(date))) {
            return times;
        }
        String id = coach.get("coach").getAsString();
        for (JsonElement e : coach.getAsJsonArray("times")) {
            String key = e.getAsJsonObject().get("key").getAsString();
            boolean mine = booked != null && booked.get("coach").getAsString().equals(id)
                    && booked.get("time").getAsString().equals(key);
            if (mine || !taken(id, date, key)) {
                JsonObject time = e.getAsJsonObject().deepCopy();
                time.addProperty("is_scheduled", mine ? 1 : 0);
                times.add(time);
            }
        }
        return times;
    }

    /** From today on, each date with a free time or the member's call; is_scheduled "1" for the latter. */
    private JsonObject dates(BackendServer.Request request) {
        Map<String, String> dates = new TreeMap<>();
        String today = LocalDate.now().toString();
        for (JsonElement e : coaching.getAsJsonArray("coaches")) {
            for (JsonElement date : e.getAsJsonObject().getAsJsonArray("dates")) {
                if (date.getAsString().compareTo(today) >= 0 && times(e.getAsJsonObject(), date.getAsString(), null).size() > 0) {
                    dates.put(date.getAsString(), "0");
                }
            }
        }
        for (JsonElement e : bookings(request.member)) {
            String date = e.getAsJsonObject().get("date").getAsString();
            if (date.compareTo(today) >= 0) {
                dates.put(date, "1");
            }
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> date : dates.entrySet()) {
            JsonObject row = new JsonObject();
            row.addProperty("date", date.getKey());
            row.addProperty("is_scheduled", date.getValue());
            list.add(row);
        }
        JsonObject json = BackendServer.answer(1);
        json.add("dates", list);
        return json;
    }

    /** The coaches working on the date with their times, and the member's call of the date. */
    private JsonObject coaches(BackendServer.Request request) {
        String date = request.path.group(1);
        JsonObject booked = booking(request.member, date);
        JsonObject json = BackendServer.answer(1);
        json.addProperty("selected_date", date);
        json.addProperty("has_scheduled_call", booked == null ? 0 : 1);
        if (booked != null) {
            json.addProperty("scheduled_id", booked.get("id").getAsString());
        }
        JsonArray mine = bookings(request.member);
        if (mine.size() > 0) {
            json.addProperty("phone_number", mine.get(mine.size() - 1).getAsJsonObject().get("phone").getAsString());
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : coaching.getAsJsonArray("coaches")) {
            JsonObject coach = e.getAsJsonObject();
            if (coach.getAsJsonArray("dates").contains(new JsonPrimitive(date))) {
                JsonObject row = new JsonObject();
                for (String key : new String[] {"coach", "first_name", "last_name", "photo"}) {
                    row.add(key, coach.get(key));
                }
                row.add("available_times", times(coach, date, booked));
                list.add(row);
            }
        }
        json.add("coach_list", list);
        return json;
    }

    /**
     * Books the member's call: the coach must work on the date (yyyy-MM-dd) at that time, the time
     * must be free and the member must have no other call that date.
     */
    private JsonObject book(BackendServer.Request request) {
        String date = String.valueOf(request.field("date"));
        String time = String.valueOf(request.field("time"));
        for (JsonElement e : coaching.getAsJsonArray("coaches")) {
            JsonObject coach = e.getAsJsonObject();
            if (!coach.get("coach").getAsString().equals(request.field("coach"))) {
                continue;
            }
            if (booking(request.member, date) != null) {
                return BackendServer.failure("You already have a call booked on this date.");
            }
            for (JsonElement t : times(coach, date, null)) {
                if (t.getAsJsonObject().get("key").getAsString().equals(time)) {
                    int id = 0;
                    for (Map.Entry<String, JsonElement> member : coaching.getAsJsonObject("bookings").entrySet()) {
                        for (JsonElement b : member.getValue().getAsJsonArray()) {
                            id = Math.max(id, b.getAsJsonObject().get("id").getAsInt());
                        }
                    }
                    JsonObject booking = new JsonObject();
                    booking.addProperty("id", String.valueOf(id + 1));
                    booking.addProperty("coach", coach.get("coach").getAsString());
                    booking.addProperty("date", date);
                    for (String key : new String[] {"time", "phone", "is_skype", "skype_name", "notes"}) {
                        if (request.field(key) != null) {
                            booking.addProperty(key, request.field(key));
                        }
                    }
                    bookings(request.member).add(booking);
                    return BackendServer.answer(1);
                }
            }
        }
        return BackendServer.failure("This time is not available.");
    }

    /** Cancels the member's call, unless it is on today's date or past. */
    private JsonObject cancel(BackendServer.Request request) {
        JsonArray bookings = bookings(request.member);
        for (JsonElement e : bookings) {
            JsonObject booking = e.getAsJsonObject();
            if (booking.get("id").getAsString().equals(request.path.group(1))) {
                if (booking.get("date").getAsString().compareTo(LocalDate.now().toString()) <= 0) {
                    return BackendServer.failure("A call on today's date can no longer be cancelled.");
                }
                bookings.remove(e);
                return BackendServer.answer(1);
            }
        }
        return BackendServer.failure("No such call.");
    }
}
