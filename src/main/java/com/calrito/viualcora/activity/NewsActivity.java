/*
 * Lists news items in a ListView that loads another page whenever the user scrolls to its end.
 * When the network receiver reports a connection, each page comes from the server through
 * LoadNextNewsServerSincron. Otherwise it comes from news stored on the device through
 * setNewsList, which appends the items to the adapter and stops the refresh spinner. Tapping an
 * item opens DetailNewsActivity. A short Back press goes to the main menu, and a long one asks
 * whether to close. The network receiver is registered only between onResume and onPause, and
 * analytics tracking starts and stops with the activity.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.NewsListViewAdapter;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadNextNewsServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;
import com.calrito.viualcora.listeners.InfiniteScrollListener;

import java.util.ArrayList;

/**
 * Activity que muestra la lista de las noticias disponibles
 */

public class NewsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // Atributos
    private Resources resources;
    /**
     * Connectivity receiver; it decides whether getNews asks the server or reads stored news.
     */
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Holds every page loaded so far; new pages are appended to it, not swapped in.
     */
    private NewsListViewAdapter adapterListViewNews = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set by the first Back key-down and cleared by a long press, so that onKeyUp can tell a short
     * press from a long one.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        // Wraps the base context with LocaleHelper so strings read through resources follow the
        // app's chosen language.
        Context context = LocaleHelper.onAttach(getBaseContext());
        resources = context.getResources();

        mReceiver = new NetworkReceiver(this);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        setSupportActionBar(myToolbar);
        if(getSupportActionBar() != null) {
            //Don't show title
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }


        // LOCK VIEW MOBILE DEVICE
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // PORTRAIT ONLY

        // SWIPE REFRESH
        swipeRefreshLayout = findViewById(R.id.swipeNewsRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);
        }

        // The list shows this view while the adapter holds no items; setEmptyMessageListView
        // changes its text.
        TextView emptyView = findViewById(R.id.emptyNews);
        adapterListViewNews = new NewsListViewAdapter(this, mReceiver);
        ListView listView = findViewById(R.id.newsListView);
        if (listView != null) {
            listView.setAdapter(adapterListViewNews);
            listView.setEmptyView(emptyView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    // The tapped row's item is passed on to the detail screen.
                    goToDetailNews(adapterListViewNews.getItem(position));
                }
            });

            // Capturar cuando estamos al final del ListView y darle funcionalidad
            // para cargar mas noticias
            listView.setOnScrollListener(new InfiniteScrollListener(0) {
                // The offset is the number of items already in the list. For example, with 10
                // items loaded, the next request starts at 10 and asks for up to nextEventsLimit
                // items.
                @Override
                public void loadMore(int page, int totalItemsCount) {
                    getNews(totalItemsCount, getResources().getInteger(R.integer.nextEventsLimit));
                }
            });
        }

        // Botón para ir a la Activity principal
        ImageButton imageButtonBack = findViewById(R.id.ImageButtonBack);
        if (imageButtonBack != null) {
            imageButtonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Goes to the main menu and finishes this activity, the same as a short Back
                    // press.
                    goToActivity(MainMenuActivity.class);
                }
            });

        }

        // Botón para cerrar el banner
        ImageButton imageButtonClose = findViewById(R.id.ImageButtonClose);
        if (imageButtonClose != null) {
            imageButtonClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // GONE also releases the banner's space in the layout.
                    RelativeLayout banner = findViewById(R.id.bannerRelativeLayout);
                    if (banner != null) {
                        banner.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Botón imagen que abre la web del desarrollador
        ImageButton imageButtonBanner = findViewById(R.id.ImageButtonBanner);
        if (imageButtonBanner != null) {
            Functions functions = new Functions(this, mReceiver);
            // Loads the banner picture into the button from a drawable resource.
            functions.loadImageResource(imageButtonBanner,R.drawable.banner_kmi,false);

            imageButtonBanner.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Opens the developer's website in whichever app handles ACTION_VIEW for that
                    // address.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example"));
                    startActivity(i);
                }
            });
        }

        // Cargar las primeras noticias
        getNews(0, getResources().getInteger(R.integer.nextEventsLimit));
    }

    // Funciones Analytics
    @Override
    public void onStart() {
        super.onStart();

        try {
            // If analytics fails to start, the error is logged in developer mode and the activity
            // carries on.
            EasyTracker.getInstance(this).activityStart(this);

        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG) + " (onStart): ",
                        e.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // activity is in the foreground; the connection type is then updated at once.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();

        // Analytics
        Functions functions = new Functions(this);
        // Reports this screen to analytics as "News" each time the activity resumes.
        functions.setScreenNameAnalytics("News");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Input: -
     * Output: -
     * Tarea: Oculta el icono del SwipeRefresh (la rueda giratoria). Esta función es
     *      llamada cuando se desliza hacia abajo la pantalla
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh only hides the spinner, posted through the layout's queue; it does not
        // reload the list.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // Control events
    /* Events for TRAP BACK */

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // A long Back press clears shortPress, so releasing the key does not also navigate,
            // and then offers to close the activity.
            case KeyEvent.KEYCODE_BACK:
                shortPress = false;
                checkExit();
                return true;
            default:
                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // startTracking is needed for the system to report a long press through
                // onKeyLongPress. Only the first key-down, with a repeat count of 0, marks a short
                // press. Returning true consumes Back, so the default finish does not run.
                event.startTracking();
                if (event.getRepeatCount() == 0) shortPress = true;
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // A short press goes to the main menu; after a long press, shortPress is already
                // false and nothing happens here.
                if (shortPress) goToActivity(MainMenuActivity.class);
                shortPress = false;
                return true;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Input: offset = Desde que elemento cargar noticias, limit = número de noticias a cargar
     * Output: -
     * Tarea: Obtiene las noticias, del servidor si hay conexión o guardadas si no la hay
     */
    private void getNews(int offset, int limit) {
        try {
            // ListView disable and get server news
            setEmptyMessageListView(resources.getString(R.string.lang_loading));
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            Functions functions;
            // Use Internet
            if(mReceiver.haveConnection()){
                functions = new Functions(this, mReceiver);
                new LoadNextNewsServerSincron(this, mReceiver, offset, functions.getActLanguaje()).execute();
            } else {
                setNewsList(offset, limit);
            }

        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): " + e.getMessage());
            }
            // Any failure while starting the load only changes the empty-view text.
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        }
    }

    /**
     * Input: offset = Desde que elemento cargar noticias, limit = número de noticias a cargar
     * Output: -
     * Tarea: Carga la lista de noticias guardadas en el dispositivo
     */
    public void setNewsList(int offset, int limit) {
        try {
            // Without an adapter there is nothing to fill, so this goes straight to the empty
            // message.
            if (adapterListViewNews == null) {
                throw new Exception(resources.getString(R.string.no_categories));
            }
            Functions functions = new Functions(this, mReceiver);
            ArrayList<EventItem> news = functions.getNewsApp(offset, limit, functions.getActLanguaje());

            // Items are appended, so earlier pages stay in the list.
            for (EventItem newsItem : news) {
                adapterListViewNews.addNews(newsItem);
            }
            adapterListViewNews.notifyDataSetChanged();
            // An empty page goes through the catch to set the "no news" text; the list has already
            // been updated by then.
            if (news.size() == 0) throw new Exception(resources.getString(R.string.no_categories));

        } catch (Exception e) {
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG) + " (onItemClick): ",
                        e.getMessage());
            }
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        } finally{
            // The spinner stops whether or not loading succeeded.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    // Entra a la nueva activity que le pasemos
    private void goToActivity(Class origin) {
        Intent i = new Intent(getBaseContext(), origin);
        startActivity(i);
        // Removes this activity from the back stack, and overridePendingTransition(0, 0) turns off
        // the transition animation.
        finish(); //Destruimos la Activity por completo
        overridePendingTransition(0, 0);
    }

    // Navega hacia la activity de detalle noticia
    private void goToDetailNews(EventItem item) {
        // The chosen item is sent as the "newsShowDetail" extra, and this activity stays open
        // beneath the detail screen.
        Intent detailNews = new Intent(this.getApplicationContext(), DetailNewsActivity.class);
        detailNews.putExtra("newsShowDetail", item);
        startActivity(detailNews);
    }

    // Pregunta si se quiere salir y cierra la Activity
    private void checkExit() {
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        exitDialog.setIcon(R.drawable.ic_exit);
        exitDialog.setMessage(resources
                .getString(R.string.lang_dialog_text_exit));
        // "No" has no listener and only dismisses the dialog; "Yes" finishes the activity.
        exitDialog.setNegativeButton(resources.getString(R.string.lang_no), null);
        exitDialog.setPositiveButton(resources.getString(R.string.lang_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        exitDialog.show();
    }

    /**
     * Input: message
     * Output: -
     * Tarea: Muestra un mensaje en la vista principal cuando no hay noticias
     */
    private void setEmptyMessageListView(final String message) {
        // Posted to the UI thread so it can be called from any thread; it does nothing if the
        // layout has no empty view.
        NewsActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                TextView emptyView = findViewById(R.id.emptyNews);
                if (emptyView != null) {
                    emptyView.setText(message);
                }
            }
        });
    }
}
