package com.evrovia.allpointsrewards.di

import com.evrovia.allpointsrewards.view.changePasswordScreen.ChangePasswordActivity
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity
import com.evrovia.allpointsrewards.view.claimScreen.ClaimActivity
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity
import com.evrovia.allpointsrewards.view.rewardsTagScreen.RewardsTagActivity
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Exposes the shared Retrofit and OkHttpClient, plus one inject overload per activity type, so
 * each of the five listed activities can receive its dependencies from a single component.
 */
interface AppComponent {
    val retrofit: Retrofit
    val httpClient: OkHttpClient

    fun inject(activity: LegalInfoActivity)
    fun inject(activity: ChangePasswordActivity)
    fun inject(activity: CheckInActivity)
    fun inject(activity: RewardsTagActivity)
    fun inject(activity: ClaimActivity)
}
