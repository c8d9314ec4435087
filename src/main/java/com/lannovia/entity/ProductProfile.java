/*
 * Holds one product record as plain mutable state: each field has its own getter and setter and
 * nothing else. No setter validates, converts or copies its argument. Until set, numeric fields
 * stay 0 and 0.0 and reference fields stay null.
 */
package com.lannovia.entity;

import java.util.List;

public class ProductProfile {
	/**
	 * Numeric id of the record; defaults to 0 when never set.
	 */
	private int nid;
	private String title;
	private String type;
	private String p_sku;
	private String p_module;
	private String p_type;
	/**
	 * Stored as an int, not a boolean, so callers compare it against numbers themselves.
	 */
	private int p_onsale;
	private int p_visible;
	/**
	 * Plain double amounts with no currency or rounding applied; p_sale_price is kept
	 * independently and is never derived from this field.
	 */
	private double p_price;
	private double p_sale_price;
	private String p_author;
	private String p_description;
	private String uri;
	private int access;
	/**
	 * Category ids; null until set, and may be empty.
	 */
	private List<Integer> product_category;
	private String product_image;
	private String product_show;

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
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

	public String getP_sku() {
		return p_sku;
	}

	public void setP_sku(String p_sku) {
		this.p_sku = p_sku;
	}

	public String getP_module() {
		return p_module;
	}

	public void setP_module(String p_module) {
		this.p_module = p_module;
	}

	public String getP_type() {
		return p_type;
	}

	public void setP_type(String p_type) {
		this.p_type = p_type;
	}

	public int getP_onsale() {
		return p_onsale;
	}

	public void setP_onsale(int p_onsale) {
		this.p_onsale = p_onsale;
	}

	public int getP_visible() {
		return p_visible;
	}

	public void setP_visible(int p_visible) {
		this.p_visible = p_visible;
	}

	public double getP_price() {
		return p_price;
	}

	public void setP_price(double p_price) {
		this.p_price = p_price;
	}

	public double getP_sale_price() {
		return p_sale_price;
	}

	public void setP_sale_price(double p_sale_price) {
		this.p_sale_price = p_sale_price;
	}

	public String getP_author() {
		return p_author;
	}

	public void setP_author(String p_author) {
		this.p_author = p_author;
	}

	public String getP_description() {
		return p_description;
	}

	public void setP_description(String p_description) {
		this.p_description = p_description;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public List<Integer> getProduct_category() {
		return product_category;
	}

	/**
	 * Keeps the caller's list object itself rather than a copy, so later changes to that list are
	 * visible through getProduct_category.
	 */
	public void setProduct_category(List<Integer> product_category) {
		this.product_category = product_category;
	}

	public String getProduct_image() {
		return product_image;
	}

	public void setProduct_image(String product_image) {
		this.product_image = product_image;
	}

	public String getProduct_show() {
		return product_show;
	}

	public void setProduct_show(String product_show) {
		this.product_show = product_show;
	}
}
