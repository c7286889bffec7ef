// Stand-in for Realm's RealmMigrationNeededException: a stored schema that no longer matches the code.
package io.realm.exceptions;

public final class RealmMigrationNeededException extends RuntimeException {
    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage);
    }
}
