// Stand-in for Realm's RealmObject: the base class of objects the stand-in Realm stores.
package io.realm;

public abstract class RealmObject {
}
