package com.lanbero.gamesdk;

/**
 * Carries GameSDK's JSON replies to the game.
 */
public interface GameSDKHandler {
    void sendMsg(String param);
}
