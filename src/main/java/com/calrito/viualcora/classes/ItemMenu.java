/*
 * Holds one menu entry (an id, title, subtitle, optional icon resource and a Class) and can be
 * passed through a Parcel. Equality rests on the id alone, and the Parcel carries every field but
 * the Class.
 */
package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contain the data of the menu item.
 * Esta clase contendra los datos de un item del menu item.
 *
 */
public class ItemMenu implements Parcelable {
    private int idItem;
    private String title;
    private String subTitle;    //tambien puede ser para almacenar un color
    private int resourceIMG;  //Icon resource of the menu item, -1 if none

    /**
     * Not written to the Parcel, so an item rebuilt by the Parcel constructor has a null action.
     */
    private Class action;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Without an icon argument resourceIMG is set to -1, the no-icon value.
     */
    public ItemMenu(int idItem, String title, String subtitle, Class action) {
        this.idItem = idItem;
        this.title = title;
        this.subTitle = subtitle;
        this.action = action;
        this.resourceIMG = -1;
    }

    public ItemMenu(int idItem, String title, String subtitle, int resourceIMG, Class action) {
        this.idItem = idItem;
        this.title = title;
        this.subTitle = subtitle;
        this.resourceIMG = resourceIMG;
        this.action = action;
    }

    /**
     * Reads in the same order writeToParcel writes: id, title, subtitle, icon; action is left
     * null.
     */
    public ItemMenu(Parcel in) {
        this.idItem = in.readInt();
        this.title = in.readString();
        this.subTitle = in.readString();
        this.resourceIMG = in.readInt();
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

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getResourceIMG() {
        return resourceIMG;
    }

    public void setResourceIMG(int resourceIMG) {
        this.resourceIMG = resourceIMG;
    }

    public Class getAction() {
        return action;
    }

    public void setAction(Class action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // Output starts with a line of declaration text, then the four parcelled fields; action is
        // not shown.
        return "public class ItemMenu implements Parcelable {\n" +
                "{idItem=" + getIdItem() +
                ", title=" + getTitle() +
                ", subTitle='" + getSubTitle() + '\'' +
                ", resourceIMG='" + getResourceIMG() +
                '}';
    }

    /**
     * Two items with the same id are equal even if title, subtitle, icon or action differ.
     */
    public boolean equals(Object o1){
        if (o1 != null){
            if(o1 instanceof ItemMenu){
                ItemMenu g = (ItemMenu) o1;
                if (idItem == g.getIdItem()){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must stay in step with the Parcel constructor, or fields are read into
        // the wrong members.
        dest.writeInt(getIdItem());
        dest.writeString(getTitle());
        dest.writeString(getSubTitle());
        dest.writeInt(getResourceIMG());
    }

    public static final Parcelable.Creator<ItemMenu> CREATOR
            = new Parcelable.Creator<ItemMenu>() {
        @Override
        public ItemMenu createFromParcel(Parcel in) {
            return new ItemMenu(in);
        }

        @Override
        public ItemMenu[] newArray(int size) {
            return new ItemMenu[size];
        }
    };

    //Funcion para obtener el valor correspondiente y con alguna condicion
    private boolean toBoolean(int th){
        // Maps 0 to false and any other value, negatives included, to true.
        if (th == 0){
            return false;
        }else{
            return true;
        }
    }
}
