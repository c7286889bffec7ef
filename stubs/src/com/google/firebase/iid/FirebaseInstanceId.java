// Stand-in for Firebase Instance ID: makes a token (a random UUID) once per sender and scope, keeps it in SharedPreferences and tells the app's FirebaseInstanceIdService of a new one.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import java.io.IOException;
import java.util.UUID;

/**
 * Tokens are random UUIDs made on the device with no network call, unlike Firebase, which gets
 * them from its servers.
 */
public class FirebaseInstanceId {
    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static FirebaseInstanceId instance;
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) instance = new FirebaseInstanceId(ActivityThread.currentApplication());
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        String key = "|T|" + authorizedEntity + "|" + scope;
        String token;
        synchronized (this) {
            token = prefs().getString(key, null);
            if (token != null) return token;
            token = UUID.randomUUID().toString();
            prefs().edit().putString(key, token).commit();
        }
        Intent refresh = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(refresh, 0)) {
            context.startService(new Intent(refresh).setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
        }
        return token;
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        prefs().edit().remove("|T|" + authorizedEntity + "|" + scope).commit();
    }
}
