/*
 * Shows the user's favourite points of interest in a pull-to-refresh list and moves between the
 * list, map and detail screens. onCreate wires the views, the adapter and a NetworkReceiver.
 * onResume registers that receiver and queues a load, onPause unregisters it, and a swipe gesture
 * runs the same load. getAllPointsInterestFavourites shows a loading text and spinner, then
 * setFavouritesPointsInterestList rebuilds the adapter from Functions queries and ends by stopping
 * the spinner. A short back press returns to PointsInterestActivity and a long press asks whether
 * to close, with the shortPress flag shared by the three key handlers choosing between them.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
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
import com.calrito.viualcora.adapters.PointsInterestListViewAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouritePointsInterestActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created in onCreate and handed to both the adapter and Functions; it is registered in
     * onResume and unregistered in onPause, so registrations and removals stay paired.
     */
    private NetworkReceiver mReceiver = null;
    /**
     * Connectivity broadcasts the receiver hears only while the activity is resumed.
     */
    private IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    private PointsInterestListViewAdapter adapterPointsInterestsList;
    /**
     * Resources of the locale-wrapped context from LocaleHelper.onAttach; displayed and logged
     * strings are read here, while integer and boolean resources come from getResources().
     */
    private Resources resources;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True only between a first back key-down and its key-up when no long press happened in
     * between.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_favourite_points_interest);
            Context context = LocaleHelper.onAttach(getBaseContext());
            resources = context.getResources();

            // Set Toolbar
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar(); // Recoger el controlador de las ActionBar, obtener barra de herramientas
            if (actionBar != null)
                actionBar.setDisplayShowTitleEnabled(false);// Esconder título del app bar

            // Bloquear rotación
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Must exist before the adapter below is built, since the adapter receives it.
            mReceiver = new NetworkReceiver(this); // Init BroadcastReceiver

            // Init ListView
            ListView listViewPointsInterestList = findViewById(R.id.favPointsInterestListView);
            TextView textViewEmpty = findViewById(R.id.emptyFavPointsInterest);
            // The empty view replaces the list whenever the adapter has no rows;
            // setEmptyMessageListView swaps its text between loading and no-results messages.
            listViewPointsInterestList.setEmptyView(textViewEmpty);
            adapterPointsInterestsList = new PointsInterestListViewAdapter(this, mReceiver);
            listViewPointsInterestList.setAdapter(adapterPointsInterestsList);
            listViewPointsInterestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
                    // The click index is used as an adapter position to fetch the PostItem to
                    // open.
                    goToDetailPointsInterest(adapterPointsInterestsList.getPostItem(index));
                }
            });

            // Init SwipeRefreshLayout
            swipeRefreshLayout = findViewById(R.id.swipeFavPointsInteresrRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);

            ImageButton btnBack = findViewById(R.id.ImageButtonBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both this button and the list button replace this screen with
                        // PointsInterestActivity.
                        goToActivity(PointsInterestActivity.class);
                    }
                });
            }

            ImageButton btnPointsInterest = findViewById(R.id.ImageButtonPointsInterest);
            if (btnPointsInterest != null) {
                btnPointsInterest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToActivity(PointsInterestActivity.class);
                    }
                });
            }

            ImageButton btnMapPointsInterest = findViewById(R.id.ImageButtonMapPointsInterest);
            if (btnMapPointsInterest != null) {
                btnMapPointsInterest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The map screen opens only when the receiver reports a connection;
                        // otherwise a cancelable dialog explains why, and its OK button just
                        // dismisses it.
                        if (mReceiver.haveConnection()) {
                            goToActivity(MapPointInterestActivity.class);
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(FavouritePointsInterestActivity.this);
                            builder.setTitle(R.string.lang_no_connection).setMessage(R.string.lang_error_conection).setCancelable(true);
                            builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            // Setup errors are swallowed here and logged only when the DEVELOPER_MODE boolean
            // resource is true.
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(onCreate - FavouriteActivity): " + ex.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        // The swipe gesture runs the same load that onResume queues.
        getAllPointsInterestFavourites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();
        // Posting queues the load on the UI thread's message queue, so it runs after onResume
        // returns rather than inside it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                getAllPointsInterestFavourites();
            }
        });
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
            // Clearing the flag keeps the following key-up from also navigating, so a long press
            // only shows the exit dialog.
            shortPress = false;
            checkExit();
            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // startTracking is needed for the system to call onKeyLongPress when the key is held;
            // returning true consumes the key, so the default back behaviour never runs.
            event.startTracking();
            // Repeat events of a held key leave the flag unchanged, so only the first down sets
            // it.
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
            if (shortPress) {
                goToActivity(PointsInterestActivity.class);
            }
            // Reset so a later key-up without a fresh key-down does nothing.
            shortPress = false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void goToActivity(Class<?> cls){
        Intent intent = new Intent(getBaseContext(), cls);
        startActivity(intent);
        // finish drops this screen from the back stack, and overridePendingTransition(0, 0) right
        // after startActivity turns off the switch animation.
        FavouritePointsInterestActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    private void getAllPointsInterestFavourites() {
        try {
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            // Posted calls run in order on the UI queue, so this true is always applied before the
            // false that the list load posts at its end.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // The category id comes from an integer resource, and the load runs synchronously on
            // the calling thread.
            setFavouritesPointsInterestList(getResources().getInteger(R.integer.IDPOINTSINTERESTCAT));
        } catch (Exception ex) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(getFutureAllFavourites): " + ex.getMessage());

            // Reached only when something before the list load throws; the spinner is stopped and
            // the no-favourites text shown.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            setEmptyMessageListView(resources.getString(R.string.no_favourites));
        }
    }

    /**
     * Rebuilds the adapter: it clears it, reads favourite posts of the product type for idCategory
     * and a map of thumbnail attachments keyed by post id, then adds one row per post. A null or
     * empty result is raised as an exception so that the catch and finally blocks handle it.
     */
    public void setFavouritesPointsInterestList(int idCategory) {
        try {
            Functions functions = new Functions(this, mReceiver);

            if (adapterPointsInterestsList == null)
                throw new Exception(resources.getString(R.string.no_categories));

            // Clearing first means a failed or empty query leaves an empty list rather than stale
            // rows.
            adapterPointsInterestsList.clearAllObjects();

            ArrayList<PostItem> mPointsInterest = functions.getAllFavPots(resources.getString(R.string.TYPEPRODUCT), idCategory);
            // The outer key is a post id, and the inner map holds that post's attachment items.
            HashMap<Integer, HashMap<Integer, PostItem>> mPointsInterestAttachment = functions.getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT), resources.getString(R.string.TYPETHUMBNAIL));
            if (mPointsInterest == null || mPointsInterest.size() == 0) {
                throw new Exception(resources.getString(R.string.no_categories));
            }

            for (PostItem postItemPointsInterest : mPointsInterest) {
                // Posts with no attachment entry get null here, and their row is built without an
                // attachment key.
                HashMap<Integer, PostItem> mAttachmentData = mPointsInterestAttachment.get(postItemPointsInterest.getIdItem());

                // Each row is a map keyed by the type-name strings, with the post under the
                // product key and its attachments under the attachment key.
                HashMap<String, Object> mPointsInterestToList = new HashMap<>();
                mPointsInterestToList.put(resources.getString(R.string.TYPEPRODUCT), postItemPointsInterest);
                if (mAttachmentData != null)
                    mPointsInterestToList.put(resources.getString(R.string.TYPEATTACHMENT), mAttachmentData);

                adapterPointsInterestsList.setObject(mPointsInterestToList);
            }
        } catch (Exception ex) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", ex.getMessage());

            // This text lasts only if rows were added before the failure; an empty adapter gets
            // the finally block's text instead.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        } finally {
            // This runs on success and failure alike. For example, a query returning zero posts
            // throws, the catch sets no_categories, and this line then replaces it with
            // no_favourites, because updates to the empty view take effect in call order.
            if (adapterPointsInterestsList == null || adapterPointsInterestsList.getCount() == 0)
                setEmptyMessageListView(resources.getString(R.string.no_favourites));

            if (adapterPointsInterestsList != null) {
                // A single notify after all setObject calls redraws the list once.
                adapterPointsInterestsList.notifyDataSetChanged();
            }

            // The spinner stop is posted on every path, including the early throws.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void goToDetailPointsInterest(PostItem dataItem) {
        Intent intItemDetail = new Intent(getApplicationContext(), DetailPointsInterestActivity.class);
        // The chosen item travels to the detail screen as an extra under this key.
        intItemDetail.putExtra("pointsInterestShowDetail", dataItem);
        startActivity(intItemDetail);
    }

    /**
     * Dialog para preguntar si se quiere salir del programa.
     */
    private void checkExit() {
        // The negative button has no listener and only closes the dialog, while yes finishes this
        // activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        alert.setIcon(R.drawable.ic_exit);
        alert.setMessage(resources.getString(R.string.lang_dialog_text_exit));

        alert.setNegativeButton(resources.getString(R.string.lang_no), null);

        alert.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Si acepta da igual si se cancela salir o no
                FavouritePointsInterestActivity.this.finish();
            }
        });
        alert.show();
    }

    /**
     * Cambiamos texto del listview que aparecerá si está vacio.
     *
     * @param textToSet String Texto que queremos que se muestre.
     */
    private void setEmptyMessageListView(final String textToSet) {
        // runOnUiThread lets load code call this from any thread; on the UI thread it runs at
        // once, so successive calls apply in call order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up by id on each call, and a missing view is ignored.
                TextView textView = findViewById(R.id.emptyFavPointsInterest);
                if (textView != null)
                    textView.setText(textToSet);
            }
        });
    }
}
