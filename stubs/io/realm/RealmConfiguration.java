// Stand-in for Realm's RealmConfiguration (real Realm is native code), written for this project.
package io.realm;

import java.io.File;

public class RealmConfiguration {
    private final File file;
    private final byte[] key;

    private RealmConfiguration(File file, byte[] key) {
        this.file = file;
        this.key = key;
    }

    /** <filesDir given to Realm.init>/<name>. */
    public String getPath() {
        return file.getAbsolutePath();
    }

    /** The 64-byte key, or null for a plain Realm. */
    byte[] key() {
        return key == null ? null : key.clone();
    }

    public static class Builder {
        private String name = "default.realm";
        private byte[] key;

        public Builder name(String name) {
            if (name == null || name.isEmpty()) throw new IllegalArgumentException("empty name");
            this.name = name;
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) throw new IllegalArgumentException("key must be 64 bytes");
            this.key = key.clone();
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(Realm.defaultDir(), name), key);
        }
    }
}
