package com.lorsalix.coopnovels.util2;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * Reads the description of a native ad that the ad SDK hands over as JSON, e.g.
 * {"mediaItems":[{"imageUrl":"..."}],"clickUrl":"..."}.
 */
public class AdHelper {

    public static class MediaItem {
        public String imageUrl;
    }

    public static class AdInfo {
        public List<MediaItem> mediaItems;
        public String clickUrl;
    }

    /**
     * Returns null when the text is not such a description or names no media item.
     */
    public static AdInfo parseAdInfo(String json) {
        try {
            AdInfo info = JSON.parseObject(json, AdInfo.class);
            if (info == null || info.mediaItems == null || info.mediaItems.isEmpty()) {
                return null;
            }
            return info;
        } catch (Exception e) {
            Logger.error("AdHelper", "parseAdInfo: " + e);
            return null;
        }
    }
}
