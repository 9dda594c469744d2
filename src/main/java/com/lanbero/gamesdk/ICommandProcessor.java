package com.lanbero.gamesdk;

/**
 * A module of GameSDK. Each returns true for the commands it claims and replies through the proxy.
 */
public interface ICommandProcessor {
    boolean digest(Command command, ICommandProxy proxy);

    boolean digestRespCmd(Command command, ICommandProxy proxy);
}
