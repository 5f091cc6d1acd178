/*
 * Plain holder for a download's URL, totals and progress; it has no logic.
 */
package com.obteria.macyandlarry.util;

/**
 * Progress of the APK download: operation state, total and downloaded bytes.
 */
public class DownloadEntity {
    private String downloadurl;
    private int caozuo;
    private long total;
    /**
     * Starts at 0, and its setter takes an int, so the Integer getter does not return null.
     */
    private Integer xiazaichangdu = 0;

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public int getCaozuo() {
        return caozuo;
    }

    public void setCaozuo(int caozuo) {
        this.caozuo = caozuo;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public Integer getXiazaichangdu() {
        return xiazaichangdu;
    }

    public void setXiazaichangdu(int xiazaichangdu) {
        this.xiazaichangdu = xiazaichangdu;
    }
}
