// Stand-in for the IM SDK (in-process SDK and server in one), written for this project.
package io.openim.android.sdk;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.models.InitConfig;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Entry point. Every callback is posted to the main looper, never run inside the call.
 */
public final class OpenIMClient {
    static final int LOGIN_STATUS_LOGGED_OUT = 1;
    static final int LOGIN_STATUS_LOGGED_IN = 3;

    private static final String DB_NAME_PREFIX = "OpenIM_v3_";
    private static final byte[] SQLITE_HEADER = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);
    private static final OpenIMClient INSTANCE = new OpenIMClient();

    public final GroupManager groupManager = new GroupManager(this);
    public final MessageManager messageManager = new MessageManager(this);

    /** Errors queued by {@link #failNext}, answered one per callback-taking call, oldest first. */
    private final Queue<QueuedError> queuedErrors = new ConcurrentLinkedQueue<>();

    private volatile InitConfig config;
    private volatile OnConnListener connListener;
    private volatile boolean initialized;
    private volatile int loginStatus = LOGIN_STATUS_LOGGED_OUT;
    private volatile String loginUserID = "";

    private OpenIMClient() {
    }

    public static OpenIMClient getInstance() {
        return INSTANCE;
    }

    /** Returns false when apiAddr, wsAddr or dataDir is missing, or dataDir cannot be created. */
    public synchronized boolean initSDK(Application app, InitConfig config, OnConnListener listener) {
        if (config == null || isEmpty(config.apiAddr) || isEmpty(config.wsAddr) || isEmpty(config.dataDir)) {
            return false;
        }
        File dir = new File(config.dataDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        this.config = config;
        this.connListener = listener;
        this.initialized = true;
        return true;
    }

    public void login(OnBase<String> callback, String userID, String token) {
        if (answerQueuedError(callback)) return;
        InitConfig cfg = config;
        if (!initialized || cfg == null) {
            postError(callback, 10004, "sdk not initialized");
            return;
        }
        if (isEmpty(userID)) {
            postError(callback, 10001, "userID is empty");
            return;
        }
        if (isEmpty(token)) {
            postError(callback, 10001, "token is empty");
            return;
        }
        String dbError = prepareLocalDatabase(cfg.dataDir, userID);
        if (dbError != null) {
            postError(callback, 10006, dbError);
            return;
        }
        synchronized (this) {
            loginUserID = userID;
            loginStatus = LOGIN_STATUS_LOGGED_IN;
        }
        OnConnListener listener = connListener;
        post(() -> {
            if (callback != null) callback.onSuccess("");
            if (listener != null) listener.onConnectSuccess();
        });
    }

    /** 3 when logged in, 1 otherwise. */
    public int getLoginStatus() {
        return loginStatus;
    }

    /** The logged-in user, or "" when nobody is logged in. */
    public String getLoginUserID() {
        String id = loginUserID;
        return id == null ? "" : id;
    }

    /**
     * Queues an error that the next callback-taking call answers instead of doing its work, as a
     * slow or failing server would (e.g. 1001 "deadline exceeded"). Several calls queue in order.
     */
    public void failNext(int code, String message) {
        queuedErrors.add(new QueuedError(code, message));
    }

    /**
     * Clears login state, queued errors, groups, members, applications and messages. The init
     * config (initSDK) is kept, so the app's own "initialized" flag stays true to the SDK.
     * Files in dataDir are left alone.
     */
    public synchronized void reset() {
        queuedErrors.clear();
        loginStatus = LOGIN_STATUS_LOGGED_OUT;
        loginUserID = "";
        groupManager.clear();
        messageManager.clear();
    }

    // ---- shared helpers for the managers ----

    QueuedError pollQueuedError() {
        return queuedErrors.poll();
    }

    /** Answers cb with the next queued error, if there is one. */
    <T> boolean answerQueuedError(OnBase<T> cb) {
        QueuedError queued = pollQueuedError();
        if (queued == null) return false;
        postError(cb, queued.code, queued.message);
        return true;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> void postError(OnBase<T> cb, int code, String message) {
        if (cb == null) return;
        post(() -> cb.onError(code, message));
    }

    static <T> void postSuccess(OnBase<T> cb, T data) {
        if (cb == null) return;
        post(() -> cb.onSuccess(data));
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static final class QueuedError {
        final int code;
        final String message;

        QueuedError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Opens (creating if needed) the user's local database and records the user in it.
     * Returns null on success, else the error message for code 10006.
     */
    private static String prepareLocalDatabase(String dataDir, String userID) {
        File dir = new File(dataDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "init database failed: unable to open database file (" + dir.getAbsolutePath() + ")";
        }
        File dbFile = new File(dir, DB_NAME_PREFIX + userID + ".db");
        String path = dbFile.getAbsolutePath();
        // An empty file is a valid, empty SQLite database; anything else must carry the header.
        if (dbFile.exists() && dbFile.length() > 0) {
            Boolean ok = hasSqliteHeader(dbFile);
            if (ok == null) {
                return "init database failed: unable to open database file (" + path + ")";
            }
            if (!ok) {
                return "init database failed: file is not a database (" + path + ")";
            }
        }
        try {
            // No-op error handler: the default one would silently delete a corrupt file.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null, corrupt -> { });
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS local_users(user_id TEXT PRIMARY KEY)");
                db.execSQL("INSERT OR IGNORE INTO local_users(user_id) VALUES (?)", new Object[] {userID});
            } finally {
                db.close();
            }
        } catch (RuntimeException e) {
            return "init database failed: " + e.getMessage() + " (" + path + ")";
        }
        return null;
    }

    /** True/false for header match, null when the file cannot be read. */
    private static Boolean hasSqliteHeader(File file) {
        byte[] head = new byte[SQLITE_HEADER.length];
        int read = 0;
        try (InputStream in = new FileInputStream(file)) {
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        return read == head.length && Arrays.equals(head, SQLITE_HEADER);
    }
}
