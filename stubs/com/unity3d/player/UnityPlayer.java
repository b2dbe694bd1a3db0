/*
 * Stand-in for the Unity engine's UnityPlayer: UnitySendMessage prints what the
 * Java side sends to the game's scripts and keeps it where a test can read it.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	private static final List<String[]> sentMessages = new ArrayList<String[]>();

	public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
		// Only printed and recorded; the engine calls the named object's method.
		System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
		sentMessages.add(new String[] { gameObject, method, message });
	}

	/** Each message sent so far, as {gameObject, method, message}. */
	public static synchronized List<String[]> sentMessages() {
		return sentMessages;
	}
}
