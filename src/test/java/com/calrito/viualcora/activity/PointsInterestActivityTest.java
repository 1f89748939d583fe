/*
 * Exercises the points-of-interest screens against one server shared by the whole class. Each test
 * opens the list from menu tile 3 in a given language and waits for its three rows. From there it
 * walks to the map, the detail, the detail's map or the favourites list, taking each newly started
 * activity with TestSupport.next. The favourite state is read from the message of the dialog the
 * fab opens. One test swaps the default uncaught-exception handler to collect crashes from
 * background image downloads after the detail has been destroyed, and restores it in a finally
 * block.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24-J27: the points of interest, their map, detail and favourites. */
@RunWith(RobolectricTestRunner.class)
public class PointsInterestActivityTest {

    /**
     * Started once before all tests and stopped after them, so no test here may stop it or change
     * its data.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Main menu tile 3, once the list has been filled from the server. */
    private PointsInterestActivity list(String language) {
        // The language code picks the locale the menu opens in; "ca" later gives the Catalan title
        // of the same point.
        PointsInterestActivity list = (PointsInterestActivity) TestSupport.fromMenu(language, 3);
        TestSupport.waitFor(() -> rows(list).getAdapter().getCount() == 3);
        return list;
    }

    private static ListView rows(Activity list) {
        // One helper serves both list screens: the list activity uses its own ListView id, and any
        // other activity passed in is taken to be the favourites screen.
        return list.findViewById(list instanceof PointsInterestActivity ? R.id.pointsInterestListView : R.id.favPointsInterestListView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView rows, int position, int id) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
    }

