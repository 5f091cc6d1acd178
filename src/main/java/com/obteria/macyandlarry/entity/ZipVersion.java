package com.obteria.macyandlarry.entity;

/**
 * A downloadable web-page package and its version. No caller reads its content, so no field is
 * declared.
 */
public class ZipVersion {
}
