/*
 * Optional setup hooks with empty defaults, so an implementer overrides only the ones it uses.
 */
package com.valrivel.register.activity;

/**
 * Screens that wire their own buttons; each implementer overrides the step it needs.
 */
public interface ClickBindable {
    default void bindEvents() {
    }

    default void initRightButton() {
    }
}
