/*
 * Feeds a list view with category rows, each showing a title and an icon. getView reuses or
 * inflates a row, sets the title, and fills the icon from a file in the app's storage named after
 * the last path segment of the icon URL. When that file is missing and the URL is a valid image
 * URL, a placeholder shows while the file is downloaded on a background thread; once saved, it is
 * loaded on the main thread. Any failure falls back to the ic_photo placeholder and is logged only
 * in developer mode. The add, clear and remove methods change the list without notifying the view,
 * so callers must call notifyDataSetChanged.
 */
package com.calrito.viualcora.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.util.ArrayList;

public class CategoryListViewAdapter extends BaseAdapter {

    /**
     * Row order follows insertion order; every position-based method indexes this list directly.
     */
    private ArrayList<CategoryItem> categories = null;
    private Resources resources;
    private Context ctx = null;
    private NetworkReceiver mReceiver = null;

    /**
     * The network receiver is used only to decide whether a missing icon may be downloaded.
     */
    public CategoryListViewAdapter(Context context, NetworkReceiver inReceiver){

        categories = new ArrayList<>();
        ctx = context;
        mReceiver = inReceiver;

        resources = LocaleHelper.onAttach(context).getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            final Functions functions = new Functions(ctx);

            // A recycled row is refilled in place, so every field set below replaces what the
            // previous category left there.
            if (convertView == null) {
                LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.item_list_category, parent, false);
            }

            final CategoryItem cat = getItem(position);

            // A null entry leaves the row as inflated or as last filled.
            if (cat != null) {

                TextView title = convertView.findViewById(R.id.textViewTitle);
                if (null != title){
                    title.setText(cat.getTitle());
                }

                final ImageView iconCat = convertView.findViewById(R.id.imageViewIcon);
                if (null != iconCat){

                    // A download below changes the icon only while this view still shows this
                    // category, as a scrolled list reuses its row views.
                    iconCat.setTag(cat);
                    try {

                        // A null or invalid URL throws to the catch below, which shows the
                        // placeholder.
                        if (null != cat.getIconCategory() && functions.containValidURL(cat.getIconCategory())) {

                            // The text after the last '/' is the cached file name; for example, a
                            // URL ending in "/icons/cat.png" gives "cat.png".
                            final String fileName = cat.getIconCategory().substring(cat.getIconCategory().lastIndexOf('/') + 1, cat.getIconCategory().length());
                            // A cached file is loaded without any network check.
                            if (functions.fileExits(functions.getPathStoreFilesApp(),fileName)){
                                functions.loadImagePath(iconCat, functions.getPathStoreFilesApp(), fileName, false);
                            }
                            else if (functions.containValidURLIMG(cat.getIconCategory())) {

                                // Offline: a toast is shown and the throw sends control to the
                                // placeholder fallback.
                                if (!mReceiver.haveConnection()){

                                    Toast.makeText(ctx, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                    throw new Exception(resources.getString(R.string.lang_error_conection));
                                }

                                final URL url = new URL(cat.getIconCategory());
                                // The placeholder covers the row until the background download
                                // finishes.
                                functions.loadImageResource(iconCat, R.drawable.ic_photo, false);
                                // The download runs off the main thread; its results come back
                                // through the main looper below.
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {

                                            // A result of 0 counts as a failed download and goes
                                            // to the placeholder path.
                                            if (functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName) == 0)
                                                throw new Exception("ERROR DOWNLOAD IMG");

                                            if (functions.fileExits(functions.getPathStoreFilesApp(),fileName)){

                                                // View changes must run on the main thread, so the
                                                // load is posted to its looper.
                                                new Handler(ctx.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (iconCat.getTag() == cat)
                                                            functions.loadImagePath(iconCat, functions.getPathStoreFilesApp(), fileName, false);
                                                    }
                                                });
                                            }
                                        }
                                        catch (final Exception downloadEx) {

                                            new Handler(ctx.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (iconCat.getTag() == cat)
                                                        functions.loadImageResource(iconCat, R.drawable.ic_photo, false);
                                                }
                                            });

                                            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " +
                                                        downloadEx.getMessage());
                                            }
                                        }
                                    }
                                });
                            }
                            else {
                                // The URL passed the general check but not the image check.
                                throw new Exception("ERROR NO VALID URL IMG");
                            }
                        }
                        else {
                            throw new Exception("ERROR URL RECEIVED");
                        }
                    }
                    catch (Exception imageEx){

                        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                            Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " +
                                    imageEx.getMessage());
                        }
                        // Every failure of the icon steps ends with the placeholder, so a reused
                        // row never keeps an earlier icon.
                        functions.loadImageResource(iconCat, R.drawable.ic_photo, false);
                    }
                }
            }
        }
        catch (Exception exception){
            // A failure outside the icon block, such as an invalid position, is only logged; the
            // row is returned as it stands.
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(getView): " +
                        exception.getMessage());
            }
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CategoryItem getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the category's own id, not its position.
        return categories.get(position).getId();
    }

    public void addCategory(CategoryItem cat){

        categories.add(cat);
    }

    public void clearAllCategories(){

        categories.clear();
    }

    public void removeItem(CategoryItem cat){

        // Removes the first entry equal to the argument, if there is one.
        categories.remove(cat);
    }

    public void removeItemOfPosition(int position){

        categories.remove(position);
    }
}
