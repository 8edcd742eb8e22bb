// Stand-in for MMKV (the real one is Android native code), written for this project.
// One file per id: <filesDir>/mmkv/<id> = "MMKVSTUB" + mode byte ('P' plain, 'E' encrypted) + body.
// The body is UTF-8 JSON {key: {"t": "s"|"i"|"l"|"f"|"b", "v": value as text}}; when encrypted it is
// a 12-byte random IV + AES-GCM ciphertext of that JSON, key = SHA-256(UTF-8 crypt key).
// No instance cache: every mmkvWithID call reads the file; every write replaces it (temp + rename).
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONException;
import org.json.JSONObject;

public class MMKV {
    public static final int SINGLE_PROCESS_MODE = 1;
    private static final byte[] MAGIC = "MMKVSTUB".getBytes(StandardCharsets.US_ASCII);
    private static volatile String rootDir;

    private final File file;
    private String cryptKey;
    /**
     * Each instance keeps its own copy of the entries, and every write replaces the whole file
     * with that copy. So if two instances are open for one id, a write through one drops what the
     * other wrote after the first was opened. MMKV instead hands back one shared instance per id.
     */
    private JSONObject data = new JSONObject();

    private MMKV(File file, String cryptKey) {
        this.file = file;
        this.cryptKey = cryptKey;
    }

    public static String initialize(Context context) {
        File root = new File(context.getFilesDir(), "mmkv");
        root.mkdirs();
        rootDir = root.getAbsolutePath();
        return rootDir;
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static MMKV mmkvWithID(String id) {
        return mmkvWithID(id, SINGLE_PROCESS_MODE, null);
    }

    /**
     * The mode argument is ignored here, whereas MMKV uses it to choose between single-process and
     * multi-process access.
     */
    public static MMKV mmkvWithID(String id, int mode, String cryptKey) {
        String root = rootDir;
        if (root == null) throw new IllegalStateException("MMKV.initialize(context) was not called");
        if (id == null || id.isEmpty() || id.contains("/")) {
            throw new IllegalArgumentException("bad id: " + id);
        }
        MMKV kv = new MMKV(new File(root, id), cryptKey == null || cryptKey.isEmpty() ? null : cryptKey);
        kv.load();
        return kv;
    }

    /** A file that can't be read with this key opens as empty; it is left as is until a write. */
    private void load() {
        try {
            if (!file.isFile()) return;
            byte[] raw = Files.readAllBytes(file.toPath());
            if (raw.length <= MAGIC.length || !Arrays.equals(Arrays.copyOf(raw, MAGIC.length), MAGIC)) return;
            byte mode = raw[MAGIC.length];
            byte[] body = Arrays.copyOfRange(raw, MAGIC.length + 1, raw.length);
            if (mode == 'E' && cryptKey != null) {
                body = cipher(Cipher.DECRYPT_MODE, body, 0).doFinal(body, 12, body.length - 12);
            } else if (mode != 'P' || cryptKey != null) {
                return;
            }
            data = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            data = new JSONObject();
        }
    }

    private Cipher cipher(int mode, byte[] iv, int ivOffset) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(cryptKey.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv, ivOffset, 12));
        return c;
    }

    private boolean save() {
        try {
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            File dir = file.getParentFile();
            dir.mkdirs();
            File tmp = new File(dir, "." + file.getName() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(MAGIC);
                if (cryptKey != null) {
                    byte[] iv = new byte[12];
                    new SecureRandom().nextBytes(iv);
                    out.write('E');
                    out.write(iv);
                    out.write(cipher(Cipher.ENCRYPT_MODE, iv, 0).doFinal(body));
                } else {
                    out.write('P');
                    out.write(body);
                }
                out.getFD().sync();
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean put(JSONObject into, String key, String type, String value) {
        try {
            into.put(key, new JSONObject().put("t", type).put("v", value));
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private synchronized boolean encode(String key, String type, String value) {
        return key != null && put(data, key, type, value) && save();
    }

    private synchronized String decode(String key, String type) {
        JSONObject e = key == null ? null : data.optJSONObject(key);
        // A value stored under another type gives null, so the decode methods return their
        // defaultValue. MMKV keeps no type with a value and reads the stored bytes as the type
        // asked for.
        return e != null && type.equals(e.optString("t")) && e.has("v") ? e.optString("v") : null;
    }

    /** Rewrites the file under the new key (null or empty = plain). */
    public synchronized boolean reKey(String cryptKey) {
        String old = this.cryptKey;
        this.cryptKey = cryptKey == null || cryptKey.isEmpty() ? null : cryptKey;
        if (save()) return true;
        this.cryptKey = old;
        return false;
    }

    public boolean encode(String key, String value) {
        if (value == null) {
            removeValueForKey(key);
            return true;
        }
        return encode(key, "s", value);
    }

    public boolean encode(String key, int value) {
        return encode(key, "i", String.valueOf(value));
    }

    public boolean encode(String key, long value) {
        return encode(key, "l", String.valueOf(value));
    }

    public boolean encode(String key, float value) {
        return encode(key, "f", String.valueOf(value));
    }

    public boolean encode(String key, boolean value) {
        return encode(key, "b", String.valueOf(value));
    }

    public String decodeString(String key, String defaultValue) {
        String v = decode(key, "s");
        return v != null ? v : defaultValue;
    }

    public int decodeInt(String key, int defaultValue) {
        String v = decode(key, "i");
        return v != null ? Integer.parseInt(v) : defaultValue;
    }

    public long decodeLong(String key, long defaultValue) {
        String v = decode(key, "l");
        return v != null ? Long.parseLong(v) : defaultValue;
    }

    public float decodeFloat(String key, float defaultValue) {
        String v = decode(key, "f");
        return v != null ? Float.parseFloat(v) : defaultValue;
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        String v = decode(key, "b");
        return v != null ? Boolean.parseBoolean(v) : defaultValue;
    }

    public synchronized boolean containsKey(String key) {
        return key != null && data.has(key);
    }

    public synchronized void removeValueForKey(String key) {
        if (key != null && data.remove(key) != null) save();
    }

    public synchronized void clearAll() {
        data = new JSONObject();
        save();
    }

    /** Copies String, int, long, float and boolean entries (other types are skipped). */
    public synchronized int importFromSharedPreferences(SharedPreferences preferences) {
        int count = 0;
        // Set<String> values are skipped here, whereas MMKV copies them as well.
        for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
            Object v = e.getValue();
            String type = v instanceof String ? "s" : v instanceof Integer ? "i" : v instanceof Long ? "l"
                    : v instanceof Float ? "f" : v instanceof Boolean ? "b" : null;
            if (type != null && e.getKey() != null && put(data, e.getKey(), type, String.valueOf(v))) count++;
        }
        if (count > 0) save();
        return count;
    }
}
