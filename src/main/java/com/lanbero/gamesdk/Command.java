package com.lanbero.gamesdk;

import java.util.Map;

/**
 * A message between the game and GameSDK: {"action", "extra"} in, and replies that also carry
 * "meta" with a Consts code and a message.
 */
public class Command {
    public String action;
    public Map extra;
    public Meta meta;

    public static class Meta {
        public int code;
        public String msg;
    }
}
