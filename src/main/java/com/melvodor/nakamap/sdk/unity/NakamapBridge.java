package com.melvodor.nakamap.sdk.unity;

import game.GameEngine;

/**
 * The game's way into the community part and back. The game's scripts turn the observers on and
 * off through the registered Application; the unread badge and the data of a clicked app link go
 * to the game engine (here its stand-in, game.GameEngine).
 */
public final class NakamapBridge {

	/** What the application does for the game (NakamapSDKApplication). */
	public interface Application {
		void registerUnreadObserver(boolean ignoreOfficialGroups);

		void unregisterUnreadObserver();

		void registerJumpObserver();

		void unregisterJumpObserver();
	}

	private static Application application;

	public static void setApplication(Application application) {
		NakamapBridge.application = application;
	}

	public static void registerUnreadObserver(boolean ignoreOfficialGroups) {
		application.registerUnreadObserver(ignoreOfficialGroups);
	}

	public static void unregisterUnreadObserver() {
		application.unregisterUnreadObserver();
	}

	public static void registerJumpObserver() {
		application.registerJumpObserver();
	}

	public static void unregisterJumpObserver() {
		application.unregisterJumpObserver();
	}

	public static void updateUnreadCount(String badge) {
		GameEngine.sendMessage("updateUnreadCount", badge);
	}

	public static void onAppLinkData(String data) {
		GameEngine.sendMessage("onAppLinkData", data);
	}
}
