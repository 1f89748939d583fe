/*
 * Supplies a view pager with one gallery fragment per post, passing each post as a Parcelable
 * argument, and uses the post title as the page title. Only setArrayObject notifies the pager; the
 * single-item add and remove methods leave that to the caller.
 */
package com.calrito.viualcora.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.fragments.FragmentGalery;

import java.util.ArrayList;

public class PaginationAdapter extends FragmentPagerAdapter {
    private ArrayList<PostItem> objectsItems = new ArrayList<>();

    public PaginationAdapter(FragmentManager fm){
        super(fm);
    }

    public void setObject(PostItem item){
        objectsItems.add(item);
    }
    public void clearAllObjects(){
        objectsItems.clear();
    }
    public void removeItem(PostItem item){
        objectsItems.remove(item);
    }
    public void removeItemOfPosition(int position){
        objectsItems .remove(position);
    }

    public void setArrayObject(ArrayList<PostItem> objectsItems){
        // Keeps the caller's list itself, not a copy.
        this.objectsItems = objectsItems;
        notifyDataSetChanged();
    }

    public PostItem getPostItem(int position){
        return objectsItems.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position, so a
        // new fragment is built on each call.
        FragmentGalery frag = new FragmentGalery();
        Bundle b = new Bundle();
        // The post goes into the arguments under the key "itemPots"; whatever reads it must use
        // the same spelling.
        b.putParcelable("itemPots",objectsItems.get(position));
        frag.setArguments(b);
        return frag;
    }

    @Override
    public int getCount() {
        return objectsItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return objectsItems.get(position).getTitle();
    }
}
