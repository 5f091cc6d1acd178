/*
 * Wraps the list of receivers the server reports as not yet done with a theme.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * Receivers who have not yet read or submitted a theme.
 */
public class UnReadInfo {
    public List<CommonType> users;
}
