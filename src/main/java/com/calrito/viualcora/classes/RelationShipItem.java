/*
 * Links a post id to a term taxonomy id, one row of the post-to-taxonomy relation, and can be
 * passed through a Parcel. Two items are equal only when both ids match.
 */
package com.calrito.viualcora.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class contain the data of the relationships. Esta clase contendra los datos de la relacion de un post con una taxonomia
 *
 */
public class RelationShipItem implements Parcelable {
    public static final Creator<RelationShipItem> CREATOR = new Creator<RelationShipItem>() {
        @Override
        public RelationShipItem createFromParcel(Parcel source) {
            return new RelationShipItem(source);
        }

        @Override
        public RelationShipItem[] newArray(int size) {
            return new RelationShipItem[size];
        }
    };

    //Variables
    protected int postId;
    protected int termTaxonomyId;

    /**
     * Both ids are fixed at construction; no setters are offered.
     */
    public RelationShipItem(int postId, int termTaxonomyId) {
        this.postId = postId;
        this.termTaxonomyId = termTaxonomyId;
    }

    /**
     * Reads post id then term taxonomy id, the order writeToParcel writes them.
     */
    public RelationShipItem(Parcel in){
        this.postId = in.readInt();
        this.termTaxonomyId = in.readInt();
    }

    public int getPostId() {
        return postId;
    }

    public int getTermTaxonomyId() {
        return termTaxonomyId;
    }

    public boolean equals(Object o1){
        if (o1 == null){
            return false;
        }else{
            if(o1 instanceof RelationShipItem){
                RelationShipItem p = (RelationShipItem) o1;
                // Both ids must match, so one post linked to two terms gives two unequal items.
                if (this.postId == p.getPostId() && this.getTermTaxonomyId() == p.getTermTaxonomyId()){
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
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(this.getPostId());
        dest.writeInt(this.getTermTaxonomyId());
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
