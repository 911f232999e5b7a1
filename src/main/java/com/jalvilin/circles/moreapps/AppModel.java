/*
 * Holds one more-apps entry as four plain strings with getters and setters. Nothing is checked, so
 * a field stays null until it is set.
 */
package com.jalvilin.circles.moreapps;

/**
 * One entry of the more-apps list that MobileConnect.loadMoreApps fills.
 */
public class AppModel {
	private String price;
	private String title;
	private String url;
	private String image;

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
