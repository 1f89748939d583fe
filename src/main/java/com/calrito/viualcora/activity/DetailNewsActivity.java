/*
 * Shows one news item that arrives in the launching intent under "newsShowDetail", reloads it by
 * id through Functions, then fills a title, an HTML description and a background image. onCreate
 * wires a back button and a background button that opens GaleryActivity with the same item, then
 * calls loadCurrentNews. onResume registers the NetworkReceiver for connectivity broadcasts and
 * onPause unregisters it. The image comes from the app's file store when a file with the same name
 * exists; otherwise it is downloaded on a background thread and loaded on the main looper. A
 * placeholder drawable is shown on any failure.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;

/**
 * Activity to show details about a News
 */

public class DetailNewsActivity extends AppCompatActivity {

    /**
     * Read from the intent extras, then replaced by the reloaded copy in loadCurrentNews. The
     * gallery click reads it at click time, so it passes the reloaded item. If there are no extras
     * it stays null, getId throws, and the outer catch in loadCurrentNews only logs it, so no text
     * is filled.
     */
    private EventItem currentNews = null;
    /**
     * Taken from the context returned by LocaleHelper.onAttach and used for log tags and toast
     * text. The developer-mode flag is still read through the activity's own getResources().
     */
    private Resources resources;

    private NetworkReceiver mReceiver = null;
    /**
     * Matches the connectivity-change broadcast that keeps mReceiver's connection state current
     * while the activity is resumed.
     */
    private IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_news);

        Context context = LocaleHelper.onAttach(getBaseContext());
        resources = context.getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // this will keep this activity in portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Must exist before loadCurrentNews, because Functions is built with it and the download
        // path calls haveConnection on it.
        mReceiver = new NetworkReceiver(this);

        ImageButton backButton = findViewById(R.id.ImageButtonBackActivity);
        if ( backButton != null ) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    closeCurrentActivity();
                }
            });
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentNews = extras.getParcelable("newsShowDetail");
        }

        ImageButton backgroundButton = findViewById(R.id.backgroundImageButton);
        if (backgroundButton != null) {
            backgroundButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Intent galeryActivity = new Intent(getApplicationContext(), GaleryActivity.class);
                    // Sends the news under the key "eventShowDetail", not the "newsShowDetail" key
                    // this activity reads.
                    galeryActivity.putExtra("eventShowDetail", currentNews);
                    startActivity(galeryActivity);
                }
            });

        }
        // Runs last, after mReceiver and currentNews are set, since both are used inside.
        loadCurrentNews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the two calls stay paired.
        // updateConnectionType refreshes the state at once instead of waiting for the next
        // broadcast.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * This function will close the current activity
     */
    private void closeCurrentActivity() {
        finish();
    }

    /**
     * This function will load the current news
     */
    private void loadCurrentNews() {
        try {
            final Functions functions = new Functions(this, mReceiver);

            // The parcel copy can be stale, so the item is fetched again by id and replaces it.
            currentNews = functions.getNews(currentNews.getId()); // reload to be sure the params are updated
            final ImageButton backgroundImageButton = findViewById(R.id.backgroundImageButton);

            if ( backgroundImageButton != null ) {
                try {
                    if (currentNews.getImage() != null && functions.containValidURL(currentNews.getImage())) {

                        final String fileName = currentNews.getImage().substring(currentNews.getImage().lastIndexOf('/') + 1, currentNews.getImage().length());

                        // If file exists in device don't download it again
                        if (functions.fileExits(functions.getPathStoreFilesApp(), fileName)) { // if the image is downloaded load it from device
                            // Cached file found: it is loaded directly with no network use.
                            functions.loadImagePath(backgroundImageButton, functions.getPathStoreFilesApp(), fileName, false);
                        } else { // otherwise download it from the URL
                            /**
                             * Before to try download files should check containValidURLIMG and haveConnection
                             */
                            if (functions.containValidURLIMG(currentNews.getImage())) {
                                if (mReceiver.haveConnection()) {

                                    // A malformed URL throws here on the UI thread and lands in
                                    // the inner catch, which sets the placeholder.
                                    final URL url = new URL(currentNews.getImage()); // download the file
                                    // The download runs off the main thread, so every view change
                                    // inside it must be posted back to the main looper.
                                    AsyncTask.execute(new Runnable() {
                                        @Override public void run() {
                                            try {
                                                // trying to download the file and save into the device
                                                if (functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName) != 0) {
                                                    if (functions.fileExits(functions.getPathStoreFilesApp(), fileName)) {

                                                        // Posted to the main looper because the ImageButton
                                                        // may only be touched on the UI thread.
                                                        new Handler(getMainLooper()).post(new Runnable() {
                                                            @Override public void run() {
                                                                functions.loadImagePath(backgroundImageButton, functions.getPathStoreFilesApp(), fileName, false);
                                                            }
                                                        });

                                                    }
                                                } else {
                                                    throw new Exception("ERROR DOWNLOAD IMG");
                                                }

                                            } catch (final Exception downloadException) {
                                                // show the placeholder image instead
                                                new Handler(getMainLooper()).post(new Runnable() {
                                                    @Override public void run() {
                                                        // Placeholder shown when the download fails or its
                                                        // result is zero.
                                                        functions.loadImageResource(backgroundImageButton, R.drawable.ic_photo, false);
                                                    }
                                                });

                                                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                    Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + downloadException.getMessage());
                                                }
                                            }
                                        }
                                    });

                                } else {
                                    Toast.makeText(this, resources.getString(R.string.lang_error_conection), Toast.LENGTH_SHORT).show();
                                    // Throwing after the toast sends control to the inner catch,
                                    // so the placeholder is shown when offline.
                                    throw new Exception(resources.getString(R.string.lang_error_conection));
                                }
                            } else {
                                throw new Exception("ERROR NO VALID URL IMG");
                            }
                        }
                    } else {
                        // A null image or one rejected by containValidURL also ends in the
                        // placeholder.
                        throw new Exception("ERROR URL RECEIVED");
                    }

                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                        Log.e(resources.getString(R.string.TAG), "(loadCurrentPost - getView): " + e.getMessage());
                    }
                    // This catch runs on the UI thread, so the placeholder is set directly without
                    // a Handler.
                    functions.loadImageResource(backgroundImageButton, R.drawable.ic_photo, false);
                }

            }

            // The toolbar title is blanked so the news title appears only in titleNewsTextView.
            getSupportActionBar().setTitle(""); // below it will refresh the text properly
            TextView titleTextView = findViewById(R.id.titleNewsTextView);
            if (titleTextView != null) { titleTextView.setText(currentNews.getTitle()); }
            TextView descriptionTextView = findViewById(R.id.descriptionNews);
            // The description is HTML and is rendered as styled text through fromHtml.
            if (descriptionTextView != null) { descriptionTextView.setText(fromHtml(currentNews.getDescription())); }

        } catch (Exception e) {
            // Catches failures outside the image block, such as the reload by id. Those failures
            // are only logged, in developer mode.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent): " + e.getMessage());
            }
        }

    }

    /**
     * Uses the one-argument Html.fromHtml, which is deprecated; the warning is suppressed here.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

}
