package com.evrovia.allpointsrewards.core.config

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject

/**
 * MobilePay wallet config, stored in Realm and passed around as a Parcelable.
 */
open class WalletConfig(
        var primaryPayment: MobilePayFeatures? = null,
        var secondaryPayment: MobilePayFeatures? = null,
        var tertiaryPayment: MobilePayFeatures? = null
) : RealmObject(), Parcelable {
    /**
     * Key of the MobilePay feature, set when the config is created.
     */
    var cardToken: String? = null

    /**
     * Runs for every constructor, including the Parcel one, so cardToken is derived again rather
     * than carried in the parcel.
     */
    init {
        cardToken = getFeatureKey(Feature.MobilePay)
    }

    /** ************** Parcelable Methods + Statics *****************/
    /**
     * Create a new WalletConfig.
     * Equivalent to calling [CREATOR] `.createFromParcel`.
     * @param source A [Parcel](android.os.Parcel) containing a WalletConfig.
     */
    constructor(source: Parcel) : this(source.readParcelable<MobilePayFeatures>(MobilePayFeatures::class.java.classLoader),
                                     source.readParcelable<MobilePayFeatures>(MobilePayFeatures::class.java.classLoader),
                                     source.readParcelable<MobilePayFeatures>(MobilePayFeatures::class.java.classLoader))

    /**
     * 0 means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Flatten this WalletConfig into a Parcel.
     * @param dest The Parcel in which this WalletConfig should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or [Parcelable.PARCELABLE_WRITE_RETURN_VALUE].
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must match the read order in the Parcel constructor, or the payments
        // land in the wrong slots.
        dest.writeParcelable(primaryPayment, 0)
        dest.writeParcelable(secondaryPayment, 0)
        dest.writeParcelable(tertiaryPayment, 0)
    }

    companion object {
        /**
         * Parcelable.Creator that instantiates WalletConfig objects
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WalletConfig> = object : Parcelable.Creator<WalletConfig> {
            // Delegates to the Parcel constructor, which reads the three payments in written
            // order.
            override fun createFromParcel(source: Parcel): WalletConfig {
                return WalletConfig(source)
            }

            override fun newArray(size: Int): Array<WalletConfig?> {
                return arrayOfNulls(size)
            }
        }
    }
}
