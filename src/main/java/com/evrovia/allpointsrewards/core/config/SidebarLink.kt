/*
 * Realm record for one sidebar entry's label, url, target and icon.
 */
package com.evrovia.allpointsrewards.core.config

import io.realm.RealmObject

open class SidebarLink(
        var label: String = "",
        var url: String = "",
        var target: String = "",
        var icon: String = ""
) : RealmObject()
