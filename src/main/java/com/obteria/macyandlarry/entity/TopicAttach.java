/*
 * Holds one topic picture entry and derives the full picture address from its preview address.
 */
package com.obteria.macyandlarry.entity;

/**
 * A picture of a class-circle topic. A thumb ending in ".thumb" is the preview of the picture
 * whose address is the thumb without that ending.
 */
public class TopicAttach {
    private static final String THUMB_SUFFIX = ".thumb";
    public String id;
    public String thumb;
    public boolean isAdd;

    /**
     * Strips one trailing ".thumb", so "p/1.jpg.thumb" gives "p/1.jpg"; a thumb without it, or
     * null, comes back unchanged.
     */
    public String getSource() {
        if (thumb != null && thumb.endsWith(THUMB_SUFFIX)) {
            return thumb.substring(0, thumb.length() - THUMB_SUFFIX.length());
        }
        return thumb;
    }
}
