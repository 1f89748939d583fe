/*
 * Shows the user's favourite events that have not yet ended, with pull-to-refresh and bottom
 * buttons that replace this screen with other screens. onCreate only wires views and listeners;
 * the list is filled on every onResume and on each swipe, both through
 * getFutureAllEventsFavourites, which reads favourites in the current language and hands them to
 * setFavouritesEventsList to filter by end date, fill the adapter and stop the spinner. The
 * network receiver is registered in onResume and unregistered in onPause, and its connection state
 * gates the map button. The back key is split by onKeyDown, onKeyLongPress and onKeyUp through the
 * shortPress flag: a tap goes to the main menu, a hold asks before closing.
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
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.EventItemAdapter;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.Date;

public class FavouriteActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // BROADCAST VARIABLE
    private NetworkReceiver mReceiver = null;
    // INTENT FILTER OBJETO PARA DETECTAR CONEXION DE RED
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // SWIPE REFRESH LAYOUT OBJECT
    private SwipeRefreshLayout swipeRefreshLayout;
    //ADAPTADORES
    // ADAPTADOR DE LISTAS DE EVENTOS FAVORITOS
    private EventItemAdapter adapterFavEventsList;
    // MAPEO DE TECLAS
    private boolean shortPress = false;
    //IDIOMAS
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try, so an exception partway leaves the remaining views and
        // listeners unset and is only logged in developer mode instead of crashing the activity.
        try {
            // CARGAR LAYOUT
            setContentView(R.layout.activity_favourite);
            // IDIOMAS
            Context mContext = LocaleHelper.onAttach(getBaseContext());
            // Strings for messages and dialogs are read from this locale-wrapped context so they
            // follow the app's chosen language rather than the default activity resources.
            resources = mContext.getResources();
            // BARRA DE ACCIONES
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setSupportActionBar(toolbar);
            // The support action bar can be null, so the title is hidden only when one exists.
            if (getSupportActionBar() != null) {
                // OCULTAR TITULO DE LA BARRA DE ACCIONES
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            // LIMITAR ORIENTACION DEL ACTIVITY
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            // INICIALIZAR BROADCAST RECEIVER
            this.mReceiver = new NetworkReceiver(this);
            // INICIALIZAR LISTADO DE EVENTOS FAVORITOS
            ListView listview = findViewById(R.id.favEventsListView);
            // LINKAR LA VISTA SI NO HAY EVENTOS
            TextView emptyView = findViewById(R.id.emptyFavEvents);
            // The ListView shows this view by itself whenever the adapter count is zero;
            // setEmptyMessageListView swaps its text between the loading and no-favourites
            // messages.
            listview.setEmptyView(emptyView);
            // INDICAR EL ADAPTADOR DE EVENTOS FAVORITOS POR DEFECTO
            adapterFavEventsList = new EventItemAdapter(this, this.mReceiver);
            // The adapter starts empty here and is filled by the load posted in onResume.
            listview.setAdapter(adapterFavEventsList);
            // ASIGNAR ESCUCHADOR AL LISTADO DE EVENTOS FAVORITOS
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // OBJETO EVENT ITEM DEL ITEM
                    EventItem eventClicked = adapterFavEventsList.getItem(position);
                    // MOSTRAR EL DETALLE DEL EVENTO
                    goToDetailEvent(eventClicked);
                }
            });

            // INICIALIZAR SWIPE REFRESH LAYOUT
            this.swipeRefreshLayout = findViewById(R.id.swipeFavEventsRefreshLayout);
            // A pull-down gesture calls onRefresh on this activity.
            this.swipeRefreshLayout.setOnRefreshListener(this);
            // ASIGNAR COLORES AL SWIPE REFRESH LAYOUT
            this.swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);

            // LISTENER RETROCEDER
            ImageButton btnOnBack = this.findViewById(R.id.ImageButtonBack);
            if (btnOnBack != null) {
                btnOnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // goToActivity finishes this activity, so the back button replaces it with
                        // the main menu instead of stacking screens.
                        goToActivity(MainMenuActivity.class);
                    }
                });
            }

            // NEXTEVENTS IMAGE BUTTOM
            ImageButton btnNextEvents = this.findViewById(R.id.ImageButtonNextEvents);
            if (btnNextEvents != null) {
                btnNextEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // INICIAR ACTIVIDAD EVENTS ACTIVITY
                        goToActivity(EventsActivity.class);
                    }
                });
            }
            // HACER ACCION BOTON EVENTOS MAPA
            ImageButton btnMapEvent = this.findViewById(R.id.ImageButtonMapEvents);
            if (btnMapEvent != null) {
                btnMapEvent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //PROPORCIONAR IR A MAPA SOLO CON CONEXION A INTERNET
                        if (mReceiver.haveConnection() == true) {
                            //Inicar MapEventsActivity
                            goToActivity(MapEventsActivity.class);
                        } else {
                            // CREAR DIALOGO DE ALERTA DE CONEXION A INTERNET
                            AlertDialog.Builder alertCheckConnection = new AlertDialog.Builder(
                                    FavouriteActivity.this);
                            alertCheckConnection.setTitle(R.string.lang_no_connection);
                            alertCheckConnection.setMessage(R.string.lang_error_conection);
                            alertCheckConnection.setCancelable(true);
                            alertCheckConnection.setPositiveButton(R.string.lang_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                            AlertDialog alert = alertCheckConnection.create();
                            alert.show();
                        }
                    }
                });
            }
            //HACER ACCION BOTON CATEGORIAS
            ImageButton btnCategories = this.findViewById(R.id.ImageButtonCategories);
            if (btnCategories != null) {
                btnCategories.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Inicar CategoryActivity
                        goToActivity(CategoryActivity.class);

                    }
                });
            }
        } catch (Exception e) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(onCreate - FavouriteActivity): " + e.getMessage());
            }
        }
    }

    @Override
    public void onRefresh(){
        // A swipe runs the same load as onResume.
        this.getFutureAllEventsFavourites();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // REGISTRAR ESCUCHAR DE BROADCAST RECEIVER
        registerReceiver(this.mReceiver, this.mIntentFilter);
        this.mReceiver.updateConnectionType();

        // HACER REFRESH CON ACTION FIRST
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                getFutureAllEventsFavourites();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Comprobar que el BroadcastReceiver existe y lo desregistramos
        if (this.mReceiver != null) {
            // Guards the unregister in case setup in onCreate failed before the receiver was
            // created.
            unregisterReceiver(this.mReceiver);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The system calls this only because onKeyDown called startTracking; clearing shortPress
        // stops the following onKeyUp from also opening the main menu.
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
            // startTracking enables long-press detection for back; only the first down event
            // (repeat count 0) marks a short press, so key repeats do not reset it.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                shortPress = true;
            }
            // Consuming the back key here stops the default behaviour of finishing the activity.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For a quick tap, onKeyDown set the flag and this opens the main menu; after a hold,
            // onKeyLongPress already cleared it, so release only resets the flag.
            if (shortPress) {
                goToActivity(MainMenuActivity.class);
            }

            shortPress = false;
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /** * Ir a una nueva actividad*/
    private void goToActivity(Class cls) {
        // The new screen is started from the base context, this one is finished at once, and a
        // zero transition removes the switch animation.
        Intent intent = new Intent(getBaseContext(), cls);
        startActivity(intent);

        // CERRAR ACTIVIDAD ACTUAL
        this.finish();
        //EFECCTO TRANSICION ACTIVITY
        overridePendingTransition(0, 0);
    }

    /** CARGAR LOS EVENTOS FAVORITOS */
    private void getFutureAllEventsFavourites()
    {
        // Any exception while loading is caught so the spinner is stopped and the no-favourites
        // text shown instead of leaving the screen in the loading state.
        try{
            // MENSAJE DE CARGANDO
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            // INSTANCIAR CLASE FUNCIONES
            Functions functions = new Functions(this);
            // EVENTOS FAVORITOS
            ArrayList<EventItem> allEventsFavDB;
            // HACER REFRESCAR PROGRESO SWIPE REFRESH LAYOUT
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // INCIAR LA LISTA DE EVENTOS
            allEventsFavDB = functions.getAllFavEvents(functions.getActLanguaje());
            this.setFavouritesEventsList(allEventsFavDB);
        }catch (Exception e) {
            if(this.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG), "(getFutureAllFavourites): "+e.getMessage());
            }
            // DETENER PROGRESO SWIPE REFRESH LAYOUT
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // Failure shows the same text as an empty list, so the user cannot tell the two apart.
            setEmptyMessageListView(resources.getString(R.string.no_favourites));
        }
    }

    /** ASIGNAR LOS EVENTOS A MOSTRAR */
    public void setFavouritesEventsList(ArrayList<EventItem> events) {
        if (this.adapterFavEventsList != null) {
            this.adapterFavEventsList.clearAllEvents();
            // INTANCIA DE LA CLASE FUNCIONES
            Functions functions  = new Functions(this, this.mReceiver);
            // INICIALIZAR LISTADO DE EVENTOS
            Date dateNow  = functions.getDateNow().getTime();
            Date dateEventEnd;
            for (int i = 0; i < events.size(); i++) {
                EventItem currentEvent  = events.get(i);
                dateEventEnd    = currentEvent.getEndDate();

                // ASIGNAR SOLO LOS EVENTOS QUE NO HAYAN TERMINADO
                if(dateEventEnd.after(dateNow) == true || dateEventEnd.equals(dateNow) == true){
                    this.adapterFavEventsList.setObject(events.get(i));
                }
            }
            // ACTUALIZAR LISTADO DE EVENTOS FAVORITOS
            this.adapterFavEventsList.notifyDataSetChanged();
        }
        // COMPROBAR SI LA LISTA ESTA VACIA
        if (this.adapterFavEventsList == null || this.adapterFavEventsList.getCount() == 0) {
            // EVENTOS 0
            setEmptyMessageListView(resources.getString(R.string.no_favourites));
        }
        // HACER ACTUALIZAR PROGRESO SWIPE REFRESH LAYOUT
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // VER DETALLE DE UN EVENTO
    public void goToDetailEvent(EventItem eventShow) {
        Intent intent   = new Intent(this, DetailEventActivity.class);
        // The event travels to the detail screen as an extra under the key that screen reads.
        intent.putExtra("eventShowDetail", eventShow);
        startActivity(intent);
    }

    /** COMPROBAR LA SALIDA DE LA APLICACION */
    private void checkExit() {
        AlertDialog.Builder alertCheckExit  = new AlertDialog.Builder(this);
        alertCheckExit.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        alertCheckExit.setIcon(R.drawable.ic_exit);
        alertCheckExit.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        // A null listener on the negative button just closes the dialog and keeps the activity
        // open.
        alertCheckExit.setNegativeButton(resources.getString(R.string.lang_no), null);
        alertCheckExit.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Finishes only this activity; screens beneath it in the back stack are not
                // closed.
                FavouriteActivity.this.finish();
            }
        });
        alertCheckExit.show();
    }

    /** ASIGNAR LA VISTA VACIA DEL LISTVIEW */
    private void setEmptyMessageListView(final String message) {
        // Posting to the UI thread lets this be called from any thread, and the empty view is
        // looked up again each time, so a missing view is simply skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView emptyView  = FavouriteActivity.this.findViewById(R.id.emptyFavEvents);
                if (emptyView != null) {
                    emptyView.setText(message);
                }
            }
        });
    }
}
