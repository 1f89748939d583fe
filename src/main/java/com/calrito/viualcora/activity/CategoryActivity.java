/*
 * Shows the event categories in a list and lets the user move to the other sections. onCreate
 * builds the list adapter, wires the navigation buttons and calls getCategories. getCategories
 * either starts a server load or reads the stored categories at once, and the loaded list reaches
 * setCategoriesList, which refills the adapter and replaces the loading message. The
 * NetworkReceiver is shared by the adapter, the loaders and the map button, and is registered only
 * between onResume and onPause. A short Back press goes to the main menu, and a held one asks
 * whether to exit.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.CategoryListViewAdapter;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadCategoriesServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;

/**
 * List of the event categories. Online they come from the server (LoadCategoriesServerSincron),
 * offline from the app's database; a category opens its events in EventsOfCatActivity.
 */
public class CategoryActivity extends AppCompatActivity {

    /**
     * Created in onCreate and handed to the adapter and the loaders; its connection state decides
     * between server data and stored data.
     */
    private NetworkReceiver mReceiver = null;
    /**
     * Connectivity broadcasts are what the receiver gets while it is registered in onResume.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private CategoryListViewAdapter adapterListViewCategories = null;
    private Resources resources;
    /**
     * Set on the first down event of Back and cleared by a long press, so onKeyUp can tell a short
     * press from one that has already opened the exit dialog.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        // Strings are read from these locale-bound resources so the text follows the app's chosen
        // language; booleans and integers are still read through getResources().
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();
        mReceiver = new NetworkReceiver(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The adapter must exist before getCategories runs, because every load path writes into
        // it.
        adapterListViewCategories = new CategoryListViewAdapter(this, mReceiver);
        ListView listView = findViewById(R.id.categoryListView);
        if (listView != null) {
            listView.setAdapter(adapterListViewCategories);
            // The empty view shows only while the adapter has no rows, and that is how the loading
            // and no-categories messages reach the user.
            listView.setEmptyView(findViewById(R.id.emptyCategory));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intentEventsOfCat = new Intent(getApplicationContext(), EventsOfCatActivity.class);
                    // The clicked CategoryItem travels as an intent extra, so its type has to be
                    // one that putExtra accepts, Parcelable or Serializable.
                    intentEventsOfCat.putExtra("categoryShowEvents", adapterListViewCategories.getItem(position));
                    startActivity(intentEventsOfCat);
                }
            });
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
        ImageButton btnNextEvents = findViewById(R.id.ImageButtonNextEvents);
        if (btnNextEvents != null) {
            btnNextEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToActivity(EventsActivity.class);
                }
            });
        }
        ImageButton btnMapEvents = findViewById(R.id.ImageButtonMapEvents);
        if (btnMapEvents != null) {
            btnMapEvents.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map is only opened with a connection.
                    if (mReceiver.haveConnection()) {
                        goToActivity(MapEventsActivity.class);
                    } else {
                        // Without a connection a dismissible notice appears instead of navigation,
                        // and the user stays on this screen.
                        AlertDialog.Builder alertCheckConnection = new AlertDialog.Builder(CategoryActivity.this);
                        alertCheckConnection.setTitle(R.string.lang_no_connection);
                        alertCheckConnection.setMessage(R.string.lang_error_conection);
                        alertCheckConnection.setCancelable(true);
                        alertCheckConnection.setPositiveButton(R.string.lang_ok, null);
                        alertCheckConnection.show();
                    }
                }
            });
        }
        ImageButton btnFavourites = findViewById(R.id.ImageButtonFavouritesEvents);
        if (btnFavourites != null) {
            btnFavourites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToActivity(FavouriteActivity.class);
                }
            });
        }

        // Called last, after the adapter and the empty view are set up, because its first step
        // changes the empty message.
        getCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the two calls must stay paired;
        // updateConnectionType refreshes the state for any changes missed while paused.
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
            // startTracking is what lets the framework deliver onKeyLongPress for a held Back key.
            // Only the first down event (repeat count 0) marks a short press, and returning true
            // stops the default Back handling from finishing the activity.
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
            // A short press switches to the main menu instead of taking the default Back action.
            if (shortPress)
                goToActivity(MainMenuActivity.class);
            // Reset so the next press starts clean.
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Online the categories come from the server, which calls back setCategoriesList, or
     * loadCategoriesApp when it fails; offline they come from the app at once.
     */
    private void getCategories() {
        // The loading text stays until a load reaches setCategoriesList.
        setEmptyMessageListView(resources.getString(R.string.lang_loading));
        if (mReceiver.haveConnection()) {
            Functions functions = new Functions(this, mReceiver);
            // Runs asynchronously and passes the current language from Functions to the loader;
            // the list fills later.
            new LoadCategoriesServerSincron(this, mReceiver, functions.getActLanguaje()).execute();
        } else {
            loadCategoriesApp();
        }
    }

    public void loadCategoriesApp() {
        Functions functions = new Functions(this, mReceiver);
        // Reads the stored categories for the current language and sends them through the same
        // path as a server result.
        setCategoriesList(functions.getAllCategoriesApp(functions.getActLanguaje()));
    }

    /**
     * Replaces the adapter's rows with the given list. If filling fails, for example because a
     * null list fails in the loop, the error is logged only in developer mode and any rows added
     * so far stay. The finally block always sets the no-categories message and refreshes the list,
     * so the loading text never stays on screen.
     */
    public void setCategoriesList(ArrayList<CategoryItem> categories) {
        try {
            // Clearing first keeps a second load, such as the fallback after a failed server load,
            // from adding duplicate rows.
            adapterListViewCategories.clearAllCategories();
            for (CategoryItem category : categories) {
                adapterListViewCategories.addCategory(category);
            }
        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(setCategoriesList): " + ex.getMessage());
        } finally {
            setEmptyMessageListView(resources.getString(R.string.no_categories));
            adapterListViewCategories.notifyDataSetChanged();
        }
    }

    /**
     * Yes finishes this activity; No only closes the dialog.
     */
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
     * Starts the target screen and finishes this one, so these sections replace each other instead
     * of piling up on the back stack.
     */
    private void goToActivity(Class aClass) {
        startActivity(new Intent(getBaseContext(), aClass));
        finish();
        // Passing zero for both animations, right after startActivity and finish, makes the switch
        // happen without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Does nothing if the layout has no such view.
     */
    private void setEmptyMessageListView(String message) {
        TextView emptyTextView = findViewById(R.id.emptyCategory);
        if (emptyTextView != null)
            emptyTextView.setText(message);
    }
}
