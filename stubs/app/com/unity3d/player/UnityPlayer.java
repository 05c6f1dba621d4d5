package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player view: it draws nothing and runs no game. Each message sent
 * to the game is printed to stdout and kept in {@link #sent}, as the game's scripts would receive it.
 */
public class UnityPlayer extends View {
	public static final List<String> sent = new ArrayList<String>();

	public UnityPlayer(Context context) {
		super(context);
		setFocusable(true);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		sent.add(message);
		System.out.println("UnitySendMessage " + object + "." + method + " " + message);
	}

	public void quit() {
	}

	/**
	 * Does nothing here, unlike Unity, whose player pauses the game.
	 */
	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration config) {
	}

	public void windowFocusChanged(boolean hasFocus) {
	}

	public boolean injectEvent(InputEvent event) {
		return true;
	}
}
