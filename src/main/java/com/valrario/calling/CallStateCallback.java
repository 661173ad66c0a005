/*
 * Receives call state changes; InCallPage registers itself through setStateListener.
 */
package com.valrario.calling;

public interface CallStateCallback
{
	public void onCallStateChanged(CallState newState);
}
