/*
 * Shows the museum's content: a title, a description rendered from HTML, and a pager of gallery
 * images. onCreate sets up the toolbar, back button and pager adapter. Then getMuseum either
 * starts LoadPostServerSincron with the museum category id and the current language when
 * connected, or reads the stored posts directly through loadAllPostsOfCategoriesApp. That method
 * fills the text views and hands each post to loadAllImagesToGalery, which replaces the adapter's
 * items. Both the on-screen back button and a short back-key press leave for MainMenuActivity,
 * while a long press asks whether to exit the app.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadPostServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class DetailMuseumActivity extends AppCompatActivity {

    private Resources resources;
    private PaginationAdapter mSectionsPagerAdapter;

    //Manage network connection
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * Set on the first key-down of Back and cleared by a long press, so onKeyUp can tell a short
     * press from a long one.
     */
    private boolean shortPress = false;     //Tracks a short press of the back key

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_museum);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //
        Context ctx = LocaleHelper.onAttach(getBaseContext());
        // Strings and the log tag are read from this wrapped context's resources; the
        // DEVELOPER_MODE flag is read from getResources().
        resources = ctx.getResources();
        //Orientation preference
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        //Network connection manager
        mReceiver = new NetworkReceiver(this);
        //Control back
        ImageButton ImageButtonBackActivity = findViewById(R.id.ImageButtonBackActivity);
        if (ImageButtonBackActivity != null) {
            ImageButtonBackActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentActivity();
                }
            });
        }
        //Configure bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("");

        //Galery
        mSectionsPagerAdapter = new PaginationAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.containerScroll);
        // The adapter exists even when the pager view is missing, so loadAllImagesToGalery can
        // still fill it.
        if (mViewPager != null)
            mViewPager.setAdapter(mSectionsPagerAdapter);

        // Called after the adapter is created, since loading the posts writes into it.
        getMuseum();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register receiver
        registerReceiver(mReceiver, mIntentFilter);
        //
        mReceiver.updateConnectionType();

    }

    @Override
    protected void onPause() {
        super.onPause();
        //receiver deregistration
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Manage back key: a short press goes to the main menu, a long press asks to exit
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shortPress = false;
            checkExit();        //Check the user really want to exit the app
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // startTracking is needed for the system to call onKeyLongPress; key repeats after the
            // first down leave shortPress unchanged.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                shortPress = true;
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A quick tap: down sets shortPress and up goes to the main menu. A hold: down sets
            // it, the long press clears it and shows the exit dialog, and up then does nothing.
            if (shortPress) {
                goToActivity(MainMenuActivity.class);
            }
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Check exit of the app
     */
    private void checkExit() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        builder.setIcon(R.drawable.ic_exit);
        builder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        // No just closes the dialog; Yes finishes only this activity.
        builder.setNegativeButton(resources.getString(R.string.lang_no), null);
        builder.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();

    }

    /**
     * Change screen
     */
    private void goToActivity(Class cls) {
        Intent intent = new Intent(getBaseContext(), cls);
        startActivity(intent);
        finish();
        // finish() keeps this screen off the back stack, and the zero animations make the switch
        // immediate.
        overridePendingTransition(0, 0);
    }

    /** Load museum data
     *
     */
    private void getMuseum() {
        try {
            //Load from the server when connected, otherwise from local data
            if (mReceiver.haveConnection()) {
                Functions functions = new Functions(this, mReceiver);
                new LoadPostServerSincron(this, mReceiver
                        ,getResources().getInteger(R.integer.IDMUSEUMCAT),
                        functions.getActLanguaje()).execute();
            } else
                loadAllPostsOfCategoriesApp(getResources().getInteger(R.integer.IDMUSEUMCAT));
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): " + e.getMessage());
        }
    }

    /**
     * Load all the post for a category
     */
    public void loadAllPostsOfCategoriesApp(int idCategory) {
        try {
            Functions db = new Functions(this, mReceiver);
            TextView title = findViewById(R.id.titleMuseumTextView);
            TextView description = findViewById(R.id.descriptionMuseum);
            ArrayList<PostItem> posts = db.getAllPotsAppFromType(idCategory, resources.getString(R.string.TYPEPRODUCT));
            // A null or empty list becomes an exception so it is only logged, leaving the views as
            // they are.
            if (posts == null || posts.size() == 0) throw new Exception(resources.getString(R.string.no_categories));

            //Show the posts
            for (PostItem item : posts) {
                if (title != null)
                    title.setText(item.getTitle());
                if (description != null)
                    description.setText(DetailMuseumActivity.fromHtml(item.getContent()));
                //Load images for galery
                loadAllImagesToGalery(item);
            }

        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", e.getMessage());
        }
    }

    /**
     * Close activity
     */
    private void closeCurrentActivity() {
        goToActivity(MainMenuActivity.class);
    }

    /**
     * Load images to the galery
     */
    public void loadAllImagesToGalery(PostItem post) {
        try {
            if(post != null) {
                //Get images
                Functions db = new Functions(this, mReceiver);
                // Clearing first means the pager shows only this post's image attachments; the new
                // list follows the map's iteration order.
                mSectionsPagerAdapter.clearAllObjects();
                HashMap<Integer, PostItem> postAttach = db.getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT),
                        resources.getString(R.string.TYPEIMAGEGALERY),
                        post.getIdItem());
                mSectionsPagerAdapter.setArrayObject(new ArrayList<>(postAttach.values()));
            }
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", e.getMessage());
        }
    }

    public NetworkReceiver getNetworkReceiver(){
        // Creates the receiver if it is still null, so callers always get one back.
        if(mReceiver == null)
            mReceiver = new NetworkReceiver(this);
        return mReceiver;
    }

    /**
     * Method: convierte Html content to text
     */
    @SuppressWarnings("deprecation")
    private static Spanned fromHtml(String html){
        // The one-argument Html.fromHtml is deprecated on newer Android, hence the suppression; it
        // returns styled text for the TextView.
        return Html.fromHtml(html);
    }

}
