/*
 * Callback pair a push-to-talk control calls: start, then end.
 */
package com.valravio.library.listener;

/** Told when a push-to-talk control is pressed (onTalkStart) and released (onTalkEnd). */
public interface OnTalkListener {
    void onTalkStart();

    void onTalkEnd();
}
