package com.obteria.macyandlarry.entity;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Holds the service base URLs and the area data. It is Serializable, so the field set is part of
 * the stored form.
 */
public class Domain implements Serializable {

	/**
	 * If this value changes, instances serialized earlier will no longer deserialize. Adding
	 * fields with the same value keeps old data readable.
	 */
	private static final long serialVersionUID = 1L;
	private String api_url;
	private String sso_url;
	private String url_json;
	private String cms_url;
	private String tqms_url;
	private String pls_url;
	private String pat_url;
	private String lp_url;
	private String lcs_url;
	private String wk_url;
	private String gl_url;
	private String eng_url;
	private String tms_url;
	private String vfs_url;
	private String download_url;
	private String hdxx_url;
	private String upload_url;
	private String ub_url;
	private String anls_url;
	private String xyshop_url;
	/**
	 * 区域ID
	 */
	private String areaId;
	/**
	 * 区域名称
	 */
	private String areaName;
	/**
	 * 区域代码
	 */
	private String areaCode;
	/**
	 * 当前服务是否可用
	 */
	private String SerAvailable="1";

	/**
	 * @return the api_url
	 */
	public String getApi_url() {
		return api_url;
	}

	/**
	 * @return the sso_url
	 */
	public String getSso_url() {
		return sso_url;
	}

	/**
	 * @return the url_json
	 */
	public String getUrl_json() {
		return url_json;
	}

	/**
	 * @return the cms_url
	 */
	public String getCms_url() {
		return cms_url;
	}

	/**
	 * @return the tqms_url
	 */
	public String getTqms_url() {
		return tqms_url;
	}

	/**
	 * @return the pls_url
	 */
	public String getPls_url() {
		return pls_url;
	}

	/**
	 * @return the pat_url
	 */
	public String getPat_url() {
		return pat_url;
	}

	/**
	 * @return the lp_url
	 */
	public String getLp_url() {
		return lp_url;
	}

	/**
	 * @return the lcs_url
	 */
	public String getLcs_url() {
		return lcs_url;
	}

	/**
	 * @return the wk_url
	 */
	public String getWk_url() {
		return wk_url;
	}

	/**
	 * @return the gl_url
	 */
	public String getGl_url() {
		return gl_url;
	}

	/**
	 * @return the eng_url
	 */
	public String getEng_url() {
		return eng_url;
	}

	/**
	 * @return the tms_url
	 */
	public String getTms_url() {
		return tms_url;
	}

	/**
	 * @return the vfs_url
	 */
	public String getVfs_url() {
		return vfs_url;
	}

	/**
	 * @return the download_url
	 */
	public String getDownload_url() {
		return download_url;
	}

	/**
	 * @return the hdxx_url
	 */
	public String getHdxx_url() {
		return hdxx_url;
	}

	/**
	 * @return the upload_url
	 */
	public String getUpload_url() {
		return upload_url;
	}

	/**
	 * @return the ub_url
	 */
	public String getUb_url() {
		return ub_url;
	}

	/**
	 * @return the anls_url
	 */
	public String getAnls_url() {
		return anls_url;
	}

	/**
	 * @param apiUrl
	 *            the api_url to set
	 */
	public void setApi_url(String apiUrl) {
		api_url = apiUrl;
	}

	/**
	 * @param ssoUrl
	 *            the sso_url to set
	 */
	public void setSso_url(String ssoUrl) {
		sso_url = ssoUrl;
	}

	/**
	 * @param url_json
	 *            the url_json to set
	 */
	public void setUrl_json(String url_json) {
		this.url_json = url_json;
	}

	/**
	 * @param cms_url
	 *            the cms_url to set
	 */
	public void setCms_url(String cms_url) {
		this.cms_url = cms_url;
	}

	/**
	 * @param tqms_url
	 *            the tqms_url to set
	 */
	public void setTqms_url(String tqms_url) {
		this.tqms_url = tqms_url;
	}

	/**
	 * @param pls_url
	 *            the pls_url to set
	 */
	public void setPls_url(String pls_url) {
		this.pls_url = pls_url;
	}

