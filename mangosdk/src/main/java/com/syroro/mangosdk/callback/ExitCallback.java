/*
 * Receives notice of an exit, split into a game-side and a channel-side case.
 */
package com.syroro.mangosdk.callback;

public interface ExitCallback {
    void onGameExit();
    void onChannelExit();
}
