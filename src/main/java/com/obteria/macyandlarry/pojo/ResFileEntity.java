package com.obteria.macyandlarry.pojo;

/**
 * A downloadable file a web page or an answer lists: name, format (extension), size in bytes as
 * text, and address.
 */
public class ResFileEntity {
    public String name;
    public String format;
    public String size;
    public String url;
}
