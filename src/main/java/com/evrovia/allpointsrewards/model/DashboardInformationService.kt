/*
 * Builds the request headers and bodies for four POST calls: dashboard information, dashboard
 * notifications, app launch and notification deletion. It sends them through Retrofit service
 * interfaces that return RxJava Singles. Device facts are read from Build once, when this file's
 * top-level values are initialized, while each Activity extension reads the user key, retailer,
 * device id, density bucket and timestamp on every call. Each call is wrapped in withConnectivity.
 * The dashboard call then validates the response itself, app launch and deletion map it through
 * oniErrorSingle, and notifications are returned unchanged.
 */
package com.evrovia.allpointsrewards.model

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Build
import com.evrovia.allpointsrewards.core.config2.AppConstants
import com.evrovia.allpointsrewards.core.util.AppPreferences
import com.evrovia.allpointsrewards.view.getDensityBucket
import com.evrovia.allpointsrewards.view.deviceIdOf
import com.evrovia.allpointsrewards.view.getRetailerName
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.observableUtil.OniServiceErrorMessage
import com.evrovia.allpointsrewards.view.observableUtil.withConnectivity
import com.evrovia.riiser.R
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Sent both as the X-Application-Version header and as the AppVersion body field, so the two
 * always agree.
 */
private const val applicationVersion: String = "5.8.12"

private const val authKey: String = "YOUR_AUTH_KEY"

private const val deviceOS: String = "Android"
/**
 * These are read once at initialization and reused for every request's X-Device-* headers.
 */
private val deviceDisplay = Build.DISPLAY
private val deviceName = Build.DEVICE
private val deviceProduct = Build.PRODUCT
private val deviceManufacturer = Build.MANUFACTURER
private val deviceModel = Build.MODEL
private val deviceBrand = Build.BRAND
private val osVersion = Build.VERSION.RELEASE
/**
 * Joins manufacturer and model with one space, so manufacturer M and model X1 yield "M X1".
 */
private val modelNumber: String = "${Build.MANUFACTURER} ${Build.MODEL}"

private val GET_DASHBOARD_INFORMATION = AppConstants.baseUrl +
        "ComponentsService.svc/GetDashBoardInformation"

/**
 * Formats the current moment to the minute with the default zone's offset, so 14:05 in a zone one
 * hour ahead of UTC ends in T14:05+0100; a fresh formatter per call means no SimpleDateFormat is
 * shared.
 */
private fun getDateTime(): String {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US)
    simpleDateFormat.timeZone = TimeZone.getDefault()
    return simpleDateFormat.format(Date())
}

/**
 * Each annotated parameter becomes the HTTP header it names, and body is serialized as the JSON
 * payload.
 */
interface DashboardInformationService {
    @POST(
        "https://ws.service.example/ComponentsService.svc/GetDashBoardInformation"
    )
    @Headers("Content-Type: application/json")
    fun postDashboardInformation(
        @Header("X-Application-Retailer-Id") appRetailerId: String?,
        @Header("X-Device-Name") deviceName: String,
        @Header("X-Application-Version") appVersion: String,
        @Header("X-Device-Density") deviceDensity: String,
        @Header("X-Device-OS") deviceOS: String,
        @Header("X-Device-Display") deviceDisplay: String,
        @Header("X-Device-Time") deviceDate: String,
        @Header("X-Device-Product") deviceProduct: String,
        @Header("X-Device-Manufacturer") deviceManufacturer: String,
        @Header("X-Device-Model") deviceModel: String,
        @Header("X-Device-Brand") deviceBrand: String,
        @Body body: DashboardInformationBody
    ): Single<DashboardInformation>
}

/**
 * Emits the dashboard only when the server reports no error and sends both an Environment and a
 * non-empty DashBoardCounts; otherwise the Single fails.
 */
