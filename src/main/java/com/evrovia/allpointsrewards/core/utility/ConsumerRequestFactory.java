/*
 * Builds ConsumerRequest objects for server calls. Every factory method starts from
 * createBaseRequest and then adds only the fields its call needs, such as email, password or
 * retailer id.
 */
package com.evrovia.allpointsrewards.core.utility;

import android.content.Context;

import com.evrovia.allpointsrewards.model.ConsumerRequest;
import com.evrovia.allpointsrewards.view.ViewUtilsKt;
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication;

public class ConsumerRequestFactory {

	/**
	 * Fills the device id, then takes the login id from deviceIdentifier and the consumer id from
	 * accountToken. Both are static fields of the application class, so the request carries
	 * whatever values they hold when it is built.
	 */
	public static ConsumerRequest createBaseRequest(Context context) {
		ConsumerRequest request = new ConsumerRequest();
		String deviceId = ViewUtilsKt.getDeviceId(context);
		request.setDeviceId(deviceId);
		request.setLoginId(AllPointRewardsApplication.deviceIdentifier);
		request.setConsumerId(AllPointRewardsApplication.accountToken);
		return request;
	}

	public static ConsumerRequest createCredentialsRequest(Context context,
														   String email, String password) {
		ConsumerRequest request = createBaseRequest(context);
		request.setEmailId(email);
		request.setPassword(password);
		return request;
	}

	public static ConsumerRequest createEmailRequest(Context context,
													 String email) {
		ConsumerRequest request = createBaseRequest(context);
		request.setEmailId(email);
		return request;
	}

	public static ConsumerRequest createDefaultRequest(Context context) {
		return createBaseRequest(context);
	}

	public static ConsumerRequest createRetailerRequest(Context context, String retailerId) {
		ConsumerRequest request = createBaseRequest(context);
		request.setAppRetailerId(retailerId);
		return request;
	}

}
