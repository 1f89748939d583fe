/*
 * Lists the contact entries, which are stored as posts of the category whose id is the
 * IDCONTACTCAT integer resource, and offers a way back to the main menu. onCreate sets up the
 * adapter and calls getContacts. getContacts either starts a server synchronization or reads the
 * stored posts directly. loadAllPostsOfCategoriesApp builds each row as a map of the post, its
 * thumbnails and its metas. The NetworkReceiver is shared with the adapter and the loader and is
 * registered only between onResume and onPause; a short Back press goes to the main menu and a
 * held one asks whether to exit.
 */
package com.calrito.viualcora.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.ContactListViewAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadPostServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List of the contacts: the posts of the contact group, each with its thumbnail and its phone,
 * e-mail and address metas. Online the group is synchronized with the server first.
 */
public class ContactActivity extends AppCompatActivity {

    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private ContactListViewAdapter adapterListViewContact = null;
    private Resources resources;
    /**
     * True only between the first Back down event and its key-up or a long press; a long press
     * clears it so the key-up does not navigate as well.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        // Strings come from these locale-bound resources so they follow the app's chosen language.
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();
        mReceiver = new NetworkReceiver(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The adapter also gets the receiver, and it must exist before getContacts fills it.
        adapterListViewContact = new ContactListViewAdapter(this, mReceiver);
        ListView listView = findViewById(R.id.contactListView);
        if (listView != null) {
            listView.setAdapter(adapterListViewContact);
            // The empty view shows the loading and no-results text while the adapter has no rows.
            listView.setEmptyView(findViewById(R.id.emptyContact));
        }

        ImageButton btnBack = findViewById(R.id.ImageButtonBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToActivity(MainMenuActivity.class);
                }
            });
        }

        // Called last, once the adapter and the empty view exist.
        getContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; updateConnectionType refreshes the state for any
        // changes missed while paused.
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

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shortPress = false;
            checkExit();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking lets a held Back key reach onKeyLongPress; only the first down event marks
            // a short press.
            event.startTracking();
            if (event.getRepeatCount() == 0)
                shortPress = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shortPress)
                goToActivity(MainMenuActivity.class);
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Online the contact group is synchronized and LoadPostServerSincron then calls
     * loadAllPostsOfCategoriesApp; offline the stored contacts are listed at once.
     */
    private void getContacts() {
        setEmptyMessageListView(resources.getString(R.string.lang_loading));
        // The same id selects the group for both the server sync and the local read.
        int idContactCat = getResources().getInteger(R.integer.IDCONTACTCAT);
        if (mReceiver.haveConnection()) {
            Functions functions = new Functions(this, mReceiver);
            // Runs asynchronously with the current language, so the list fills later.
            new LoadPostServerSincron(this, mReceiver, idContactCat, functions.getActLanguaje()).execute();
        } else {
            loadAllPostsOfCategoriesApp(idContactCat);
        }
    }

    /**
     * Lists the group's posts; each row holds the post (TYPEPRODUCT), its thumbnails
     * (TYPEATTACHMENT) when it has any, and its metas (TYPEPOSTMETA).
     */
    public void loadAllPostsOfCategoriesApp(int idCategory) {
        try {
            Functions functions = new Functions(this, mReceiver);
            // Cleared first so that a repeated load replaces rows instead of appending them.
            adapterListViewContact.clearAllObjects();
            // Only posts of the TYPEPRODUCT type in the given category become rows.
            ArrayList<PostItem> arrayListPots = functions
                    .getAllPotsAppFromType(idCategory, resources.getString(R.string.TYPEPRODUCT));
            // The thumbnails are fetched once for all posts, as a map keyed by post id holding an
            // inner map per post, not once per row.
            HashMap<Integer, HashMap<Integer, PostItem>> mapPostsCustomFields = functions
                    .getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT),
                            resources.getString(R.string.TYPETHUMBNAIL));
            for (PostItem pot : arrayListPots) {
                HashMap<String, Object> map = new HashMap<>();
                map.put(resources.getString(R.string.TYPEPRODUCT), pot);
                // A post without thumbnails gets no TYPEATTACHMENT entry, so that key is absent
                // from its row map.
                HashMap<Integer, PostItem> thumbnails = mapPostsCustomFields.get(pot.getIdItem());
                if (thumbnails != null)
                    map.put(resources.getString(R.string.TYPEATTACHMENT), thumbnails);
                // The metas are looked up separately for each post, one lookup per row.
                map.put(resources.getString(R.string.TYPEPOSTMETA), functions.getAllMetasAppFromPost(pot.getIdItem()));
                adapterListViewContact.setObject(map);
            }
        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(loadAllPostsOfCategoriesApp): " + ex.getMessage());
        } finally {
            // Runs whether or not loading failed, so the loading text is always replaced; the
            // message used here is the no-categories string.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
            adapterListViewContact.notifyDataSetChanged();
        }
    }

    private void checkExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        builder.setIcon(R.drawable.ic_exit);
        builder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        builder.setNegativeButton(resources.getString(R.string.lang_no), null);
        builder.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Replaces this screen with the target one and skips the transition animation.
     */
    private void goToActivity(Class aClass) {
        startActivity(new Intent(getBaseContext(), aClass));
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Does nothing if the layout has no such view.
     */
    private void setEmptyMessageListView(String message) {
        TextView emptyTextView = findViewById(R.id.emptyContact);
        if (emptyTextView != null)
            emptyTextView.setText(message);
    }
}
