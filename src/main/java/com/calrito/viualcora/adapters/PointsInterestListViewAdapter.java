/*
 * Shows points of interest as rows of the news_list layout. Each entry is a map holding a post
 * under the TYPEPRODUCT resource string and, optionally, a map of attachment posts under
 * TYPEATTACHMENT. getView takes the post for the title, puts a fixed more-info text in the date
 * field, and takes the row image from the first attachment whose file is already stored or whose
 * download can start. Downloads run in the background and post back to the main thread, changing
 * the image only while the row still shows the same post.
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
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class PointsInterestListViewAdapter extends BaseAdapter {

    private Context context;
    private NetworkReceiver mReceiver;
    /**
     * Keys inside each map are the resource strings TYPEPRODUCT and TYPEATTACHMENT, looked up
     * through the localized resources on every access.
     */
    private ArrayList<HashMap<String,Object>> objectsItems = new ArrayList<>();
    private Resources resources;

    public PointsInterestListViewAdapter(Context context,NetworkReceiver mReceiver){
        this.context = context;
        this.mReceiver = mReceiver;
        resources = LocaleHelper.onAttach(context).getResources();
    }

    public void setObject(HashMap<String,Object> item){
        objectsItems.add(item);
    }
    public void clearAllObjects(){
        objectsItems.clear();
    }
    public void removeItem(HashMap<String,Object> item){
        objectsItems.remove(item);
    }
    public void removeItemOfPosition(int position){
        objectsItems .remove(position);
    }

    public void setArrayObject(ArrayList<HashMap<String,Object>> objectsItems){
        // Keeps the caller's list itself, not a copy, and notifies the list at once.
        this.objectsItems = objectsItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objectsItems.size();
    }

    @Override
    public HashMap<String,Object> getItem(int position) {
        return objectsItems.get(position);
    }

    public PostItem getPostItem(int position) {
        // Compares exact classes: a value of class PostItem is returned, any other class,
        // subclasses included, gives null. A missing value makes getClass throw
        // NullPointerException.
        if(getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            return (PostItem)getItem(position).get(resources.getString(R.string.TYPEPRODUCT));
        else return null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the same test as getPostItem and returns -1 when the entry holds no PostItem.
        if(objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            return ((PostItem)objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT))).getIdItem();
        else return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            // A new helper on each call; each download task keeps using the instance from its own
            // call.
            Functions tmp = new Functions(context);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.news_list, parent, false);
            }

            final ImageView imageItem  =convertView.findViewById(R.id.imageViewNews);
            TextView title = convertView.findViewById(R.id.titleNewsTextView);
            TextView datetext = convertView.findViewById(R.id.dateInitextView);
            final PostItem item;
            // A row whose entry holds no PostItem is returned as inflated or reused, with no new
            // image or text.
            if(getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
                item = (PostItem) getItem(position).get(resources.getString(R.string.TYPEPRODUCT));
            else return convertView;
            // A download below changes the image only while this view still shows this item, as a
            // scrolled list reuses its row views.
            imageItem.setTag(item);

            if(getItem(position).get(resources.getString(R.string.TYPEATTACHMENT)) instanceof HashMap) {
                // HashMap iteration order is unspecified. The first attachment whose image is stored
                // or starts downloading goes into imageItem; the rest are skipped.
                attachments: for (final PostItem attachment : ((HashMap<Long, PostItem>) getItem(position).get(resources.getString(R.string.TYPEATTACHMENT))).values()) {
                    try {
                        final String fileName;

                        // A null or invalid address throws, so the catch shows the placeholder and
                        // the loop moves on to the next attachment.
                        if (attachment.getGuid() == null || !tmp.containValidURL(attachment.getGuid()))
                            throw new Exception("ERROR URL RECEIVED");

                        // The file name is the text after the last slash: "a/b/view.png" gives
                        // "view.png". With no slash, the whole string is used.
                        fileName = attachment.getGuid().substring(attachment.getGuid().lastIndexOf('/') + 1, attachment.getGuid().length());

                        // A stored file is shown at once, with no network check, and ends the
                        // loop.
                        if (tmp.fileExits(tmp.getPathStoreFilesApp(), fileName))
                            tmp.loadImagePath(imageItem, tmp.getPathStoreFilesApp(), fileName, false);
                        else {
                            if (!tmp.containValidURLIMG(attachment.getGuid()))
                                throw new Exception("ERROR NO VALID URL IMG");
                            // The URL is built before the connection check, so a malformed address
                            // is skipped for the next attachment even when offline.
                            final URL url = new URL(attachment.getGuid());
                            // With no connection a toast appears and the loop goes on, so one row
                            // can show the toast once for each attachment that has no stored file.
                            if (!mReceiver.haveConnection()) {
                                Toast.makeText(context, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                throw new Exception(resources.getString(R.string.lang_error_conection));
                            }
                            // The placeholder stays until the download ends and replaces any image
                            // left in a reused view.
                            tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A return value of 0 from downloadFile counts as a failed
                                        // download.
                                        if (tmp.downloadFile(url, tmp.getPathStoreFilesApp(), fileName) == 0)
                                            throw new Exception("ERROR DOWNLOAD IMG");
                                        if (tmp.fileExits(tmp.getPathStoreFilesApp(), fileName)) {
                                            // The result is posted to the main looper because
                                            // views may only be changed on the main thread.
                                            new Handler(context.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (imageItem.getTag() == item)
                                                        tmp.loadImagePath(imageItem, tmp.getPathStoreFilesApp(), fileName, false);
                                                }
                                            });
                                        }
                                    } catch (Exception e2) {

                                        // On a failed download the placeholder is posted; the loop
                                        // has already ended, so no other attachment is tried.
                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageItem.getTag() == item)
                                                    tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);

                                            }
                                        });

                                        if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                            Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e2.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                        // This break leaves the for loop, so no later attachment replaces this one.
                        break attachments;
                    } catch (Exception e) {
                        if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                            Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " + e.getMessage());
                        }
                        // A failing attachment sets the placeholder and the loop tries the next
                        // one; if every attachment fails, the placeholder stays.
                        tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);
                    }
                }
            }else {
                // Without an attachment map the placeholder is shown.
                tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);
            }
            // Title and text are set after the image, so an exception earlier in this method
            // leaves the reused row's old text.
            title.setText(item.getTitle());
            datetext.setText(resources.getString(R.string.lang_more_info));
        }catch(Exception e){
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG)+" (getView): ",e.getMessage());
            }
        }
        // If inflation threw, convertView is still null here and null is returned.
        return convertView;
    }
}
