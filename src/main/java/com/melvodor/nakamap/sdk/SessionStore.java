package com.melvodor.nakamap.sdk;

/**
 * The current session's token, and the ad version that the side menu's badges follow (kept in
 * CacheStore's "AD_VERSION" space, where the menu reads it).
 */
public final class SessionStore {

	public static String getToken() {
		return UserSession.getCurrentUser().getToken();
	}

	public static void saveAdVersion(ApiResponses.NewAdResponse.AdVersion adVersion) {
		CacheStore.setValue("AD_VERSION", "NEW_GAME_RANKING_AVAILABLE", adVersion.newGameRankingAvailable);
		CacheStore.setValue("AD_VERSION", "NEW_RESERVATION_AVAILABLE", adVersion.newReservationAvailable);
		CacheStore.setValue("AD_VERSION", "NEW_PERK_AVAILABLE", adVersion.newPerkAvailable);
		CacheStore.setValue("AD_VERSION", "LAST_FETCHED_AT", adVersion.lastFetchedAt);
	}
}
