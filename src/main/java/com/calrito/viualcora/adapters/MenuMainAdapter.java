/*
 * Backs a grid menu with a plain list of menu items, shown in insertion order. Each cell is
 * inflated from grid_item_menu and gets a background colour parsed from the item's subtitle, an
 * image resource and a title. The add and remove methods leave notifying the grid to the caller.
 */
package com.calrito.viualcora.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.ItemMenu;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;

import java.util.ArrayList;

public class MenuMainAdapter extends BaseAdapter {
        private ArrayList<ItemMenu> objectsItems = new ArrayList<>();
        private Context context;
        private Resources resources;

public MenuMainAdapter(Context context){
    this.context = context;
    resources = LocaleHelper.onAttach(context).getResources();
}

        public void setObject(ItemMenu item){
        objectsItems.add(item);
    }
        public void clearAllObjects(){
            objectsItems.clear();
        }
    public void removeItem(ItemMenu item){
        // Removes the first element equal to item by equals; nothing happens if none matches.
        objectsItems.remove(item);
    }
    public void removeItemOfPosition(int position){
        objectsItems .remove(position);
    }

@Override
public int getCount() {
        return objectsItems.size();
        }

@Override
public ItemMenu getItem(int i) {
        return objectsItems.get(i);
        }

@Override
public long getItemId(int i) {
        // The id comes from getIdItem, not from the position.
        return objectsItems.get(i).getIdItem();
        }

@Override
public View getView(int i, View view, ViewGroup viewGroup) {
        try {
        // A new helper is created each time a cell is drawn.
        Functions tmp = new Functions(context);
        if (view == null) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.grid_item_menu, viewGroup, false);
        }

        final ImageView imageItem  =view.findViewById(R.id.ImageItem);
        TextView title = view.findViewById(R.id.titleTextItem);
        ItemMenu item = getItem(i);
        // The subtitle must be a colour string that Color.parseColor accepts, such as "#FF0000".
        // Otherwise it throws, and the catch leaves the image and title as the reused view had
        // them.
        view.setBackgroundColor(Color.parseColor(item.getSubTitle()));
        // A value of -1 means no image, so the placeholder is loaded.
        if(item.getResourceIMG() != -1) tmp.loadImageResource(imageItem,item.getResourceIMG(),true); else tmp.loadImageResource(imageItem,R.drawable.ic_photo,true);
        title.setText(item.getTitle());

        }catch(Exception e){
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG)+" (getView): ",e.getMessage());
            }
        }

        return view;
        }

}
