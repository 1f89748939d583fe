/*
 * Robolectric tests of three main-menu sections: the museum page with its image gallery, the
 * contacts list with its call and mail actions, and the snail map with one marker per address. The
 * server runs once for the class; the one test that loads changed data restarts it with its
 * default data at the end. Each test opens its section through TestSupport.fromMenu with a device
 * language and a tile index, then waits for the loaded rows, pages or markers before checking
 * them.
 */
package com.calrito.viualcora.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.GeocoderAnswering;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.TreeSet;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31-J33: the museum page, the contacts and the snail map. */
@RunWith(RobolectricTestRunner.class)
public class MuseumContactSnailTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String text(View view, int id) {
        // Reads the text of one TextView found under the given view, so it works on a whole window
        // or on a single list row.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void museumShowsItsPageAndGallery() {
        // Tile 5 of the Catalan menu is the museum.
        Activity museum = TestSupport.fromMenu("ca", 5);
        ViewPager gallery = museum.findViewById(R.id.containerScroll);
        TestSupport.waitFor(() -> gallery.getAdapter().getCount() == 2);
        // The decor view is the root of the whole window, so every field on the page can be looked
        // up from it.
        View page = museum.getWindow().getDecorView();
        assertEquals("Museu de Ceràmica de l'Alcora", text(page, R.id.titleMuseumTextView));
        assertEquals("Museu de Ceràmica de l'Alcora: text d'exemple del servidor de proves.", text(page, R.id.descriptionMuseum).trim());
        // A TreeSet sorts the two image addresses, so the check holds whatever order the pager
        // gives them.
        TreeSet<String> images = new TreeSet<>();
        for (int i = 0; i < 2; i++)
            images.add(((PaginationAdapter) gallery.getAdapter()).getPostItem(i).getGuid());
        assertEquals("[http://127.0.0.1:8080/files/museu-1.png, http://127.0.0.1:8080/files/museu-2.png]", images.toString());
    }

    @Test
    public void contactsCallAfterThePermissionAndMailThroughTheChooser() {
        ContactActivity contacts = (ContactActivity) TestSupport.fromMenu("es", 6);
        ListView rows = contacts.findViewById(R.id.contactListView);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        // Row 1 is read first with a fresh view; row 0 is then kept for the click checks below.
        assertEquals("Oficina de turismo", text(rows.getAdapter().getView(1, null, rows), R.id.titleContactTextView));
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Ayuntamiento", text(row, R.id.titleContactTextView));
        assertEquals("964 000 001", text(row, R.id.phoneContactTextView));
        assertEquals("ajuntament@example.org", text(row, R.id.emailContactTextView));
        assertEquals("Plaça de l'Ajuntament, 1, 12110 L'Alcora", text(row, R.id.addressContactTextView));

        row.findViewById(R.id.phoneContactTextView).performClick();
        // Without the permission, the first tap must only ask for CALL_PHONE, with request code
        // 123.
        ShadowActivity.PermissionsRequest request = shadowOf(contacts).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        // Robolectric records the permission request as a started activity, which is consumed here
        // so the next check sees the call intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(contacts).getNextStartedActivity().getAction());
        // Once granted, the same tap must place the call straight away.
        shadowOf(contacts.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.phoneContactTextView).performClick();
        Intent call = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The phone number goes into the tel: address exactly as shown, spaces included.
        assertEquals("tel:964 000 001", call.getDataString());

        row.findViewById(R.id.emailContactTextView).performClick();
        // Mail goes through a chooser that wraps the real intent; the wrapped intent carries the
        // type and the recipient.
        Intent chooser = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"ajuntament@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    @Config(shadows = GeocoderAnswering.class)
    public void snailMapShowsOneMarkerPerAddressAtItsGeocodedPlace() {
        MapSnailActivity snail = (MapSnailActivity) TestSupport.fromMenu("ca", 1);
        GoogleMap map = TestSupport.map(snail);
        // Three addresses, three markers; the checks below rely on markers being added in the
        // order of the addresses.
        TestSupport.waitFor(() -> map.getMarkers().size() == 3);
        List<Marker> markers = map.getMarkers();
        assertEquals("Ajuntament de l'Alcora", markers.get(0).getTitle());
        assertEquals("Plaça de l'Ajuntament, 1, L'Alcora, Castelló, 12110, Espanya", markers.get(0).getSnippet());
        // Positions are compared within 1e-9 degrees, so only exact copies of the shadow's
        // coordinates pass.
        assertEquals(GeocoderAnswering.LATITUDE, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(GeocoderAnswering.LONGITUDE, markers.get(0).getPosition().longitude, 1e-9);
        assertEquals("Oficina de Correus", markers.get(1).getTitle());
        assertEquals("Museu de Ceràmica de l'Alcora", markers.get(2).getTitle());
    }

    @Test
    public void aReusedRowShowsItsOwnContactImage() {
        ListView rows = TestSupport.fromMenu("es", 6).findViewById(R.id.contactListView);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        // Rows 0 and 1 are the two contacts; the helper checks that a reused row shows the image
        // of its new contact.
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(rows, R.id.imageViewContact, 0, 1));
    }

    @Test
    public void aReusedRowOfAContactWithoutPhoneCallsNoOne() {
        server.stop();
        // The post with ID 3008 loses the third entry of its metapost array.
        server = TestSupport.startServer(data -> {
            JSONArray posts = data.getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++)
                if (posts.getJSONObject(i).getInt("ID") == 3008)
                    posts.getJSONObject(i).getJSONArray("metapost").remove(2); // its phone
        });
        ContactActivity contacts = (ContactActivity) TestSupport.fromMenu("es", 6);
        // The permission is granted first, so a tap could only fail to call because the number is
        // empty.
        shadowOf(contacts.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ListView rows = contacts.findViewById(R.id.contactListView);
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 2);
        // Row 0's view is passed as the view to reuse for row 1, so a number left over from row 0
        // would show up here.
        View row = rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows);
        assertEquals("Oficina de turismo", text(row, R.id.titleContactTextView));
        assertEquals("", text(row, R.id.phoneContactTextView));
        row.findViewById(R.id.phoneContactTextView).performClick();
        // An empty number must start nothing at all, not even a call with a blank address.
        assertNull(shadowOf(contacts).getNextStartedActivity());
        server.stop();
        // The server is shared by the class, so the default data must be restored for the tests
        // that follow.
        server = TestSupport.startServer();
    }
}
