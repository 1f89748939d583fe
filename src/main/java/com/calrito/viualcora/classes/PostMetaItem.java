/*
 * Holds one meta entry of a post (the post id with a key and its value) and can be passed through
 * a Parcel. Unlike PostItem, equality compares all three fields.
 */
package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * This class contain the data of the postmeta. Esta clase contendra los datos de los postmeta
 *
 */
public class PostMetaItem implements Parcelable {
    public static final Creator<PostMetaItem> CREATOR = new Creator<PostMetaItem>() {
        @Override
        public PostMetaItem createFromParcel(Parcel source) {
            return new PostMetaItem(source);
        }

        @Override
        public PostMetaItem[] newArray(int size) {
            return new PostMetaItem[size];
        }
    };

    //Variables
    protected int postId;
    protected String metaKey;
    protected String metaValue;

    /**
     * No setter is offered, so the values are fixed once built.
     */
    public PostMetaItem(int postId, String metaKey, String metaValue) {
        this.postId = postId;
        this.metaKey = metaKey;
        this.metaValue = metaValue;
    }

    /**
     * Reads post id, key and value in the order writeToParcel writes them.
     */
    public PostMetaItem(Parcel in){
        this.postId = in.readInt();
        this.metaKey = in.readString();
        this.metaValue = in.readString();
    }

    public int getPostId() {
        return postId;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public String getMetaValue() {
        return metaValue;
    }

    @Override
    public String toString() {
        return "PostMetaItem{" +
                "postId=" + postId +
                ", metaKey='" + metaKey + '\'' +
                ", metaValue='" + metaValue + '\'' +
                '}';
    }

    public boolean equals(Object o1){
        if (o1 == null){
            return false;
        }else{
            if(o1 instanceof PostMetaItem){
                PostMetaItem p = (PostMetaItem) o1;
                // Objects.equals treats two null keys or two null values as equal and a null
                // against a non-null as unequal, so entries match only when id, key and value all
                // agree.
                if (this.postId == p.getPostId() && Objects.equals(this.metaKey, p.getMetaKey()) && Objects.equals(this.metaValue, p.getMetaValue())){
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
        // Order must match the Parcel constructor: int id first, then key, then value.
        dest.writeInt(this.getPostId());
        dest.writeString(this.getMetaKey());
        dest.writeString(this.getMetaValue());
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
