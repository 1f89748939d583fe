/*
 * Shows the list of events that run on the day of one chosen event. The event and a page number
 * come in through the fragment arguments set by newInstance. onActivityCreated builds the list and
 * posts the first call to getTodayEvents, which is also called again on each swipe-to-refresh.
 * With a connection it starts LoadTodayEventServerSincron for the current event and language;
 * otherwise loadTodayEventApp filters the locally stored events by date. setEventsList replaces
 * the adapter contents and stops the refresh spinner. The host activity is cast to EventsActivity
 * in several places, so it must be one.
 */
package com.calrito.viualcora.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.calrito.viualcora.R;
import com.calrito.viualcora.activity.DetailEventActivity;
import com.calrito.viualcora.activity.EventsActivity;
import com.calrito.viualcora.adapters.EventItemAdapter;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadTodayEventServerSincron;

import java.util.ArrayList;
import java.util.Date;

public class FragmentEventOfDay extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays -1 until onCreate reads the arguments, which default it to 0.
     */
    private int page = -1;
    /**
     * Reference event whose start date defines the day being listed; getTodayEvents replaces it
     * only when given a non-null event.
     */
    private EventItem eventPage;
    /**
     * Resources from the context LocaleHelper returns, so texts follow the language chosen in the
     * app.
     */
    private Resources resources;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Null until onActivityCreated runs; setEventsList skips the list update while it is null.
     */
    private EventItemAdapter adapterCurrentEventsList;

    /**
     * Page and event go into the arguments Bundle, so they are restored when Android recreates the
     * fragment.
     */
    public static FragmentEventOfDay newInstance(int numOfPage, EventItem objectEvent) {
        FragmentEventOfDay mFragmentCurrent = new FragmentEventOfDay();
        try{
            //Create arguments to send to fragment
            Bundle args = new Bundle();
            args.putInt("numOfPage", numOfPage);
            args.putParcelable("eventPage",objectEvent);
            mFragmentCurrent.setArguments(args);
        }catch (Exception e){
            //Do nothing
        }
        return mFragmentCurrent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        try{
            page = getArguments().getInt("numOfPage", 0);
            eventPage = getArguments().getParcelable("eventPage");

            Context context = LocaleHelper.onAttach(getActivity());
            resources = context.getResources();

        }catch (Exception e){
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG),  "(onCreate - FragmentEventOfDay): "+e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflating fragment view
        return inflater.inflate(R.layout.fragment_current_events, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try{
            //Initialize params
            ListView currentEventsListView = getView().findViewById(R.id.currentEventsListView);
            TextView emptyCurrentEventListView = getView().findViewById(R.id.emptyCurrentEvents);
            currentEventsListView.setEmptyView(emptyCurrentEventListView);

            //New adapter to the eventsProvider
            adapterCurrentEventsList = new EventItemAdapter(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());

            //Set the new adapter to the list
            currentEventsListView.setAdapter(adapterCurrentEventsList);

            //Implement the onclick method
            currentEventsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                        long arg3) {
                    EventItem eventClick =  adapterCurrentEventsList.getItem(position);
                    goToDetailEvent(eventClick);
                }
            });

            swipeRefreshLayout = getView().findViewById(R.id.swipeCurrentRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimaryDark,R.color.colorPrimary,
                    R.color.colorPrimaryDark);

            // The first load is posted to the refresh layout so that it runs after the view is
            // attached, which lets setRefreshing(true) show the spinner.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    getTodayEvents(eventPage);
                }
            });

        }catch (Exception e){
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG),  "(onCreateView - FragmentEventOfDay): "+e.getMessage());
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        try{
            // Analytics session start, paired with activityStop in onStop.
            EasyTracker.getInstance(getActivity()).activityStart(getActivity());
        }catch (Exception e){
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG)+ " (onStart): ",e.getMessage());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        new Functions(getActivity()).setScreenNameAnalytics("EventOfDay");
    }

    /************************************************************************************************************
     SwipeDown to request all info from server
     **************************************************************************************************************/

    @Override
    public void onRefresh() {
        // Passes the stored event, so a refresh reloads the same day.
        getTodayEvents(eventPage);
    }

    /************************************************************************************************************
     LOAD EVENTS OR PLACE, FROM SERVER
     **************************************************************************************************************/
    public interface EventsOfDayListener {
         void getEventsApp(int numOfPage);
         void getEventsServer(Object object);
         void setEventsList(ArrayList<EventItem> listPlacesApp);
    }

    /**
     * An empty result shows the no-events text. The spinner is stopped in every case, even while
     * the adapter is still null.
     */
    public void setEventsList(ArrayList<EventItem> arrayNewEventItems){
        //Delete all in list and add the new one
        if(adapterCurrentEventsList != null) {
            // The list is changed and notified on the UI thread, so this method can also be
            // called from a background thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterCurrentEventsList.clearAllEvents();
                    // The list is cleared and refilled one item at a time, and
                    // notifyDataSetChanged is called once after all items are added.
                    for(EventItem objectEvent : arrayNewEventItems){
                        adapterCurrentEventsList.setObject(objectEvent);
                    }
                    adapterCurrentEventsList.notifyDataSetChanged();
                }
            });
        }
        if(arrayNewEventItems.size() == 0){
            setEmptyMessageListView(resources.getString(R.string.no_events));
        }
        //Hide the refresh indicator
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * Shows the loading text and the spinner, then loads from the server when connected and from
     * the local database otherwise. If an exception occurs, the no-events text is shown instead.
     */
    public void getTodayEvents(EventItem eventSelected){
        try{
            //Write initial message into empty ListView
            setEmptyMessageListView(resources.getString(R.string.lang_loading));

            //Show the refresh indicator
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                swipeRefreshLayout.setRefreshing(true);
                }
            });

            if(eventSelected != null){
                eventPage = eventSelected;
            }

            if(((EventsActivity) getActivity()).getNetworkReceiver().haveConnection()){
                Functions newFun = new Functions(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
                // The server task gets the reference event and the language currently selected
                // through Functions.
                new LoadTodayEventServerSincron((EventsActivity) getActivity(),((EventsActivity)getActivity()).getNetworkReceiver(), eventPage, newFun.getActLanguaje()).execute();
            }else{
                loadTodayEventApp();
            }
        }catch (Exception e){
            if(getResources().getBoolean(R.bool.DEVELOPER_MODE)){
                Log.e(resources.getString(R.string.TAG),  "(getTodayEvents): "+e.getMessage());
            }
            setEmptyMessageListView(resources.getString(R.string.no_events));
        }
    }

    /**
     * Keeps each local event whose start-to-end range, compared on dates with times zeroed,
     * contains the reference event's start day. The filtered list is always delivered through
     * setEventsList in finally, which also stops the spinner.
     */
    public void loadTodayEventApp(){
        ArrayList<EventItem> arrayCurrent = new ArrayList<>();
        try{
            //Get info in app from database
            Functions newFun = new Functions(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
            for(EventItem allEvent : newFun.getAllEventsApp(newFun.getActLanguaje())){
                Date allStartDate = allEvent.getStartDate();
                Date allEndDate = allEvent.getEndDate();

                //Evaluate that date is between start and end date
                if(newFun.getZeroTimeDate(eventPage.getStartDate()).compareTo(newFun.getZeroTimeDate(allStartDate)) >= 0 &&
                        newFun.getZeroTimeDate(eventPage.getStartDate()).compareTo(newFun.getZeroTimeDate(allEndDate)) <= 0){
                    arrayCurrent.add(allEvent);
                }
            }

        }catch (Exception error) {
            // Any error empties the list, so partial results are never shown.
            arrayCurrent.clear();
        }finally {
            setEventsList(arrayCurrent);
        }
    }

    public void goToDetailEvent(EventItem objectEvent){

        //Send object with all info to DetailEventActivity
        Intent intentDetailEvent = new Intent(getContext(),DetailEventActivity.class);
        // DetailEventActivity reads the event back under the key "eventShowDetail".
        intentDetailEvent.putExtra("eventShowDetail",objectEvent);
        startActivity(intentDetailEvent);
    }




    /**
     * The text is set on the UI thread. getView() must still be non-null when the Runnable runs.
     */
    private void setEmptyMessageListView(final String message){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView textEmpty = getView().findViewById(R.id.emptyCurrentEvents);
                textEmpty.setText(message);
            }
        });
    }
}
