/*
 * Feeds the contact screen's list, where each item is a map of values keyed by resource strings: a
 * PostItem under TYPEPRODUCT, a map of attachment PostItems under TYPEATTACHMENT and a map of text
 * fields under TYPEPOSTMETA. getView fills a reused or inflated row with the contact's title, an
 * image taken from its attachments, and phone, email and address buttons. Images come from a
 * stored file named after the last path segment of the attachment guid, or are downloaded in the
 * background when missing and valid, with the ic_photo placeholder on any failure. Tapping phone
 * places a call once CALL_PHONE is granted; tapping email opens a chooser of mail apps.
 */
package com.calrito.viualcora.adapters;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.ContactActivity;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ContactListViewAdapter extends BaseAdapter {

    /**
     * Kept as ContactActivity, not a plain Context, because the permission request in the phone
     * listener needs an activity.
     */
    private ContactActivity context;
    /**
     * One map per row; row order follows this list.
     */
    private ArrayList<HashMap<String, Object>> objectsItems = new ArrayList<>();
    private Resources resources;
    private NetworkReceiver mReceiver;

    public ContactListViewAdapter(ContactActivity cont, NetworkReceiver inReceiver){

        this.context = cont;
        mReceiver = inReceiver;

        resources = LocaleHelper.onAttach(context).getResources();
    }

    /**
     * Appends without notifying the view; callers must call notifyDataSetChanged.
     */
    public void setObject(HashMap<String, Object> object) {
        objectsItems.add(object);
    }

    public void clearAllObjects(){

        objectsItems.clear();
    }

    public void removeItem(HashMap<String, Object> object){
        objectsItems.remove(object);
    }

    public void removeItemOfPosition(int position){

        objectsItems.remove(position);
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear here; notifies the view at
     * once.
     */
    public void setArrayObject(ArrayList<HashMap<String, Object>> objectsItems) {
        this.objectsItems = objectsItems;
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

    @Override
    public long getItemId(int position) {

        // Only an entry of exactly the PostItem class gives an id; another class gives -1, and a
        // missing value throws NullPointerException.
        if (objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            return ((PostItem) objectsItems.get(position).get(resources.getString(R.string.TYPEPRODUCT))).getIdItem();
        else
            return -1;
    }

    /**
     * Same class test as getItemId; returns null when the entry is not a PostItem.
     */
    public PostItem getPostItem(int position) {

        if (getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
            return (PostItem) getItem(position).get(resources.getString(R.string.TYPEPRODUCT));
        else
            return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {

            final Functions functions = new Functions(context);
            final PostItem post;
            HashMap<String, String> metapost;

            if (convertView == null) {

                LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = li.inflate(R.layout.contact_list, parent, false);
            }

            // All views are looked up before the type check so each reuse starts from the same row
            // layout.
            final ImageView imageItem = convertView.findViewById(R.id.imageViewContact);
            final TextView title = convertView.findViewById(R.id.titleContactTextView);
            Button phoneButton = convertView.findViewById(R.id.phoneContactTextView);
            Button emailButton = convertView.findViewById(R.id.emailContactTextView);
            Button addressButton = convertView.findViewById(R.id.addressContactTextView);

            // A row whose main value is not a PostItem is returned unfilled.
            if (!getItem(position).get(resources.getString(R.string.TYPEPRODUCT)).getClass().equals(PostItem.class))
                return convertView;
            else
                post = (PostItem) getItem(position).get(resources.getString(R.string.TYPEPRODUCT));

            // A download below changes the image only while this view still shows this contact,
            // as a scrolled list reuses its row views.
            imageItem.setTag(post);
            try {

                // The attachments map is read only when it is a HashMap; otherwise the placeholder
                // is shown below.
                if (getItem(position).get(resources.getString(R.string.TYPEATTACHMENT)) instanceof HashMap){
                    // All attachments target the same image view, so a later load replaces an
                    // earlier one.
                    Iterator<PostItem> itEach = ((HashMap<String, PostItem>) getItem(position)
                            .get(resources.getString(R.string.TYPEATTACHMENT))).values().iterator();

                    while (itEach.hasNext()) {

                        final String fileName;
                        final PostItem attachment = itEach.next();
                        try {

                            // A null or invalid guid throws to the per-attachment catch, which
                            // shows the placeholder and goes on to the next attachment.
                            if (null != attachment.getGuid() && functions.containValidURL(attachment.getGuid())) {

                                // The text after the last '/' is the cached file name; for
                                // example, a guid ending in "/media/logo.jpg" gives "logo.jpg".
                                fileName = attachment.getGuid()
                                        .substring(attachment.getGuid().lastIndexOf('/') + 1, attachment.getGuid().length());
                                // A stored file is loaded without any network check.
                                if (functions.fileExits(functions.getPathStoreFilesApp(), fileName)) {
                                    functions.loadImagePath(imageItem, functions.getPathStoreFilesApp(), fileName, false);
                                } else if (functions.containValidURLIMG(attachment.getGuid())) {

                                    final URL url = new URL(attachment.getGuid());
                                    // Offline: a toast is shown and this attachment falls back to
                                    // the placeholder.
                                    if (!mReceiver.haveConnection()) {

                                        Toast.makeText(context, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                        throw new Exception(resources.getString(R.string.lang_error_conection));
                                    }

                                    // The placeholder shows until the download finishes.
                                    functions.loadImageResource(imageItem, R.drawable.ic_photo, false);
                                    AsyncTask.execute(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {

                                                // A result of 0 counts as a failed download and goes
                                                // to the placeholder path.
                                                if (functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName) == 0)
                                                    throw new Exception("ERROR DOWNLOAD IMG");

                                                if (functions.fileExits(functions.getPathStoreFilesApp(), fileName)) {

                                                    // View changes must run on the main thread, so the
                                                    // load is posted to its looper.
                                                    new Handler(context.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (imageItem.getTag() == post)
                                                                functions.loadImagePath(imageItem, functions.getPathStoreFilesApp(), fileName, false);
                                                        }
                                                    });
                                                }
                                            } catch (final Exception downloadEx) {

                                                new Handler(context.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (imageItem.getTag() == post)
                                                            functions.loadImageResource(imageItem, R.drawable.ic_photo, false);
                                                    }
                                                });
                                                if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                    Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " +
                                                            downloadEx.getMessage());
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // The guid passed the general URL check but not the image
                                    // check.
                                    throw new Exception("ERROR NO VALID URL IMG");
                                }
                            } else {
                                throw new Exception("ERROR URL RECEIVED");
                            }
                        } catch (Exception imageEx) {
                            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " +
                                        imageEx.getMessage());
                            }
                            functions.loadImageResource(imageItem, R.drawable.ic_photo, false);
                        }
                    }
                }
                else {
                    // Without an attachments map the row shows the placeholder, clearing any image
                    // left by the previous contact.
                    functions.loadImageResource(imageItem, R.drawable.ic_photo, false);
                }

                if (title != null) {
                    // The title is set after the image work, so a failure that escapes to the
                    // outer catch below leaves the title unset.
                    title.setText(post.getTitle());
                }

                // The meta map is read only when it is a HashMap. A missing key empties that
                // button, so a reused row keeps nothing of the contact it showed before.
                if (getItem(position).get(resources.getString(R.string.TYPEPOSTMETA)) instanceof HashMap) {

                    metapost = (HashMap<String, String>) getItem(position).get(resources.getString(R.string.TYPEPOSTMETA));

                    // The number is captured in a final local so the listener dials the number
                    // this row showed when it was filled.
                    if (phoneButton != null && metapost.containsKey("phone")) {

                        final String phone = metapost.get("phone");
                        phoneButton.setText(phone);

                        phoneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent resulIntent = new Intent(Intent.ACTION_SEND);
                                resulIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                resulIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                                try {

                                    // Without CALL_PHONE this tap only requests the permission
                                    // with request code 123; no call is made, and a later tap once
                                    // it is granted places the call.
                                    if (ContextCompat.checkSelfPermission(context,
                                            Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        //Ask for permissions
                                        ActivityCompat.requestPermissions(context,
                                                new String[]{Manifest.permission.CALL_PHONE}, 123);
                                    }
                                    else {
                                        // A "tel:" URI with ACTION_CALL dials the number directly
                                        // instead of opening the dialer.
                                        Intent callPhone = new Intent(Intent.ACTION_CALL)
                                                .setData(Uri.parse("tel:" + phone));
                                        context.startActivity(callPhone);
                                    }
                                }
                                catch (Exception callEx) {
                                    if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                        Log.e(resources.getString(R.string.TAG) + " (onCreate): ", callEx.getMessage());
                                    }
                                }
                            }
                        });
                    }
                    else if (phoneButton != null) {
                        phoneButton.setText("");
                        phoneButton.setOnClickListener(null);
                    }

                    // The address is captured in a final local, and the post title becomes the
                    // mail subject.
                    if (emailButton != null && metapost.containsKey("email")) {

                        final String email = metapost.get("email");
                        emailButton.setText(email);

                        emailButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent resulIntent = new Intent(Intent.ACTION_SEND);
                                resulIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                resulIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
                                resulIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                                // This MIME type limits the chooser to apps that handle mail.
                                resulIntent.setType("message/rfc822");

                                try {
                                    context.startActivity(Intent.createChooser(resulIntent, resources.getString(R.string.lang_chose_email_client)));
                                }
                                catch (ActivityNotFoundException ex) {
                                    // No app can handle the mail intent, so a toast explains it
                                    // instead of the tap failing.
                                    Toast.makeText(context, resources.getString(R.string.lang_no_email_client), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    else if (emailButton != null) {
                        emailButton.setText("");
                        emailButton.setOnClickListener(null);
                    }

                    // The address is display-only; no listener is attached to this button.
                    if (addressButton != null && metapost.containsKey("address")) {
                        addressButton.setText(metapost.get("address"));
                    }
                    else if (addressButton != null) {
                        addressButton.setText("");
                    }
                }
            }
            catch (Exception parseEx) {
                // Failures outside a single attachment, such as a bad cast of the attachment or
                // meta maps, are logged here; fields not reached keep their previous values.
                if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                    Log.e(resources.getString(R.string.TAG) + " (getView): ", parseEx.getMessage());
                }
            }
        }
        catch (Exception exception){
            // Failures before the attachment block, such as a missing TYPEPRODUCT value, are only
            // logged; the row is returned as it stands.
            if (context.getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG) + " (getView): ", exception.getMessage());
            }
        }

        return convertView;
    }
}
