package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager, which cannot be had here: the client id is made
 * once per install and the alias bound to it is kept in the app's preferences. Nothing is pushed.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("getui", Context.MODE_PRIVATE);
    }

    public synchronized String getClientid(Context context) {
        String cid = prefs(context).getString("clientid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("clientid", cid).commit();
        }
        return cid;
    }

    public boolean bindAlias(Context context, String alias, String sn) {
        // Only stored locally here; Getui's SDK binds the alias on its server.
        return prefs(context).edit().putString("alias", alias).putString("alias_sn", sn).commit();
    }

    public boolean unBindAlias(Context context, String alias, boolean isSeft) {
        SharedPreferences p = prefs(context);
        if (!alias.equals(p.getString("alias", null))) {
            return false;
        }
        return p.edit().remove("alias").remove("alias_sn").commit();
    }
}
