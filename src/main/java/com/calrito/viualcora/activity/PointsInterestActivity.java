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
import com.calrito.viualcora.adapters.PointsInterestListViewAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadPostServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interface that displays the points of interest. This interface is composed by
 * a listview, which will include each point of interest
 */
public class PointsInterestActivity extends AppCompatActivity {


    //////////////////////////Global variables/////////////////////////
    //NetworkReceiver is a broadcast receiver to check the network status.
    private NetworkReceiver mReceiver = null;

    //Create an intent with a filter to know when the internet connection status change.
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    //Adapter of the listView
    private PointsInterestListViewAdapter adapterListViewPointsInterest = null;

    //Resources
    private Resources resources;

    /**
     * Set only by the first back key-down and cleared by a long press, so the matching key-up can
     * tell a short back press (go to the menu) from a long one (exit dialog already shown).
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
        // and each null check then silently skips its listener.
        setContentView(R.layout.activity_points_interest);

        //Get the langset
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();

        //////////////////Check network status//////////////////////////
        //Class to check the network status.
        mReceiver = new NetworkReceiver(this);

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
        TextView emptyTextView = findViewById(R.id.emptyPointsInterest);

        //listview adapter
        adapterListViewPointsInterest = new PointsInterestListViewAdapter(this,
                mReceiver);

        //Get the listView to show a list of points of interest.
        ListView listView = findViewById(R.id.pointsInterestListView);

        //Check if listView is null
        if (listView != null) {
            //Assign adapter
            listView.setAdapter(adapterListViewPointsInterest);

            //If the listView is empty shows the emptyTextView
            listView.setEmptyView(emptyTextView);

            //Define the listView behavior for onItemClick
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                /**
                 * Method that handles the behavior of the listView when a element is clicked.
                 * Go to detail point of interest.
                 *
                 * @param parent   adapter of the listView
                 * @param view     view of the listView
                 * @param position position of the element in the listView
                 * @param id       id of the element in the listView
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    //Go detail point of interest
                    goToDetailPointsInterest(adapterListViewPointsInterest.getPostItem(position));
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

        //Get imageButtonMapPointsInterest
        ImageButton imageButtonMapPointsInterest = findViewById(R.id
                .ImageButtonMapPointsInterest);

        //Check if imageButtonMapPointsInterest is null
        if (imageButtonMapPointsInterest != null) {

            //Set Listener
            imageButtonMapPointsInterest.setOnClickListener(new View.OnClickListener() {
                /**
                 * Method that handles the difference behavior when the top button is clicked.
                 * Show the points of interest in google maps.
                 *
                 * @param v imageButtonMapPointsInterest
                 */
                @Override
                public void onClick(View v) {

                    //Check if there is internet connection
                    if (mReceiver.haveConnection())
                        //Go to the points of interest as map
                        goToActivity(MapPointInterestActivity.class);
                    else {
                        //Default alert
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder
                                (PointsInterestActivity.this);

                        //Set the methods of the alert
                        alertDialogBuilder.setTitle(R.string.lang_no_connection);
                        // Shown only when the map button is pressed without a connection, so the
                        // map screen is never opened offline.
                        alertDialogBuilder.setMessage(R.string.lang_error_conection);
                        // Because the dialog is cancelable, the back key or a touch outside closes
                        // it as well as the OK button.
                        alertDialogBuilder.setCancelable(true);

                        //Set the possible actions of the alert (only accept option)
                        alertDialogBuilder.setPositiveButton(R.string.lang_ok,
                                new DialogInterface.OnClickListener() {
                                    /**
                                     * Method that handles the behavior of the alert dialog when
                                     * a element is selected. The method dismiss the alert
                                     *
                                     * @param dialog alertDialog builder
                                     * @param which position of element selected
                                     */
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK only closes the dialog, and the user stays on the
                                        // list.
                                        dialog.dismiss();
                                    }
                                });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        //Show the dialog
                        alertDialog.show();
                    }
                }
            });
        }

        //Get imageButtonFavourites
        ImageButton imageButtonFavourites = findViewById(R.id
                .ImageButtonFavouritesMapPointsInterest);

        //Check if imageButtonFavourites is null
        if (imageButtonFavourites != null) {

            //Set Listener
            imageButtonFavourites.setOnClickListener(new View.OnClickListener() {
                /**
                 * Method that handles the difference behavior when the top button is clicked.
                 * Show the user's favorites points of interest.
                 *
                 * @param v Imagebutton favourites
                 */
                @Override
                public void onClick(View v) {
                    //Go to favourites points of interest
                    goToActivity(FavouritePointsInterestActivity.class);
                }
            });
        }

        //Get the points of interest
        getPointsInterest();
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
            // resources is already set here, because onCreate always runs before onStart. The
            // error is logged only in developer mode and is otherwise swallowed.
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
        // The receiver is registered here and unregistered in onPause, so it listens only while
        // the screen is in the foreground. Connectivity broadcasts sent while paused are not
        // delivered, so the connection type is updated again right after registering.
        super.onResume();
        //Registering BroadcastReceiver
        registerReceiver(mReceiver, mIntentFilter);

        //NetworkReceiver (update conneciton type and check online)
        mReceiver.updateConnectionType();

        // Use the functions class.
        Functions functions = new Functions(this);

        // Set the screen name for analytics.
        functions.setScreenNameAnalytics("PointsInterest");
    }

    /**
     * Background tasks when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Undoes the registration made in onResume. onPause always follows onResume, so the
        // receiver is registered at this point; unregistering a receiver that is not registered
        // would throw.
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
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Clearing the flag makes the coming key-up do nothing, so a long press shows only the
            // exit dialog and never also returns to the menu.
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking is required for the system to call onKeyLongPress for this key. Without it,
            // a held back key would only ever act as a short press.
            event.startTracking();
            // Auto-repeat key-downs sent while the key is held have a repeat count above zero, so
            // only the first key-down arms the short press.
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
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        //Check if press back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // True only if no long press happened since the key went down. In that case back leads
            // to the menu screen, which also finishes this activity.
            if (shortPress) {
                //Get back to the menu(go to menu activity)
                goToActivity(MainMenuActivity.class);
            }
            // Reset on every back key-up so the next press starts clean.
            shortPress = false;
            // Always consumed, so the system back action never runs on this screen. Back leaves
            // only through the menu or the exit dialog.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }


    /**
     * Method that shows the points of interest.
     * If there are internet connection, it gets the points of interest from the server,
     * if not then, it gets the app resources. Afterwards, it adds the items in the listView
     */
    private void getPointsInterest() {

        // Any failure while starting the load, online or offline, is caught. The list then shows
        // the no_categories message instead of the loading text.
        try {
            //Set the empty message in the listview.
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            // Online, the category's posts are loaded by LoadPostServerSincron. Offline, the
            // copies stored in the app are listed directly. Both paths use the same category id
            // from the integer resources.
            if (mReceiver.haveConnection()) {
                // get the post from the web
                Functions functions = new Functions(this, mReceiver);

                //Load points of interest from internet
                new LoadPostServerSincron(this, mReceiver, getResources()
                        .getInteger(R.integer.IDPOINTSINTERESTCAT), functions.getActLanguaje())
                        .execute();
            } else {
                //No internet, take the post from the resources.
                loadAllPostsOfCategoriesApp(getResources()
                        .getInteger(R.integer.IDPOINTSINTERESTCAT));
            }
        } catch (Exception e) {
            // Logged only in developer mode; the user sees only the message below.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): " + e.getMessage());
            // Replaces the loading text so the empty list does not keep showing it after a
            // failure.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        }
    }


    /**
     * Method that get the all posts of a category stored in the app. Add the result to the listview.
     *
     * @param idCategory Number of category.
     */
    public void loadAllPostsOfCategoriesApp(int idCategory) {
        // The adapter is cleared before reading, so repeated calls replace the items rather than
        // append to them. Every failure ends in the catch, and the finally block refreshes the
        // list in all cases. This way a list that was cleared but received no items is still
        // redrawn, and with no posts it shows no_categories.
        try {
            // get the posts stored in the app
            Functions functions = new Functions(this, mReceiver);

            //Check if the adapter exists
            if (adapterListViewPointsInterest == null) {
                //Exception
                throw new Exception(resources.getString(R.string.no_categories));
            }

            //Delete all the items.
            adapterListViewPointsInterest.clearAllObjects();

            //Array list with all points of interest posts
            ArrayList<PostItem> arrayListPots = functions
                    .getAllPotsAppFromType(idCategory, resources.getString(R.string.TYPEPRODUCT));

            //This map includes all the pictures.
            HashMap<Integer,
                    HashMap<Integer, PostItem>> mapPostsCustomFields = functions
                    .getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT),
                            resources.getString(R.string.TYPETHUMBNAIL));

            //Check if the points of interest posts are available.
            if (arrayListPots == null || arrayListPots.size() == 0) {
                //Exception
                throw new Exception(resources.getString(R.string.no_categories));
            }

            //For all the points of interest
            for (PostItem pot : arrayListPots) {

                //Get the post custom fields (pictures).
                HashMap<Integer, PostItem> mapPostsCustomField = mapPostsCustomFields.get(pot
                        .getIdItem());

                //Create and auxiliary map
                HashMap<String, Object> map = new HashMap<>();

                //Add the point of interest post.
                map.put(resources.getString(R.string.TYPEPRODUCT), pot);

                //Check if the custom fields map is null.
                if (mapPostsCustomField != null) {
                    //Add the custom fields map.
                    map.put(resources.getString(R.string.TYPEATTACHMENT), mapPostsCustomField);
                }

                // One map per post, in the order the posts were returned. The post is always under
                // the TYPEPRODUCT key. The TYPEATTACHMENT key is present only when the post has
                // pictures, so code reading these maps must allow for it to be missing. If the
                // whole picture map is null, the lookup above throws and the load falls into the
                // catch.
                adapterListViewPointsInterest.setObject(map);
            }
        } catch (Exception ex) {
            // Logged only in developer mode. Items added before the failure stay in the adapter
            // and are still shown by the refresh in the finally block.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) +
                        " (onItemClick): ", ex.getMessage());
            // The message appears only while the list is empty, because it goes into the list's
            // empty view.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        } finally {
            //Check if adapter exists
            if (adapterListViewPointsInterest != null) {
                //Update view
                adapterListViewPointsInterest.notifyDataSetChanged();
            }
        }
    }


    /**
     * Method that open a new intent(specific activity) and finish this activity.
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
     * The function goToDetailPointsInterest lets the activity show the intent from
     * DetailPointsInterestActivity
     *
     * @param pointsInterestItem PostItem
     */
    private void goToDetailPointsInterest(PostItem pointsInterestItem) {

        //New intent to show the detail of the point of interest
        Intent intentDetailPointsInterest = new Intent(getApplicationContext(),
                DetailPointsInterestActivity.class);

        //Add the postItem object to the intent
        intentDetailPointsInterest.putExtra("pointsInterestShowDetail", pointsInterestItem);

        // This screen is not finished, so back from the detail returns to this list. The PostItem
        // travels as an intent extra, so it must be Serializable or Parcelable.
        startActivity(intentDetailPointsInterest);
    }

    /**
     * This method lets the user to exit the app if the response is yes
     */
    private void checkExit() {

        //Default alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PointsInterestActivity
                .this);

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
            // method may be called from any thread. The view is looked up again on each run, and
            // the update is skipped if the view is absent.
            @Override
            public void run() {

                //Get the text view
                TextView emptyTextView = findViewById(R.id.emptyPointsInterest);

                //Check if is not null
                if (emptyTextView != null) {
                    //Show message
                    emptyTextView.setText(message);
                }
            }
        });

    }
}
