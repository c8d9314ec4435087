package com.lannovia.entity;

/**
 * One cell of the home grid. type is "product" (target is a product nid) or "tag" (target is a
 * tag id).
 */
public class IphoneItem {

	private int cols;
	private String imageUrl;
	private int target;
	private String title;
	private String type;
	public int getCols() {
		return cols;
	}
	public void setCols(int cols) {
		this.cols = cols;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public int getTarget() {
		return target;
	}
	public void setTarget(int target) {
		this.target = target;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
