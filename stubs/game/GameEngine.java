/*
 * Stand-in for the game engine's side of the community bridge (the engine is not rebuilt here): it
 * keeps the messages that NakamapBridge hands to the game, the last value under each name, where
 * the game's scripts would receive them.
 */
package game;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class GameEngine {

	/** Message name to the last value received (which may be null). */
	public static final Map<String, String> received = Collections.synchronizedMap(new HashMap<String, String>());

	public static void sendMessage(String name, String value) {
		received.put(name, value);
	}
}
