/*
 * Supplies the pages of a ViewPager from a list of EventItem sections: page 0 is the next-events
 * page, and addFragment resets the list to that page plus one page for a chosen day.
 * setPrimaryItem records the fragment the pager shows so callers can reach it through
 * getCurrentFragment.
 */
package com.calrito.viualcora.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.calrito.viualcora.R;
import com.calrito.viualcora.classes.EventItem;
import com.calrito.viualcora.classes.LocaleHelper;
import com.calrito.viualcora.fragments.FragmentEventOfDay;
import com.calrito.viualcora.fragments.FragmentNextEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Pager adapter with the next events page and, optionally, the events of a selected day.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    //Variables
    ArrayList<EventItem> sections = new ArrayList<>();
    private Context ctx;
    private Resources resources;
    private SimpleDateFormat sdf;

    private Fragment currentFragment = null;

    public SectionsPagerAdapter(FragmentManager fm, Context c){
        super(fm);
        this.ctx = c;
        resources = LocaleHelper.onAttach(ctx).getResources();
        sections.add(new EventItem(resources.getString(R.string.next_events)));
        // Formats the day page title as day/month/year with two-digit day and month, in a Spanish
        // locale.
        sdf = new SimpleDateFormat("dd/MM/yyyy", new Locale("es", "ES"));
    }

    /**
     * Position 0 builds a FragmentNextEvent and any other position a FragmentEventOfDay, each
     * given the section at that position.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        if(position != 0){
            return FragmentEventOfDay.newInstance(1, sections.get(position));
        }else{
            return FragmentNextEvent.newInstance(0, sections.get(position));
        }
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        try{
            return sections.get(position).getTitle();
        }catch (Exception ex){
            if(ctx.getResources().getBoolean(R.bool.DEVELOPER_MODE))
                Log.e(resources.getString(R.string.TAG) + " (getPageTitle): ", ex.getMessage());
            // An out-of-range position lands here and yields a null title.
            return null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // currentFragment is null until the pager first calls this.
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }

        super.setPrimaryItem(container, position, object);
    }


    public Fragment getCurrentFragment(){
        return currentFragment;
    }

    /**
     * Always leaves exactly two sections, so the returned index is 1: searching from the end,
     * lastIndexOf reaches the new day page first.
     */
    public int addFragment(Date date){
        //Vaciamos lo anterior
        EventItem currentItem;
        sections.clear();
        sections.add(new EventItem(resources.getString(R.string.next_events)));  //Agregamos el inicial
        String dat = sdf.format(date);
        currentItem = new EventItem(dat, date);
        sections.add(currentItem);
        notifyDataSetChanged();
        return sections.lastIndexOf(currentItem);
    }

}
