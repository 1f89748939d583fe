/*
 * Shows the user's favourite routes in a pull-to-refresh list and opens a route's detail screen on
 * tap. onCreate wires the views, the adapter and a NetworkReceiver. onResume registers the
 * receiver and queues a load, onPause unregisters it, and a swipe runs the same load.
 * getAllRoutesFavourites shows a loading text and spinner, then setRoutesInterestList rebuilds the
 * adapter from Functions queries (posts, thumbnails and term taxonomies) and stops the spinner.
 * Back key handling matches the points-of-interest screen: a short press returns to
 * RoutesActivity, and a long press shows an exit dialog.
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
import com.calrito.viualcora.adapters.RoutesListViewAdapter;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.HashMap;

public class FavouriteRoutesActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Shared with the adapter and Functions; registered in onResume and removed in onPause.
     */
    private NetworkReceiver mReceiver = null;
    /**
     * Connectivity broadcasts the receiver hears only while the activity is resumed.
     */
    private IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");

    private RoutesListViewAdapter adapterRoutesList;
    /**
     * Set by the first back key-down and cleared by a long press or key-up, so onKeyUp can tell a
     * short press from a long one.
     */
    private boolean shortPress = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Resources of the locale-wrapped context; localized strings are read here, while integer and
     * boolean resources come from getResources().
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_favourite_routes);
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

            mReceiver = new NetworkReceiver(this); // Init BroadcastReceiver

            // Init ListView
            ListView listViewRoutesList = findViewById(R.id.favRoutesListView);
            TextView textViewEmpty = findViewById(R.id.emptyFavRoutes);
            // The empty view is shown instead of the list whenever the adapter holds no rows.
            listViewRoutesList.setEmptyView(textViewEmpty);
            adapterRoutesList = new RoutesListViewAdapter(this, mReceiver);
            listViewRoutesList.setAdapter(adapterRoutesList);
            listViewRoutesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int index, long id) {
                    // The tapped position indexes the adapter to get the route to open.
                    goToDetailRoute(adapterRoutesList.getPostItem(index));
                }
            });

            // Init SwipeRefreshLayout
            swipeRefreshLayout = findViewById(R.id.swipeFavRoutesRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);

            ImageButton btnBack = findViewById(R.id.ImageButtonBack);
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back and routes buttons both replace this screen with
                        // RoutesActivity.
                        goToActivity(RoutesActivity.class);
                    }
                });
            }

            ImageButton btnRoutes = findViewById(R.id.ImageButtonRoutes);
            if (btnRoutes != null) {
                btnRoutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToActivity(RoutesActivity.class);
                    }
                });
            }
        } catch (Exception ex) {
            // Failures while wiring views are swallowed and logged only in DEVELOPER_MODE.
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(onCreate - FavouriteActivity): " + ex.getMessage());
        }
    }

    @Override
    public void onRefresh() {
        getAllRoutesFavourites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();
        // Posting delays the load until after onResume has returned.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                getAllRoutesFavourites();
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
            // Clearing the flag keeps the matching key-up from also leaving the screen.
            shortPress = false;
            checkExit();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Tracking the key is what lets the system deliver onKeyLongPress; returning true
            // stops the default back handling.
            event.startTracking();
            // Repeat events from a held key do not set the flag again.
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
                // A short press goes to RoutesActivity instead of the default back behaviour.
                goToActivity(RoutesActivity.class);
            }
            shortPress = false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    private void goToActivity(Class<?> cls){
        Intent intent = new Intent(getBaseContext(), cls);
        startActivity(intent);
        // finish removes this screen, and the zero transition makes the switch instant.
        FavouriteRoutesActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    private void getAllRoutesFavourites() {
        try {
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            // This true is queued ahead of the false posted when the list load finishes, so the
            // spinner cannot be left running by ordering alone.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // The category id is an integer resource, and the load runs synchronously here.
            setRoutesInterestList(getResources().getInteger(R.integer.IDROUTESCAT));
        } catch (Exception ex) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(getFutureAllFavourites): " + ex.getMessage());

            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });

            // Only failures before the list load reach this branch.
            setEmptyMessageListView(resources.getString(R.string.no_favourites));
        }
    }

    /**
     * Rebuilds the adapter from three queries: favourite posts of the product type in idCategory,
     * thumbnail attachments keyed by post id, and term taxonomy ids keyed by post id. A null or
     * empty post list is thrown as an exception, so the catch and finally blocks produce the empty
     * message.
     */
    public void setRoutesInterestList(int idCategory) {
        try {
            Functions functions = new Functions(this, mReceiver);

            if (adapterRoutesList == null)
                throw new Exception(resources.getString(R.string.no_categories));

            // Clearing first means an error leaves an empty list rather than old rows.
            adapterRoutesList.clearAllObjects();

            ArrayList<PostItem> mRoutes = functions.getAllFavPots(resources.getString(R.string.TYPEPRODUCT), idCategory);
            HashMap<Integer, HashMap<Integer, PostItem>> mRoutesAttachment = functions.getAllPotsRelatedFromMetaKeyAppFromType(resources.getString(R.string.TYPEATTACHMENT), resources.getString(R.string.TYPETHUMBNAIL));
            // This map may be null, which is checked below for each route.
            HashMap<Integer, ArrayList<Integer>> mRoutesTaxonomys = functions.getAllTermTaxonomies();
            if (mRoutes == null || mRoutes.size() == 0) {
                throw new Exception(resources.getString(R.string.no_categories));
            }

            for (PostItem postItemRoutes : mRoutes) {
                HashMap<String, Object> mRoutesToList = new HashMap<>();
                mRoutesToList.put(resources.getString(R.string.TYPEPRODUCT), postItemRoutes);
                // The attachment key is added only when the route has a non-null entry in the map.
                if (mRoutesAttachment.containsKey(postItemRoutes.getIdItem())) {
                    HashMap<Integer, PostItem> mAttachmentData = mRoutesAttachment.get(postItemRoutes.getIdItem());
                    if (mAttachmentData != null)
                        mRoutesToList.put(resources.getString(R.string.TYPEATTACHMENT), mAttachmentData);
                }

                // With taxonomies {7: [3, 5]}, a route with id 7 gets [3, 5] under the
                // term-taxonomy key, and a route with another id gets no such key.
                if (mRoutesTaxonomys != null && mRoutesTaxonomys.containsKey(postItemRoutes.getIdItem())) {
                    ArrayList<Integer> mTaxonomyData = mRoutesTaxonomys.get(postItemRoutes.getIdItem());
                    mRoutesToList.put(resources.getString(R.string.TYPETERMTAXONOMY), mTaxonomyData);
                }

                adapterRoutesList.setObject(mRoutesToList);
            }
        } catch (Exception ex) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", ex.getMessage());

            // This text is overwritten by the finally block whenever the adapter ends up empty.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        } finally {
            // This runs after both success and failure, so an empty list always ends on the
            // no-favourites text.
            if (adapterRoutesList == null || adapterRoutesList.getCount() == 0)
                setEmptyMessageListView(resources.getString(R.string.no_favourites));

            if (adapterRoutesList != null) {
                // One notify after all rows are added refreshes the list once.
                adapterRoutesList.notifyDataSetChanged();
            }

            // Posted on every path so the refresh spinner always stops.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    private void goToDetailRoute(PostItem dataItem) {
        Intent intItemDetail = new Intent(getApplicationContext(), DetailRoutesActivity.class);
        // The route is passed to the detail screen as an extra under this key.
        intItemDetail.putExtra("routeShowDetail", dataItem);
        startActivity(intItemDetail);
    }

    /**
     * Dialog para preguntar si se quiere salir del programa.
     */
    private void checkExit() {
        // The negative button only closes the dialog, and the positive one finishes this activity.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        alert.setIcon(R.drawable.ic_exit);
        alert.setMessage(resources.getString(R.string.lang_dialog_text_exit));

        alert.setNegativeButton(resources.getString(R.string.lang_no), null);

        alert.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Si acepta da igual si se cancela salir o no
                FavouriteRoutesActivity.this.finish();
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
        // Can be called from any thread; on the UI thread it runs immediately, so calls apply in
        // order.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view is looked up on each call, and nothing happens if it is absent.
                TextView textView = findViewById(R.id.emptyFavRoutes);
                if (textView != null)
                    textView.setText(textToSet);
            }
        });
    }
}
