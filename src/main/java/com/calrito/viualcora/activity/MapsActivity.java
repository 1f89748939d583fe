/*
 * Shows one event or news post on a Google map as a single marker. onCreate reads the event or
 * post from the launching intent's extras and asks for the map asynchronously. onMapReady then
 * works out the position and marker icon on a background thread, and hands the finished marker to
 * the UI thread, which adds it and moves the camera. An event's position is geocoded from its
 * address fields, and its icon comes from its first category, cached as a file on the device. A
 * post carries its own latitude and longitude and always gets the default marker. The network
 * receiver is registered in onResume and unregistered in onPause.
 */
package com.calrito.viualcora.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;

/**
 * Activity que muestra el mapa con la información correspondiente del evento o
 * noticia seleccionada
 */

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    // Parámetros que se pueden recibir cuando llamamos a la Activity
    private EventItem currentEvent = null;
    /**
     * Event or post passed in the intent extras. When both are present the event is shown, and
     * when neither is, onMapReady adds no marker.
     */
    private PostItem currentPost = null;

    // Attributes
    private GoogleMap mMap;
    /**
     * Connectivity receiver shared with Functions; it is registered only while the activity is
     * resumed.
     */
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(
            "android.net.conn.CONNECTIVITY_CHANGE");
    /**
     * Short address used as the marker snippet, built from the event's street address and city;
     * for a post it stays empty.
     */
    private String location = "";
    /**
     * Marker position, written on the background thread in onMapReady and read on the UI thread
     * when the marker is added and the camera moves.
     */
    private LatLng eventLocation = null;
    /**
     * Custom marker icon from the event's first category; null means the default marker is used.
     */
    private BitmapDescriptor iconEvent = null;
    /**
     * Resources of the context returned by LocaleHelper.onAttach, used for the localized strings;
     * several lookups in this class use getResources() instead.
     */
    private Resources resources;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Wraps the base context with LocaleHelper so strings read through resources follow the
        // app's chosen language.
        Context context = LocaleHelper.onAttach(getBaseContext());
        resources = context.getResources();

        Bundle extras = getIntent().getExtras();
        // Without extras both items stay null and the map is shown with no marker.
        if (extras != null) {
            currentEvent = extras.getParcelable("eventShowDetail");
            currentPost = extras.getParcelable("postShowDetail");
        }

        // LOCK VIEW MOBILE DEVICE
        setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); // PORTRAIT
        // ONLY

        mReceiver = new NetworkReceiver(this);

        ImageButton imageButtonBack = findViewById(R.id.ImageButtonBack);
        // The back button is optional in the layout; without it, only the system Back key closes
        // the map.
        if (imageButtonBack != null) {
            imageButtonBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeCurrentActivity();
                }
            });
        }

        // Obtain the SupportMapFragment and get notified when the map is ready
        // to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // All marker work starts in onMapReady, which runs once the map can be used.
        mapFragment.getMapAsync(this);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // Built once here and captured by the nested background tasks, which is why it is final.
        final Functions functions = new Functions(this, mReceiver);

        // Geocoding and reading or downloading the icon can block, so the whole setup runs off the
        // UI thread.
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (currentEvent != null || currentPost != null) {
                        if (currentEvent != null) {
                            // The snippet takes the address, then the city, joined by ", " only
                            // when something comes before it. For example, address "Main St 1" and
                            // city "Townville" give "Main St 1, Townville"; a blank address gives
                            // just "Townville".
                            if (currentEvent.getLocation().getAddress() != null
                                    && !currentEvent
                                    .getLocation()
                                    .getAddress()
                                    .trim()
                                    .isEmpty()) {
                                location += currentEvent.getLocation()
                                        .getAddress();
                            }
                            if (currentEvent.getLocation().getCity() != null
                                    && !currentEvent.getLocation().getCity()
                                    .trim().isEmpty()) {
                                if (!location.trim().isEmpty()) {
                                    location += ", "
                                            + currentEvent.getLocation()
                                            .getCity();
                                } else {
                                    location += currentEvent.getLocation()
                                            .getCity();
                                }
                            }
                            // La dirección completa (para buscar la posición) añade provincia,
                            // código postal y país a lo que se muestra en el marcador
                            String fullAddress = location;
                            // The search address adds the province after ", " and the zip and
                            // country after a space. Continuing the example with province
                            // "Region", zip "12345" and country "Land" gives "Main St 1,
                            // Townville, Region 12345 Land".
                            if (currentEvent.getLocation().getProvince() != null
                                    && !currentEvent.getLocation()
                                    .getProvince().trim().isEmpty()) {
                                if (!fullAddress.trim().isEmpty()) {
                                    fullAddress += ", "
                                            + currentEvent.getLocation()
                                            .getProvince();
                                } else {
                                    fullAddress += currentEvent.getLocation()
                                            .getProvince();
                                }
                            }
                            if (currentEvent.getLocation().getZip() != null
                                    && !currentEvent.getLocation().getZip()
                                    .trim().isEmpty()) {
                                if (!fullAddress.trim().isEmpty()) {
                                    fullAddress += " "
                                            + currentEvent.getLocation()
                                            .getZip();
                                } else {
                                    fullAddress += currentEvent.getLocation()
                                            .getZip();
                                }
                            }
                            if (currentEvent.getLocation().getCountry() != null
                                    && !currentEvent.getLocation().getCountry()
                                    .trim().isEmpty()) {
                                if (!fullAddress.trim().isEmpty()) {
                                    fullAddress += " "
                                            + currentEvent.getLocation()
                                            .getCountry();
                                } else {
                                    fullAddress += currentEvent.getLocation()
                                            .getCountry();
                                }
                            }
                            // With neither address nor city, both the search address and the
                            // snippet fall back to a fixed address assembled from string
                            // resources, even when province, zip or country are set.
                            if (location.trim().isEmpty()) {
                                fullAddress = resources.getString(R.string.addressClient) + ", "
                                        + resources.getString(R.string.cityClient) + ", "
                                        + resources.getString(R.string.provinceClient) + " "
                                        + resources.getString(R.string.zipClient) + " "
                                        + resources.getString(R.string.countryClient);
                                location = fullAddress;
                            }
                            // Ahora cogemos la localización del Evento por
                            // donde se realizará
                            eventLocation = functions
                                    .getLocationFromAddress(fullAddress);
                        } else {
                            // A post already holds coordinates, so it needs no geocoding.
                            eventLocation = new LatLng(
                                    currentPost.getLatitude(),
                                    currentPost.getLongitude());
                        }

                        //Ahora obtener el Icono de Maps
                        if(currentEvent != null) {
                            // The marker icon URL comes from the first category of the event.
                            CategoryItem category = functions.getFirstCatOfEvent(currentEvent.getId());
                            try
                            {// Get IMG and if not exits download it
                                // Each failed check below throws, so the shared catch clears
                                // iconEvent and the default marker is used.
                                if(category.getIconMap() != null && functions.containValidURL(category.getIconMap())){
                                    // The cache file name is the text after the last '/'; for
                                    // example, ".../icons/pin.png" gives "pin.png".
                                    String fileName = category.getIconMap().substring(
                                            category.getIconMap().lastIndexOf('/') + 1, category.getIconMap().length());
                                    // A copy already saved in the app's storage folder is loaded
                                    // from disk and scaled to the icon width and height from
                                    // resources.
                                    if(functions.fileExits(functions.getPathStoreFilesApp(), fileName)){
                                        iconEvent = BitmapDescriptorFactory.fromBitmap(
                                                functions.getBitmapPath("file:///"+functions.getPathStoreFilesApp()+fileName,getResources().getInteger(R.integer.widthIconMap),getResources().getInteger(R.integer.heightIconMap)));
                                    }
                                    else if(functions.containValidURLIMG(category.getIconMap())){
                                        // Otherwise the bitmap is fetched straight from the URL,
                                        // at the same size, for immediate use.
                                        Bitmap bmap = functions.getBitmapPath(category.getIconMap(),getResources().getInteger(R.integer.widthIconMap),getResources().getInteger(R.integer.heightIconMap));
                                        if(bmap != null){
                                            iconEvent = BitmapDescriptorFactory.fromBitmap(bmap);
                                            URL url = new URL(category.getIconMap());

                                            {
                                                // The file is saved in a separate background task so
                                                // that later visits find it cached; the marker does
                                                // not wait for this download.
                                                AsyncTask.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            int download = functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName);
                                                            // A result of 0 is treated as the file missing on
                                                            // the server, and it is only logged.
                                                            if(download == 0) throw new Exception("No se encuentra el fichero en el servidor");
                                                        } catch(Exception e){
                                                            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                                                Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e.getMessage());
                                                            }
                                                        }
                                                    }
                                                });

                                            }
                                        } else throw new Exception("ERROR DOWNLOAD IMG");
                                    } else throw new Exception("ERROR NO VALID URL IMG");
                                } else throw new Exception("ERROR URL RECEIVED");

                            } catch(Exception e){
                                if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                    Log.e(resources.getString(R.string.TAG), "(onMapReady - get IMG): " + e.getMessage());
                                }
                                // Falls back to the default marker whenever the icon could not be
                                // obtained.
                                iconEvent = null;
                            }
                        }

                        // The title comes from whichever item is shown, and the event takes
                        // precedence.
                        String title = null;
                        if(currentEvent != null) title = currentEvent.getTitle();
                        else if(currentPost != null) title = currentPost.getTitle();

                        MarkerOptions tempMark;
                        // Both branches build the same flat marker with the short address as
                        // snippet; only the icon differs, and the default pin uses hue 194.
                        if(iconEvent != null) {
                            tempMark = new MarkerOptions()
                                    .position(eventLocation)
                                    .title(title)
                                    .snippet(location)
                                    .flat(true)
                                    .icon(iconEvent);
                        }
                        else {
                            tempMark = new MarkerOptions()
                                    .position(eventLocation)
                                    .title(title)
                                    .snippet(location)
                                    .flat(true)
                                    .icon(BitmapDescriptorFactory.defaultMarker(194.0F));
                        }

                        // Map objects must be changed on the UI thread, so adding the marker and
                        // moving the camera are posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mMap.addMarker(tempMark);

                                // Zoom in, animating the camera.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(eventLocation)
                                        .zoom(getResources().getInteger(
                                                R.integer.defaultZoomGoogleMaps))
                                        .build();
                                // Animates to the marker position at the zoom level set in
                                // resources.
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception before the UI post leaves the map without a marker, and it is
                    // logged only in developer mode.
                    if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                        Log.e(resources.getString(R.string.TAG) + " (onMapReady): ",
                                e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // activity is in the foreground; the connection type is then updated at once.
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

    // Cierra la Activity
    private void closeCurrentActivity() {
        // Finishing returns to whichever activity opened the map.
        finish();
    }
}
