package com.valrario.calling;

/**
 * Call phases reported by CallingService and shown by InCallPage.
 */
public enum CallState
{
	CONNECTING,
	CALLING,
	IN_CALL, // Call in progress
	NOT_ONLINE, // Remote party not online
	BUSY_HERE, // Remote party is busy
	DECLINED, // Remote party declined the call
	NETWORK_ERROR, // Network error happened
	END // Call ended
}
