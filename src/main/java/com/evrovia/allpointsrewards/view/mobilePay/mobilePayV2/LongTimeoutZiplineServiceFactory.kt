package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * Creates a [ZiplineService] from an api client with a 60 second timeout.
 */
object LongTimeoutZiplineServiceFactory : () -> ZiplineService {
    override fun invoke() = createLongTimeoutZiplineService()
}

/**
 * createApiClient is called with 60 on every invoke, and a new Retrofit proxy is built from the
 * result.
 */
private fun createLongTimeoutZiplineService() =
        AllPointRewardsApplication.getInstance().createApiClient(60L).retrofit.create(ZiplineService::class.java)
