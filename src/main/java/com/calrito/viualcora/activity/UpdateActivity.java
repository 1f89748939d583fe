/*
 * Runs the start-up screen: a progress bar shows while push registration runs, then a language
 * menu appears, and the chosen locale opens the main menu. onStart registers a local receiver for
 * the "registrationComplete" broadcast, starts RegistrationIntentService when Play Services are
 * available, and runs the pending-notification steps of Functions. When the broadcast arrives, the
 * progress bar is hidden and the menu is shown. onResume and onPause register and unregister both
 * the local receiver and the network receiver. A short or long press of the back key asks whether
 * to exit.
 */
package com.calrito.viualcora.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;
import com.calrito.viualcora.gcm.RegistrationIntentService;

import java.util.Locale;

public class UpdateActivity extends AppCompatActivity {

    /**
     * Created in onCreate only when the progress bar is found; it reacts to the local
     * "registrationComplete" broadcast by hiding the bar and showing the language menu.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private NetworkReceiver mReceiver = null;
    /**
     * Connectivity-change filter used in every onResume to register mReceiver for network changes.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * Set by the first back-key down and cleared by a long press, so onKeyUp can tell a short
     * press from one already handled as long.
     */
    private boolean shortPress = false;
    private ProgressBar mRegistrationProgressBar;
    /**
     * Both onStart and onResume call registerReceiverNotif, so this flag stops a second
     * registration of the same local receiver; onPause resets it.
     */
    private boolean isReceiverRegistered;
    /**
     * Localized resources from LocaleHelper, used for every shown or logged string; booleans and
     * integers are still read from getResources().
     */
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        resources = LocaleHelper.onAttach(getBaseContext()).getResources();

        mReceiver = new NetworkReceiver(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        mRegistrationProgressBar = findViewById(R.id.registrationProgressBar);

        if (null != mRegistrationProgressBar){

            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    showLanguaje();
                }
            };
        }

        final Functions functions = new Functions(this);

        Button esButton = findViewById(R.id.esButton);
        if (null != esButton){
            esButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    functions.setLocale(new Locale("es", "ES"));
                    goToNextActivity();
                }
            });
        }

        Button caButton = findViewById(R.id.caButton);
        if (null != caButton){
            caButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    functions.setLocale(new Locale("ca", "ES"));
                    goToNextActivity();
                }
            });
        }
    }

    @Override
    protected void onStart(){
        super.onStart();

        try {

            // The receiver is registered before the service starts, so a quick completion
            // broadcast cannot arrive while nothing is listening.
            registerReceiverNotif();
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            // This Functions instance gets the network receiver, unlike the one built in onCreate;
            // the two notification calls run in this order on every start.
            Functions functions = new Functions(this, mReceiver);
            functions.setPendingFutureNotificationServer();
            functions.deletePendingNotificationServer();

        }
        catch (Exception exRegister) {
            // A failure in any step above skips the steps after it and is only logged in developer
            // mode; the activity stays open.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG) + " (onStart): ", exRegister.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiverNotif();
        registerReceiver(mReceiver, mIntentFilter);
        // Asks the receiver for the current connection state now rather than waiting for the next
        // connectivity broadcast.
        mReceiver.updateConnectionType();
    }

    @Override
    protected void onPause() {
        // Each call mirrors a registration in onResume; clearing the flag lets the next onResume
        // or onStart register the local receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onPause();
    }

    private void registerReceiverNotif(){

        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    /**
     * Returns true only when Play Services report SUCCESS; in both other cases no registration
     * service is started on this start.
     */
    private boolean checkPlayServices() {

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // The user can fix the problem, so the Play Services dialog is shown with the
                // request code from resources.
                apiAvailability.getErrorDialog(this, resultCode, getResources().getInteger(R.integer.PLAY_SERVICES_RESOLUTION_REQUEST)).show();
            }
            else {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                    Log.i(resources.getString(R.string.TAG), "This device is not supported.");
                }
                // No fix is possible, so this screen closes.
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // Long back press: shortPress is cleared first so the matching onKeyUp does not open a
        // second dialog.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            shortPress = false;
            checkExit();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Tracking the key is what lets the system deliver onKeyLongPress; repeated downs
            // while held do not set shortPress again.
            event.startTracking();
            if(event.getRepeatCount() == 0)
                shortPress = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Example: down, up with no long press: shortPress is true and the dialog opens here;
            // down, long press, up: the dialog opened in onKeyLongPress and shortPress is already
            // false.
            if(shortPress)
                checkExit();

            shortPress = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void showLanguaje(){

        // Reveals the language menu that stays hidden until registration completes.
        LinearLayout menuLayout = findViewById(R.id.menuLanguaje);
        if (null != menuLayout){

            menuLayout.setVisibility(View.VISIBLE);
        }
    }

    private void checkExit(){

        AlertDialog.Builder dialogExit = new AlertDialog.Builder(this);
        dialogExit.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        dialogExit.setIcon(R.drawable.ic_exit);
        dialogExit.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        dialogExit.setNegativeButton(resources.getString(R.string.lang_no), null);
        // Only "yes" closes the activity; the "no" button has no listener and just dismisses the
        // dialog.
        dialogExit.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which){
                finish();
            }
        });
        dialogExit.show();
    }

    private void goToNextActivity(){

        Intent inNextActivity = new Intent(getBaseContext(), MainMenuActivity.class);
        startActivity(inNextActivity);
        // Finishing removes this screen, so back from the main menu does not return to the
        // language choice.
        finish();
    }
}
