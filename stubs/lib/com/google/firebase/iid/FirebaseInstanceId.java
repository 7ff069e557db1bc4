package com.google.firebase.iid;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the push service's instance id: com.google.firebase:firebase-iid is served, but it
 * needs a configured FirebaseApp and Google's push service, which can't be reached here. The token
 * is made once per install and kept in the app's preferences.
 */
public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(Application application) {
        store = application.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance() {
        try {
            return new FirebaseInstanceId((Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getToken() {
        String token = store.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).apply();
        }
        return token;
    }
}
