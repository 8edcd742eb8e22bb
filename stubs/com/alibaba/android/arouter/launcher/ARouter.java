/*
 * Stand-in for ARouter (com.alibaba:arouter-api), written for this project. The served library
 * builds its route table from generated classes found by scanning the app's dex files, which do
 * not exist under Robolectric, and the routed screens are not part of this project. Here a path
 * is routed as an Intent whose action is the path.
 */
package com.alibaba.android.arouter.launcher;

import android.app.Application;
import android.content.Context;
import com.alibaba.android.arouter.facade.Postcard;

public final class ARouter {
    private static final ARouter INSTANCE = new ARouter();
    private static volatile Context appContext;

    private ARouter() {
    }

    public static void init(Application application) {
        appContext = application.getApplicationContext();
    }

    public static ARouter getInstance() {
        if (appContext == null) {
            throw new IllegalStateException("ARouter::init(application) must be called first");
        }
        return INSTANCE;
    }

    public Postcard build(String path) {
        return new Postcard(appContext, path);
    }
}
