package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contain the data of the place of an event or of a snail address.
 * Esta clase contendra los datos del lugar de un evento o de una dirección.
 *
 */
public class LocationItem implements Parcelable {
    public static final Parcelable.Creator<LocationItem> CREATOR = new Parcelable.Creator<LocationItem>() {
        @Override
        public LocationItem createFromParcel(Parcel source) {
            return new LocationItem(source);
        }

        @Override
        public LocationItem[] newArray(int size) {
            return new LocationItem[size];
        }
    };

    //VARIABLES
    private int postId; //id of the venue post
    private String title; //name of the venue
    private String address;
    private String city;
    private String country;
    private String province;
    private String state;
    private String zip;
    private String phone;
    private String url;

    public LocationItem(int postId, String title, String address, String city, String country,
                        String province, String state, String zip, String phone, String url){
        this.postId = postId;
        this.title = title;
        this.address = address;
        this.city = city;
        this.country = country;
        this.province = province;
        this.state = state;
        this.zip = zip;
        this.phone = phone;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getZip() {
        return zip;
    }

    /**
     * Must read fields in the same order writeToParcel writes them.
     */
    public LocationItem(Parcel in){
        this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.postId);
        dest.writeString(this.title);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.country);
        dest.writeString(this.province);
        dest.writeString(this.state);
        dest.writeString(this.zip);
        dest.writeString(this.phone);
        dest.writeString(this.url);
    }
}
