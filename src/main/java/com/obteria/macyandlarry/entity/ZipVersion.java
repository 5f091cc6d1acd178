package com.obteria.macyandlarry.entity;

/**
 * A downloadable web-page package and its version.
 */
public class ZipVersion {
    public String name;
    public String version;
    public String url;
}
