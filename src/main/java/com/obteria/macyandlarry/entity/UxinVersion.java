/*
 * Carries the details of an app update: download URL, version id and number, whether the update is
 * forced, and a description. The user is captured once when the object is built. getIntro_Url and
 * getRelease_url use that user to add a teacher or parents page name to their base URLs.
 */
package com.obteria.macyandlarry.entity;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.util.ProcessUtil;

import java.io.Serializable;

public class UxinVersion implements Serializable {

    private static final long serialVersionUID = 1L;
    private String next_version;
    private String download_url;
    private int version_id;
    private boolean is_force_update_switch;
    public boolean hasNewVersion;
    /**
     * Read from the application context at construction, so a later change of user is not
     * reflected in this object.
     */
    private User user = ProcessUtil.getUser(UxinApplication.getContext());
    public String version_desp;
    private String intro_url;
    private String release_url;

    public String getDownload_url() {
        return download_url;
    }

    public String getIntro_Url() {
        // Appends teacher.html for a teacher and parents.html otherwise, including when no user
        // was found, so a base value B becomes Bteacher.html or Bparents.html.
        if(user!=null&&user.isTeacher()){
            return intro_url+"teacher.html";
        }else{
            return intro_url+"parents.html";
        }
    }
    public String getRelease_url() {
        // Makes the same teacher or parents choice as getIntro_Url, applied to release_url.
        if(user!=null&&user.isTeacher()){
            return release_url+"teacher.html";
        }else{
            return release_url+"parents.html";
        }
    }
    public String getVersion_desp() {
        return version_desp;
    }

    /** @return the version_id */
    public int getVersion_id() {
        return version_id;
    }

    /** @return the version */
    public String getVersion_no() {
        // next_version backs the version number returned here and set by setVersion_no.
        return next_version;
    }

    /** @return the is_force_update_switch */
    public boolean isIs_force_update_switch() {
        return is_force_update_switch;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public void setIntro_Url(String intro_url) {
        this.intro_url = intro_url;
    }
    public void setIs_force_update_switch(boolean is_force_update_switch) {
        this.is_force_update_switch = is_force_update_switch;
    }

    public void setRelease_url(String release_url) {
        this.release_url = release_url;
    }

    public void setVersion_desp(String version_desp) {
        this.version_desp = version_desp;
    }

    /** @param version_id the version_id to set */
    public void setVersion_id(int version_id) {
        this.version_id = version_id;
    }

    /** @param version_no */
    public void setVersion_no(String version_no) {
        this.next_version = version_no;
    }
}
