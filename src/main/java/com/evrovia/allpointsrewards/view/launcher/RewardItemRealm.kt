/*
 * Holds one launcher entry as a Realm object. Name, description, category and id are stored
 * fields, while the icon lives only on the instance. Each LauncherItem property reads straight
 * from a private field, and each set method replaces one field, so the shown values change as soon
 * as a setter runs.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable
import io.realm.RealmObject
import io.realm.annotations.Ignore

open class RewardItemRealm(
        name: String? = "",
        description: String? = "",
        icon: Drawable? = null,
        categoryValue: String? = "",
        id: Long? = 0
) : RealmObject(), LauncherItem {

    private var name: String? = name
    private var descriptionValue: String? = description
    // Drawables cannot be persisted, so the icon is kept in memory only
    @Ignore
    private var iconValue: Drawable? = icon
    private var categoryValue: String? = categoryValue
    private var id: Long? = id

    override val label: String? get() = name

    fun setNameValue(value: String?) {
        name = value
    }

    override val description: String? get() = descriptionValue

    fun setDescriptionValue(value: String?) {
        descriptionValue = value
    }

    override val icon: Drawable? get() = iconValue

    fun setCategory(value: String?) {
        categoryValue = value
    }

    /**
     * The category string is returned as the subtitle, so setCategory changes what subtitle
     * reports.
     */
    override val subtitle: String? get() = categoryValue

    fun setIcon(value: Drawable?) {
        iconValue = value
    }

    fun setIdValue(value: Long?) {
        id = value
    }
}
