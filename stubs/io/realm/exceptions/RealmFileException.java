package io.realm.exceptions;

/**
 * Stand-in for io.realm.exceptions.RealmFileException (Realm Java): unchecked, thrown by Realm
 * when its file cannot be opened. The in-memory stand-in has no file, so only callers' catch
 * clauses refer to it.
 */
public class RealmFileException extends RuntimeException {
}
