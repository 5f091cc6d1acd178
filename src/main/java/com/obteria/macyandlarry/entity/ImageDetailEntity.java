/*
 * Public fields with no logic. isSeleted defaults to false, so new pictures start unselected.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;

/**
 * A picture of the image viewer: its address, thumbnail and whether it is selected.
 */
public class ImageDetailEntity implements Serializable {
    public String url;
    public String thumbnail;
    public boolean isSeleted;
}
