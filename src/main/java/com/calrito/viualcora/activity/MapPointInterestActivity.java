/*
 * Shows the stored points of interest on a Google map and opens a point's detail when its marker's
 * info window is tapped. onCreate only requests the map. onMapReady centres the camera on
 * coordinates taken from string resources, adds one marker per post of the points-of-interest
 * category and records each marker's post in haspMap, which onInfoWindowClick reads back. The
 * receiver tracks connectivity only while the activity is resumed. A short Back press returns to
 * the points-of-interest list, and a held one asks whether to exit.
 */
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.classes.PostItem;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.util.HashMap;

/**
 * Map of the points of interest stored in the app: one marker per post at its own coordinates.
 * Tapping a marker's info window opens the point's detail.
 */
public class MapPointInterestActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private NetworkReceiver mReceiver = null;
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private Resources resources;
    /**
     * Set on the first Back down event and cleared by a long press, so that key-up navigates only
     * after a short press.
     */
    private boolean shortPress = false;

    /**
     * Maps each added marker to its post so a tapped info window can find the post again.
     */
    private HashMap<Marker, PostItem> haspMap = new HashMap<>();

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
        // All work on the map waits for onMapReady; the map fragment has to be in activity_maps
        // under the id map.
        mapFragment.getMapAsync(this);

        ImageButton btnBack = findViewById(R.id.ImageButtonBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back returns to the list of points, not to the main menu.
                    goToActivity(PointsInterestActivity.class);
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The centre comes from two string resources, which must parse as decimal numbers or
        // parseDouble throws NumberFormatException.
        LatLng moveTo = new LatLng(Double.parseDouble(resources.getString(R.string.docLatitude)),
                Double.parseDouble(resources.getString(R.string.docLongitude)));
        // The zoom level reuses the integer resource named for the events map.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(moveTo)
                .zoom(getResources().getInteger(R.integer.defaultZoomGoogleMapsEvents))
                .build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        Functions functions = new Functions(this, mReceiver);
        // Reads the stored posts of the IDPOINTSINTERESTCAT category with the TYPEPRODUCT type;
        // each post supplies its own latitude and longitude.
        for (PostItem post : functions.getAllPotsAppFromType(getResources().getInteger(R.integer.IDPOINTSINTERESTCAT),
                resources.getString(R.string.TYPEPRODUCT))) {
            // addMarker returns the Marker object that later reaches onInfoWindowClick, so it is
            // stored as the key for its post. 194 is a hue in degrees on the 0 to 360 scale that
            // defaultMarker takes.
            haspMap.put(googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(post.getLatitude(), post.getLongitude()))
                    .title(post.getTitle())
                    .icon(BitmapDescriptorFactory.defaultMarker(194.0f))), post);
        }
        // Registered after the markers exist; only a tap on an info window, not on the marker
        // itself, opens the detail.
        googleMap.setOnInfoWindowClickListener(this);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // A marker not added by the loop in onMapReady gives null, and the tap is ignored.
        PostItem postClicked = haspMap.get(marker);
        if (postClicked != null) {
            Intent intentDetail = new Intent(getApplicationContext(), DetailPointsInterestActivity.class);
            // The post is passed to the detail screen as an extra under pointsInterestShowDetail.
            intentDetail.putExtra("pointsInterestShowDetail", postClicked);
            startActivity(intentDetail);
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
                goToActivity(PointsInterestActivity.class);
            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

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
