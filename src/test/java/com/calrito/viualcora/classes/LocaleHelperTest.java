/*
 * Checks the language choice end to end. TestSupport's context is expected to start in Spanish,
 * and LocaleHelper.setLocale switches it to Catalan. After that, both the context returned by
 * onAttach and the original context must resolve lang_events in the chosen language. The second
 * test starts EventsActivity after each TestSupport.device call and expects the first tab's title
 * in that language.
 */
package com.calrito.viualcora.classes;

import android.content.Context;
import android.support.design.widget.TabLayout;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.activity.EventsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    @Test
    public void theChosenLanguageIsKeptAndApplied() {
        Context context = TestSupport.context();
        assertEquals("es", LocaleHelper.getLanguage(context));
        assertEquals("Eventos", LocaleHelper.onAttach(context).getString(R.string.lang_events));

        LocaleHelper.setLocale(context, "ca");
        assertEquals("ca", LocaleHelper.getLanguage(context));
        assertEquals("Esdeveniments", LocaleHelper.onAttach(context).getString(R.string.lang_events));
        // The context's own resources follow too, for texts built from resource ids.
        assertEquals("Esdeveniments", context.getString(R.string.lang_events));
    }

    @Test
    public void theEventsFirstTabIsTitledInTheChosenLanguage() {
        TestSupport.offline();
        TestSupport.device("ca");
        assertEquals("Pròxims esdeveniments", firstTabTitle());
        TestSupport.device("es");
        assertEquals("Próximos eventos", firstTabTitle());
    }

    private String firstTabTitle() {
        // A new activity on each call, so the title is read after the language set just before it.
        EventsActivity events = TestSupport.start(EventsActivity.class, null);
        TabLayout tabs = events.findViewById(R.id.tabs);
        return tabs.getTabAt(0).getText().toString();
    }
}
