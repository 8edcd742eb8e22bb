// Stand-in for Realm's file exception, written for this project.
package io.realm.exceptions;

/** Thrown when a Realm file can't be opened (wrong/missing key, not a Realm file, I/O error). */
public class RealmFileException extends RuntimeException {
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
