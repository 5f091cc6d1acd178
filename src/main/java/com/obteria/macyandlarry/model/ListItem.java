/*
 * Holds the display data for one list entry: titles, a count, a timestamp, content, an icon
 * reference, a description and a URL. It also carries an enabled flag that callers toggle.
 */
package com.obteria.macyandlarry.model;

public class ListItem {
	private String title;
	private int count;
	/**
	 * Stays 0 until setTime is called, since the constructor doesn't set it.
	 */
	private long time;
	private String content;
	private String subtitle;
	private String icon;
	private String description;
	private String url;
	/**
	 * The constructor doesn't set this, so every item starts disabled.
	 */
	private boolean enabled = false;
	/**
	 * The argument order is title, url, count, subtitle, icon, content, description, which differs
	 * from the field order, so icon and content are easy to swap.
	 */
	public ListItem(String title, String url, int count, String subtitle, String icon, String content, String description) {
		this.title = title;
		this.url = url;
		this.count = count;
		this.subtitle = subtitle;
		this.content = content;
		this.icon = icon;
		this.description = description;
	}
	public void setCount(int count) {
		this.count = count;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setContent(String content) {
		this.content = content;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getUrl() {
		return url;
	}

	public void setDescription(String description) {
		this.description = description;
	}


	public String getTitle() {
		return title;
	}
	public int getCount() {
		return count;
	}
	public boolean getEnabled() {
		return enabled;
	}

	public String getContent() {
		return content;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public String getIcon() {
		return icon;
	}
	
	public String getDescription() {
		return description;
	}
	public long getTime() {
		return time;
	}
	
}
