/*
 * Holds one talk's title, link, type and description as strings that start empty, and flattens
 * them into a Parcel and back so a list of talks can travel as an Intent extra.
 */
package com.evmevex.zakirnaik;

import android.os.Parcel;
import android.os.Parcelable;

/** One talk of a category, handed from MainActivity to SubCategoryActivity in a parcel. */
public class Program implements Parcelable {

	private String title = "";
	private String link = "";
	private String type = "";
	private String desc = "";

	public Program() {
	}

	/**
	 * Reads the four strings in exactly the order writeToParcel writes them; reordering either
	 * side would silently swap fields. A null written is read back as null, replacing the empty
	 * default.
	 */
	private Program(Parcel in) {
		title = in.readString();
		link = in.readString();
		type = in.readString();
		desc = in.readString();
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(link);
		out.writeString(type);
		out.writeString(desc);
	}

	/**
	 * The platform finds this static field by name to rebuild a Program from a parcel; newArray
	 * sizes the array when a typed list is read.
	 */
	public static final Parcelable.Creator<Program> CREATOR = new Parcelable.Creator<Program>() {
		public Program createFromParcel(Parcel in) {
			return new Program(in);
		}

		public Program[] newArray(int size) {
			return new Program[size];
		}
	};
}
