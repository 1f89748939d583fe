/*
 * Builds a portrait grid menu of seven fixed entries, each pairing a label, a colour, an icon and
 * a target activity class, and opens the chosen screen while finishing this one. onCreate can
 * first show a dialog carrying a message passed in the launching intent, then fills dataToLoad.
 * onStart pushes that list into the grid adapter each time the activity becomes visible, and
 * onItemClick indexes the same list by grid position. The three key callbacks share shortPress to
 * split the back key: a short press opens UpdateActivity and a long press asks whether to close.
 */
package com.calrito.viualcora.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.MenuMainAdapter;
import com.calrito.viualcora.classes.ItemMenu;
import com.calrito.viualcora.classes.LocaleHelper;

import java.util.ArrayList;

public class MainMenuActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Resources obtained through LocaleHelper.onAttach and used for every string lookup here,
     * while the DEVELOPER_MODE flag is still read through getResources().
     */
    private Resources resources ;

    private MenuMainAdapter adapterItemsGrid;

    /**
     * Menu entries in grid order; each entry's index must match its grid position, because
     * onItemClick reads dataToLoad.get(i) directly.
     */
    private ArrayList<ItemMenu> dataToLoad = new ArrayList<>();

    /**
     * Set on the first BACK key-down and cleared by a long press or by key-up; key-up navigates
     * only while it is still true.
     */
    private boolean shortPress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Must run before the menu labels and dialog strings below are read, since they all come
        // from this object.
        resources = LocaleHelper.onAttach(getBaseContext()).getResources();
        GridView gridView = findViewById(R.id.mainMenuGridView);
        adapterItemsGrid = new MenuMainAdapter(MainMenuActivity.this);
        // Without the grid view no adapter or click listener is attached, but the menu list is
        // still built.
        if (gridView != null) {
            gridView.setAdapter(adapterItemsGrid);
            gridView.setOnItemClickListener(this);
        }
        Bundle bOje = getIntent().getExtras();
        if (bOje != null) {
            //Se si s'ha rebut una notificació
            if (bOje.getBoolean("showNotif", false)) {
                // Any failure while building or showing the notification dialog is only logged,
                // and only in developer mode, so onCreate still goes on to fill the menu.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainMenuActivity.this);
                    builder.setMessage(bOje.getString("messageNotif"));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialogMessage = builder.create();
                    dialogMessage.show();
                } catch (Exception e) {
                    if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG), "(getEventsServer): " + e.getMessage());
                }
            }
        }

        // The first constructor argument repeats the list index, and the add order is the grid
        // order; the list is filled only here, so each onStart reloads these same seven entries.
        dataToLoad.add(0, new ItemMenu(0, resources.getString(R.string.lang_events), "#00a1cf", R.drawable.ico_esdeveniments, EventsActivity.class));
        dataToLoad.add(1, new ItemMenu(1, resources.getString(R.string.lang_snail_rute), "#4473ac", R.drawable.ico_snail, MapSnailActivity.class));
        dataToLoad.add(2, new ItemMenu(2, resources.getString(R.string.lang_news), "#a3bde0", R.drawable.ico_noticies, NewsActivity.class));
        dataToLoad.add(3, new ItemMenu(3, resources.getString(R.string.lang_points_interest), "#004a74", R.drawable.ico_punts_interes, PointsInterestActivity.class));
        dataToLoad.add(4, new ItemMenu(4, resources.getString(R.string.lang_routes), "#7da5c9", R.drawable.ico_rutes, RoutesActivity.class));
        dataToLoad.add(5, new ItemMenu(5, resources.getString(R.string.lang_museum_ceramics), "#4dc8ee", R.drawable.ico_museu, DetailMuseumActivity.class));
        dataToLoad.add(6, new ItemMenu(6, resources.getString(R.string.lang_contact), "#074084", R.drawable.ico_mail, ContactActivity.class));

    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Runs on every start; loadMenuByGroup clears the adapter first, so a restart refills
            // the grid instead of appending the entries a second time.
            loadMenuByGroup(dataToLoad);

        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG) + " (onStart): ", ex.getMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // An entry with a null action shows a toast instead of navigating; an out-of-range
            // position throws and is only logged.
            if (dataToLoad.get(i).getAction() != null) {
                goToActivity(dataToLoad.get(i).getAction());
            } else {
                Toast.makeText(this, "Opcion no disponible", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) Log.e(resources.getString(R.string.TAG) + " (onItemClick): ", ex.getMessage());
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Clears the pending short press so the key-up that follows does not also navigate, then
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
            // Only the first key-down marks a short press; auto-repeat events, whose count is
            // above zero, leave the flag unchanged.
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
            // A BACK release after a short press opens UpdateActivity rather than closing;
            // resetting the flag afterwards keeps a later key-up from navigating again.
            if (shortPress)
                goToActivity(UpdateActivity.class);

            shortPress = false;
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    private void loadMenuByGroup(ArrayList<ItemMenu> listItemsMenu) {
        // Clearing first keeps repeated calls from duplicating entries, and a single
        // notifyDataSetChanged after the loop redraws the grid once.
        adapterItemsGrid.clearAllObjects();

        for (ItemMenu aListItemsMenu : listItemsMenu) {
            adapterItemsGrid.setObject(aListItemsMenu);
        }

        adapterItemsGrid.notifyDataSetChanged();

    }

    private void checkExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
        builder.setIcon(R.drawable.ic_exit);
        builder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
        // A null listener on No simply dismisses the dialog; only Yes finishes this activity.
        builder.setNegativeButton(resources.getString(R.string.lang_no), null);
        builder.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }});
        builder.show();
    }

    private void goToActivity(Class aClass){
        startActivity(new Intent(this.getBaseContext(), aClass));
        // Finishing right after startActivity keeps the menu off the back stack, and the zero
        // transition turns off the switch animation.
        MainMenuActivity.this.finish();
        overridePendingTransition(0, 0);
    }

}
