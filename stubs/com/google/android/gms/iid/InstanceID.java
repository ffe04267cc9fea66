/*
 * Stand-in for Google's instance id service (not served here). Each install gets a random id,
 * kept in the app's settings; the push token for a sender is made from that id and the sender.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String senderId, String scope, Bundle extras) throws IOException {
        String id = mStore.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            mStore.edit().putString("id", id).commit();
        }
        return id + ":" + scope + ":" + senderId;
    }
}
