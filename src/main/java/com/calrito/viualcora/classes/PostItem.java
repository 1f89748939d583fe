/*
 * Holds one post (id, title, content, guid, post type, an order number, and a latitude and
 * longitude) and can travel through a Parcel. The constructors differ in which fields they take;
 * the rest get defaults: null content and guid, order 0, and -1 coordinates in all but the
 * three-argument form. Equality rests on idItem alone, and the Parcel writes and reads all eight
 * fields in one fixed order.
 */
package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contain the data of the posts. Esta clase contendra los datos de los post
 *
 */
public class PostItem implements Parcelable {
    /**
     * Lets Android rebuild PostItems, and arrays of them, from a Parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<PostItem> CREATOR
            = new Parcelable.Creator<PostItem>() {
        @Override
        public PostItem createFromParcel(Parcel in) {
            return new PostItem(in);
        }

        @Override
        public PostItem[] newArray(int size) {
            return new PostItem[size];
        }
    };

    //Variables
    private int idItem;
    private String title;
    private String content;
    /**
     * In the routes list adapter, the text after the last '/' of an attachment's guid becomes the
     * local file name of its image.
     */
    private String guid;
    private String postType;
    private int order;   //orden, por ejemplo: rutas (laps)
    private double lat; //latitude del post evento (si en caso de tener), si no sera -1.
    private double lon; //longitude del post evento (si en caso de tener), si no sera -1.

    /**
     * lat and lon are not assigned here and keep Java's default 0.0, unlike the -1 set by the
     * other constructors.
     */
    public PostItem(int idItem, String title, String postType){
        this.idItem = idItem;
        this.title = title;
        this.postType = postType;

        this.content = null;
        this.guid = null;
        this.order = 0;  //lap, si es 0, entonces se descartara
    }

    /**
     * The link argument becomes guid; content stays null.
     */
    public PostItem(int idItem, String title, String link, String postType){
        this.idItem = idItem;
        this.title = title;
        this.guid = link;
        this.postType = postType;

        this.content = null;
        this.order = 0;  //lap, si es 0, entonces se descartara
        this.lat = -1;
        this.lon = -1;
    }

    public PostItem(int idItem, String title, String content, String link, String postType){
        this.idItem = idItem;
        this.title = title;
        this.content = content;
        this.guid = link;
        this.postType = postType;

        this.order = 0;  //lap, si es 0, entonces se descartara
        this.lat = -1;
        this.lon = -1;
    }

    /**
     * lap is stored as order; coordinates default to -1.
     */
    public PostItem(int idItem, String title, String content, String link, String postType, int lap){
        this.idItem = idItem;
        this.title = title;
        this.content = content;
        this.guid = link;
        this.postType = postType;
        this.order = lap;  //lap, si es 0, entonces se descartara

        this.lat = -1;
        this.lon = -1;
    }

    /**
     * For posts with a position: takes lat and lon, while order stays 0.
     */
    public PostItem(int idItem, String title, String content, String guid, String postType, double lat, double lon){
        this.idItem = idItem;
        this.title = title;
        this.content = content;
        this.guid = guid;
        this.postType = postType;

        this.order = 0;  //lap, si es 0, entonces se descartara
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Sets every field; among the constructors, only this one and the Parcel one give order and
     * coordinates at once.
     */
    public PostItem(int idItem, String title, String content, String guid, String postType, int order, double lat, double lon){
        this.idItem = idItem;
        this.title = title;
        this.content = content;
        this.guid = guid;
        this.postType = postType;
        this.order = order;  //lap, si es 0, entonces se descartara

        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Reads in the exact order writeToParcel writes: id, title, content, guid, post type, order,
     * lat, lon; a change to one side must be made to the other.
     */
    public PostItem(Parcel in){
        this.idItem = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.guid = in.readString();
        this.postType = in.readString();
        this.order = in.readInt();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
    }

    public int getIdItem() {
        return idItem;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String entry) {
        this.content = entry;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPostType() {
        return postType;
    }

    public void setPostType(String postType) {
        this.postType = postType;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public double getLatitude() {
        return lat;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }

    public double getLongitude() {
        return lon;
    }

    public void setLongitude(double lon) {
        this.lon = lon;
    }

    @Override
    public String toString() {
        return "PostItem{" +
                "idItem=" + idItem +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", guid='" + guid + '\'' +
                ", postType='" + postType + '\'' +
                ", order=" + order +
                ", idItem=" + idItem +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", guid='" + guid + '\'' +
                ", postType='" + postType + '\'' +
                ", order=" + order +
                '}';
    }

    /**
     * Two posts with the same idItem are equal whatever their title, content, order or
     * coordinates.
     */
    public boolean equals(Object o1){
        if (o1 == null){
            return false;
        }else{
            if(o1 instanceof PostItem){
                PostItem p = (PostItem) o1;
                if (this.idItem == p.getIdItem()){
                    return true;
                }
                return false;
            }else{
                return false;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The coordinates go last as doubles and are read back by the matching readDouble calls.
        dest.writeInt(this.getIdItem());
        dest.writeString(this.getTitle());
        dest.writeString(this.getContent());
        dest.writeString(this.getGuid());
        dest.writeString(getPostType());
        dest.writeInt(getOrder());
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
    }

    //Funcion para obtener el valor correspondiente y con alguna condicion
    private boolean toBoolean(int th){
        // Maps 0 to false and any other int to true.
        if (th == 0){
            return false;
        }else{
            return true;
        }
    }
}
