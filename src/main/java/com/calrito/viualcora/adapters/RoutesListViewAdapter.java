/*
 * Feeds a ListView of routes from a list of maps, each holding a PostItem under the localized
 * TYPEPRODUCT key, optional image attachments under TYPEATTACHMENT and category ids under
 * TYPETERMTAXONOMY. Callers fill or replace the list through the setters, and getView binds one
 * row: the title, a category icon chosen from the ids, and the route image. The image is read from
 * the app's file store when already saved, or else downloaded on a background thread and posted
 * back to the UI thread. The row's image view is tagged with its PostItem so that a late download
 * only paints a row that still shows that route.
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

public class RoutesListViewAdapter extends BaseAdapter {
    //VARIABLES LOCALES
    private ArrayList<HashMap<String, Object>> objectsItems = new ArrayList();
    private Context context;    //Contexto de donde fue llamado el adaptador
    private NetworkReceiver mReceiver;   //Verificar si hay conexion

    /**
     * Resources of the context wrapped by LocaleHelper; the map key strings and messages come from
     * here, so lookups only match maps whose keys are these same strings.
     */
    private Resources resources;

    //CONSTRUCTOR
    public RoutesListViewAdapter(Context c, NetworkReceiver netReceiver){
        context = c;
        mReceiver = netReceiver;    //verificaremos si hay una conexion activa
        resources =  LocaleHelper.onAttach(context).getResources();
    }


    /**
     * Appends without notifyDataSetChanged, so the caller must notify once it has added its items
     * for the list to redraw.
     */
    public void setObject(HashMap<String, Object> item){
        objectsItems.add(item);
    }

    /**
     * Limpiamos todos los tracks cargados
     */
    public void clearAllObjects(){
        // Like the add and remove methods, this does not notify the view.
        objectsItems.clear();

    }

    /**
     * Removes the first map equal to the given one by HashMap content equality, or nothing if none
     * matches; no notification is sent.
     */
    public void removeItem(HashMap<String, Object> item){
        objectsItems.remove(item);
    }

    public void removeItemOfPosition(int position){
        objectsItems.remove(position);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to that
     * list show up here, and setObject then adds into it.
     */
    public void setArrayObject(ArrayList<HashMap<String, Object>> items){
        objectsItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objectsItems.size();
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return objectsItems.get(position);
    }

    /**
     * Returns the product only when its class is exactly PostItem, so a subclass gives null; a map
     * without the TYPEPRODUCT key makes getClass throw NullPointerException.
     */
    public PostItem getPostItem(int position){
        if(getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            return (PostItem) getItem(position).get(resources.getString(R.string.TYPEPRODUCT));
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Falls back to -1 when the product is not exactly a PostItem; otherwise the PostItem id
        // is the row id.
        long id = -1;

        if(objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            id = ((PostItem) objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT))).getIdItem();

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //Inflamos el la vista con nuestro propio layout
        try{
            final Functions functions = new Functions(context);

            // Inflates only when the list offers no recycled row; a reused row still carries the
            // previous route's image, icon and title until they are set below.
            if (convertView == null){
                //Inyectar vista desde un layout xml
                LayoutInflater li= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.routes_list, parent, false);
            }


            final ImageView routeImage = convertView.findViewById(R.id.imageViewRoutes);
            ImageView iconCategory = convertView.findViewById(R.id.imageViewCategory);
            TextView title = convertView.findViewById(R.id.titleRoutesTextView);

            // Rows whose product is not exactly a PostItem get nothing bound here and keep what
            // the inflated or recycled view showed.
            if(getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class)){
                final PostItem currentItem = (PostItem) getItem(position).get(resources.getString(R.string.TYPEPRODUCT));
                // A download below changes the image only while this view still shows this route,
                // as a scrolled list reuses its row views.
                routeImage.setTag(currentItem);

                // A missing or non-map attachment value fails the instanceof test, and the row
                // falls to the placeholder image below.
                if(getItem(position).get(resources.getString(R.string.TYPEATTACHMENT)) instanceof HashMap){
                    //El post puede contener varias imagenes; se cargan una tras otra en la misma vista
                    HashMap<Object, Object> posImages = (HashMap<Object, Object>) getItem(position).get(resources.getString(R.string.TYPEATTACHMENT));
                    // Each attachment is loaded in turn into the same image view, so with several
                    // attachments whichever is painted last stays visible; HashMap iteration order
                    // decides the sequence.
                    for(Object value : posImages.values()){
                        final PostItem currentAttachment = (PostItem) value;
                        try {
                            if(currentAttachment.getGuid() != null && functions.containValidURL(currentAttachment.getGuid())){
                                // Takes the text after the last '/', so a guid ending in
                                // ".../uploads/ruta.jpg" is saved and looked up as "ruta.jpg"; two
                                // attachments with the same final name share one file.
                                final String fileName = currentAttachment.getGuid().substring(currentAttachment.getGuid().lastIndexOf('/') + 1, currentAttachment.getGuid().length());

                                // A file already in the app store path is shown from disk and no
                                // network is used.
                                if(functions.fileExits(functions.getPathStoreFilesApp(), fileName)){
                                    functions.loadImagePath(routeImage, functions.getPathStoreFilesApp(),  fileName, false);
                                }else{  //el archivo no se ha descargado aun, intentalo ahora
                                    if(functions.containValidURLIMG(currentAttachment.getGuid())){  //Verificar si contiene extension y si es imagen
                                        final URL url = new URL(currentAttachment.getGuid());

                                        //Comprobamos si tenemos internet
                                        if(mReceiver.haveConnection()){
                                            // Shows the placeholder at once so the row does not
                                            // keep a recycled image while the download runs.
                                            functions.loadImageResource(routeImage, R.drawable.ic_photo, false);
                                            // AsyncTask.execute runs the Runnable on AsyncTask's
                                            // default serial executor, so downloads queue one
                                            // after another off the UI thread.
                                            AsyncTask.execute(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        long size = functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName);
                                                        // A download that reports zero bytes is treated as
                                                        // failed and goes to the catch, which puts the
                                                        // placeholder back.
                                                        if (size == 0) {
                                                            throw new Exception("ERROR DOWNLOAD IMG");
                                                        } else {
                                                            if(functions.fileExits(functions.getPathStoreFilesApp(), fileName)) {
                                                                // View updates must happen on the UI thread, so the
                                                                // result is posted to a Handler on the main looper.
                                                                new Handler(context.getMainLooper()).post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Compares by reference with the PostItem set as tag
                                                                        // in this getView; if the row was recycled for
                                                                        // another route meanwhile, the tag differs and the
                                                                        // image is dropped.
                                                                        if (routeImage.getTag() == currentItem)
                                                                            functions.loadImagePath(routeImage, functions.getPathStoreFilesApp(),  fileName, false);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    } catch (final Exception ee) {
                                                        // As on the success path, the image is only reset
                                                        // when the row still shows this route.
                                                        new Handler(context.getMainLooper()).post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (routeImage.getTag() == currentItem)
                                                                    functions.loadImageResource(routeImage, R.drawable.ic_photo, false);
                                                            }
                                                        });
                                                        if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                            Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + ee.getMessage());
                                                        }
                                                    }
                                                }
                                            });
                                        }else{
                                            // Without a connection a toast is shown for each
                                            // attachment not yet on disk, then the throw sends
                                            // control to the catch below to log and show the
                                            // placeholder.
                                            Toast.makeText(context, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                            throw new Exception(resources.getString(R.string.lang_error_conection));
                                        }
                                    }else
                                        throw new Exception("ERROR NO VALID URL IMG");
                                }
                            }else
                                throw new Exception("ERROR URL RECEIVED");
                        }catch (Exception e){
                            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                                Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " + e.getMessage());
                            // Any failure for this attachment, whether a missing or invalid guid,
                            // no connection or a malformed URL, ends with the placeholder image.
                            functions.loadImageResource(routeImage, R.drawable.ic_photo, false);
                        }
                    }
                }else{
                    functions.loadImageResource(routeImage, R.drawable.ic_photo, false);
                }

                if(getItem(position).get(resources.getString(R.string.TYPETERMTAXONOMY)) instanceof ArrayList){
                    ArrayList<Integer> tagsCategories = ((ArrayList<Integer>) getItem(position).get(resources.getString(R.string.TYPETERMTAXONOMY)));
                    // Trekking is tested first, so a route tagged with both category ids gets the
                    // trekking icon; one with only IDBTTCAT gets the bike icon, and one with
                    // neither gets the placeholder.
                    functions.loadImageResource(iconCategory, tagsCategories.contains(context.getResources().getInteger(R.integer.IDTREKKINGCAT)) ? R.drawable.ico_trekking : tagsCategories.contains(context.getResources().getInteger(R.integer.IDBTTCAT)) ? R.drawable.ico_bike : R.drawable.ic_photo, false);
                }else{
                    functions.loadImageResource(iconCategory, R.drawable.ic_photo, false);
                }


                title.setText(currentItem.getTitle());


            }
        }catch (Exception ex){
            // Any exception leaves the row bound only as far as it got; it is logged only when
            // DEVELOPER_MODE is true.
            if(context.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (getView): ", ex.getMessage());
        }
        return convertView;
    }
}
