// Stand-in for the Unity engine's UnityPlayer: no Unity runs here, so each message sent to a Unity
// object is recorded (object, method, message) for the example to print and the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Recorded here; Unity delivers it.
		messages.add(new String[] {gameObject, method, message});
	}
}
