package com.lanbero.gamesdk;

import java.util.List;

/**
 * The IDs that game-init hands over.
 */
public class GameSDKConfig {
    public String WeChatAppID;
    public String WxAdAppID;
    public String TTTrackID;
    public String TTAppName;
    public List<String> PreloadRVSlotIDs;
}
