/*
 * Holds a process-wide static flag that other code sets and reads. The class cannot be
 * instantiated.
 */
package com.bradeno.android.message;

/**
 * Chat state shared across the app.
 */
public final class ChatState {

	/** True while a TalkPage is resumed. */
	public static boolean talkPageVisible = false;

	private ChatState() {
	}
}
