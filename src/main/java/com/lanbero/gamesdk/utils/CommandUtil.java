/*
 * Builds the Command replies that processors send. Each one carries a new Meta: build and
 * buildSuccess use META_CODE_SUCCEED with "success", and buildError uses the caller's code and
 * message.
 */
package com.lanbero.gamesdk.utils;

import com.lanbero.gamesdk.Command;
import com.lanbero.gamesdk.Consts;

import java.util.Map;

public class CommandUtil {
    public static Command build(String action, Map extra) {
        return build(action, Consts.META_CODE_SUCCEED, "success", extra);
    }

    /**
     * A reply with a null extra, for actions whose outcome is carried by the meta alone.
     */
    public static Command buildSuccess(String action) {
        return build(action, null);
    }

    public static Command buildError(String action, int code, String msg) {
        return build(action, code, msg, null);
    }

    private static Command build(String action, int code, String msg, Map extra) {
        Command cmd = new Command();
        cmd.action = action;
        cmd.extra = extra;
        cmd.meta = new Command.Meta();
        cmd.meta.code = code;
        cmd.meta.msg = msg;
        return cmd;
    }
}
