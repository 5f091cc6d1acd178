package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * A homework theme with its comments.
 */
public class HomeWorkDetail {
    public MessageTheme theme;
    public List<ThemeComment> comments;
}
