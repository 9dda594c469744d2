/*
 * Lets a processor reply to the game, either as a Command or as a raw string.
 */
package com.lanbero.gamesdk;

public interface ICommandProxy {
    void sendCommand(Command cmd);

    void sendMsg(String message);
}
