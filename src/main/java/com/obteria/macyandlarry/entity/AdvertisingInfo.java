package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * The advertisements of the teaching-app page.
 */
public class AdvertisingInfo {
    public List<AdertisingItem> ads;
}
