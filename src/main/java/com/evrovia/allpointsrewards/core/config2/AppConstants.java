/*
 * Holds app-wide settings: a mutable service base URL, the app title, the retailer id, and a
 * places search URL built from the base URL.
 */
package com.evrovia.allpointsrewards.core.config2;

public class AppConstants {


    public static String fallbackUrl = null;
    public static String baseUrl = "https://ws." + "qa-2" + ".loyaltyportal.example/";
    public static String appTitle= "Loyalty Hub";
    /** Same value as the app_retailer_value string resource. */
    public static final String APP_RETAILER_ID = "1";
    public static class PlacesEndpoints {
        /**
         * Built once, when PlacesEndpoints is first initialized, so later changes to baseUrl do
         * not reach this value.
         */
        public static final String placesSearchUrl = baseUrl + "PlacesService.svc/SearchPlaces";
    }
}