    private static String fabDialog(Activity detail) {
        // The latest dialog is read right after the click, so the fab must open its dialog
        // synchronously for this to see the new one and not an older one.
        detail.findViewById(R.id.fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listShowsThePointsOfTheServerInTheirOrder() {
        ListView rows = rows(list("es"));
        assertEquals("Iglesia de la Asunción", rowText(rows, 0, R.id.titleNewsTextView));
        assertEquals("Ermita de San Cristóbal", rowText(rows, 1, R.id.titleNewsTextView));
        assertEquals("Pantano de l'Alcora", rowText(rows, 2, R.id.titleNewsTextView));
        // The same dateInitextView that news rows use for a date holds the "Más información" label
        // in a point row.
        assertEquals("Más información", rowText(rows, 0, R.id.dateInitextView));
    }

    @Test
    public void mapShowsOneMarkerPerPointAndItsInfoWindowOpensTheDetail() {
        PointsInterestActivity list = list("es");
        list.findViewById(R.id.ImageButtonMapPointsInterest).performClick();
        MapPointInterestActivity mapScreen = (MapPointInterestActivity) TestSupport.next(list);
        GoogleMap map = TestSupport.map(mapScreen);
        // Markers are added asynchronously. The list's server order carries over, so index 1 is
        // the second point.
        TestSupport.waitFor(() -> map.getMarkers().size() == 3);
        List<Marker> markers = map.getMarkers();
        assertEquals("Ermita de San Cristóbal", markers.get(1).getTitle());
        // The 1e-9 tolerance makes the coordinates count as exact copies of the server values.
        assertEquals(40.0851, markers.get(1).getPosition().latitude, 1e-9);
        assertEquals(-0.2298, markers.get(1).getPosition().longitude, 1e-9);
        map.clickInfoWindow(markers.get(1));
        Activity detail = TestSupport.next(mapScreen);
        assertEquals("Ermita de San Cristóbal", text(detail, R.id.titleNewsTextView));
    }

    @Test
    public void detailShowsGalleryMapAndTogglesTheFavourite() {
        PointsInterestActivity list = list("es");
        // A null view with position and id both 0 taps the first row as the list's click listener
        // would receive it.
        rows(list).performItemClick(null, 0, 0);
        DetailPointsInterestActivity detail = (DetailPointsInterestActivity) TestSupport.next(list);
        assertEquals("Iglesia de la Asunción", text(detail, R.id.titleNewsTextView));
        assertEquals("Iglesia de la Asunción: texto de ejemplo del servidor de pruebas.", text(detail, R.id.descriptionNews).trim());

        PaginationAdapter pages = (PaginationAdapter) ((ViewPager) detail.findViewById(R.id.containerScroll)).getAdapter();
        // A TreeSet sorts the guids, so the assertion does not depend on the order of the gallery
        // pages.
        TreeSet<String> images = new TreeSet<>();
        for (int i = 0; i < pages.getCount(); i++)
            images.add(pages.getPostItem(i).getGuid());
        assertEquals("[http://127.0.0.1:8080/files/poi-esglesia-1.png, http://127.0.0.1:8080/files/poi-esglesia-2.png]", images.toString());

        detail.findViewById(R.id.maps).performClick();
        MapsActivity mapScreen = (MapsActivity) TestSupport.next(detail);
        GoogleMap map = TestSupport.map(mapScreen);
        TestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals("Iglesia de la Asunción", map.getMarkers().get(0).getTitle());
        assertEquals(40.0706, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        // The first tap adds the point and the second finds it already stored and asks to remove
        // it. Confirming that removal makes a third tap add it again.
        assertEquals("Añadido a favoritos", fabDialog(detail));
        assertEquals("Ya está en favoritos. ¿Quieres quitarlo?", fabDialog(detail));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the positive button before the fab is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Añadido a favoritos", fabDialog(detail));
    }

    @Test
    public void leavingTheDetailWhileItsImagesDownloadCrashesNothing() throws Exception {
        PointsInterestActivity list = list("es");
        // A thread-safe list, because the handler may add to it from background threads while the
        // test thread reads it.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CompletableFuture<Void> closed = new CompletableFuture<>(), downloaded = new CompletableFuture<>();
            // AsyncTask.execute(Runnable) runs on the serial executor, so any download task the
            // detail queues after this one can only start when the gate completes.
            AsyncTask.execute(closed::join); // the downloads wait behind this until the detail is closed
            rows(list).performItemClick(null, 0, 0);
            // Builds the detail from the intent the row tap started and takes it all the way to
            // destroy while its downloads are still held back.
            Robolectric.buildActivity(DetailPointsInterestActivity.class, shadowOf(list).getNextStartedActivity()).setup().pause().stop().destroy();
            closed.complete(null);
            // Queued behind the downloads on the same serial executor, so its completion means
            // they have all run.
            AsyncTask.execute(() -> downloaded.complete(null));
            downloaded.get(30, TimeUnit.SECONDS);
            // Leaves a short pause for any exception thrown just after the last task to reach the
            // handler before the list is checked.
            Thread.sleep(200);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            // Restoring the previous handler keeps this test's collector from swallowing crashes
            // in later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void favouritesListTheAddedPointAndOpenItsDetail() {
        PointsInterestActivity list = list("ca");
        // Row 1 is the Ermita, which becomes the only favourite; a single fab tap adds it, and the
        // dialog text is not checked here.
        rows(list).performItemClick(null, 1, 1);
        fabDialog(TestSupport.next(list));
        list.findViewById(R.id.ImageButtonFavouritesMapPointsInterest).performClick();
        FavouritePointsInterestActivity favourites = (FavouritePointsInterestActivity) TestSupport.next(list);
        // The favourites list fills asynchronously, so its one row is waited for.
        TestSupport.waitFor(() -> rows(favourites).getAdapter().getCount() == 1);
        assertEquals("Ermita de Sant Cristòfol", rowText(rows(favourites), 0, R.id.titleNewsTextView));
        rows(favourites).performItemClick(null, 0, 0);
        assertEquals("Ermita de Sant Cristòfol", text(TestSupport.next(favourites), R.id.titleNewsTextView));
    }

    @Test
    public void aReusedRowShowsItsOwnPointImage() {
        // Rows 0 and 1 and the imageViewNews view are handed to
        // TestSupport.reusedRowShowsItsOwnImage, whose boolean result must be true.
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(rows(list("es")), R.id.imageViewNews, 0, 1));
    }
}
