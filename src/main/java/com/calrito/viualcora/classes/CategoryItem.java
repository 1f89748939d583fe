package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contain the data of the category item.
 * Esta clase contendra los datos de cada categoria.
 *
 */
public class CategoryItem implements Parcelable {
    /**
     * Parcelable needs this to rebuild items from a parcel and to make typed arrays.
     */
    public static final Parcelable.Creator<CategoryItem> CREATOR = new Parcelable.Creator<CategoryItem>() {
        @Override
        public CategoryItem createFromParcel(Parcel source) {
            return new CategoryItem(source);
        }

        @Override
        public CategoryItem[] newArray(int size) {
            return new CategoryItem[size];
        }
    };

    //VARIABLES
    protected int id; //id of category
    protected String title; //name of category

    private String iconCategory; //Icon that represent the category and this icon is to show in the category item view
    private String iconMap;  //Icon that represent the category and this item is to show in the map
    private String iconEvent; //Icon that represent the category and this item is to show in the event item view

    public CategoryItem(int id, String title, String iconCategory, String iconMap, String iconEvent){
        this.id = id;
        this.title = title;
        this.iconCategory = iconCategory;
        this.iconMap = iconMap;
        this.iconEvent = iconEvent;
    }

    public int getId(){
        return id;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getIconCategory() {
        return iconCategory;
    }

    public void setIconCategory(String iconCategory) {
        this.iconCategory = iconCategory;
    }

    public String getIconMap() {
        return iconMap;
    }

    public void setIconMap(String iconMap) {
        this.iconMap = iconMap;
    }

    public String getIconEvent() {
        return iconEvent;
    }

    public void setIconEvent(String iconEvent) {
        this.iconEvent = iconEvent;
    }

    @Override
    public String toString() {
        return "CategoryItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", iconCategory='" + iconCategory + '\'' +
                ", iconMap='" + iconMap + '\'' +
                ", iconEvent='" + iconEvent + '\'' +
                '}';
    }

    /**
     * Must read fields in the same order writeToParcel writes them: id, title, iconCategory,
     * iconMap, iconEvent.
     */
    public CategoryItem(Parcel in){
        this.id = in.readInt();
        this.title = in.readString();
        this.iconCategory = in.readString();
        this.iconMap = in.readString();
        this.iconEvent = in.readString();
    }

    /**
     * Two categories are equal when their ids match. Title and icons are ignored, so a renamed
     * category still equals its old copy.
     */
    public boolean equals(Object o1){
        if (o1 == null){
            return false;
        }
        if(o1 instanceof CategoryItem){
            CategoryItem g = (CategoryItem) o1;
            if (this.id == g.getId()){
                return true;
            }else {
                return false;
            }
        }else{
            return false;
        }
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor, or fields come back shifted into the wrong
        // members.
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.iconCategory);
        dest.writeString(this.iconMap);
        dest.writeString(this.iconEvent);
    }
}
