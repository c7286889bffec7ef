/*
 * Builds a ZiplineService proxy through Retrofit from the application singleton's default api
 * client.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2

import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication

/**
 * Creates a [ZiplineService] from the application's default api client.
 */
internal object ZiplineServiceFactory : () -> ZiplineService {
    override fun invoke() = createZiplineService()
}

/**
 * Each invoke asks Retrofit for a fresh proxy, and no instance is cached here.
 */
private fun createZiplineService() =
        AllPointRewardsApplication.getInstance().apiClient.retrofit.create(ZiplineService::class.java)
