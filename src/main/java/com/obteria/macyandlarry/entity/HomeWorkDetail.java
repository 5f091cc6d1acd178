package com.obteria.macyandlarry.entity;

/**
 * A homework theme with its comments. No caller reads its content, so no field is declared.
 */
public class HomeWorkDetail {
}
