/*
 * A mutable value with a copy constructor and Parcelable support. The parcel constructor reads the
 * fields in exactly the order writeToParcel writes them: int, two doubles, two strings, then a
 * long. A new field must be added to both in the same position.
 */
package com.brinevia.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One location result: the loc type code, the position and its reverse-geocoded city and district.
 * 161 网络定位成功，66 离线（缓存）定位成功；167 服务端定位失败，63 网络异常，62 无有效定位依据。
 * Sent to clients in a Bundle under the key "locStr".
 */
public class BDLocation implements Parcelable {

	/**
	 * 0 is none of the listed codes, so a location whose type was never set reads as 0.
	 */
	private int locType = 0;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Stays null until reverse geocoding fills it, and the parcel carries the null.
	 */
	private String city = null;
	private String district = null;
	// 定位时间，毫秒
	private long time = 0;

	public BDLocation() {
	}

	/**
	 * Copies each field, sharing the immutable strings.
	 */
	public BDLocation(BDLocation other) {
		locType = other.locType;
		latitude = other.latitude;
		longitude = other.longitude;
		city = other.city;
		district = other.district;
		time = other.time;
	}

	private BDLocation(Parcel in) {
		locType = in.readInt();
		latitude = in.readDouble();
		longitude = in.readDouble();
		city = in.readString();
		district = in.readString();
		time = in.readLong();
	}

	public int getLocType() {
		return locType;
	}

	public void setLocType(int locType) {
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(locType);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeLong(time);
	}

	/**
	 * Parcelable needs this exact public static field name to rebuild instances.
	 */
	public static final Parcelable.Creator<BDLocation> CREATOR = new Parcelable.Creator<BDLocation>() {
		@Override
		public BDLocation createFromParcel(Parcel in) {
			return new BDLocation(in);
		}

		@Override
		public BDLocation[] newArray(int size) {
			return new BDLocation[size];
		}
	};
}
