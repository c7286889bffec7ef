package com.evrovia.allpointsrewards.core.config2;

public class AppConstants {


    public static String fallbackUrl = null;
    public static String baseUrl = "https://ws." + "qa-2" + ".loyaltyportal.example/";
    public static String appTitle= "Loyalty Hub";
    public static class PlacesEndpoints {
        public static final String placesSearchUrl = baseUrl + "PlacesService.svc/SearchPlaces";
    }
}
