/*
 * Holds two strings for one playback resource and can be passed through Android Parcels;
 * writeToParcel and CREATOR together fix the order of the written values.
 */
package com.lannovia.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioFileResource implements Parcelable{
	
	private String play_type;
	private String play_time;
	
	public String getPlay_type() {
		return play_type;
	}
	public void setPlay_type(String play_type) {
		this.play_type = play_type;
	}
	public String getPlay_time() {
		return play_time;
	}
	public void setPlay_time(String play_time) {
		this.play_time = play_time;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written time first, then type; createFromParcel must read in this same order or the two
		// values swap.
		dest.writeString(play_time);
		dest.writeString(play_type);
	}
	/**
	 * Android finds the creator through this public static field named CREATOR.
	 */
	public static final Parcelable.Creator<AudioFileResource> CREATOR = new Creator<AudioFileResource>() {
		
		@Override
		public AudioFileResource[] newArray(int size) {
			return new AudioFileResource[size];
		}
		
		@Override
		public AudioFileResource createFromParcel(Parcel source) {
			AudioFileResource afr = new AudioFileResource();
			afr.setPlay_time(source.readString());
			afr.setPlay_type(source.readString());			
			return afr;
		}
	};
}
