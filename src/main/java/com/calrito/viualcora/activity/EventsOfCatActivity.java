package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.EventItemAdapter;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadEventOfCategoryServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the events of the category passed under the extra "categoryShowEvents". It loads from the
 * server when there is a connection and from local data otherwise. Offline, only events that start
 * after now are listed.
 */
public class EventsOfCatActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    // IDENTIFICAR CATEGORY
    private CategoryItem currentCat = null;
    // BROADCAST VARIABLE
    private NetworkReceiver mReceiver = null;
    // INTENT FILTER OBJETO PARA DETECTAR CONEXION DE RED
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    // SWIPE REFRESH LAYOUT OBJECT
    private SwipeRefreshLayout swipeRefreshLayout;
    //ADAPTADORES
    // ADAPTADOR DE LISTAS
    private EventItemAdapter adapterCatEventsList = null;
    //IDIOMAS
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CARGAR LAYOUT
        setContentView(R.layout.activity_events_category);
        // IDIOMAS
        Context mContext  = LocaleHelper.onAttach(getBaseContext());
        // Strings shown to the user come from this locale-wrapped context. The activity's own
        // getResources() is only used to read the DEVELOPER_MODE flag.
        resources = mContext.getResources();
        // LIMITAR ORIENTACION DEL ACTIVITY
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // CATEGORIA A MOSTRAR SUS EVENTOS
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras currentCat stays null. It is then passed as null to every load, and
            // no title is set.
            this.currentCat = extras.getParcelable("categoryShowEvents");
        }

        // INICIALIZAR BROADCAST RECEIVER
        mReceiver = new NetworkReceiver(this);
        // INICIALIZAR LISTADO DE EVENTOS
        ListView listview = findViewById(R.id.catEventsListView);
        // LINKAR LA VISTA SI NO HAY EVENTOS
        TextView emptyView = findViewById(R.id.emptyEventsCat);
        // The list shows this view whenever the adapter is empty. Its text switches between the
        // loading message and the no-results message.
        listview.setEmptyView(emptyView);
        // INDICAR EL ADAPTADOR DE EVENTOS POR DEFECTO
        adapterCatEventsList  = new EventItemAdapter(this, mReceiver);
        listview.setAdapter(adapterCatEventsList);
        // ASIGNAR ESCUCHADOR AL LISTADO DE EVENTOS
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // OBJETO EVENT ITEM DEL ITEM
                EventItem eventClicked  = adapterCatEventsList.getItem(position);
                // MOSTRAR EL DETALLE DEL EVENTO
                goToDetailEvent(eventClicked);
            }
        });

        // INICIALIZAR SWIPE REFRESH LAYOUT
        this.swipeRefreshLayout = findViewById(R.id.swipeNextRefreshLayout);
        this.swipeRefreshLayout.setOnRefreshListener(this);
        // ASIGNAR COLORES AL SWIPE REFRESH LAYOUT
        this.swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorPrimaryDark);
        // HACER CARGA DE EVENTOS AL CARGAR LA ACTIVIDAD
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // The first load is posted to the refresh layout's queue so it runs after the view
                // is attached, letting setRefreshing(true) take effect.
                getEventsOfCategories(currentCat);
            }
        });

        // LISTENER RETROCEDER
        ImageButton btnOnBack = this.findViewById(R.id.ImageButtonBack);
        if (btnOnBack != null) {
            btnOnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentActivity();
                }
            });
        }
        // ESTABLECER EL TITULO DE LA CATEGORIA ACTUAL
        TextView textViewTitleCat  = this.findViewById(R.id.textViewTitle);
        if (textViewTitleCat  != null && this.currentCat != null) {
            textViewTitleCat.setText(this.currentCat.getTitle());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here pairs with unregistering in onPause. updateConnectionType refreshes the
        // state, since connectivity broadcasts are not received while paused.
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
    public void onRefresh(){
        // A pull-to-refresh repeats the same load as onCreate, for the same category.
        this.getEventsOfCategories(this.currentCat);
    }

    /** CERRAR ACTIVITY ACTUAL */
    private void closeCurrentActivity() {
        finish();
    }

    /** MOSTRAR EL DETALLE DE UN EVENTO */
    public void goToDetailEvent(EventItem eventShow) {
        // The event travels under "eventShowDetail", the same key FavouriteActivity uses.
        Intent intent = new Intent(this, DetailEventActivity.class);
        intent.putExtra("eventShowDetail", eventShow);
        startActivity(intent);
    }

    /** CARGA LOS EVENTOS DE UNA CATEGORIA */
    private void getEventsOfCategories(CategoryItem categoryItem)
    {
        try{
            // MENSAJE DE CARGANDO
            setEmptyMessageListView(resources.getString(R.string.lang_loading));
            // HACER REFRESCAR PROGRESO SWIPE REFRESH LAYOUT
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
            //INCIAR CARGA EVENTOS DE CATEGORIAS
            if(this.mReceiver.haveConnection() == true){
                // When online, the load is handed to LoadEventOfCategoryServerSincron with the
                // current language. In this file only setEventsCatList and the catch below turn
                // the refresh indicator off.
                Functions functions = new Functions(this, mReceiver);
                LoadEventOfCategoryServerSincron loadEvents = new LoadEventOfCategoryServerSincron(this, mReceiver, categoryItem, functions.getActLanguaje());
                loadEvents.execute();
            }else{
                this.loadEventsCategoriesApp(categoryItem);
            }
        }catch (Exception e) {
            // Errors are logged only in developer mode. Either way the user sees the no-results
            // message and the indicator stops.
            if(this.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): "+e.getMessage());
            }
            // DETENER PROGRESO SWIPE REFRESH LAYOUT
            setEmptyMessageListView(resources.getString(R.string.no_categories));
            this.swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /** CARGAR LOS EVENTOS FUTUROS DE UNA CATEGORIA */
    public void loadEventsCategoriesApp(CategoryItem categoryItem) {
        // The list is created before the try so the finally block always delivers a list, empty if
        // anything failed.
        ArrayList<EventItem> listAllEventsCategories   = new ArrayList<EventItem>();
        try {
            Functions functions = new Functions(EventsOfCatActivity.this);
            // LISTADO DE EVENTOS FUTUROS
            Date dateNow    = new Date();
            ArrayList<EventItem> listAllEvents  = functions.getAllEventsOfCategory(categoryItem, functions.getActLanguaje());
            for(EventItem event : listAllEvents){
                // The comparison is strictly after now. An event starting exactly now, or one
                // already running, is left out.
                if(event.getStartDate().after(dateNow) == true){
                    // SOLO LOS EVENTOS QUE EMPIEZAN DESPUES DE AHORA
                    listAllEventsCategories.add(event);
                }
            }
        } catch (Exception e){
            // PALABRA DE LOGS
            if(this.getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG), "(loadEventsCategoriesApp): "+e.getMessage());}
            // BORRAR LA LISTA DE EVENTOS
            listAllEventsCategories.clear();
        } finally {
            // INCIAR LA LISTA DE EVENTOS OBTENIDOS
            setEventsCatList(listAllEventsCategories);
        }
    }

    /** ASIGNAR LOS EVENTOS A MOSTRAR */
    public void setEventsCatList(ArrayList<EventItem> eventsAll) {
        // INICIALIZAR LISTADO DE EVENTOS
        if (adapterCatEventsList  != null) {
            // The adapter's content is replaced, not appended to. Items are added in the order
            // given.
            adapterCatEventsList.clearAllEvents();
            for (EventItem eventA: eventsAll) {
                adapterCatEventsList.setObject(eventA);
            }
            // ACTUALIZAR LISTADO DE EVENTOS
            adapterCatEventsList.notifyDataSetChanged();
        }
        // COMPROBAR SI LA LISTA ESTA VACIA
        if (eventsAll.size() == 0) {
            // EVENTOS 0
            setEmptyMessageListView(resources.getString(R.string.no_categories));
        }
        // HACER ACTUALIZAR PROGRESO SWIPE REFRESH LAYOUT
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // The indicator change is posted to the view's queue, which runs it on the UI
                // thread even when this method is called from elsewhere.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /** ASIGNAR LA VISTA VACIA DEL LISTVIEW */
    private void setEmptyMessageListView(final String message) {
        // runOnUiThread lets this be called from any thread. The empty view is looked up again
        // each time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView emptyView  = EventsOfCatActivity.this.findViewById(R.id.emptyEventsCat);
                if (emptyView != null) {
                    emptyView.setText(message);
                }
            }
        });
    }
}
