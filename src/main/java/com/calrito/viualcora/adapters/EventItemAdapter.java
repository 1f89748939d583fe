/*
 * Feeds a list view with events held in a TreeMap, ordered by start time plus id, and fills each
 * row with title, start time, start date and an icon from the category that getFirstCatOfEvent
 * returns. The icon comes from the app's file store when a file named after the last segment of
 * the icon URL is already there. Otherwise the row shows a placeholder while a background task
 * downloads the file and posts back to the main thread to show it. Every position-based call
 * rebuilds a list from the map, so positions follow ascending key order.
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
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class EventItemAdapter extends BaseAdapter {
    /**
     * The key is the start time in milliseconds plus the event id. An event at 1000 ms with id 5
     * gets key 1005 and comes before one at 2000 ms with id 1 (key 2001). Putting an item whose
     * key already exists replaces the stored one.
     */
    Map<Long, EventItem> eventsItems = new TreeMap<>();
    /**
     * One helper shared by every row and by the download tasks that getView starts.
     */
    Functions tmp = null;
    private Context context;
    private NetworkReceiver mReceiver;
    /**
     * Localized resources from LocaleHelper.onAttach, used for the toast text and the log tag. The
     * developer-mode flag is read from context.getResources() instead.
     */
    private Resources resources;

    public EventItemAdapter(Context context, NetworkReceiver mReceiver ){
        this.context = context;
        tmp = new Functions(context);
        this.mReceiver = mReceiver;
        resources = LocaleHelper.onAttach(context).getResources();
    }

    public void setObject(EventItem item){
        // Does not notify the list; the caller must call notifyDataSetChanged for the change to
        // appear.
        eventsItems.put(item.getStartDate().getTime()+item.getId(),item);
    }

    public void clearAllEvents(){
        eventsItems.clear();
    }

    public void removeItem(EventItem item){
        // Recomputes the key from the item, so the entry is removed only if start date and id
        // still match those used when it was put.
        eventsItems.remove(item.getStartDate().getTime()+item.getId());
    }

    public void removeItemOfPosition(int position){
        // Copies the keys into a list in ascending order and removes the one at that index. An
        // index outside 0..size-1 throws IndexOutOfBoundsException.
        eventsItems .remove(new ArrayList<Long>(eventsItems.keySet()).get(position));
    }

    @Override
    public int getCount() {
        return eventsItems.size();
    }

    @Override
    public EventItem getItem(int i) {
        // Builds a new list of all values on each call, in key order, so position i is the event
        // with the i-th smallest key.
        return new ArrayList<EventItem>(eventsItems.values()).get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the event's own id, not its map key.
        return new ArrayList<EventItem>(eventsItems.values()).get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Any exception while filling the row is only logged in developer mode, and the view is
        // returned as far as it was filled.
        try {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.event_list, viewGroup, false);
            }

            TextView title = view.findViewById(R.id.titleEventTextView);
            TextView time = view.findViewById(R.id.timeIniTextView);
            TextView date = view.findViewById(R.id.dateInitextView);
            // Returns the very object stored in the map, which the download callbacks compare by
            // identity against the view's tag.
            final EventItem item = getItem(i);
            title.setText(item.getTitle());
            // A new formatter on each call, in the device's default locale: 24-hour time here and
            // day/month/year below.
            time.setText(new
                    SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.getStartDate()));
            date.setText(new
                    SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(item.getStartDate()));
            // If cat is null, the first call on it throws and the inner catch shows the
            // placeholder.
            final CategoryItem cat = tmp.getFirstCatOfEvent(item.getId());

            final ImageView imageItem  =view.findViewById(R.id.imageViewCat);
            // A download below changes the icon only while this view still shows this event, as a
            // scrolled list reuses its row views.
            imageItem.setTag(item);
            try {
                final String fileName;

                // A null or invalid icon URL is turned into an exception, so the catch below shows
                // the placeholder.
                if (cat.getIconEvent() == null || !tmp.containValidURL(cat.getIconEvent()))
                    throw new Exception("ERROR URL RECEIVED");

                 // The file name is the text after the last slash: "a/b/icon.png" gives
                 // "icon.png". With no slash, lastIndexOf gives -1, so the whole string is used.
                 // Icons with the same file name share one stored file.
                 fileName = cat.getIconEvent().substring(cat.getIconEvent().lastIndexOf('/') + 1, cat.getIconEvent().length());
                // A stored file is shown at once, with no network check.
                if(tmp.fileExits(tmp.getPathStoreFilesApp(),fileName))
                    tmp.loadImagePath(imageItem, tmp.getPathStoreFilesApp(),fileName,false);
                else {
                    if(!tmp.containValidURLIMG(cat.getIconEvent()))
                        throw new Exception("ERROR NO VALID URL IMG");
                    // Without a connection the user gets a toast, and the catch below shows the
                    // placeholder.
                    if(!mReceiver.haveConnection()){
                        Toast.makeText(context,resources.getString(R.string.lang_error_conection),Toast.LENGTH_SHORT).show();
                        throw new Exception(resources.getString(R.string.lang_error_conection));
                    }
                    final URL url = new URL(cat.getIconEvent());
                    // The placeholder stays until the download ends and replaces any icon left in
                    // a reused view.
                    tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);
                    // AsyncTask.execute runs the task on the serial executor, one download after
                    // another; the view, item and file name are captured for the callbacks.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                    // A return value of 0 from downloadFile counts as a failed
                                    // download.
                                    if (tmp.downloadFile(url, tmp.getPathStoreFilesApp(), fileName) == 0)
                                        throw new Exception("ERROR DOWNLOAD IMG");
                                    // Updates are posted to the main looper because views may only
                                    // be changed on the main thread.
                                    if (tmp.fileExits(tmp.getPathStoreFilesApp(), fileName)) {
                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageItem.getTag() == item)
                                                    tmp.loadImagePath(imageItem, tmp.getPathStoreFilesApp(), fileName, false);
                                            }
                                        });
                                    }
                                } catch (Exception e2) {
                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (imageItem.getTag() == item)
                                                tmp.loadImageResource(imageItem, R.drawable.ic_photo, false);
                                        }
                                    });

                                    // On any download failure the placeholder is posted, and the
                                    // error is logged only in developer mode.
                                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                        Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e2.getMessage());
                                    }
                                }
                        }
                    });
                }

            }catch (Exception e){
                if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                    Log.e(resources.getString(R.string.TAG),"(loadCurrentPost - getView): "+ e.getMessage());
                }
                tmp.loadImageResource(imageItem,R.drawable.ic_photo,false);
            }
        }catch(Exception e){
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG)+" (getView): ",e.getMessage());
            }
        }

        // If inflation itself threw, view is still null here and null is returned.
        return view;
    }


}
