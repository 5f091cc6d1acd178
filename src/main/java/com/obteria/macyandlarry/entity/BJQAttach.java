/*
 * Builds the JSON form of a topic's video from its attachment list, storing the result in its own
 * public fields.
 */
package com.obteria.macyandlarry.entity;

import com.valrivel.common.utils.GsonUtil;

import java.util.List;

/**
 * The video of a class-circle topic, sent and received as the topic's dataJson.
 */
public class BJQAttach {
    public String video;
    public String pic;

    /**
     * The attachment list holds the video and its first frame (type "1001"). Returns "" when there
     * is no video.
     */
    public String getVideoAttachJson(List<AttachDescription> attachs) {
        // A null list returns "" before any field is touched.
        if (attachs == null) {
            return "";
        }
        // Every picture overwrites pic, so the last one wins. Only the first non-picture becomes
        // video. Example: [pic A, video V, pic B] gives pic=B and video=V. The fields persist
        // between calls, so a video set earlier is kept.
        for (AttachDescription attach : attachs) {
            if (attach.isPic()) {
                pic = attach.source_url;
            } else if (video == null) {
                video = attach.source_url;
            }
        }
        // A missing or zero-length video returns "" even when pic was found.
        if (video == null || video.length() == 0) {
            return "";
        }
        return GsonUtil.toJson(this);
    }
}
