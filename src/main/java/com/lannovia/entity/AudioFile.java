/*
 * Holds one audio file entry and its list of AudioFileResource records. AudioFileAdapter reads
 * file_name, status, file_duration and enable_date from it to draw a row; the other fields are
 * only stored and returned here.
 */
package com.lannovia.entity;

import java.util.List;

public class AudioFile {
	
	private int af_id;
	private String file_name;
	private String file_duration;
	private String file_description;
	private String uri;
	/**
	 * AudioFileAdapter calls equals on this to test for "enabled", so it must not be null when the
	 * entry is shown.
	 */
	private String status;
	/**
	 * Kept as text, not a parsed date; null and "" both count as absent in AudioFileAdapter.
	 */
	private String enable_date;
	private String cache_key;
	/**
	 * A string, so any unit or format is carried as received.
	 */
	private String filesize;
	private List<AudioFileResource> file_resources;
	public int getAf_id() {
		return af_id;
	}
	public void setAf_id(int af_id) {
		this.af_id = af_id;
	}
	public String getFile_name() {
		return file_name;
	}
	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}
	public String getFile_duration() {
		return file_duration;
	}
	public void setFile_duration(String file_duration) {
		this.file_duration = file_duration;
	}
	public String getFile_description() {
		return file_description;
	}
	public void setFile_description(String file_description) {
		this.file_description = file_description;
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
	public String getCache_key() {
		return cache_key;
	}
	public void setCache_key(String cache_key) {
		this.cache_key = cache_key;
	}
	public String getFilesize() {
		return filesize;
	}
	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}
	public List<AudioFileResource> getFile_resources() {
		return file_resources;
	}
	public void setFile_resources(List<AudioFileResource> file_resources) {
		this.file_resources = file_resources;
	}
	public String getEnable_date() {
		return enable_date;
	}
	public void setEnable_date(String enable_date) {
		this.enable_date = enable_date;
	}
}
