package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable
import io.realm.RealmObject
import io.realm.annotations.Ignore

/**
 * Open and fully defaulted so Realm can subclass it and build it with no arguments.
 */
open class RewardItemRealm(
        name: String? = "",
        description: String? = "",
        icon: Drawable? = null,
        categoryValue: String? = "",
        id: Long? = 0
) : RealmObject(), LauncherItem {

    private var name: String? = name
    private var description: String? = description
    // Drawables cannot be persisted, so the icon is kept in memory only
    @Ignore
    private var icon: Drawable? = icon
    private var categoryValue: String? = categoryValue
    private var id: Long? = id

    override fun getLabel(): String? = name

    fun setNameValue(value: String?) {
        name = value
    }

    override fun getDescription(): String? = description

    fun setDescriptionValue(value: String?) {
        description = value
    }

    override fun getIcon(): Drawable? = icon

    fun setCategory(value: String?) {
        categoryValue = value
    }

    override fun getSubtitle(): String? = categoryValue

    /**
     * Only updates memory; an item read back from Realm has a null icon.
     */
    fun setIcon(value: Drawable?) {
        icon = value
    }

    fun setIdValue(value: Long?) {
        id = value
    }
}
