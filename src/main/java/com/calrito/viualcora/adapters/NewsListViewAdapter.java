/*
 * Shows news entries, stored as EventItem objects in a list, as rows with title, start date and an
 * image. The image is taken from the app's file store when a file named after the last segment of
 * the image URL is there. Otherwise the row shows a placeholder while a background download runs
 * and then posts back to the main thread, changing the image only if the row still shows the same
 * item. Rows follow list order, and changes made through the add and remove methods reach the view
 * only after notifyDataSetChanged.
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
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class NewsListViewAdapter extends BaseAdapter {
    /**
     * Either a list made by the first constructor or the one passed to the second. In the second
     * case the adapter holds the caller's list itself, so changes made by either side show in
     * both.
     */
    ArrayList<EventItem> news = null;
    Context ctx = null;
    private NetworkReceiver mReceiver = null;
    private Resources resources;

    public NewsListViewAdapter(Context context, NetworkReceiver mReceiver) {
        super();
        news = new ArrayList<EventItem>();
        ctx = context;
        this.mReceiver = mReceiver;
        resources = LocaleHelper.onAttach(ctx).getResources();
    }

    public NewsListViewAdapter(Context context, ArrayList<EventItem> news, NetworkReceiver mReceiver) {
        super();
        this.news = news;
        ctx = context;
        this.mReceiver = mReceiver;
        resources = LocaleHelper.onAttach(ctx).getResources();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        try {
            // A new helper on each call; each download task keeps using the instance from its own
            // call.
            Functions tmp = new Functions(ctx);
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.news_list, viewGroup, false);
            }
            // A null entry leaves the row as inflated or reused, with no new text or image.
            final EventItem item = getItem(i);
            if(item != null) {
                TextView title = view.findViewById(R.id.titleNewsTextView);
                // Each view is null-checked, so a layout lacking any of these views does not
                // throw.
                if(title != null) title.setText(item.getTitle());
                TextView datetext = view.findViewById(R.id.dateInitextView);
                if(datetext != null) datetext.setText(new
                        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(item.getStartDate()));

                final ImageView imageNews = view.findViewById(R.id.imageViewNews);
                if(imageNews != null) {
                    // A download below changes the image only while this view still shows this
                    // item, as a scrolled list reuses its row views.
                    imageNews.setTag(item);
                    try {
                        final String fileName;

                        // A null or invalid image URL becomes an exception, so the catch below
                        // shows the placeholder.
                        if (item.getImage() == null || !tmp.containValidURL(item.getImage()))
                            throw new Exception("ERROR URL RECEIVED");

                        // The file name is the text after the last slash: "a/b/photo.jpg" gives
                        // "photo.jpg". With no slash, the whole string is used. Images with the
                        // same file name share one stored file.
                        fileName = item.getImage().substring(item.getImage().lastIndexOf('/') + 1, item.getImage().length());
                        // A stored file is shown at once, with no network check.
                        if (tmp.fileExits(tmp.getPathStoreFilesApp(), fileName))
                            tmp.loadImagePath(imageNews, tmp.getPathStoreFilesApp(), fileName, false);
                        else {
                            if (!tmp.containValidURLIMG(item.getImage()))
                                throw new Exception("ERROR NO VALID URL IMG");
                            // Without a connection the user gets a toast, and the catch shows the
                            // placeholder.
                            if (!mReceiver.haveConnection()) {
                                Toast.makeText(ctx, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                throw new Exception(resources.getString(R.string.lang_error_conection));
                            }
                            final URL url = new URL(item.getImage());
                            // The placeholder stays until the download ends and replaces any image
                            // left in a reused view.
                            tmp.loadImageResource(imageNews, R.drawable.ic_photo, false);
                            // Runs on AsyncTask's serial executor, so downloads go one after
                            // another off the main thread.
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
                                            new Handler(ctx.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (imageNews.getTag() == item)
                                                        tmp.loadImagePath(imageNews, tmp.getPathStoreFilesApp(), fileName, false);
                                                }
                                            });
                                        }
                                    } catch (Exception e2) {

                                        // On any download failure the placeholder is posted, if
                                        // the row still shows this item.
                                        new Handler(ctx.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageNews.getTag() == item)
                                                    tmp.loadImageResource(imageNews, R.drawable.ic_photo, false);

                                            }
                                        });

                                        // Errors are logged only when the DEVELOPER_MODE boolean
                                        // resource is true.
                                        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                            Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e2.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                            Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " + e.getMessage());
                        }
                        tmp.loadImageResource(imageNews, R.drawable.ic_photo, false);
                    }
                }
            }
        } catch (Exception e) {
            if (ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(getView): " + e.getMessage());
            }
        }
        // If inflation threw, view is still null here and null is returned.
        return view;
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public EventItem getItem(int i) {
        // There is no bounds check; an index outside 0..size-1 throws IndexOutOfBoundsException.
        return news.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the item's own id, not the position.
        return news.get(i).getId();
    }
    //Métodos utiles de manipulación
    public void addNews(EventItem item) {
        news.add(item);
    }

    public void clearAllNews() {
        news.clear();
    }

    public void removeItem(EventItem item) {
        // Removes the first element equal to item by equals.
        news.remove(item);
    }

    public void removeItemOfPosition(int position) {
        news.remove(position);
    }
}
