/*
 * Holds one section of an ebook catalogue: its name, column count, colour and background strings,
 * a size, a cache key, a uri, status and file size. Only plain getters and setters, with no checks
 * or derived values.
 */
package com.lannovia.entity;

public class EbookSection {
	
	private int ecs_id;
	private String section_name;
	private int section_columns;
	/**
	 * Colours are stored as strings, not parsed, so an invalid value fails only where some caller
	 * converts it.
	 */
	private String style_color;
	/**
	 * size and section_columns are ints with no range check; both default to 0.
	 */
	private int size;
	private String style_bgcolor;
	private String cache_key;
	private String uri;
	private String status;
	private String filesize;
	
	
	public int getEcs_id() {
		return ecs_id;
	}
	public void setEcs_id(int ecs_id) {
		this.ecs_id = ecs_id;
	}
	public String getSection_name() {
		return section_name;
	}
	public void setSection_name(String section_name) {
		this.section_name = section_name;
	}
	public int getSection_columns() {
		return section_columns;
	}
	public void setSection_columns(int section_columns) {
		this.section_columns = section_columns;
	}
	public String getStyle_color() {
		return style_color;
	}
	public void setStyle_color(String style_color) {
		this.style_color = style_color;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public String getStyle_bgcolor() {
		return style_bgcolor;
	}
	public void setStyle_bgcolor(String style_bgcolor) {
		this.style_bgcolor = style_bgcolor;
	}
	public String getCache_key() {
		return cache_key;
	}
	public void setCache_key(String cache_key) {
		this.cache_key = cache_key;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFilesize() {
		return filesize;
	}
	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

}
