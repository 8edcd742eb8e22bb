// Stand-in for Realm (real Realm is native code), written for this project. It keeps no objects:
// a Realm is a file <filesDir>/<name> = "REALMSTB" + mode byte ('P' plain, 'E' encrypted) + payload.
// An encrypted payload is a 12-byte random IV + AES-256-GCM ciphertext, key = bytes 0..31 of the
// 64-byte Realm key. A new file has an empty payload. No .lock file is created.
package io.realm;

import android.content.Context;
import io.realm.exceptions.RealmFileException;
import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Realm implements Closeable {
    private static final byte[] MAGIC = "REALMSTB".getBytes(StandardCharsets.US_ASCII);
    private static volatile File defaultDir;

    private final byte[] payload;
    private volatile boolean closed;

    private Realm(byte[] payload) {
        this.payload = payload;
    }

    public static void init(Context context) {
        defaultDir = context.getFilesDir();
    }

    static File defaultDir() {
        File dir = defaultDir;
        if (dir == null) throw new IllegalStateException("Call Realm.init(context) first");
        return dir;
    }

    public static Realm getInstance(RealmConfiguration config) {
        defaultDir();
        File f = new File(config.getPath());
        byte[] key = config.key();
        try {
            if (f.isDirectory()) throw new IllegalStateException("path is a directory");
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                write(f, new byte[0], key);
                return new Realm(new byte[0]);
            }
            byte[] raw = Files.readAllBytes(f.toPath());
            if (raw.length <= MAGIC.length || !Arrays.equals(Arrays.copyOf(raw, MAGIC.length), MAGIC)) {
                throw new IllegalStateException("not a Realm file");
            }
            byte mode = raw[MAGIC.length];
            byte[] body = Arrays.copyOfRange(raw, MAGIC.length + 1, raw.length);
            if (mode == 'P' && key == null) return new Realm(body);
            if (mode == 'E' && key != null) {
                return new Realm(cipher(Cipher.DECRYPT_MODE, key, body).doFinal(body, 12, body.length - 12));
            }
            throw new IllegalStateException(mode == 'E' ? "encrypted file, no key" : "plain file, key given");
        } catch (Exception e) {
            throw new RealmFileException("Can't open Realm " + f + ": " + e.getMessage(), e);
        }
    }

    /** Deletes the Realm file; returns whether it is gone. */
    public static boolean deleteRealm(RealmConfiguration config) {
        File f = new File(config.getPath());
        f.delete();
        return !f.exists();
    }

    /** Writes this Realm's payload to dest encrypted with key (64 bytes); dest must not exist. */
    public void writeEncryptedCopyTo(File dest, byte[] key) {
        checkOpen();
        if (key == null || key.length != 64) throw new IllegalArgumentException("key must be 64 bytes");
        try {
            write(dest, payload, key);
        } catch (Exception e) {
            throw new RealmFileException("Can't write " + dest + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("Realm is closed");
    }

    /** Creates f (fails if it exists) with the header and the payload, encrypted when key != null. */
    private static void write(File f, byte[] payload, byte[] key) throws Exception {
        byte[] body = payload;
        if (key != null) {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(payload);
            body = Arrays.copyOf(iv, 12 + sealed.length);
            System.arraycopy(sealed, 0, body, 12, sealed.length);
        }
        byte[] out = Arrays.copyOf(MAGIC, MAGIC.length + 1 + body.length);
        out[MAGIC.length] = (byte) (key != null ? 'E' : 'P');
        System.arraycopy(body, 0, out, MAGIC.length + 1, body.length);
        Files.write(f.toPath(), out, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                StandardOpenOption.SYNC);
    }

    /** AES-256-GCM with key bytes 0..31; the IV is the first 12 bytes of ivSource. */
    private static Cipher cipher(int mode, byte[] key, byte[] ivSource) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new GCMParameterSpec(128, ivSource, 0, 12));
        return c;
    }
}
