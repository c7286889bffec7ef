/*
 * Names response kinds as constants of the nested RESPONSE enum; the outer class has no fields or
 * methods of its own.
 */
package com.evrovia.allpointsrewards.model;

public class ModelResponse {
    public enum RESPONSE {
        FavoriteDealsFragment, DealsCategoryFragment, FeaturedDealsFragment, FavoriteProductByCategory, FavoriteProductByPlaceId,
        FeaturedPlacesCategory, FavoritePlaces, PlacesByRewardID, PlacesByDealID, ShareItResponse
    }
}
