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

import com.google.analytics.tracking.android.EasyTracker;
import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.RoutesListViewAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadPostServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface that displays the routes. This interface is composed by
 * a listview, which will include each of the available routes.
 */
public class RoutesActivity extends AppCompatActivity {


    //////////////////////////Global variables/////////////////////////
    //NetworkReceiver is a broadcast receiver to check the network status.
    private NetworkReceiver mReceiver = null;

    //Create an intent with a filter to know when the internet connection status change.
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    //Adapter of the listView
    private RoutesListViewAdapter adapterListViewRoutes = null;

    //Resources
    private Resources resources;

    /**
     * Set only by the first back key-down and cleared by a long press, so the key-up can tell a
     * short back press (go to the menu) from a long one (exit dialog).
     */
    private boolean shortPress = false;

    /**
     * Method of initialization of the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass must be created before the layout is set and any view is looked up.
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout. Without it, each lookup returns null
        // and its null check silently skips the listener.
        setContentView(R.layout.activity_routes);

        //////////////////////////Get the Langset////////////////////////////
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();

        //////////////////Check network status//////////////////////////
        //Class to check the network status.
        mReceiver = new NetworkReceiver(this);

        ////////////////Action bar toolbar//////////////////////////
        //Get the Toolbar to replace action bar.
        Toolbar toolbar = findViewById(R.id.toolbar);

        //Set this toolbar to act as the action bar for this Activity window.
        setSupportActionBar(toolbar);

        //Set the toolbar as support action bar
        setSupportActionBar(toolbar);

        //Get the support action bar
        if (getSupportActionBar() != null)
            //Hide the title so we can show the custom toolbar's title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);


        //Set the desired orientation of the interface
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        //Get the textView which shows when the list is empty.
        TextView emptyTextView = findViewById(R.id.emptyRoutes);

        //listview adapter
        adapterListViewRoutes = new RoutesListViewAdapter(this, mReceiver);

        //Get the listView to show a list of the routes.
        ListView listView = findViewById(R.id.routesListView);

        //Check if listView is null
        if (listView != null) {
            //Assign adapter
            listView.setAdapter(adapterListViewRoutes);

            //If the listView is empty shows the emptyTextView
            listView.setEmptyView(emptyTextView);

            //Define the listView behavior for onItemClick
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                /**
                 * Method that handles the behavior of the listView when a element is clicked.
                 * Go to detail route.
                 *
                 * @param parent   adapter of the listView
                 * @param view     view of the listView
                 * @param position position of the element in the listView
                 * @param id       id of the element in the listView
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    //Go detail route
                    goToDetailRoute(adapterListViewRoutes.getPostItem(position));
                }
            });
        }

        //Get imageButtonBack
        ImageButton imageButtonBack = findViewById(R.id.ImageButtonBack);

        //Check if imageButtonBack is null
        if (imageButtonBack != null) {

            //Set Listener
            imageButtonBack.setOnClickListener(new View.OnClickListener() {

                /**
                 * Method that handles the difference behavior when the top button is clicked.
                 * Go to menu
                 *
                 * @param v imageButtonBack
                 */
                @Override
                public void onClick(View v) {
                    //Go to menu
                    goToActivity(MainMenuActivity.class);
                }
            });
        }

        //Get imageButtonFavourites
        ImageButton imageButtonFavourites = findViewById(R.id
                .ImageButtonFavouritesRoutes);

        //Check if imageButtonFavourites is null
        if (imageButtonFavourites != null) {

            //Set Listener
            imageButtonFavourites.setOnClickListener(new View.OnClickListener() {

                /**
                 * Method that handles the difference behavior when the top button is clicked.
                 * Show the user's favorites routes.
                 *
                 * @param v Imagebutton favourites
                 */
                @Override
                public void onClick(View v) {
                    //Go to favourites routes
                    goToActivity(FavouriteRoutesActivity.class);
                }
            });
        }

        //Get the Routes
        getRoutes();
    }

    /**
     * The onStart method is used to activate the google analytics for this activity
     */
    @Override
    public void onStart() {
        // The superclass call comes first. The analytics start is wrapped so that a tracker
        // failure never stops the screen from opening.
        super.onStart();
        try {
            //Get an Analytics tracker to report app starts and uncaught exceptions etc.
            EasyTracker.getInstance(this).activityStart(this);
        } catch (Exception e) {
            // resources is set in onCreate, which always runs before onStart. The error is logged
            // only in developer mode and is otherwise swallowed.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) +
                        " (onStart): ", e.getMessage());
        }
    }

    /**
     * Stop the google analytics for this activity
     */
    @Override
    public void onStop() {
        // Ends the analytics session begun in onStart. Unlike onStart, a failure here is not
        // caught.
        super.onStop();
        //Stop the analytics tracking
        EasyTracker.getInstance(this).activityStop(this);
    }



    /**
     * Method that contains the tasks to be performed when the activity is active.
     */
    @Override
    public void onResume() {
        // Registered here and unregistered in onPause, so the receiver listens only while the
        // screen is in the foreground. Broadcasts sent while paused are missed, so the connection
        // type is updated again after registering.
        super.onResume();
        //Registering BroadcastReceiver
        registerReceiver(mReceiver, mIntentFilter);

        //NetworkReceiver (update conneciton type and check online)
        mReceiver.updateConnectionType();

        // Use the functions class.
        Functions functions = new Functions(this);

        // Set the screen name for analytics.
        functions.setScreenNameAnalytics("Routes");
    }

    /**
     * Background tasks when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // would throw, and onPause always follows onResume.
        super.onPause();
        //Unregister the receiver
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }


    /**
     * Method that handles the behaviour when a long key press occurs (show the exit alert).
     *
     * @param keyCode You can use the key code to see which button was pressed.
     * @param event   Event when is long time.
     * @return Start the default behavior or our own.
     */
    @Override
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {

        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing the flag makes the following key-up do nothing, so a long press never also
            // returns to the menu.
            shortPress = false;
            checkExit();
            // Consuming the long press keeps the system from handling it as well.
            return true;
        }
        // Keys other than back keep their default handling.
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Method that handles the behaviour when a key press occurs (start tracking the back key).
     *
     * @param keyCode You can use the key code to see which button was pressed.
     * @param event   Event when is short time.
     * @return Start the default behavior or our own.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Without tracking, the system never calls onKeyLongPress for this key.
            event.startTracking();
            // Auto-repeat key-downs while the key is held have a repeat count above zero, so only
            // the first key-down arms the short press.
            if (event.getRepeatCount() == 0)
                shortPress = true;
            // Consuming the key-down keeps the default back handling from starting.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method that handles the behaviour when a key press occurs (go to menu activity).
     *
     * @param keyCode You can use the key code to see which button was pressed.
     * @param event   Short press in the back button
     * @return Start the default behavior or our own.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // True only if no long press happened since the key went down. In that case back goes
            // to the menu, which also finishes this activity.
            if (shortPress) {
                //Get back to the menu(go to menu activity)
                goToActivity(MainMenuActivity.class);
            }

            // Reset on every back key-up so the next press starts clean.
            shortPress = false;
            // Always consumed, so the system back action never runs on this screen.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Method that shows the routes.
     * If there are internet connection, it gets the routes from the server,
     * if not then, it gets the app resources. Afterwards, it adds the items in the listView
     */
    private void getRoutes() {

        // Any failure while starting the load is caught, and the list then shows no_categories
        // instead of the loading text.
        try {
            //Set the empty message in the listview.
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            //Check if there is internet.
            if (mReceiver.haveConnection()) {
                // get the post from the web
                Functions functions = new Functions(this, mReceiver);

                //Load routes from internet
                new LoadPostServerSincron(this, mReceiver, getResources()
                        .getInteger(R.integer.IDROUTESCAT), functions.getActLanguaje())
                        .execute();
            } else {
                //No internet, take the post from the resources.
                loadAllPostsOfCategoriesApp(getResources()
                        .getInteger(R.integer.IDROUTESCAT));
            }
        } catch (Exception e) {
            // Logged only in developer mode; the user sees only the message below.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): " + e.getMessage());
            // Replaces the loading text so it does not stay on screen after a failure.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        }
    }

    /**
     * Method that get all the posts of a category stored in the app. The method add
     * the result to the listview.
     *
     * @param idCategory Number of category.
     */
    public void loadAllPostsOfCategoriesApp(int idCategory) {
        // The adapter is cleared first, so repeated calls replace the items. The finally block
        // refreshes the list in every outcome, so a cleared list is redrawn even when no post was
        // added and the no_categories message shows.
        try {
            // get the posts stored in the app
            Functions functions = new Functions(this, mReceiver);

            //Check if the adapter exists
            if (adapterListViewRoutes == null) {
                //Exception
                throw new Exception(resources.getString(R.string.no_categories));
            }

            //Delete all the items.
            adapterListViewRoutes.clearAllObjects();

            //Array list with all routes posts
            ArrayList<PostItem> arrayListPots = functions
                    .getAllPotsAppFromType(idCategory, resources.getString(R.string.TYPEPRODUCT));

            //Routes gallery posts.
            HashMap<Integer,
                    HashMap<Integer, PostItem>> mapPostsCustomFields = functions
                    .getAllPotsRelatedFromMetaKeyAppFromType(resources
                                    .getString(R.string.TYPEATTACHMENT),
                            resources.getString(R.string.TYPETHUMBNAIL));

            //Category names
            HashMap mapTermTaxonomies = functions.getAllTermTaxonomies();

            //Check if the routes post are available.
            if (arrayListPots == null || arrayListPots.size() == 0) {
                //Exception
                throw new Exception(resources.getString(R.string.no_categories));
            }

            //For all the routes
            for (PostItem pot : arrayListPots) {
                //Create and auxiliary map
                HashMap<String, Object> map = new HashMap<>();


                //Add the route post.
                map.put(resources.getString(R.string.TYPEPRODUCT), pot);

                //Check if the route include custom fields
                if (mapPostsCustomFields.containsKey(pot.getIdItem())) {
                    //Get the post picture.
                    HashMap<Integer, PostItem> mapPostCustomFields = mapPostsCustomFields.get(
                            pot.getIdItem());

                    //Check if the custom field post is available.
                    if (mapPostCustomFields != null) {
                        //Add the route post picture.
                        map.put(resources.getString(R.string.TYPEATTACHMENT), mapPostCustomFields);
                    }
                }


                //Check if there are categories names available
                if (mapTermTaxonomies != null && mapTermTaxonomies.containsKey(pot.getIdItem())) {
                    //Add the category names
                    map.put(resources.getString(R.string.TYPETERMTAXONOMY),
                            mapTermTaxonomies.get(pot.getIdItem()));
                }

                // One map per route, in the order returned. The post is always under TYPEPRODUCT.
                // TYPEATTACHMENT is added only when the route has a non-null picture map, and
                // TYPETERMTAXONOMY only when the taxonomy map exists and holds the route's id, so
                // readers must allow both keys to be missing. A null picture map makes containsKey
                // throw, and the load falls into the catch.
                adapterListViewRoutes.setObject(map);
            }
        } catch (Exception ex) {
            // Logged only in developer mode. Routes added before the failure stay in the adapter
            // and are still shown by the refresh in the finally block.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) +
                        " (onItemClick): ", ex.getMessage());
            // Visible only while the list is empty, because it goes into the list's empty view.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        } finally {
            //Check if adapter exists
            if (adapterListViewRoutes != null) {
                //Update view
                adapterListViewRoutes.notifyDataSetChanged();
            }
        }
    }

    /**
     * Method that open a new intent(specific activity) and finish this activity
     *
     * @param activity The activity to be opened
     */
    private void goToActivity(Class activity) {
        //Open new intent
        Intent intent = new Intent(getBaseContext(), activity);

        //Start the activity
        startActivity(intent);

        //Finish this activity
        finish();

        //Set override transition.
        overridePendingTransition(0, 0);
    }

    /**
     * The function goToDetailRoute lets the activity show the intent from
     * DetailRoutesActivity
     *
     * @param postItem PostItem
     */
    private void goToDetailRoute(PostItem postItem) {

        //New intent to show the detail route
        Intent intentDetailRoute = new Intent(getApplicationContext(), DetailRoutesActivity.class);

        //Add the postItem object to the intent
        intentDetailRoute.putExtra("routeShowDetail", postItem);

        // This screen is not finished, so back from the detail returns here. The PostItem travels
        // as an intent extra, so it must be Serializable or Parcelable.
        startActivity(intentDetailRoute);
    }

    /**
     * This method lets the user to exit the app if the response is yes
     */
    private void checkExit() {
        //Default alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RoutesActivity.this);

        //Set the methods of the alert
        alertDialogBuilder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        // Yes calls finish() on this activity alone.
        alertDialogBuilder.setIcon(R.drawable.ic_exit);
        alertDialogBuilder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        // A null listener makes No just close the dialog and keep the screen open.
        alertDialogBuilder.setNegativeButton(resources.getString(R.string.lang_no), null);

        //Set the accept action of the alert
        alertDialogBuilder.setPositiveButton(resources.getString(R.string.lang_yes),
                new DialogInterface.OnClickListener() {
                    /**
                     * Method that handles the behavior of the alert dialog when
                     * the accept option is selected. The method finishes the activity
                     *
                     * @param dialog alertDialog builder
                     * @param which position of element selected
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //finish activity
                        finish();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        //Show the dialog
        alertDialog.show();
    }

    /**
     * Method to show a specific message when the list is empty
     *
     * @param message Message to show by the text field
     */
    private void setEmptyMessageListView(final String message) {
        //Show the message on the UI thread
        runOnUiThread(new Runnable() {

            // runOnUiThread runs this at once on the UI thread and posts it otherwise, so the
            // method is callable from any thread. The update is skipped if the view is absent.
            @Override
            public void run() {

                //Get the text view
                TextView emptyTextView = findViewById(R.id.emptyRoutes);

                //Check if is not null
                if (emptyTextView != null) {

                    //Show message
                    emptyTextView.setText(message);
                }
            }
        });
    }
}
