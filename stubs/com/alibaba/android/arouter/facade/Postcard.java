/* Stand-in for ARouter's Postcard, written for this project: see ARouter.java. */
package com.alibaba.android.arouter.facade;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class Postcard {
    private final Context context;
    private final String path;
    private final Bundle extras = new Bundle();

    public Postcard(Context context, String path) {
        this.context = context;
        this.path = path;
    }

    public Postcard withString(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    /** Starts the activity that handles the path as an Intent action; null when none does. */
    public Object navigation() {
        Intent intent = new Intent(path).putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return intent;
        } catch (ActivityNotFoundException e) {
            Log.w("ARouter", "no activity for route " + path);
            return null;
        }
    }
}
