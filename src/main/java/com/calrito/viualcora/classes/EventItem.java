package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * This class contain the data of an event; news and gallery images use it too.
 * Esta clase contendra los datos de cada evento (también noticias e imágenes de la galería).
 *
 */
public class EventItem implements Parcelable {
    public static final Parcelable.Creator<EventItem> CREATOR = new Parcelable.Creator<EventItem>() {
        @Override
        public EventItem createFromParcel(Parcel source) {
            return new EventItem(source);
        }

        @Override
        public EventItem[] newArray(int size) {
            return new EventItem[size];
        }
    };

    //VARIABLES
    private int id;
    private String title;
    private String description; //html content
    private Date startDate; //start of the event, date of a news item or of a page
    private Date endDate;
    private String image; //url of the image
    private LocationItem location; //place of the event

    public EventItem(String title){
        this(0, title, null, null, null, null, null);
    }

    public EventItem(String title, Date startDate){
        this(0, title, null, startDate, null, null, null);
    }

    public EventItem(int id, String title, Date startDate, Date endDate){
        this(id, title, null, startDate, endDate, null, null);
    }

    public EventItem(int id, String title, String description, Date date, String image){
        this(id, title, description, date, null, image, null);
    }

    public EventItem(int id, String title, String description, Date startDate, Date endDate,
                     String image, LocationItem location){
        this.id = id;
        this.title = title;
        this.description = description;
        this.startDate = startDate;
        this.endDate = endDate;
        this.image = image;
        this.location = location;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getImage() {
        return image;
    }

    public LocationItem getLocation() {
        return location;
    }

    /**
     * Must read fields in the same order writeToParcel writes them. A null date travels as a
     * null value.
     */
    public EventItem(Parcel in){
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        Long start = (Long) in.readValue(Long.class.getClassLoader());
        this.startDate = (start == null) ? null : new Date(start);
        Long end = (Long) in.readValue(Long.class.getClassLoader());
        this.endDate = (end == null) ? null : new Date(end);
        this.image = in.readString();
        this.location = in.readParcelable(LocationItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeValue((startDate == null) ? null : startDate.getTime());
        dest.writeValue((endDate == null) ? null : endDate.getTime());
        dest.writeString(this.image);
        dest.writeParcelable(this.location, flags);
    }
}
