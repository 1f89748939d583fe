/*
 * Shows the snail route on a Google map by geocoding addresses into markers. onCreate requests the
 * map. onMapReady keeps it in mMap and centres the camera from string resources; online it starts
 * LoadAdressSnailServerSincron, and offline it shows a no-connection notice and the map gets no
 * markers. setUpEvent takes the locations, builds and geocodes each address on a background
 * thread, then adds each marker on the main thread through mMap. The receiver is registered only
 * between onResume and onPause; a short Back press returns to the main menu and a held one asks
 * whether to exit.
 */
package com.calrito.viualcora.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.LocationItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadAdressSnailServerSincron;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.ArrayList;

/**
 * Map of the snail route: one marker per address that the server gives
 * (LoadAdressSnailServerSincron), placed by geocoding the address.
 */
public class MapSnailActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Kept so setUpEvent can add markers after the map is ready; null until onMapReady runs.
     */
    private GoogleMap mMap = null;
    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private Resources resources;
    /**
     * Set on the first Back down event and cleared by a long press, so that key-up navigates only
     * after a short press.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Strings come from these locale-bound resources, including the map centre coordinates.
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        mReceiver = new NetworkReceiver(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Nothing touches the map until onMapReady gives it back.
        mapFragment.getMapAsync(this);

        ImageButton btnBack = findViewById(R.id.ImageButtonBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToActivity(MainMenuActivity.class);
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The centre strings must parse as decimal numbers or parseDouble throws
        // NumberFormatException.
        LatLng moveTo = new LatLng(Double.parseDouble(resources.getString(R.string.docLatitude)),
                Double.parseDouble(resources.getString(R.string.docLongitude)));
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(moveTo)
                .zoom(getResources().getInteger(R.integer.defaultZoomGoogleMapsEvents))
                .build();
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The connection is checked when the map becomes ready, not in onCreate, and addresses are
        // requested only when online.
        if (mReceiver.haveConnection()) {
            new LoadAdressSnailServerSincron(this, mReceiver).execute();
        } else {
            // Offline, the notice can be dismissed and the map keeps its centred camera but shows
            // no markers.
            AlertDialog.Builder alertCheckConnection = new AlertDialog.Builder(this);
            alertCheckConnection.setTitle(R.string.lang_no_connection);
            alertCheckConnection.setMessage(R.string.lang_error_conection);
            alertCheckConnection.setCancelable(true);
            alertCheckConnection.setPositiveButton(R.string.lang_ok, null);
            alertCheckConnection.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; updateConnectionType refreshes the state for
        // changes missed while paused.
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
            // Tracking lets a held Back key reach onKeyLongPress; only the first down event marks
            // a short press.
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
            if (shortPress)
                goToActivity(MainMenuActivity.class);
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Geocoding runs off the main thread; the markers are added back on it.
     */
    public void setUpEvent(final ArrayList<LocationItem> locations) {
        // Created on the main thread and then used from the background thread for geocoding.
        final Functions functions = new Functions(this, mReceiver);
        // AsyncTask.execute runs the Runnable on AsyncTask's default background executor, which
        // keeps geocoding off the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Each marker is posted as soon as its address is resolved, so the map fills in
                // one marker at a time.
                for (LocationItem location : locations) {
                    // Built from the non-blank parts joined with commas. For example, address High
                    // St 5, city Town, province null, zip blank and country Land give High St 5,
                    // Town, Land. The same text is geocoded and shown as the marker snippet.
                    String address = "";
                    for (String part : new String[]{location.getAddress(), location.getCity(),
                            location.getProvince(), location.getZip(), location.getCountry()}) {
                        if (part != null && !part.trim().isEmpty())
                            address += (address.isEmpty() ? "" : ", ") + part;
                    }
                    // The marker's position is whatever getLocationFromAddress returns for the
                    // built text.
                    final MarkerOptions marker = new MarkerOptions()
                            .position(functions.getLocationFromAddress(address))
                            .title(location.getTitle())
                            .snippet(address)
                            .icon(BitmapDescriptorFactory.defaultMarker(194.0f));
                    // A GoogleMap may only be changed on the main thread, so each marker is posted
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks mMap at the moment the posted runnable runs.
                            if (mMap != null)
                                mMap.addMarker(marker);
                        }
                    });
                }
            }
        });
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
     * Replaces this screen with the target one and skips the transition animation.
     */
    private void goToActivity(Class aClass) {
        startActivity(new Intent(getBaseContext(), aClass));
        finish();
        overridePendingTransition(0, 0);
    }
}
