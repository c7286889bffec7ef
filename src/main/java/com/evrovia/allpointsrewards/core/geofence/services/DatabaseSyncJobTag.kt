package com.evrovia.allpointsrewards.core.geofence.services

/**
 * The different types of sync jobs registered with Android's job scheduler.
 */
internal enum class DatabaseSyncJobTag {
    /**
     * The names are the job tags given to the dispatcher, so renaming one changes the tag
     * onStartJob receives.
     */
    Recurring, OneOff
}
