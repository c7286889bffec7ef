/*
 * Realm record holding the sidebar links in order, with key set to the SidebarLinks feature key by
 * default.
 */
package com.evrovia.allpointsrewards.core.config

import io.realm.RealmList
import io.realm.RealmObject

open class SidebarConfig(
        var links: RealmList<SidebarLink> = RealmList()
) : RealmObject() {

    var key: String? = getFeatureKey(Feature.SidebarLinks)
}
