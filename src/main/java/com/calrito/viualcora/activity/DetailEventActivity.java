/*
 * Shows the full detail of one event passed in the extras under "eventShowDetail". It reloads the
 * event by id through Functions, fills the header image, title, dates, times, place and HTML
 * description, and wires taps to the gallery, the map and the calendar. onCreate sets up listeners
 * and an optional notification dialog before calling loadCurrentEvent, so currentEvent holds the
 * reloaded event by the time any tap happens. A NetworkReceiver is registered in onResume and
 * removed in onPause, and its connection state decides whether the map opens. The floating button
 * runs addFavourite, which adds the event or, after a confirmation, removes it, and records each
 * change for the server.
 */
package com.calrito.viualcora.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.NetworkReceiver;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetailEventActivity extends AppCompatActivity {

    private EventItem currentEvent = null;
    /**
     * Resources of the context returned by LocaleHelper.onAttach; every user-visible string and
     * the log tag is read from here, while the DEVELOPER_MODE flag is read from getResources().
     */
    private Resources resources;

    /**
     * Day/month/year with a fixed Spanish locale; loadCurrentEvent compares two formatted strings
     * to decide whether an event fits in one day, so a start at 10:00 and an end at 23:00 on the
     * same day give equal strings and one date is shown.
     */
    SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "ES"));
    /**
     * 24-hour clock without the date, so an event from 18:00 one day to 02:00 the next shows 18:00
     * - 02:00.
     */
    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));

    //Manage network connection
    private NetworkReceiver mReceiver = null;
    /**
     * Matches connectivity-change broadcasts; it is registered together with mReceiver in
     * onResume.
     */
    private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_event);
        // The wrapped context is taken before any listener or loadCurrentEvent can read from
        // resources.
        Context ctx = LocaleHelper.onAttach(getBaseContext());
        resources = ctx.getResources();
        //
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Orientation preference
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        //Network connection manager
        mReceiver = new NetworkReceiver(this);
        //Add or remove the event from favourites
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap either adds the favourite or, after confirmation, removes it; see
                // addFavourite.
                addFavourite();
            }
        });
        //
        ImageButton ImageButtonBackActivity = findViewById(R.id.ImageButtonBackActivity);
        if (ImageButtonBackActivity != null) {
            ImageButtonBackActivity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentActivity();
                }
            });
        }
        // Check for the intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // May be null if the extra is missing; loadCurrentEvent then fails on getId and its
            // outer catch only logs, leaving the views unfilled.
            currentEvent = extras.getParcelable("eventShowDetail");
            boolean showNotif = extras.getBoolean("showNotif", false);
            // When the caller sets showNotif, the text under messageNotif is shown in a
            // dismissible dialog; show() does not block, so loadCurrentEvent still runs right
            // after.
            if(showNotif) {
                try {
                    AlertDialog.Builder builderOK = new AlertDialog.Builder(this);
                    builderOK.setMessage(extras.getString("messageNotif"));
                    builderOK.setCancelable(true);
                    builderOK.setPositiveButton(R.string.lang_ok, new okOnClickListener());
                    final AlertDialog dialogError = builderOK.create();
                    dialogError.show();
                }catch(Exception e){
                    // Failures are logged only when the DEVELOPER_MODE resource flag is true;
                    // otherwise the dialog is skipped without any trace.
                    if(getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                        Log.e(resources.getString(R.string.TAG), "(getEventsServer): " + e.getMessage());
                    }
                }
            }
        }

        //Open the event's Galery
        ImageButton backgroundImage = findViewById(R.id.backgroundImageButton);
        if (backgroundImage != null) {
            backgroundImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), GaleryActivity.class);
                    // The field is read at tap time, so the gallery gets the event as reloaded by
                    // loadCurrentEvent rather than the parcel from the extras.
                    intent.putExtra("eventShowDetail", currentEvent);
                    startActivity(intent);
                }
            });
        }

        // Runs after every listener is set; it replaces currentEvent with the copy read by id and
        // fills the views.
        loadCurrentEvent();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register receiver
        registerReceiver(mReceiver, mIntentFilter);
        // Refreshes the connection state right after registering, since a change that happened
        // while paused was not received.
        mReceiver.updateConnectionType();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //receiver deregistration
        if (mReceiver != null) {
            // Pairs with the registerReceiver in onResume: each resume registers the receiver once
            // and each pause unregisters it once.
            unregisterReceiver(mReceiver);
        }
    }

    private void closeCurrentActivity() {
        finish();
    }

    /**
     * METHOD: load current event
     */
    private void loadCurrentEvent() {
        try {
            final Functions functions = new Functions(this, mReceiver);
            // Replaces the parcel from the extras with the event read by its id, so the screen
            // shows what Functions returns rather than what the caller packed.
            currentEvent = functions.getEvent(currentEvent.getId());
            final ImageButton backgroundImage = findViewById(R.id.backgroundImageButton);
            try {
                // A null or invalid image URL jumps to the catch below, which shows the ic_photo
                // placeholder; the text fields are still filled because this try is nested inside
                // the outer one.
                if (currentEvent.getImage() == null || !functions.containValidURL(currentEvent.getImage()))
                    throw new Exception("ERROR URL RECEIVED");
                // The file name is the text after the last '/', e.g. a/b/photo.jpg gives
                // photo.jpg; it names the image in the app's local file folder.
                final String fileName = currentEvent.getImage().substring(currentEvent.getImage().lastIndexOf('/') + 1, currentEvent.getImage().length());
                //Check if file to send exists in the system
                if (functions.fileExits(functions.getPathStoreFilesApp(), fileName))
                    functions.loadImagePath(backgroundImage, functions.getPathStoreFilesApp(), fileName, false);
                else {
                    // Only reached when no local copy exists; the URL must then also pass the
                    // image check before it is loaded from the network.
                    if (!functions.containValidURLIMG(currentEvent.getImage()))
                        throw new Exception("ERROR NO VALID URL IMG");
                    // When the online load reports success, the same URL is downloaded in the
                    // background and saved under fileName, so a later visit's fileExits check with
                    // the same folder and name can load it from disk.
                    if (functions.loadImageOnline(backgroundImage, currentEvent.getImage(), false)) {
                        final URL url = new URL(currentEvent.getImage());
                        //Download image on asynchronous background
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    int sizeFile = functions.downloadFile(url, functions.getPathStoreFilesApp(), fileName);
                                    // A size of 0 is treated as a file missing on the server and
                                    // is only logged; the image already shown stays.
                                    if (sizeFile == 0)
                                        throw new Exception("No se encuentra el fichero en el servidor");
                                } catch (Exception e) {
                                    if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                                        Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - Download): " + e.getMessage());
                                }
                            }
                        });
                    } else
                        throw new Exception("ERROR DOWNLOAD IMG");
                }
            } catch (Exception e) {
                if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                    Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent - get IMG): " + e.getMessage());
                // Fallback for every failure above: an invalid URL, a failed online load, or any
                // other exception.
                functions.loadImageResource(backgroundImage, R.drawable.ic_photo, false);
            }

            // SET: Title
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(currentEvent.getTitle());
            TextView titleEventDetail = findViewById(R.id.titleEventTextView);
            if (titleEventDetail != null)
                titleEventDetail.setText(currentEvent.getTitle());
            // SET: Date
            TextView dateEventDetail = findViewById(R.id.dateEventTextView);
            // Compares formatted days rather than Date values, so the times don't matter: both on
            // the same day show one date, otherwise start - end.
            if (formatDate.format(currentEvent.getStartDate()).equals(formatDate.format(currentEvent.getEndDate())))
                dateEventDetail.setText(formatDate.format(currentEvent.getStartDate()));
            else
                dateEventDetail.setText(formatDate.format(currentEvent.getStartDate()).concat(" - ").concat(formatDate.format(currentEvent.getEndDate())));
            // Tapping the date, like tapping the time, hands the event to
            // Functions.addEventCalendar.
            dateEventDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    functions.addEventCalendar(currentEvent);
                }
            });
            // SET: time
            TextView timeEventDetail = findViewById(R.id.timeEventTextView);
            if (timeEventDetail != null) {
                Date startDate = currentEvent.getStartDate();
                Date endDate = currentEvent.getEndDate();
                // Shows a range only when start is strictly before end; equal values show a single
                // time. The comparison uses the full Date, so a multi-day event still shows two
                // clock times.
                timeEventDetail.setText(
                        startDate.before(endDate) ?
                                formatTime.format(startDate)
                                        .concat(" - ")
                                        .concat(formatTime.format(endDate)) :
                                formatTime.format(startDate));
                timeEventDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        functions.addEventCalendar(currentEvent);
                    }
                });
            }
            // SET: Address
            // Title
            TextView titleLocationEventDetail = findViewById(R.id.titleLocationEventTextView);
            if(titleLocationEventDetail != null){
                // A null or whitespace-only place title hides the view; the tap listener is set
                // either way.
                if(currentEvent.getLocation().getTitle() == null || currentEvent.getLocation().getTitle().trim().isEmpty())
                    titleLocationEventDetail.setVisibility(View.GONE);
                else {
                    titleLocationEventDetail.setVisibility(View.VISIBLE);
                    titleLocationEventDetail.setText(currentEvent.getLocation().getTitle());
                }
                titleLocationEventDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToMapActivity();
                    }
                });
            }
            // Cadena completa
            String direccion = "";
            TextView locationEventDetail = findViewById(R.id.locationEventTextView);
            if (locationEventDetail != null) {
                // Builds "address, city" from whichever parts are non-blank, e.g. only a city
                // gives just the city; when both are blank the fixed addressClient and cityClient
                // strings are shown instead.
                if (currentEvent.getLocation().getAddress() != null && !currentEvent.getLocation().getAddress().trim().isEmpty())
                    direccion += currentEvent.getLocation().getAddress();
                if (currentEvent.getLocation().getCity() != null && !currentEvent.getLocation().getCity().trim().isEmpty()) {
                    if(!direccion.trim().isEmpty())
                        direccion += ", " + currentEvent.getLocation().getCity();
                    else
                        direccion += currentEvent.getLocation().getCity();
                }
                if (direccion.trim().isEmpty())
                    direccion = resources.getString(R.string.addressClient) + ", " + resources.getString(R.string.cityClient);
                locationEventDetail.setText(direccion);
                locationEventDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToMapActivity();
                    }
                });
            }
            // SET: Description
            WebView descriptionEventDetail = findViewById(R.id.descriptionEvent);
            // The style zeroes the body's margin and padding; the description is inserted as raw
            // HTML between header and footer.
            String descriptionHeader = "<html><head><style type=\"text/css\">body{margin: 0; padding: 0;}</style></head><body>";
            String descriptionFooter = "</body></html>";
            String htmlContent = descriptionHeader + currentEvent.getDescription() + descriptionFooter;
            // The charset is given in the MIME type so non-ASCII text in the description renders
            // correctly. loadDataWithBaseURL takes the text as it is, so a '#' or '%' in it stays.
            descriptionEventDetail.loadDataWithBaseURL(null, htmlContent, "text/html; charset=utf-8", "UTF-8", null);
        } catch (Exception e) {
            // Any exception, such as a null event or a null getLocation(), stops filling at that
            // point; views set before it keep their values.
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG), "(loadCurrentEvent): " + e.getMessage());
        }
    }

    /**
     * Shared by the notification and no-connection dialogs; it only closes the dialog.
     */
    private class okOnClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /** (New favourite)
     * Add or del Favourite
     */
    public void addFavourite(){
        final Functions functions = new Functions(this, mReceiver);
        // messageComplete decides in the finally block whether the "inserted" dialog is shown; the
        // catch sets it to null when the insert path fails.
        String messageComplete = resources.getString(R.string.lang_insert_ok);
        try{
            // A false result is turned into an exception so it takes the same path as a thrown
            // error: both lead to the delete confirmation.
            if(!functions.addEventFavorite(currentEvent.getId())) {
                throw new Exception("Failed to insert in table app_favoritos");
            }else{
                // The server-sync steps sit in their own try, so a failure there is only logged,
                // and the user still gets the insert message and the AddFav analytics event.
                try{
                    //Add link in DB to notify adding on server DB
                    functions.addSendingNotif(currentEvent.getId());
                    //Send to server pending operations
                    functions.setPendingFutureNotificationServer();
                    // Both pending-sync calls run in this order here and in the delete path.
                    functions.deletePendingNotificationServer();
                }catch (Exception e){
                    if(getResources().getBoolean(R.bool.DEVELOPER_MODE))
                        Log.e(resources.getString(R.string.TAG), "(addFavourite): " + e.getMessage());
                }
                //Analytics :: Add or del favourite
                functions.sendActionAnalytics("ui_action","AddFav",currentEvent.getTitle(),null);
            }
        }catch (Exception e){
            // Nulling the message keeps the finally block from showing the success dialog on top
            // of the delete confirmation.
            messageComplete = null;
            //If the insert fails we assume that the event was in favourites and now we are going to delete it
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(resources.getString(R.string.lang_delete_favourite));
            // Only on Yes is the favourite removed, the deletion recorded for the server, pending
            // operations sent and RemoveFav logged; No just closes the dialog.
            builder.setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Delete favourite from database
                    functions.delEventFavorite(currentEvent.getId());
                    //Add link in DB to notify deleting on server DB
                    functions.addDeletingNotif(currentEvent.getId());
                    //Send to server pending operations
                    functions.setPendingFutureNotificationServer();
                    functions.deletePendingNotificationServer();
                    //Analytics :: Add or del favourite
                    functions.sendActionAnalytics("ui_action","RemoveFav",currentEvent.getTitle(),null);
                    //Close dialog
                    dialog.cancel();
                }
            });
            builder.setNegativeButton(R.string.lang_no_updates, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        }finally {
            // Runs after either path; only a successful insert leaves a message to show.
            if(messageComplete != null) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(messageComplete);
                builder.setNegativeButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        }
    }

    private void goToMapActivity(){
        // The map opens only while the receiver reports a connection; otherwise a dismissible
        // dialog says there is none.
        if(mReceiver.haveConnection()){
            Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
            intent.putExtra("eventShowDetail", currentEvent);
            startActivity(intent);
        }else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.lang_no_connection);
            builder.setMessage(R.string.lang_error_conection);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.lang_ok, new okOnClickListener());
            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

}
