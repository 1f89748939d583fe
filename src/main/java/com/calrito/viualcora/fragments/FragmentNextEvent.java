/*
 * Shows a swipe-to-refresh list of upcoming events and opens DetailEventActivity when a row is
 * tapped. When the activity is created, it wires the list, adapter and refresh spinner, starts an
 * app-store update check, then posts a first load. Each load, whether the first or a swipe, sets a
 * loading message and starts the spinner. With a connection it starts LoadNextEventServerSincron;
 * without one it filters locally stored events to those not yet ended and hands them to
 * setEventsList, which refills the adapter and stops the spinner. The host must be an
 * EventsActivity, because the fragment casts to it for its network receiver.
 */
package com.calrito.viualcora.fragments;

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
import com.calrito.viualcora.components.CheckUpdateAppStoreSincron;
import com.calrito.viualcora.components.Functions;
import com.calrito.viualcora.components.LoadNextEventServerSincron;

import java.util.ArrayList;
import java.util.Date;

public class FragmentNextEvent extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private NextEventsListener listener;
    private int page;
    private EventItem eventPage;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Locale-adjusted resources used for the log tag and the list messages; they are only set in
     * onCreate, so they are null before it runs.
     */
    private Resources resources;
    private EventItemAdapter adapterNextEventsList;

    /**
     * The page and event go into the arguments Bundle, so they survive the system recreating the
     * fragment through its no-argument constructor; onCreate reads them back under the same keys.
     */
    public static FragmentNextEvent newInstance(int page, EventItem ev) {
        FragmentNextEvent fragmentNextEvent = new FragmentNextEvent();
        Bundle args = new Bundle();
        args.putInt("numOfPage", page);
        args.putParcelable("eventPage", ev);
        fragmentNextEvent.setArguments(args);
        return fragmentNextEvent;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing page number defaults to 0.
        page = getArguments().getInt("numOfPage", 0);
        eventPage = getArguments().getParcelable("eventPage");

        resources=LocaleHelper.onAttach(getActivity()).getResources();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_next_events, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Views are looked up through the activity, not this fragment's own view.
            final ListView listView = getActivity().findViewById(R.id.nextEventsListView);
            // The empty view is the TextView whose text setEmptyMessageListView changes, so its
            // messages only show while the adapter has no rows.
            listView.setEmptyView(getActivity().findViewById(R.id.emptyNextEvents));
            adapterNextEventsList = new EventItemAdapter(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
            listView.setAdapter(adapterNextEventsList);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    goToDetailEvent(adapterNextEventsList.getItem(position));
                }
            });
            checkVersionApp();

            // swipeRefreshLayout must be assigned before the post below, because getNextTenEvents
            // uses it.
            swipeRefreshLayout = getActivity().findViewById(R.id.swipeNextRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(FragmentNextEvent.this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    R.color.colorPrimaryDark,
                    R.color.colorPrimary,
                    R.color.colorPrimaryDark);

            // Posting defers the first load until after the current layout pass, instead of
            // running it inside onActivityCreated.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    getNextTenEvents();
                }
            });
        }
        catch (Exception ex){
            //si está en modo Desarrollar se muestran los mensaje
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(onCreateView - FragmentEventOfDay): " + ex.getMessage());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            //Get an Analytics tracker to report app starts and uncaught exceptions etc.
            EasyTracker.getInstance(getActivity()).activityStart(getActivity());
        }
        catch (Exception ex){
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG) + " (onStart): ", ex.getMessage());
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        //Stop the analytics tracking
        EasyTracker.getInstance(getActivity()).activityStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        Functions functions = new Functions(getActivity());

        //pasar nombre de pantalla a analytics
        functions.setScreenNameAnalytics("NextEvents");
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the same load path as the first load.
        getNextTenEvents();
    }

    public void setNextEventsListener(NextEventsListener nextEventsListener) {
        this.listener = nextEventsListener;
    }

    /**
     * May be called off the UI thread, so the adapter changes and notification and the text and
     * spinner changes are posted to it. If the view is not built yet, the items, the empty message
     * and the spinner are left to the first load that onActivityCreated starts.
     */
    public void setEventsList(ArrayList<EventItem> eventsList) {
        // The adapter is null until onActivityCreated has built it.
        if (adapterNextEventsList != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Clearing first makes each call replace the list rather than append to it.
                    adapterNextEventsList.clearAllEvents();
                    for (EventItem e : eventsList) {
                        adapterNextEventsList.setObject(e);
                    }
                    adapterNextEventsList.notifyDataSetChanged();
                }
            });
        }
        if (swipeRefreshLayout == null)
            return;

        // The "no events" text replaces "loading" only for an empty result; otherwise "loading"
        // stays set but is hidden, because the list has rows.
        if (eventsList.size() == 0) {
            setEmptyMessageListView(resources.getString(R.string.no_events));
        }
        swipeRefreshLayout.post(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public interface NextEventsListener {
        void setEventsList(ArrayList<EventItem> events);
        void getEventsApp(int maxEvents);
    }

    private void checkVersionApp(){
        //Chequear updates de la App en Google Play
        CheckUpdateAppStoreSincron checkUpdateAppStoreSincron = new CheckUpdateAppStoreSincron((EventsActivity) getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
        checkUpdateAppStoreSincron.execute();
    }

    public void getNextTenEvents() {
        try {
            setEmptyMessageListView(resources.getString(R.string.lang_loading));
            swipeRefreshLayout.post(new Runnable() {
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });

            // A connection selects the server task; otherwise the limit from nextEventsLimit caps
            // the local results.
            if (((EventsActivity) getActivity()).getNetworkReceiver().haveConnection()) {
                Functions functions = new Functions(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
                // The current language from Functions goes to the server task.
                LoadNextEventServerSincron loadNextEventServerSincron = new LoadNextEventServerSincron((EventsActivity) getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver(), functions.getActLanguaje());
                loadNextEventServerSincron.execute();
            } else {
                loadNextEventApp(getResources().getInteger(R.integer.nextEventsLimit));
            }
        } catch (Exception ex) {
            setEmptyMessageListView(resources.getString(R.string.no_events));
            if (getResources().getBoolean(R.bool.DEVELOPER_MODE)) {
                Log.e(resources.getString(R.string.TAG), "(getNextTenEvents): " + ex.getMessage());
            }
        }
    }

    public void loadNextEventApp(int maxEvents) {
        ArrayList<EventItem> eventsList = new ArrayList<>();
        try {
            Functions functions = new Functions(getActivity(), ((EventsActivity) getActivity()).getNetworkReceiver());
            // The current time from Functions is the cutoff for an event having ended.
            Date ddhhnow = functions.getDateNow().getTime();

            ArrayList<EventItem> arrayList = functions.getAllEventsApp(functions.getActLanguaje());
            for (EventItem e : arrayList) {
                Date ddhhEnd = e.getEndDate();
                // An event is kept if it ends at or after now, so events in progress count; one
                // ending exactly now is kept.
                if (ddhhEnd.after(ddhhnow) || ddhhEnd.equals(ddhhnow)) {
                    eventsList.add(e);
                    // The count stops the loop once the limit is used up; for example, with a
                    // limit of 10 the loop breaks after the tenth kept event. A starting value of
                    // 0 or less never reaches 0, so every current event is kept.
                    maxEvents--;
                    if (maxEvents == 0) break;
                }
            }
        } catch (Exception ex) {
            // On any failure, partial results are dropped and an empty list is shown.
            eventsList.clear();
        } finally {
            // Running this in finally means every path updates the list and stops the spinner.
            setEventsList(eventsList);
        }
    }

    public void goToDetailEvent(EventItem e) {
        Intent detalleEvento = new Intent(getContext(), DetailEventActivity.class);
        // This is the same extra key that MyGcmListenerService uses to pass an event to
        // DetailEventActivity.
        detalleEvento.putExtra("eventShowDetail", e);
        startActivity(detalleEvento);
    }

    private void setEmptyMessageListView(final String lang) {
        // Posting to the UI thread lets callers on background threads change the message.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) getActivity().findViewById(R.id.emptyNextEvents)).setText(lang);
            }
        });
    }
}