fun Activity.getDashboardInformationSingle(
    service: DashboardInformationService
):
        Single<DashboardInformation> {
    val context: Context = this
    val userKey = AppPreferences.getUserKey(context)
    val retailerName = context.getRetailerName()
    val deviceId = deviceIdOf(context)
    val densityBucket = getDensityBucket()
    // Arguments are positional in the body's declaration order, so the density bucket fills
    // OSResolutionType and Miles is fixed at "0".
    val body = DashboardInformationBody(
        userKey,
        getDensityBucket(),
        GET_DASHBOARD_INFORMATION,
        "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
        retailerName,
        applicationVersion,
        authKey,
        deviceId,
        "0",
        modelNumber,
        osVersion,
        deviceOS
    )

    // getDateTime() runs here, while the Single is being built, so X-Device-Time holds the build
    // time, not the subscription time.
    return context.withConnectivity(
        service.postDashboardInformation(
            retailerName,
            deviceName,
            applicationVersion,
            densityBucket,
            deviceOS,
            deviceDisplay,
            getDateTime(),
            deviceProduct,
            deviceManufacturer,
            deviceModel,
            deviceBrand,
            body
        )
    ).flatMap {
        // Reject responses that carry an error or lack the dashboard data
        when {
            // Branches are tried in order, so when both ErrorMessage and ErrorCode are set, the
            // error carries the message text.
            !it.ErrorMessage.isNullOrBlank() -> Single.error(OniServiceErrorMessage(
                it.ErrorMessage))

            !it.ErrorCode.isNullOrBlank() -> Single.error(OniServiceErrorMessage(
                "Error Code: ${it.ErrorCode}"))

            // With the safe call, a null DashBoardCounts gives null != false, which is true; null
            // and empty both fail with Bad Data, and only a non-empty collection passes.
            it.Environment == null || it.DashBoardCounts?.isEmpty() != false ->
                Single.error(Exception("Bad Data"))

            else -> Single.just(it)
        }
    }
}

/**
 * The location may be null, and the response is returned without any error or content checks.
 */
fun Activity.getDashboardNotificationsSingle(
    service: DashboardNotificationsService, location: Location?
):
        Single<DashboardNotifications> {
    val context: Context = this
    val userKey = AppPreferences.getUserKey(context)
    val retailerName = context.getRetailerName()
    val densityBucket = getDensityBucket()
    val dateTime = getDateTime()
    val deviceId = deviceIdOf(context)
    // Without a location, both coordinates are sent as empty strings; otherwise Double.toString
    // gives values such as 51.5.
    val latitude = location?.latitude?.toString() ?: ""
    val longitude = location?.longitude?.toString() ?: ""
    val body = GetDashboardNotificationsPostBody(
        userKey,
        densityBucket,
        GET_DASHBOARD_INFORMATION,
        "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
        retailerName,
        applicationVersion,
        authKey,
        deviceId,
        "0",
        modelNumber,
        osVersion,
        deviceOS,
        latitude,
        longitude
    )

    return context.withConnectivity(
        service.postDashboardNotifications(
            retailerName,
            deviceName,
            applicationVersion,
            densityBucket,
            deviceOS,
            deviceDisplay,
            dateTime,
            deviceProduct,
            deviceManufacturer,
            deviceModel,
            deviceBrand,
            body
        )
    )
}

/**
 * Reuses DashboardInformationBody for the launch request, including the dashboard requestUrl and
 * response class name.
 */
fun Activity.getAppLaunchSingle(
    service: AppLaunchService
):
        Single<SplashScreen> {
    val context: Context = this
    val userKey = AppPreferences.getUserKey(context)
    val retailerName = context.getRetailerName()
    val densityBucket = getDensityBucket()
    val dateTime = getDateTime()
    val deviceId = deviceIdOf(context)
    val body = DashboardInformationBody(
        userKey,
        densityBucket,
        GET_DASHBOARD_INFORMATION,
        "com.evrovia.allpointsrewards.model.DashboardInformationResponse",
        retailerName,
        applicationVersion,
        authKey,
        deviceId,
        "0",
        modelNumber,
        osVersion,
        deviceOS
    )

    return context.withConnectivity(
        service.postAppLaunch(
            retailerName,
            deviceName,
            applicationVersion,
            densityBucket,
            deviceOS,
            deviceDisplay,
            dateTime,
            deviceProduct,
            deviceManufacturer,
            deviceModel,
            deviceBrand,
            body
        )
    ).flatMap { it.oniErrorSingle }
}

fun Activity.getDeleteNotificationSingle(
    service: DeleteNotificationService, inAppNotificationId: String
):
        Single<DeleteNotification> {
    val context: Context = this
    val userKey = AppPreferences.getUserKey(context)
    // The retailer id comes from a string resource through nullIfBlank rather than from
    // getRetailerName, and the same value fills both the header and the body.
    val retailerId = nullIfBlank(getString(R.string.app_retailer_value))
    val dateTime = getDateTime()
    val deviceId = deviceIdOf(context)
    val densityBucket = getDensityBucket()
    // Carries the user, OS, version, retailer, device and auth fields plus the notification id,
    // with no density, model or location.
    val body = DeleteNotificationPostBody(
        userKey,
        deviceOS,
        applicationVersion,
        retailerId,
        deviceId,
        authKey,
        inAppNotificationId
    )

    return context.withConnectivity(
        service.postDeleteNotification(
            retailerId,
            deviceName,
            applicationVersion,
            densityBucket,
            deviceOS,
            deviceDisplay,
            dateTime,
            deviceProduct,
            deviceManufacturer,
            deviceModel,
            deviceBrand,
            body
        )
    ).flatMap { it.oniErrorSingle }
}
