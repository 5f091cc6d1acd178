/*
 * Plain holder of two hint strings in public fields.
 */
package com.obteria.macyandlarry.entity;

/**
 * Hint texts the server sets for the class-change and card-mobile-change pages.
 */
public class AppHintsEntity {
    public String zxzbtip;
    public String change_card_mobile_tip;
}
