/*
 * Holds one catalogue of an ebook: its name, description, page layout settings, availability and
 * list of EbookSection entries. EbookCatalogAdapter uses name, status and enable_date to draw a
 * row; the class itself only stores values through plain getters and setters.
 */
package com.lannovia.entity;

import java.util.List;

public class EbookCatalog {
	
	private int ec_id;
	private String catalog_name;
	private String catalog_description;
	/**
	 * Rows and columns are unchecked ints; both are 0 if never set, and negative values are kept
	 * as given.
	 */
	private int catalog_page_rows;
	private int catalog_page_cols;
	private String catalog_page_label_position;
	private String catalog_page_control_position;
	/**
	 * EbookCatalogAdapter treats exactly "enabled" as open and calls equals on it, so a shown
	 * catalogue needs a non-null status.
	 */
	private String status;
	/**
	 * Stored as text; EbookCatalogAdapter appends a suffix to it when it is non-empty.
	 */
	private String enable_date;
	private List<EbookSection> sections;
	
	public int getEc_id() {
		return ec_id;
	}
	public void setEc_id(int ec_id) {
		this.ec_id = ec_id;
	}
	public String getCatalog_name() {
		return catalog_name;
	}
	public void setCatalog_name(String catalog_name) {
		this.catalog_name = catalog_name;
	}
	public String getCatalog_description() {
		return catalog_description;
	}
	public void setCatalog_description(String catalog_description) {
		this.catalog_description = catalog_description;
	}
	public int getCatalog_page_rows() {
		return catalog_page_rows;
	}
	public void setCatalog_page_rows(int catalog_page_rows) {
		this.catalog_page_rows = catalog_page_rows;
	}
	public int getCatalog_page_cols() {
		return catalog_page_cols;
	}
	public void setCatalog_page_cols(int catalog_page_cols) {
		this.catalog_page_cols = catalog_page_cols;
	}
	public String getCatalog_page_label_position() {
		return catalog_page_label_position;
	}
	public void setCatalog_page_label_position(String catalog_page_label_position) {
		this.catalog_page_label_position = catalog_page_label_position;
	}
	public String getCatalog_page_control_position() {
		return catalog_page_control_position;
	}
	public void setCatalog_page_control_position(
			String catalog_page_control_position) {
		this.catalog_page_control_position = catalog_page_control_position;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public List<EbookSection> getSections() {
		return sections;
	}
	public void setSections(List<EbookSection> sections) {
		this.sections = sections;
	}
	public String getEnable_date() {
		return enable_date;
	}
	public void setEnable_date(String enable_date) {
		this.enable_date = enable_date;
	}
}
