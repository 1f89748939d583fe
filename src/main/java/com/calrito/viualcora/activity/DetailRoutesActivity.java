/*
 * Shows one route passed in by the launching intent: its title, its HTML description, an image
 * gallery pager, a favourite button and a GPX download. The NetworkReceiver is created in
 * onCreate, registered in onResume and unregistered in onPause, and it is handed to every
 * Functions helper that reads or writes data. onStart rebuilds the gallery from the attachments
 * related to the post. A download starts in downloadGPX, which checks storage permission and then
 * calls downloadFile, either at once or from onRequestPermissionsResult after the user grants it.
 * downloadFile fetches the file on a background thread and posts every dialog and toast update
 * back to the main looper.
 */
package com.calrito.viualcora.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DetailRoutesActivity extends AppCompatActivity {

        /**
         * Request code that downloadGPX passes with its permission request and that
         * onRequestPermissionsResult matches. If the two stop being equal, a grant never reaches
         * downloadFile.
         */
        private static final int REQUEST_EXTERNAL_STORAGE = 1;
        /**
         * Resources obtained through LocaleHelper.onAttach in onCreate. Every user-facing string
         * here is read from it, while the DEVELOPER_MODE flag and the category id are read from
         * getResources() instead.
         */
        private Resources resources;
        /**
         * Gallery adapter. It is created empty in onCreate and refilled by loadAllImagesToGalery
         * on every onStart.
         */
        private PaginationAdapter mSectionsPagerAdapter;
        /**
         * Route being shown. It stays null when the intent has no extras or no parcelable under
         * the expected key; while it is null, the gallery load and downloadFile do nothing.
         */
        private PostItem currentPost = null;
        /**
         * Shared connectivity receiver. getNetworkReceiver creates it lazily if it is still null.
         */
        private NetworkReceiver mReceiver = null;
        /**
         * Connectivity-change broadcasts only; used each time the receiver is registered in
         * onResume.
         */
        private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The layout must be inflated before any of the findViewById lookups below, or
                // they all return null.
                setContentView(R.layout.activity_detail_routes);

                // Attach resources with the base context
                resources = LocaleHelper.onAttach(getBaseContext()).getResources();

                // The toolbar becomes the support action bar so that getSupportActionBar below can
                // clear its title.
                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);

                // Orientation of the view
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // When user changes the connection, make the specified actions
                mReceiver = new NetworkReceiver(this);

                // The back button is optional in the layout, so a missing view just leaves no
                // handler.
                ImageButton imageButtonBackActivity = findViewById(R.id.ImageButtonBackActivity);
                if (imageButtonBackActivity != null){
                        imageButtonBackActivity.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        closeCurrentActivity();
                                }
                        });
                }

                if (getSupportActionBar() != null){
                        // Hide the title of the action bar
                        getSupportActionBar().setTitle("");
                }

                TextView titleRouteTextView = findViewById(R.id.titleRouteTextView);
                TextView descriptionRouteTextView = findViewById(R.id.descriptionRoute);

                // Recovery de data post from other activity
                Bundle bun = getIntent().getExtras();
                if (bun != null) {
                        // The post is read from the extra named routeShowDetail. Any other key
                        // leaves currentPost null, and the title and description then keep their
                        // layout text.
                        currentPost = bun.getParcelable("routeShowDetail");

                        if (currentPost != null){
                                // Show title content
                                if (titleRouteTextView != null && currentPost != null){
                                        titleRouteTextView.setText(currentPost.getTitle());
                                }

                                // Show the html content as description
                                if (descriptionRouteTextView != null && currentPost != null){
                                        // The post content is HTML, so it is converted to a
                                        // Spanned through fromHtml and its tags are rendered
                                        // rather than shown as text.
                                        descriptionRouteTextView.setText(fromHtml(currentPost.getContent()));
                                }
                        }
                }

                // Pager Adapter recovery
                mSectionsPagerAdapter = new PaginationAdapter(getSupportFragmentManager());
                // The pager is bound to the adapter created just above; the adapter has no images
                // until onStart calls loadAllImagesToGalery.
                ViewPager mViewPager = findViewById(R.id.containerScroll);
                if (mViewPager != null){
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                }

                // Tapping the button attempts an insert. addFavourite turns a failed insert into a
                // prompt to remove the route instead.
                FloatingActionButton fab = findViewById(R.id.fab);
                fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                // Insert route in favourites
                                addFavourite();
                        }
                });
        }

        @Override
        public void onStart() {
                // onStart runs on first display and on every return from the background, so the
                // gallery is rebuilt each time. Failures are only logged, and only when
                // DEVELOPER_MODE is true.
                super.onStart();

                try {
                        // Load the images of the route galery
                        loadAllImagesToGalery();
                } catch (Exception e){
                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG) + " (onStart): ", e.getMessage());
                        }
                }
        }

        @Override
        protected void onResume() {
                super.onResume();

                // Register BroadcastReceiver to track connection changes.
                registerReceiver(mReceiver, mIntentFilter);
                // Right after registration on each resume, the receiver is asked to refresh its
                // connection type.
                mReceiver.updateConnectionType();
        }

        @Override
        protected void onPause() {
                super.onPause();

                // This pairs with the registration in onResume; onPause always follows an
                // onResume, so the receiver is registered here.
                if (mReceiver != null){
                        unregisterReceiver(mReceiver);
                }
        }

        private void closeCurrentActivity(){
                // Close current activity
                finish();
        }

        /**
         * Rebuilds the gallery: it asks Functions for the posts related to this post's id,
         * filtered by the attachment and gallery-image type strings, and hands the map's values to
         * the adapter as a list. Any exception is swallowed and logged under the onItemClick
         * label.
         */
        public void loadAllImagesToGalery(){
                try {
                        if (currentPost != null){
                                final Functions functions = new Functions(this, mReceiver);
                                // Clearing first keeps images from an earlier onStart from being
                                // added twice. If the fetch on the next line throws, the gallery
                                // is left empty.
                                mSectionsPagerAdapter.clearAllObjects();
                                mSectionsPagerAdapter.setArrayObject(new ArrayList<>(functions.getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT), resources.getString(R.string.TYPEIMAGEGALERY), currentPost.getIdItem()).values()));
                        }
                } catch (Exception e) {
                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", e.getMessage());
                        }
                }
        }

        /**
         * Returns the shared receiver, creating one for this activity if none exists yet.
         */
        public NetworkReceiver getNetworkReceiver() {
                if (mReceiver == null) {
                        mReceiver = new NetworkReceiver(this);
                }

                return mReceiver;
        }

        /**
         * Adds the route to the favourites of the category given by IDROUTESCAT. Any exception in
         * the try block, including a false from the insert or a failure in the analytics call
         * after a good insert, is taken to mean the route is already a favourite. In that case the
         * user is asked whether to remove it.
         */
        public void addFavourite(){
                final Functions functions = new Functions(this, mReceiver);
                boolean isFavorite = false;
                try {
                        // A false result is turned into an exception so that both failure kinds
                        // reach the single catch below.
                        if (!functions.addPostFavorite(currentPost.getIdItem(), getResources().getInteger(R.integer.IDROUTESCAT))){
                                throw new Exception("Failed to insert in table app_favoritos");
                        }

                        functions.sendActionAnalytics("ui_action", "AddFavRoute", currentPost.getTitle(), null);
                } catch (Exception e) {
                        // Here true means the insert did not go through, so the removal prompt is
                        // shown.
                        isFavorite = true;
                } finally {
                        // Because this sits in finally, each call ends with exactly one of the two
                        // dialogs: a success notice or the removal prompt.
                        if (!isFavorite){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DetailRoutesActivity.this);
                                alertDialog.setMessage(resources.getString(R.string.lang_insert_ok));
                                alertDialog.setNegativeButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                        }
                                });

                                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialog.show();
                        } else {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(DetailRoutesActivity.this);
                                alertDialog.setMessage(resources.getString(R.string.lang_delete_favourite));
                                // Pressing yes
                                alertDialog.setPositiveButton(R.string.lang_yes,new DialogInterface.OnClickListener() {
                                        // Confirming removes the favourite, then runs the three
                                        // notification steps in this order, and only then records
                                        // the analytics event.
                                        public void onClick(DialogInterface dialog,int which) {

                                                // Delete favorite post
                                                functions.delPostFavorite(currentPost.getIdItem(), getResources().getInteger(R.integer.IDROUTESCAT));
                                                functions.addDeletingNotif(currentPost.getIdItem());
                                                functions.setPendingFutureNotificationServer();
                                                functions.deletePendingNotificationServer();

                                                functions.sendActionAnalytics("ui_action", "RemoveFavRoute", currentPost.getTitle(), null);
                                                dialog.cancel();
                                        }
                                });

                                // Pressing no
                                alertDialog.setNegativeButton(R.string.lang_no_updates, new DialogInterface.OnClickListener() {
                                        // The negative button only closes the dialog and leaves
                                        // the favourite in place.
                                        public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                        }
                                });

                                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialog.show();
                        }
                }
        }

        /**
         *
         * Download .gpx of the route
         *
         */
        private void downloadFile() {
                // Reached only from downloadGPX after write permission is granted, either directly
                // or through onRequestPermissionsResult. It does nothing when no route is shown.
                if (currentPost != null){
                        final ProgressDialog pDialog = new ProgressDialog(this);
                        final Functions functions = new Functions(this, mReceiver);

                        // The file URL is stored in the post's metadata under _downloadable_files.
                        // If the post has no such key, the method returns without showing any
                        // message.
                        HashMap<String, String> metasAppPost = functions.getAllMetasAppFromPost(currentPost.getIdItem());
                        String descargarGPX = "_downloadable_files";

                        if (metasAppPost.containsKey(descargarGPX)){
                                final String file = metasAppPost.get(descargarGPX);
                                try {
                                        // A null value or one that containValidURL rejects goes to
                                        // the outer catch, which shows the connection-error toast.
                                        if (file == null || ! functions.containValidURL(file)) {
                                                throw new Exception("ERROR URL RECEIVED");
                                        }

                                        functions.sendActionAnalytics("ui_action", "DownloadRoute", currentPost.getTitle(), null);

                                        // The spinner cannot be cancelled by the user, so every
                                        // exit path below dismisses it explicitly.
                                        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        pDialog.setMessage(resources.getString(R.string.lang_loading));
                                        pDialog.setCancelable(false);
                                        pDialog.show();

                                        // The file name is the text after the last slash:
                                        // "a/b/track.gpx" gives "track.gpx". With no slash,
                                        // lastIndexOf returns -1, so the start index is 0 and the
                                        // whole string is used.
                                        final String fileName = file.substring(file.lastIndexOf('/') + 1, file.length());
                                        // Check if file exist in local directory
                                        if (functions.fileExits(functions.getPathDownloadDevice(), fileName)){

                                                if (pDialog != null && pDialog.isShowing()){
                                                        pDialog.dismiss();
                                                }

                                                // Show message file downloaded exits and saved in dispositive
                                                Toast.makeText(DetailRoutesActivity.this, resources.getString(R.string.lang_file_in_download_folder), Toast.LENGTH_SHORT).show();
                                        } else {
                                                // The URL is built before the connection check, so a
                                                // malformed string throws MalformedURLException into
                                                // the outer catch.
                                                final URL url = new URL(file);

                                                // Without a connection the method throws; the outer
                                                // catch then dismisses the spinner and shows the
                                                // toast.
                                                if (mReceiver.haveConnection()){
                                                        // The download runs off the main thread through
                                                        // AsyncTask.execute. Dialogs and toasts cannot be
                                                        // touched from that thread, hence the Handler posts
                                                        // below.
                                                        AsyncTask.execute(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                        try {
                                                                                // A return value of 0 from downloadFile is treated
                                                                                // as a failed download.
                                                                                if (functions.downloadFile(url, functions.getPathDownloadDevice(), fileName) == 0) {
                                                                                        throw new Exception("ERROR DOWNLOAD FILE");
                                                                                } else {
                                                                                        // Check if file exist in local directory
                                                                                        if (functions.fileExits(functions.getPathDownloadDevice(), fileName)){
                                                                                                // Posts the success UI to the main looper. The
                                                                                                // success toast appears only if the file is found on
                                                                                                // disk after the download.
                                                                                                new Handler(getMainLooper()).post(new Runnable() {

                                                                                                        @Override
                                                                                                        public void run() {
                                                                                                                if (pDialog != null && pDialog.isShowing()){
                                                                                                                        pDialog.dismiss();
                                                                                                                }

                                                                                                                // Show message file downloaded exits and saved in dispositive
                                                                                                                Toast.makeText(getBaseContext(), resources.getString(R.string.lang_file_in_download_folder), Toast.LENGTH_SHORT).show();
                                                                                                        }
                                                                                                });
                                                                                        }
                                                                                }
                                                                        } catch (Exception e) {
                                                                                // A failure on the background thread is also
                                                                                // reported on the main looper. It shows the same
                                                                                // connection-error toast that the outer catch uses.
                                                                                new Handler(getMainLooper()).post(new Runnable() {

                                                                                        @Override
                                                                                        public void run() {
                                                                                                if (pDialog != null && pDialog.isShowing()){
                                                                                                        pDialog.dismiss();
                                                                                                }

                                                                                                Toast.makeText(getBaseContext(), resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                });

                                                                                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                                                        Log.e(resources.getString(R.string.TAG), "(downloadGPX): " + e.getMessage());
                                                                                }
                                                                        }
                                                                }
                                                        });
                                                } else {
                                                        // The localized error text becomes the exception
                                                        // message, so it is what the outer catch logs.
                                                        throw new Exception(resources.getString(R.string.lang_error_conection));
                                                }
                                        }
                                } catch (Exception e) {
                                        // Handles every failure that happens before the background
                                        // task starts, including an invalid URL, no connection and
                                        // a malformed URL.
                                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                Log.e(resources.getString(R.string.TAG), "(downloadGPX): " + e.getMessage());
                                        }

                                        if (pDialog != null && pDialog.isShowing()){
                                                pDialog.dismiss();
                                        }
                                        Toast.makeText(getBaseContext(), resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                }
                        }
                }
        }

        /**
         *
         * Check permissions for external storage
         *
         */
        public void downloadGPX(View view) {
                // Only WRITE_EXTERNAL_STORAGE is checked. When it is missing, both write and read
                // are requested together.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                        // Should we show an explanation? After a refusal the refusal message is
                        // shown again, and the permission is asked for either way.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // When the user has refused before, the refusal message is shown,
                                // and the permission is then requested again anyway.
                                Toast.makeText(getBaseContext(), resources.getString(R.string.lang_dont_saved), Toast.LENGTH_SHORT).show();
                        }
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE);
                } else {
                        downloadFile();
                }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
                // Only this activity's storage request code is handled; results for any other code
                // are ignored.
                switch (requestCode) {
                        case REQUEST_EXTERNAL_STORAGE: {
                                // If request is cancelled, the result arrays are empty.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                        // Only the first grant result is checked; it belongs to
                                        // WRITE_EXTERNAL_STORAGE, the first entry of the request
                                        // array. An empty array, which means the request was
                                        // cancelled, takes the refusal path.
                                        downloadFile();
                                } else {
                                        // User refused to grant permission.
                                        Toast.makeText(getBaseContext(), resources.getString(R.string.lang_dont_saved), Toast.LENGTH_SHORT).show();
                                }

                                return;
                        }
                }
        }

        /**
         * Uses the single-argument Html.fromHtml, which is deprecated, so the deprecation warning
         * is suppressed here.
         */
        @SuppressWarnings("deprecation")
        private static Spanned fromHtml(String html) {
                return Html.fromHtml(html);
        }
}
