/*
 * Shows one point of interest passed under "pointsInterestShowDetail": its title, its HTML
 * content, a ViewPager gallery of related image attachments, a map button and a favourite button.
 * onStart fills the gallery from a Functions lookup by the post's id item, so it is rebuilt each
 * time the activity becomes visible. The connectivity receiver is registered in onResume and
 * unregistered in onPause, and it is checked before the map activity opens. addFavourite first
 * tries an insert; if the insert returns false or throws, it asks the user whether to remove the
 * favourite instead.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;

/**
 * Activity to detail one point of interest
 */

public class DetailPointsInterestActivity extends AppCompatActivity {

    /**
     * Created in onCreate, which runs before onStart, so loadAllImagesToGalery can rely on it
     * being non-null.
     */
    private PaginationAdapter mSectionsPagerAdapter;
    private Resources resources;

    /**
     * Stays null when the extras or the key are missing. In that case the map listener is not
     * attached and the gallery load is skipped.
     */
    private PostItem currentPost = null;
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_points_interest);

        Context context = LocaleHelper.onAttach(getBaseContext());
        resources = context.getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // this will keep this activity in portrait orientation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // Created before any click can call goToMapActivity or addFavourite, since both use it.
        mReceiver = new NetworkReceiver(this);

        ImageButton backButton = findViewById(R.id.ImageButtonBackActivity);
        if ( backButton != null ) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    closeCurrentActivity();
                }
            });
        }

        // Blanks the toolbar title so that only titleNewsTextView shows the post title.
        if (getSupportActionBar() != null) { getSupportActionBar().setTitle(""); } // below it will refresh the text properly
        TextView titleTextView = findViewById(R.id.titleNewsTextView);
        TextView descriptionTextView = findViewById(R.id.descriptionNews);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            currentPost = extras.getParcelable("pointsInterestShowDetail");
            // Each view is filled only when both the view and the post exist.
            if (titleTextView != null && currentPost != null) {titleTextView.setText(currentPost.getTitle());}
            if (descriptionTextView != null && currentPost != null) {descriptionTextView.setText(fromHtml(currentPost.getContent()));}
        }

        // Create the adapter that will return a fragment for each of the primary sections of the activity.
        mSectionsPagerAdapter = new PaginationAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.containerScroll);
        // Pages come from mSectionsPagerAdapter, which starts empty and is filled in onStart.
        if (mViewPager != null) {mViewPager.setAdapter(mSectionsPagerAdapter);}

        final FloatingActionButton mapsButton = findViewById(R.id.maps);
        // The map listener is attached only when a post exists, because goToMapActivity passes
        // currentPost.
        if (mapsButton != null && currentPost != null) {
            mapsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMapActivity();
                }
            });
        }

        FloatingActionButton addButton = findViewById(R.id.fab);
        // The click calls addFavourite, which chooses between the insert message and the delete
        // prompt.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFavourite();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Any exception from the gallery load is logged in developer mode and not rethrown, so
            // start-up carries on.
            loadAllImagesToGalery();
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG)+" (onStart): ", e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) { unregisterReceiver(mReceiver); }
    }

    /**
     * This function will close the current activity
     */
    private void closeCurrentActivity() {
        finish();
    }

    /**
     * This function will load all images to galery
     */
    public void loadAllImagesToGalery() {
        try {

            if (currentPost != null) {
                final Functions functions = new Functions(this, mReceiver);

                // Clearing first keeps repeated onStart calls from stacking duplicate pages.
                mSectionsPagerAdapter.clearAllObjects();
                // The type and meta-key strings pick the image-gallery attachments linked to this
                // post's id item. The values of the returned map become the pages, in that map's
                // iteration order.
                mSectionsPagerAdapter.setArrayObject(new ArrayList<>(functions.getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT), resources.getString(R.string.TYPEIMAGEGALERY),currentPost.getIdItem()).values()));
            }

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG)+ " (onItemClick): ", e.getMessage());
            }
        }
    }

    /**
     * Returns the shared receiver and creates one if none exists yet, so callers never get null.
     */
    public NetworkReceiver getNetworkReceiver() {
        if(this.mReceiver == null) {this.mReceiver = new NetworkReceiver(this);}
        return this.mReceiver;
    }

    public void addFavourite() {
        // Declared final so the Yes listener of the delete dialog can use the same instance.
        final Functions functions = new Functions(this, this.mReceiver);
        String msg = resources.getString(R.string.lang_insert_ok);
        // set when the post is already a favourite and the user is asked to remove it
        boolean confirmDelete = false;

        try {
            // A false return is turned into an exception, so a failed insert and a thrown error
            // both reach the catch.
            if (!functions.addPostFavorite(currentPost.getIdItem(), getResources().getInteger(R.integer.IDPOINTSINTERESTCAT))) { // insert it in table app_favourite
                throw new Exception("Failed to insert in table app_favoritos");
            } else {
                // Track the action in analytics
                functions.sendActionAnalytics("ui_action", "AddFavPointInterest", currentPost.getTitle(), null);
            }
        } catch (Exception e) {
            // The catch switches the message to the delete question and marks the confirm path.
            msg = resources.getString(R.string.lang_delete_favourite);
            confirmDelete = true;
        } finally {

            // Runs only after a successful insert and shows a plain message with a single OK
            // button.
            if (!confirmDelete) {
                AlertDialog.Builder builderAdd = new AlertDialog.Builder(this);
                builderAdd.setMessage(msg);
                builderAdd.setNegativeButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builderAdd.setIcon(android.R.drawable.ic_dialog_alert);
                builderAdd.show();
            }

        }

        // The delete prompt is built after the try block and is shown only when the insert path
        // failed.
        if (confirmDelete) {
            AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
            builderDelete.setMessage(msg);
            builderDelete.setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // On Yes these four calls run in order: remove the favourite, record the id
                    // for notification deletion, set the pending future server notification, then
                    // delete the pending server notification.
                    functions.delPostFavorite(currentPost.getIdItem(), getResources().getInteger(R.integer.IDPOINTSINTERESTCAT));
                    functions.addDeletingNotif(currentPost.getIdItem());
                    functions.setPendingFutureNotificationServer();
                    functions.deletePendingNotificationServer();

                    // Track the action in analytics
                    functions.sendActionAnalytics("ui_action", "RemoveFav", currentPost.getTitle(), null);
                    dialog.cancel();
                }
            });
            // The No button only closes the dialog, and the favourite stays.
            builderDelete.setNegativeButton(R.string.lang_no_updates, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builderDelete.setIcon(android.R.drawable.ic_dialog_alert);
            builderDelete.show();
        }

    }

    /**
     * Uses the one-argument Html.fromHtml, which is deprecated; the warning is suppressed here.
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    /**
     * This function will open the activity to show the trail point of interest on the map.
     */
    private void goToMapActivity() {

        /************** Testing if connectivity is available *****/
        if (mReceiver.haveConnection()) {

            // The map activity opens only when mReceiver reports a connection, and it receives the
            // post under "postShowDetail".
            Intent mapActivity = new Intent(getApplicationContext(), MapsActivity.class);
            mapActivity.putExtra("postShowDetail", currentPost);
            startActivity(mapActivity);

        } else {
            // When offline, a cancelable alert explains the connection error and the map is not
            // opened.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.lang_no_connection);
            alert.setMessage(R.string.lang_error_conection);
            alert.setCancelable(true);

            alert.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alert.create().show();
        }
    }

}
