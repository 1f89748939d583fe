/*
 * Shows a map centred on a configured position and places one marker for each event whose end date
 * is now or later; tapping a marker's info window opens that event's detail screen. onMapReady
 * stores the map and starts setUpEvent. setUpEvent loads the events on a background thread, builds
 * address strings, geocodes them and resolves a category icon from local storage or the server,
 * then posts each marker to the UI thread. haspMap links each added marker back to its event for
 * onInfoWindowClick. A NetworkReceiver is registered only while resumed and is handed to the
 * Functions helper. The toolbar buttons and the back key move to other screens, finishing this
 * one.
 */
package com.calrito.viualcora.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.CategoryItem;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MapEventsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    /**
     * Null until onMapReady assigns it; setUpEvent and the marker-adding runnable both read it.
     */
    private GoogleMap mMap = null;

    /**
     * Created in onCreate, registered in onResume, unregistered in onPause, and passed to
     * Functions in setUpEvent.
     */
    private NetworkReceiver mReceiver = null;
    /**
     * Connectivity-change broadcasts delivered to mReceiver while the activity is resumed.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private Resources resources;

    /**
     * Links each marker added to the map to its event; written only inside runnables posted to the
     * UI thread and read by onInfoWindowClick.
     */
    private HashMap<Marker, EventItem> haspMap = new HashMap<>();

    /**
     * True from the first BACK key-down until a long press or key-up clears it; key-up returns to
     * the main menu only while it is set.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure during setup, such as a missing map fragment, is only logged in developer
        // mode, which leaves the screen partly wired.
        try {
            setContentView(R.layout.activity_map_events);
            resources = LocaleHelper.onAttach(getBaseContext()).getResources();
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayShowTitleEnabled(false);

            //Blocking screen orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // Must exist before onResume registers it with the filter above.
            mReceiver = new NetworkReceiver(this);

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives asynchronously, so markers are set up from onMapReady rather than
            // here.
            mapFragment.getMapAsync(this);

            ImageButton btnBack = findViewById(R.id.ImageButtonBack);
            // Each button is wired only if the layout has it, and each one finishes this activity
            // through goToActivity.
            if (btnBack != null) {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToActivity(MainMenuActivity.class);
                    }
                });
            }
            ImageButton btnToEvents = findViewById(R.id.ImageButtonNextEvents);
            if (btnToEvents != null) {
                btnToEvents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToActivity(EventsActivity.class);
                    }
                });
            }
            ImageButton btnToCategories = findViewById(R.id.ImageButtonCategories);
            if (btnToCategories != null) {
                btnToCategories.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToActivity(CategoryActivity.class);
                    }
                });
            }
            ImageButton btnToFavourites = findViewById(R.id.ImageButtonFavouritesEvents);
            if (btnToFavourites != null) {
                btnToFavourites.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToActivity(FavouriteActivity.class);
                    }
                });
            }

        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG), "(onCreate - MApEventActivity): " + ex.getMessage());
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The centre comes from string resources parsed as doubles, and the zoom comes from an
        // integer resource.
        LatLng moveTo = new LatLng(Double.parseDouble(resources.getString(R.string.docLatitude)),
                Double.parseDouble(resources.getString(R.string.docLongitude)));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(moveTo)
                .zoom(getResources().getInteger(R.integer.defaultZoomGoogleMapsEvents))
                .build();

        // setUpEvent is called after mMap is assigned because it registers the info-window
        // listener on the map directly.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        //Add the events locations with drawable

        setUpEvent();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause; updateConnectionType is called straight away
        // rather than waiting for the first broadcast.
        registerReceiver(mReceiver, mIntentFilter);
        mReceiver.updateConnectionType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Skips unregistering when onCreate failed before the receiver was created.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Clears the pending short press so the following key-up does not also navigate, then
        // shows the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shortPress = false;
            checkExit();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            event.startTracking(); // Needed to track long presses
            // Only the first key-down marks a short press; repeated events leave the flag as it
            // is.
            if (event.getRepeatCount() == 0)
                shortPress = true;
            return true; // consume.
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if((keyCode == KeyEvent.KEYCODE_BACK))
        {
            // A short press returns to MainMenuActivity and finishes the map; after a long press
            // the flag is already false, so key-up does nothing.
            if (shortPress)
                goToActivity(MainMenuActivity.class);

            shortPress = false;
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    @Override
    public void onInfoWindowClick(Marker marker) {

        try {
            // Info windows of markers missing from haspMap give null and are ignored.
            EventItem eventClicked = haspMap.get(marker);
            if (eventClicked != null) {
                goToDetailEvent(eventClicked);
            }
        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG), "(onInfoWindowClick): " + ex.getMessage());
        }

    }

    private void checkExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        builder.setIcon(R.drawable.ic_exit);
        builder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        builder.setNegativeButton(resources.getString(R.string.lang_no), null);
        // Yes finishes only this activity; No has a null listener and just dismisses the dialog.
        builder.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }});
        builder.show();
    }

    private void goToActivity(Class aClass){
        startActivity(new Intent(this.getBaseContext(), aClass));
        // Finishing right after startActivity keeps this screen off the back stack, and the zero
        // transition removes the animation.
        MapEventsActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    private void setUpEvent() {

        // Created on the UI thread and used inside the background runnable; it receives the same
        // receiver that onResume registers.
        final Functions functions = new Functions(this, mReceiver);

        // Loading, geocoding and icon fetching all run on AsyncTask's shared background executor;
        // only addMarker is posted back to the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Loads the events for the language that Functions reports as current; an empty
                // list adds no markers.
                ArrayList<EventItem> listEventsDoc = functions.getAllEventsApp(functions.getActLanguaje());
                if (listEventsDoc.size() > 0) {
                    Date dateReference = functions.getDateNow().getTime();
                    for (final EventItem currentEvent : listEventsDoc) {
                        Date endDateEvent = currentEvent.getEndDate();
                        // Keeps events ending at or after the reference time; an event that ended
                        // yesterday gets no marker, while one ending later today does.
                        if (endDateEvent.after(dateReference) || endDateEvent.equals(dateReference)) {
                            //Logic to set address format
                            String dirEventDoc = "";
                            // Non-blank parts are joined in order: address, city after a comma,
                            // province after a comma, then zip and country after spaces. For
                            // example, address "A", city "B", zip "123" and nothing else give "A,
                            // B 123".
                            if (currentEvent.getLocation().getAddress() != null && !currentEvent.getLocation().getAddress().trim().isEmpty()) {
                                dirEventDoc += currentEvent.getLocation().getAddress();
                            }
                            if (currentEvent.getLocation().getCity() != null && !currentEvent.getLocation().getCity().trim().isEmpty()) {
                                if (!dirEventDoc.trim().isEmpty()) {
                                    dirEventDoc += (", " + currentEvent.getLocation().getCity());
                                } else {
                                    dirEventDoc += currentEvent.getLocation().getCity();
                                }
                            }
                            // The marker snippet shows only address and city
                            String addressEventCustom = dirEventDoc;
                            // From here only dirEventDoc grows; addressEventCustom keeps the
                            // address-and-city text captured just before, which becomes the
                            // snippet, while the full string is used for geocoding.
                            if (currentEvent.getLocation().getProvince() != null && !currentEvent.getLocation().getProvince().trim().isEmpty()) {
                                if (!dirEventDoc.trim().isEmpty()) {
                                    dirEventDoc += (", " + currentEvent.getLocation().getProvince());
                                } else {
                                    dirEventDoc += currentEvent.getLocation().getProvince();
                                }
                            }
                            if (currentEvent.getLocation().getZip() != null && !currentEvent.getLocation().getZip().trim().isEmpty()) {
                                if (!dirEventDoc.trim().isEmpty()) {
                                    dirEventDoc += (" " + currentEvent.getLocation().getZip());
                                } else {
                                    dirEventDoc += currentEvent.getLocation().getZip();
                                }
                            }
                            if (currentEvent.getLocation().getCountry() != null && !currentEvent.getLocation().getCountry().trim().isEmpty()) {
                                if (!dirEventDoc.trim().isEmpty()) {
                                    dirEventDoc += (" " + currentEvent.getLocation().getCountry());
                                } else {
                                    dirEventDoc += currentEvent.getLocation().getCountry();
                                }
                            }

                            // If both address and city are blank, the whole string is replaced
                            // with the client address resources for geocoding and for the snippet,
                            // even when province, zip or country were present.
                            if (addressEventCustom.trim().isEmpty()) {
                                dirEventDoc = resources.getString(R.string.addressClient) + ", " + resources.getString(R.string.cityClient) + ", " + resources.getString(R.string.provinceClient) + " " + resources.getString(R.string.zipClient) + " " + resources.getString(R.string.countryClient);
                                addressEventCustom = dirEventDoc;
                            }
                            // Geocodes the full string through Functions; the result goes straight
                            // into the marker position.
                            LatLng latlngGeoLoc = functions.getLocationFromAddress(dirEventDoc);

                            // The icon is taken from the first category that Functions returns for
                            // this event.
                            CategoryItem currCategorySelect = functions.getFirstCatOfEvent(currentEvent.getId());
                            BitmapDescriptor mapIconEvent = null;
                            try {
                                // Tries a cached file under the app storage path first, otherwise
                                // reads the bitmap from the URL and saves a copy for later; every
                                // failure throws into the catch below, which falls back to the
                                // default marker.
                                if (currCategorySelect.getIconMap() != null && functions.containValidURL(currCategorySelect.getIconMap())) {
                                    // The file name is the URL text after the last '/', so a URL
                                    // ending in "/icons/pin.png" gives "pin.png".
                                    String fileNameIconMap = currCategorySelect.getIconMap().substring(currCategorySelect.getIconMap().lastIndexOf('/') + 1, currCategorySelect.getIconMap().length());
                                    boolean existFile = functions.fileExits(functions.getPathStoreFilesApp(), fileNameIconMap);
                                    if (existFile) {
                                        // Builds a local file URI for the cached icon and decodes
                                        // it at the configured icon width and height.
                                        String uri = "file:///" + functions.getPathStoreFilesApp() + fileNameIconMap;
                                        mapIconEvent = BitmapDescriptorFactory.fromBitmap(functions.getBitmapPath(uri, getResources().getInteger(R.integer.widthIconMap), getResources().getInteger(R.integer.heightIconMap)));
                                    } else {
                                        //Look for image in server
                                        if (functions.containValidURLIMG(currCategorySelect.getIconMap())) {
                                            // The bitmap is read directly from the server URL; the
                                            // download below only caches it, so a failed download
                                            // still leaves this icon in use.
                                            Bitmap bm = functions.getBitmapPath(currCategorySelect.getIconMap(), getResources().getInteger(R.integer.widthIconMap), getResources().getInteger(R.integer.heightIconMap));
                                            if (bm != null) {
                                                mapIconEvent = BitmapDescriptorFactory.fromBitmap(bm);
                                                final URL url = new URL(currCategorySelect.getIconMap());
                                                //Check if file exist
                                                try {
                                                    long fileSize = functions.downloadFile(url, functions.getPathStoreFilesApp(), fileNameIconMap);
                                                    // A zero size counts as missing on the server and is
                                                    // only logged; the icon already built is kept.
                                                    if (fileSize == 0){
                                                        throw new Exception("No se encuentra el fichero en el servidor");
                                                    }

                                                } catch (Exception ex) {
                                                    if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + ex.getMessage());
                                                }
                                            } else {
                                                throw new Exception("ERROR DOWNLOAD IMG");
                                            }

                                        } else {
                                            throw new Exception("ERROR NO VALID URL IMG");
                                        }
                                    }
                                } else {
                                    throw new Exception("ERROR URL RECEIVED");
                                }

                            } catch (Exception ex) {
                                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG), "(onMapReady - get IMG): " + ex.getMessage());
                                // Clears the icon so that any failure above produces the default
                                // marker.
                                mapIconEvent = null;
                            }

                            final MarkerOptions tempMark;

                            // Both branches build a flat marker titled with the event and carrying
                            // the address-and-city snippet; only the icon differs.
                            if (mapIconEvent != null) {
                                tempMark = new MarkerOptions()
                                        .position(latlngGeoLoc)
                                        .title(currentEvent.getTitle())
                                        .snippet(addressEventCustom)
                                        .flat(true)
                                        .icon(mapIconEvent);
                            } else {
                                // Default pin tinted with hue 194 on the 0 to 360 hue scale used
                                // by BitmapDescriptorFactory.
                                tempMark = new MarkerOptions()
                                        .position(latlngGeoLoc)
                                        .title(currentEvent.getTitle())
                                        .snippet(addressEventCustom)
                                        .flat(true)
                                        .icon(BitmapDescriptorFactory.defaultMarker(194.0f));
                            }

                            // addMarker must run on the UI thread; currentEvent is captured final
                            // so the marker can be mapped back to its event.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mMap != null) {
                                        haspMap.put(mMap.addMarker(tempMark), currentEvent);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });

        // Registered on the calling thread as soon as the task is queued, while markers are still
        // being added in the background; markers added later still resolve through haspMap.
        mMap.setOnInfoWindowClickListener(this);
    }

    /**
     * Sends the event as the "eventShowDetail" extra; unlike goToActivity, this does not finish
     * the map, so back returns here.
     */
    public void goToDetailEvent(EventItem eventItem) {

        Intent intentLoad = new Intent(this, DetailEventActivity.class);

        intentLoad.putExtra("eventShowDetail", eventItem);
        startActivity(intentLoad);

    }
}
