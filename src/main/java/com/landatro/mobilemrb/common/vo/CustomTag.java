/*
 * A parcelable record of three string fields, written to and read from a Parcel in the same order.
 * The use count is kept as text, exactly as set.
 */
package com.landatro.mobilemrb.common.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A tag of the user's tag library and how often it is used.
 */
public class CustomTag implements Parcelable {

	private String tagId;
	private String tagName;
	private String useCount;

	public CustomTag() {
	}

	/**
	 * Reads in the order writeToParcel writes: id, name, count. Changing one order without the
	 * other swaps fields.
	 */
	protected CustomTag(Parcel in) {
		tagId = in.readString();
		tagName = in.readString();
		useCount = in.readString();
	}

	/**
	 * Required by Parcelable so the platform can rebuild single instances and arrays from a
	 * parcel.
	 */
	public static final Creator<CustomTag> CREATOR = new Creator<CustomTag>() {
		@Override
		public CustomTag createFromParcel(Parcel in) {
			return new CustomTag(in);
		}

		@Override
		public CustomTag[] newArray(int size) {
			return new CustomTag[size];
		}
	};

	@Override
	public int describeContents() {
		// 0: none of the fields holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tagId);
		dest.writeString(tagName);
		dest.writeString(useCount);
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getUseCount() {
		return useCount;
	}

	public void setUseCount(String useCount) {
		this.useCount = useCount;
	}
}