	/**
	 * @param pat_url
	 *            the pat_url to set
	 */
	public void setPat_url(String pat_url) {
		this.pat_url = pat_url;
	}

	/**
	 * @param lp_url
	 *            the lp_url to set
	 */
	public void setLp_url(String lp_url) {
		this.lp_url = lp_url;
	}

	/**
	 * @param lcs_url
	 *            the lcs_url to set
	 */
	public void setLcs_url(String lcs_url) {
		this.lcs_url = lcs_url;
	}

	/**
	 * @param wk_url
	 *            the wk_url to set
	 */
	public void setWk_url(String wk_url) {
		this.wk_url = wk_url;
	}

	/**
	 * @param gl_url
	 *            the gl_url to set
	 */
	public void setGl_url(String gl_url) {
		this.gl_url = gl_url;
	}

	/**
	 * @param eng_url
	 *            the eng_url to set
	 */
	public void setEng_url(String eng_url) {
		this.eng_url = eng_url;
	}

	/**
	 * @param tms_url
	 *            the tms_url to set
	 */
	public void setTms_url(String tms_url) {
		this.tms_url = tms_url;
	}

	/**
	 * @param vfs_url
	 *            the vfs_url to set
	 */
	public void setVfs_url(String vfs_url) {
		this.vfs_url = vfs_url;
	}

	/**
	 * @param download_url
	 *            the download_url to set
	 */
	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

	/**
	 * @param hdxx_url
	 *            the hdxx_url to set
	 */
	public void setHdxx_url(String hdxx_url) {
		this.hdxx_url = hdxx_url;
	}

	/**
	 * @param upload_url
	 *            the upload_url to set
	 */
	public void setUpload_url(String upload_url) {
		this.upload_url = upload_url;
	}

	/**
	 * @param ub_url
	 *            the ub_url to set
	 */
	public void setUb_url(String ub_url) {
		this.ub_url = ub_url;
	}

	/**
	 * @param anls_url
	 *            the anls_url to set
	 */
	public void setAnls_url(String anls_url) {
		this.anls_url = anls_url;
	}

	/**
	 * @return the xyshop_url
	 */
	public String getXyshop_url() {
		return xyshop_url;
	}

	/**
	 * @param xyshop_url
	 *            the xyshop_url to set
	 */
	public void setXyshop_url(String xyshop_url) {
		this.xyshop_url = xyshop_url;
	}
	
	/**
	 * @return the areaId
	 */
	public String getAreaId() {
		return areaId;
	}

	/**
	 * @param areaId the areaId to set
	 */
	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	/**
	 * @return the areaName
	 */
	public String getAreaName() {
		return areaName;
	}

	/**
	 * @param areaName the areaName to set
	 */
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	/**
	 * @return the areaCode
	 */
	public String getAreaCode() {
		return areaCode;
	}

	/**
	 * @param areaCode the areaCode to set
	 */
	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * @return the serAvailable
	 */
	public String getSerAvailable() {
		return SerAvailable;
	}

	/**
	 * @param serAvailable the serAvailable to set
	 */
	public void setSerAvailable(String serAvailable) {
		SerAvailable = serAvailable;
	}

	/**
	 * Returns true if any field declared in this class is null or an empty String. Only this
	 * class's own fields are checked, not superclass ones. Any field added here becomes part of
	 * the check. SerAvailable starts as "1", so it fails only if set to null or "".
	 * serialVersionUID is a non-null Long, so it never fails.
	 */
	public boolean hasNull() {
		Field[] field = getClass().getDeclaredFields();
		for (int j = 0; j < field.length; j++) {
			Field f = field[j];
			// Needed to read the private fields. If a read throws, the catch logs it and that
			// field counts as filled.
			f.setAccessible(true);
			try {
				// Synthetic fields are skipped, so only fields written in the source are checked.
				if (!f.isSynthetic()) {
					Object object = f.get(this);
					// equals("") is true only for an empty String, so non-String values are tested
					// only for null.
					if (object == null || object.equals("")) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
