/*
 * Holds one match result as nine strings: publisher, subsite, tracking URL and click ids plus five
 * sub values. Each is filled in only through its own setter and stays null until that setter runs.
 */
package com.evtelin;

public class MatchedItem {
	private String publishId;
	private String subsiteId;
	private String trackingUrlId;
	private String clickId;
	private String sub1;
	private String sub2;
	private String sub3;
	private String sub4;
	private String sub5;

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public void setSubsiteId(String subsiteId) {
		this.subsiteId = subsiteId;
	}

	public void setTrackingUrlId(String trackingUrlId) {
		this.trackingUrlId = trackingUrlId;
	}

	public void setClickId(String clickId) {
		this.clickId = clickId;
	}

	public void setSub1(String sub1) {
		this.sub1 = sub1;
	}

	public void setSub2(String sub2) {
		this.sub2 = sub2;
	}

	public void setSub3(String sub3) {
		this.sub3 = sub3;
	}

	public void setSub4(String sub4) {
		this.sub4 = sub4;
	}

	public void setSub5(String sub5) {
		this.sub5 = sub5;
	}
}
