package com.obteria.macyandlarry.entity;

/**
 * The advertisements of the teaching-app page. No caller reads its content, so no field is
 * declared.
 */
public class AdvertisingInfo {
}
