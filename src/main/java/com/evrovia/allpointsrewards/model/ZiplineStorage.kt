package com.evrovia.allpointsrewards.model

import io.realm.Realm
import io.realm.RealmObject

/**
 * Stores found by a search, kept so receipts can name the store of a transaction.
 */
open class ZiplineStore(var storeId: String? = null, var name: String? = null, var address: String? = null) : RealmObject()

/**
 * A payment session (authorization), kept so receipts can ask for its transaction results.
 */
open class ZiplineInstance(var sessionId: String? = null, var token: String? = null) : RealmObject()

fun List<Store>.saveZiplineStores() = Realm.getDefaultInstance().use { realm ->
    realm.beginTransaction()
    forEach { realm.copyToRealm(ZiplineStore(it.storeID, it.storeName, "${it.street}, ${it.city}, ${it.state} ${it.zip}")) }
    realm.commitTransaction()
}

/**
 * The most recently saved store with this id, or null.
 */
fun getZiplineStore(storeId: String): ZiplineStore? = Realm.getDefaultInstance().use { realm ->
    realm.where(ZiplineStore::class.java).findAll().lastOrNull { it.storeId == storeId }?.let { realm.copyFromRealm(it) }
}

fun AuthTokenResponse.saveZiplineInstance() = Realm.getDefaultInstance().use { realm ->
    realm.beginTransaction()
    realm.copyToRealm(ZiplineInstance(SessionID, Token))
    realm.commitTransaction()
}

fun getZiplineInstances(): List<ZiplineInstance> = Realm.getDefaultInstance().use { realm ->
    realm.copyFromRealm(realm.where(ZiplineInstance::class.java).findAll())
}
