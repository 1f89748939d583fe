/*
 * Hosts the events screen: a tabbed ViewPager fed by a SectionsPagerAdapter, a date picker, and
 * buttons that leave for other screens. Picking a date adds a page for that date, switches to it
 * and asks the adapter's current fragment to load that day's events. As listener for both
 * FragmentNextEvent and FragmentEventOfDay, it routes each callback by type to whichever fragment
 * the adapter reports as current. Every navigation goes through goToActivity, which finishes this
 * activity. A short back press goes to the main menu, and a long press asks whether to exit. The
 * connectivity receiver is registered in onResume and unregistered in onPause, and opening the map
 * requires a connection.
 */
package com.calrito.viualcora.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.calrito.viualcora.R;
import com.calrito.viualcora.adapters.SectionsPagerAdapter;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.NetworkReceiver;
import com.calrito.viualcora.fragments.FragmentEventOfDay;
import com.calrito.viualcora.fragments.FragmentNextEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventsActivity extends AppCompatActivity implements FragmentNextEvent.NextEventsListener, FragmentEventOfDay.EventsOfDayListener {

        /**
         * Pager adapter built with the application context. addFragment returns the position of
         * the page it adds, and getCurrentFragment is what the listener callbacks route on.
         */
        private SectionsPagerAdapter mSectionsPagerAdapter;
        /**
         * Resources from LocaleHelper, used for every string and for the DEVELOPER_MODE log
         * messages.
         */
        private Resources resources;

        // Last date selected in the calendar dialog
        int mYear = -1, mMonth = -1, mDay = -1;

        // The BroadcastReceiver that tracks network connectivity changes.
        private NetworkReceiver mReceiver = null;
        /**
         * Connectivity-change broadcasts only; used when the receiver is registered in onResume.
         */
        private IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        /**
         * Kept as a field so that onDateSet can move the pager to the page added for the chosen
         * date.
         */
        private ViewPager mViewPager = null;
        /**
         * True from the first back key-down until key-up; a long press clears it, so releasing the
         * key after a long press does not navigate.
         */
        private boolean shortPress = false;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_events);

                // Attach resources with the base context
                resources = LocaleHelper.onAttach(getBaseContext()).getResources();

                // Created before the button listeners, because the map button reads haveConnection
                // from it.
                mReceiver = new NetworkReceiver(this);

                Toolbar toolbar = findViewById(R.id.toolbar);
                setSupportActionBar(toolbar);
                setSupportActionBar(toolbar);

                if (getSupportActionBar() != null) {
                        // Hide the title of the action bar
                        getSupportActionBar().setDisplayShowTitleEnabled(false);
                }

                // Orientation of the activity
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                // Create the adapter that will return a fragment for each
                // section of the activity.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), getApplicationContext());

                // Set up the ViewPager with the sections adapter.
                mViewPager = findViewById(R.id.container);
                // The pager is optional in the layout; without it the adapter is never attached.
                if (mViewPager != null){
                        mViewPager.setAdapter(mSectionsPagerAdapter);
                }

                // Add tab layout
                TabLayout tabLayout = findViewById(R.id.tabs);
                if (tabLayout != null){
                        // The tabs mirror the pager's pages and take their titles from the
                        // adapter.
                        tabLayout.setupWithViewPager(mViewPager);
                }

                ImageButton imageButtonViewCalendar = findViewById(R.id.ImageButtonCalendar);
                if (imageButtonViewCalendar != null){
                        imageButtonViewCalendar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // Show calendar
                                        showFilterCalendar();
                                }
                        });
                }

                // Back returns to the main menu by starting it and finishing this activity, rather
                // than popping the task stack.
                ImageButton imageButtonViewBack = findViewById(R.id.ImageButtonBack);
                if (imageButtonViewBack != null){
                        imageButtonViewBack.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // Return to main menu
                                        goToActivity(MainMenuActivity.class);
                                }
                        });
                }

                // Show categories activity
                ImageButton imageButtonCategory = findViewById(R.id.ImageButtonCategories);
                if (imageButtonCategory != null){
                        imageButtonCategory.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        goToActivity(CategoryActivity.class);
                                }
                        });
                }

                // Show map
                ImageButton imageButtonMapEvents = findViewById(R.id.ImageButtonMapEvents);
                if (imageButtonMapEvents != null){
                        imageButtonMapEvents.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        // The map needs a connection; otherwise a dismissible
                                        // dialog explains why the map is not opened.
                                        if (mReceiver.haveConnection()){
                                                goToActivity(MapEventsActivity.class);
                                        } else {
                                                // Custom dialog with title, message and a button
                                                AlertDialog.Builder builder = new AlertDialog.Builder(EventsActivity.this);
                                                builder.setTitle(R.string.lang_no_connection);
                                                builder.setMessage(R.string.lang_error_conection);
                                                builder.setCancelable(true);
                                                builder.setPositiveButton(R.string.lang_ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                        }
                                                });

                                                // Create and show the alert dialog
                                                AlertDialog alertDialog = builder.create();
                                                alertDialog.show();
                                        }
                                }
                        });
                }

                // Show favorites view
                ImageButton imageButtonFavEvents = findViewById(R.id.ImageButtonFavouritesEvents);
                if (imageButtonFavEvents != null){
                        imageButtonFavEvents.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        goToActivity(FavouriteActivity.class);
                                }
                        });
                }
        }

        @Override
        protected void onResume() {
                super.onResume();

                // Register BroadcastReceiver to track connection changes.
                registerReceiver(mReceiver, mIntentFilter);
                // Right after registration on each resume, the receiver is asked to refresh its
                // connection type.
                mReceiver.updateConnectionType();
        }

        @Override
        protected void onPause() {
                super.onPause();

                // Pairs with the registration in onResume, so each pause unregisters exactly once.
                if (mReceiver != null){
                        unregisterReceiver(mReceiver);
                }
        }

        /**
         * Delivered only because onKeyDown calls startTracking for the back key. It clears
         * shortPress so the following key-up does not navigate, then asks whether to exit.
         */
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
                        // Tracking the event is what lets the system send onKeyLongPress later.
                        event.startTracking();
                        // Only the first down event, with repeat count 0, marks a short press;
                        // auto-repeat events leave the flag alone.
                        if (event.getRepeatCount() == 0) {
                                shortPress = true;
                        }

                        return true;
                }

                return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // A plain press goes to the main menu. After a long press the flag is
                        // already false, so release only resets it.
                        if (shortPress){
                                goToActivity(MainMenuActivity.class);
                        }

                        shortPress = false;
                        return true;
                }

                return super.onKeyUp(keyCode, event);
        }

        /**
         * Returns the shared receiver, creating one for this activity if none exists yet.
         */
        public NetworkReceiver getNetworkReceiver() {
                if (mReceiver == null) {
                        mReceiver = new NetworkReceiver(this);
                }

                return mReceiver;
        }

        /**
         * mYear, mMonth and mDay start at -1. The first opening therefore shows today, and later
         * openings reopen on the last picked date. The month is zero-based, as in Calendar:
         * January is 0.
         */
        private void showFilterCalendar() {
                final Calendar c = Calendar.getInstance();
                mYear  = mYear != -1 ? mYear : c.get(Calendar.YEAR);
                mMonth = mMonth != -1 ? mMonth :c.get(Calendar.MONTH);
                mDay   = mDay != -1 ? mDay : c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog dpd = new DatePickerDialog(
                        EventsActivity.this,
                        R.style.AlcoraEvents_DatePickerDialogTheme,
                        new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int day) {
                                        // Adds a page for the chosen date and scrolls the pager to
                                        // the position the adapter returns.
                                        int positionFragment = mSectionsPagerAdapter.addFragment(new GregorianCalendar(year, month , day).getTime());
                                        mViewPager.setCurrentItem(positionFragment, true);

                                        // The calendar starts at the current moment and only year,
                                        // month and day are overwritten, so it keeps today's time
                                        // of day. Its toString text becomes the EventItem label.
                                        Calendar selectedDate = Calendar.getInstance();
                                        selectedDate.set(Calendar.YEAR, year);
                                        selectedDate.set(Calendar.MONTH, month);
                                        selectedDate.set(Calendar.DAY_OF_MONTH, day);
                                        String dateTemp = selectedDate.getTime().toString();
                                        EventItem mEvent = new EventItem(dateTemp, selectedDate.getTime());
                                        // The request goes through getEventsServer, which acts
                                        // only if the adapter's current fragment is a
                                        // FragmentEventOfDay.
                                        getEventsServer(mEvent);
                                        
                                        // The date is stored only after a date is set, so
                                        // cancelling the dialog keeps the previous selection.
                                        mYear = year;
                                        mMonth = month;
                                        mDay = day;
                                }
                        }, mYear, mMonth, mDay);
                // Days before today are disabled; the minimum is set one second before the current
                // time.
                dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                dpd.show();
        }

        /**
         * Starts the target, finishes this activity, and passes 0 and 0 to
         * overridePendingTransition so the switch has no animation.
         */
        public void goToActivity(Class activity){
                Intent intent = new Intent(getBaseContext(), activity);
                startActivity(intent);
                EventsActivity.this.finish();
                overridePendingTransition(0,0);
        }

        /**
         * Used both by onDateSet and by the fragments. The object is cast to EventItem, so any
         * other type throws a ClassCastException, which is only logged. The call is dropped when
         * the current fragment is not a FragmentEventOfDay.
         */
        @Override
        public void getEventsServer(Object object) {
                FragmentEventOfDay fragmentEventOfDay = null;
                try {
                        Fragment fragment = mSectionsPagerAdapter.getCurrentFragment();
                        if (fragment != null && fragment instanceof FragmentEventOfDay){
                                fragmentEventOfDay = (FragmentEventOfDay) fragment;
                                fragmentEventOfDay.getTodayEvents((EventItem)object);
                        }
                } catch (Exception e) {
                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG), "(getEventsServer): " + e.getMessage());
                        }
                }
        }

        /**
         * Routes by the current fragment's type. FragmentEventOfDay ignores appEventId and reloads
         * today's events. With any other fragment, a new FragmentNextEvent replaces the
         * container's content and is added to the back stack. It then gets the request and this
         * activity as its listener.
         */
        @Override
        public void getEventsApp(int appEventId) {
                try {
                        Fragment fragment = mSectionsPagerAdapter.getCurrentFragment();
                        if (fragment != null){
                                if (fragment instanceof FragmentNextEvent){
                                        FragmentNextEvent fragmentNextEvent = (FragmentNextEvent) fragment;
                                        fragmentNextEvent.loadNextEventApp(appEventId);
                                } else if (fragment instanceof FragmentEventOfDay){
                                        FragmentEventOfDay fragmentEventOfDay = (FragmentEventOfDay) fragment;
                                        fragmentEventOfDay.loadTodayEventApp();
                                } else {
                                        FragmentNextEvent fragmentNextEvent = new FragmentNextEvent();
                                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentNextEvent).addToBackStack(null).commit();
                                        fragmentNextEvent.loadNextEventApp(appEventId);
                                        fragmentNextEvent.setNextEventsListener(this);
                                }
                        }

                } catch (Exception e) {
                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG), "(getEventsApp): " + e.getMessage());
                        }
                }
        }

        /**
         * Uses the same routing as getEventsApp. For an unknown fragment type, the list goes to a
         * newly created FragmentNextEvent that replaces the container's content.
         */
        @Override
        public void setEventsList(ArrayList<EventItem> events) {
                try {
                        Fragment fragment = mSectionsPagerAdapter.getCurrentFragment();
                        if (fragment != null){

                                if (fragment instanceof FragmentNextEvent){
                                        FragmentNextEvent fragmentNextEvent = (FragmentNextEvent) fragment;
                                        fragmentNextEvent.setEventsList(events);
                                } else if (fragment instanceof FragmentEventOfDay){
                                        FragmentEventOfDay fragmentEventOfDay = (FragmentEventOfDay) fragment;
                                        fragmentEventOfDay.setEventsList(events);
                                } else {
                                        FragmentNextEvent fragmentNextEvent = new FragmentNextEvent();
                                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragmentNextEvent).addToBackStack(null).commit();
                                        fragmentNextEvent.setEventsList(events);
                                        fragmentNextEvent.setNextEventsListener(this);
                                }
                        }
                } catch (Exception e) {
                        if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                                Log.e(resources.getString(R.string.TAG), "(setEventsList): " + e.getMessage());
                        }
                }
        }

        /**
         * Reached only from a long back press. No just closes the dialog, and Yes finishes this
         * activity without opening another.
         */
        private void checkExit(){
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(resources.getString(R.string.lang_dialog_title_exit));
                builder.setIcon(R.drawable.ic_exit);
                builder.setMessage(resources.getString(R.string.lang_dialog_text_exit));
                builder.setNegativeButton(resources.getString(R.string.lang_no), null);
                builder.setPositiveButton(resources.getString(R.string.lang_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                EventsActivity.this.finish();
                        }
                });

                builder.show();
        }
}
