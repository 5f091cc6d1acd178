package com.obteria.macyandlarry.entity;

/**
 * The newest app version on the old version host.
 */
public class Version implements ApplicationEntity {
    public String version;
    public String url;
    public String description;
}
