/*
 * Public fields, one for each element of the resource description, all kept as text. res_list
 * holds the files that can be opened.
 */
package com.obteria.macyandlarry.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Description of a teaching resource, read from the resource server's VCOM XML.
 */
public class ResDescription implements ApplicationEntity, Serializable {
    public String RCode;
    public String RTitle;
    public String RKsId;
    public String RDesc;
    public String RAuthor;
    public String RPublisher;
    public String jiangShiName;
    public String RTypecode;
    public String RFormatMark;
    /**
     * Sizes, dates and counts are strings as read and need parsing before any arithmetic.
     */
    public String RSize;
    public String RCreatedate;
    public String imagePic;
    public String feiType;
    public String feiNumber;
    public String downNumber;
    public String houseNumber;
    public String recommendNumber;
    public String rsflag;
    public String lianXi;
    public String jiangYi;
    public List<VcomResourse> res_list;

    /** True when there is at least one file to open. */
    public boolean hasContent() {
        // Checks for null first, so a description without a list returns false instead of
        // throwing.
        return res_list != null && !res_list.isEmpty();
    }
}
