/*
 * Static helpers that turn seconds into clock text, parse ints with a fallback, build cache file
 * names from image paths, fill feedback requests with device and login ids, remove a stored
 * preference and pick sizes by screen density; none of them keeps state between calls.
 */
package com.evrovia.allpointsrewards.core.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.evrovia.allpointsrewards.core.StringUtilsKt;
import com.evrovia.allpointsrewards.core.util.AppPreferences;
import com.evrovia.allpointsrewards.model.FeedBackRequest;
import com.evrovia.allpointsrewards.view.ViewUtilsKt;
import com.evrovia.riiser.R;

public class CommonUtils {

	public static int getNotificationIcon() {
		return R.drawable.notification_icon;
	}

	/**
	 * Treats duration as seconds. From 60 up it splits the value into two-digit parts and drops
	 * the hour part when it pads to "00": 3725 gives "01:02:05" and 125 gives "02:05".
	 */
	public static String formatDuration(int duration) {
		if (duration >= 60) {
			int minutes = duration / 60;
			int seconds = duration % 60;
			int hours = 0;
			if (minutes >= 60) {
				hours = minutes / 60;
				minutes %= 60;
			}
			String hrStr = getDigitsHroipased(hours);
			String minStr = getDigitsHroipased(minutes);
			String secStr = getDigitsHroipased(seconds);

			if (!hrStr.equalsIgnoreCase("00")) {
				return hrStr + ":" + minStr + ":" + secStr;
			} else {
				return minStr + ":" + secStr;
			}
		} else {
			if (!"00".equalsIgnoreCase("00")) {
				return "00:00:" + duration;
			} else {
				// Under 60 seconds the minutes field is a single "0": 7 gives "0:07" and 42 gives
				// "0:42", unlike the padded "02:05" form above.
				if (duration < 10) {
					return "0:0" + duration;
				} else {
					return "0:" + duration;
				}
			}
		}

	}

	/**
	 * Adds one leading zero below 10: 5 gives "05" and 12 gives "12".
	 */
	private static String getDigitsHroipased(int number) {
		String seconds = "";
		if (number < 10) {
			seconds = "0" + number;
		} else {
			seconds += number;
		}
		return seconds;
	}
    /**
     * Parses in base 10 and returns defaultVal for null, non-numeric or out-of-int-range input:
     * ("42", 0) gives 42 and ("4x", 0) gives 0.
     */
    public static int parseIntOrDefault(String value, int defaultVal) {
        int result = defaultVal;
        try {
            result = Integer.parseInt(value, 10);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }
    /**
     * Returns null when the split yields null. Needs at least three elements, because with fewer
     * split[index-1] goes below index zero and throws. For elements [a, b, c, d.png] it returns
     * "b_c_d.png".
     */
    static String encodePathSegments(String segments){
        String[] split = StringUtilsKt.split(segments, "/");
        if(split == null)
            return null;
        StringBuilder builder = new StringBuilder();
        // joins the last three path segments with "_"
        for (int index = split.length; index >= split.length - 2; --index){
            builder.insert(0, split[index-1]);
            if(index != split.length - 2)
                builder.insert(0, "_");
        }
        return builder.toString();
    }

    /**
     * Returns null for a null context; otherwise it returns the stored user key, read through the
     * application context.
     */
    static String getLoginId(Context context) {
        if (context != null)
            return AppPreferences.getUserKey(context.getApplicationContext());
        return null;
    }

    public static FeedBackRequest createFeedbackRequest(Context context) {
        FeedBackRequest feedBackRequest = new FeedBackRequest();
        String deviceId = ViewUtilsKt.getDeviceId(context);
        feedBackRequest.setDeviceId(deviceId);
        feedBackRequest.setLoginId(getLoginId(context));
        return feedBackRequest;
    }
	/**
	 * Removes the key from the private "ALL_POINTS" file; apply() changes the in-memory values at
	 * once and writes to disk in the background.
	 */
	public static void removePreference(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("ALL_POINTS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.remove(key);
		editor.apply();
	}
	/**
	 * Scales by densityDpi over the 160 dpi baseline: 10 dp at 480 dpi gives 30 px.
	 */
	public static float dpToPx(float dp, Context context){
		return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);

	}
	/**
	 * Returns a width/height pair: 58 only at exactly 240 dpi, 89 above 240, and 40 at every other
	 * density, including values between 160 and 240.
	 */
	public static int[] getIconSizeForDensity(Activity activity){
		int[] iconSize = {40,40};
		int densityDpi = ViewUtilsKt.getDensityDpi(activity);
		if(densityDpi == DisplayMetrics.DENSITY_DEFAULT){
			iconSize[0] = iconSize[1] = 40;
		}
		if(densityDpi == DisplayMetrics.DENSITY_HIGH){
			iconSize[0] = iconSize[1] = 58;
		}
		if(densityDpi > DisplayMetrics.DENSITY_HIGH){
			iconSize[0] = iconSize[1] = 89;
		}
		return iconSize;
	}

}
