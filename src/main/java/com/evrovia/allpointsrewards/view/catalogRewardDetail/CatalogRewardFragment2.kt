/*
 * Headless, retained fragment that fetches a catalog reward for a location and republishes every
 * outcome as an Either. requestReward turns one network Single into an Observable and pushes it
 * into a subject of requests. The subject is flattened by merge into a BehaviorSubject, which
 * replays the latest result to each new subscriber. Both subjects exist only after onCreate, so
 * requests and subscriptions must come after it.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.location.Location
import android.os.Bundle
import android.support.v4.app.Fragment

import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.functional.either.Either
import com.evrovia.allpointsrewards.functional.either.Left
import com.evrovia.allpointsrewards.functional.either.Right
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.model.CatalogRewardsService
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.Single

class CatalogRewardFragment2 : Fragment() {

    private lateinit var rewardsService: CatalogRewardsService
    private lateinit var catalogRewardRequestsSubject: PublishSubject<Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>>
    private lateinit var catalogRewardResultBehaviorSubject: BehaviorSubject<Either<Throwable, Pair<Location, CatalogRewardsResponse>>>
    private lateinit var onCreateDisposable: Disposable

    /**
     * Only usable after onCreate has run, since the subject is lateinit until then.
     */
    fun getResultObservable(): Observable<Either<Throwable, Pair<Location, CatalogRewardsResponse>>> {
        return catalogRewardResultBehaviorSubject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Retaining the instance keeps the subjects, the merge subscription and in-flight requests
        // alive while the host activity is recreated.
        setRetainInstance(true)

        val app = AllPointRewardsApplication.getInstance()

        rewardsService = app.apiClient.retrofit.create(CatalogRewardsService::class.java)

        catalogRewardRequestsSubject = PublishSubject.create()
        catalogRewardResultBehaviorSubject = BehaviorSubject.create()

        // every request's result is passed on to the result subject
        onCreateDisposable = Observable.merge(catalogRewardRequestsSubject)
            .subscribe(catalogRewardResultBehaviorSubject::onNext)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing the merge also cancels any requests still in flight.
        onCreateDisposable.dispose()
    }

    fun requestReward(rewardId: String, location: Location) {
        val request = fetchRewardResponse(rewardId, location)
            .map<Either<Throwable, Pair<Location, CatalogRewardsResponse>>> { rewards -> Right(Pair(location, rewards)) }
            .onErrorReturn { Left(it) }
            .toObservable()
        catalogRewardRequestsSubject.onNext(request)
    }

    private fun fetchRewardResponse(rewardId: String,
                                    location: Location): Single<CatalogRewardsResponse> {
        val context = requireContext()
        val userKey = AppPreferences.getUserKey(requireContext())
        return context.withConnectivity(
            rewardsService.getRewards(
                userKey,
                rewardId,
                location.latitude.toString(),
                location.longitude.toString(),
                location.accuracy.toString()
            )
        )
    }
}
