/*
 * Covers the routes screens against a class-wide server: the list from menu tile 4 with two rows
 * and their category icons, and the route detail. The detail tests check its gallery, favourite
 * toggle, a GPX download into the public Downloads folder, a fresh permission request after a
 * refusal, and a download cut off midway. Favourite routes are listed and removed from the
 * favourites screen. One test stops the server, puts a bare HttpServer on port 8080 to truncate
 * the response, and then starts a new server, reassigning the shared field so AfterClass stops the
 * one running. Downloaded files are compared byte for byte with the file under stubs/server/files.
 */
package com.calrito.viualcora.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.adapters.PaginationAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.TreeSet;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28-J30 and issue 8: the routes, their detail with the GPX download, and the favourite routes. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    /**
     * Reassigned by the truncation test, so AfterClass stops whichever instance is live at the
     * end.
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

    /** Main menu tile 4, once the list has been filled from the server. */
    private RoutesActivity list() {
        RoutesActivity list = (RoutesActivity) TestSupport.fromMenu("es", 4);
        // The wait for exactly 2 rows means every test starts with both routes loaded.
        TestSupport.waitFor(() -> rows(list).getAdapter().getCount() == 2);
        return list;
    }

    private static ListView rows(Activity list) {
        // The routes list activity uses its own ListView id, and any other activity passed in is
        // taken to be the favourite routes screen.
        return list.findViewById(list instanceof RoutesActivity ? R.id.routesListView : R.id.favRoutesListView);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The route at that row, opened by a tap as the list does it. */
    private static DetailRoutesActivity open(Activity list, int position) {
        // The position doubles as the id, as in a list without stable ids.
        rows(list).performItemClick(null, position, position);
        return (DetailRoutesActivity) TestSupport.next(list);
    }

    private static String fabDialog(Activity detail) {
        detail.findViewById(R.id.fab).performClick();
        // The message is read through the dialog window's decor view.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    /** Whether the view shows that drawable, as the image loader decodes it for the view's size. */
    private static boolean shows(ImageView view, int drawable) {
        // Anything that is not a BitmapDrawable, such as nothing or a placeholder while loading,
        // counts as not shown, so a waitFor around this keeps polling.
        if (!(view.getDrawable() instanceof BitmapDrawable))
            return false;
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        BitmapFactory.Options sampled = new BitmapFactory.Options();
        // The sample size is the resource's width divided by the shown width. For example, a
        // 96-pixel resource shown 48 wide gives 2, so the resource is decoded at half size and
        // then compared pixel for pixel with sameAs. A result below 1 is treated by BitmapFactory
        // as 1.
        sampled.inSampleSize = BitmapFactory.decodeStream(view.getResources().openRawResource(drawable)).getWidth() / shown.getWidth();
        return shown.sameAs(BitmapFactory.decodeStream(view.getResources().openRawResource(drawable), null, sampled));
    }

    @Test
    public void listShowsEachRouteWithItsTrekkingOrBttIcon() {
        ListView rows = rows(list());
        // Each row is inflated separately with a null convertView, so the two icon views are
        // distinct.
        View trekking = rows.getAdapter().getView(0, null, rows);
        View btt = rows.getAdapter().getView(1, null, rows);
        assertEquals("Ruta a la ermita de San Cristóbal", text(trekking, R.id.titleRoutesTextView));
        assertEquals("Vuelta al pantano en BTT", text(btt, R.id.titleRoutesTextView));
        // The icons load asynchronously; the wait ends only when row 0 shows the trekking icon and
        // row 1 the bike icon.
        TestSupport.waitFor(() -> shows(trekking.findViewById(R.id.imageViewCategory), R.drawable.ico_trekking)
                && shows(btt.findViewById(R.id.imageViewCategory), R.drawable.ico_bike));
    }

    @Test
    public void detailShowsGalleryTogglesFavouriteAndDownloadsTheGpx() throws Exception {
        DetailRoutesActivity detail = open(list(), 0);
        assertEquals("Ruta a la ermita de San Cristóbal", text(detail.getWindow().getDecorView(), R.id.titleRouteTextView));
        PaginationAdapter pages = (PaginationAdapter) ((ViewPager) detail.findViewById(R.id.containerScroll)).getAdapter();
        // Sorting the guids keeps the assertion independent of page order.
        TreeSet<String> images = new TreeSet<>();
        for (int i = 0; i < pages.getCount(); i++)
            images.add(pages.getPostItem(i).getGuid());
        assertEquals("[http://127.0.0.1:8080/files/ruta-ermita-1.png, http://127.0.0.1:8080/files/ruta-ermita-2.png]", images.toString());

        // The first tap adds the route and the second sees it stored and offers removal; the
        // removal is not confirmed here.
        assertEquals("Añadido a favoritos", fabDialog(detail));
        assertEquals("Ya está en favoritos. ¿Quieres quitarlo?", fabDialog(detail));

        // The permission is granted first, so the button goes straight to the download instead of
        // asking.
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File gpx = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ruta-ermita.gpx");
        gpxButton(detail).performClick();
        // The toast is the signal that the file has been written; the file is read only after it
        // appears.
        TestSupport.waitFor(() -> "El archivo está en la carpeta Descargas".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/ruta-ermita.gpx").toPath()), Files.readAllBytes(gpx.toPath()));
    }

    @Test
    public void afterARefusalTheGpxButtonAsksForStorageAgain() {
        DetailRoutesActivity detail = open(list(), 0);
        // With the rationale flag set, a tap must request the storage permission again, which is
        // checked through the last request the activity made.
        shadowOf(detail.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        gpxButton(detail).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aGpxCutOffMidwayIsDownloadedWholeOnTheNextTap() throws Exception {
        DetailRoutesActivity detail = open(list(), 0);
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] whole = Files.readAllBytes(new File("stubs/server/files/ruta-ermita.gpx").toPath());
        // The shared server must stop first to free port 8080 for the truncating server.
        server.stop();
        // The same loopback port 8080 the route URLs point to; a backlog of 0 leaves the system
        // default.
        HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        cut.createContext("/", exchange -> { // announces the whole track, sends half of it and hangs up
            // The header announces the full length but only half is written. For a 1000-byte file,
            // for example, Content-Length says 1000 and 500 bytes arrive before the connection
            // closes.
            exchange.sendResponseHeaders(200, whole.length);
            exchange.getResponseBody().write(whole, 0, whole.length / 2);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        cut.start();
        try {
            gpxButton(detail).performClick();
            // The app must report the cut stream with its no-connection toast.
            TestSupport.waitFor(() -> "No hay conexión a Internet. Inténtalo más tarde.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // In a finally block, so the normal server is back on the port even if the wait above
            // fails, both for the retry below and for later tests.
            cut.stop(0);
            server = TestSupport.startServer();
        }
        // The retry must replace whatever the cut download left with the whole file.
        gpxButton(detail).performClick();
        TestSupport.waitFor(() -> "El archivo está en la carpeta Descargas".equals(ShadowToast.getTextOfLatestToast()));
        File gpx = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ruta-ermita.gpx");
        assertArrayEquals(whole, Files.readAllBytes(gpx.toPath()));
    }

    private static Button gpxButton(Activity detail) {
        // The GPX button is found as the last child of the description's parent, so any view
        // placed after it in that layout would be picked instead.
        ViewGroup parent = (ViewGroup) detail.findViewById(R.id.descriptionRoute).getParent();
        return (Button) parent.getChildAt(parent.getChildCount() - 1);
    }

    @Test
    public void favouriteRoutesListTheAddedRoute() {
        RoutesActivity list = list();
        // Adding row 1, the bike route, makes it the only favourite listed below.
        fabDialog(open(list, 1));
        list.findViewById(R.id.ImageButtonFavouritesRoutes).performClick();
        FavouriteRoutesActivity favourites = (FavouriteRoutesActivity) TestSupport.next(list);
        TestSupport.waitFor(() -> rows(favourites).getAdapter().getCount() == 1);
        assertEquals("Vuelta al pantano en BTT", text(rows(favourites).getAdapter().getView(0, null, rows(favourites)), R.id.titleRoutesTextView));
    }

    /** Issue 8: a favourite route opened from the favourite routes shows itself and can be removed there. */
    @Test
    public void favouriteRouteOpenedFromTheFavouritesShowsItselfAndIsRemoved() {
        RoutesActivity list = list();
        // Row 0 becomes the only favourite, and its detail is then opened from the favourites
        // list.
        fabDialog(open(list, 0));
        list.findViewById(R.id.ImageButtonFavouritesRoutes).performClick();
        FavouriteRoutesActivity favourites = (FavouriteRoutesActivity) TestSupport.next(list);
        TestSupport.waitFor(() -> rows(favourites).getAdapter().getCount() == 1);
        DetailRoutesActivity detail = open(favourites, 0);
        assertEquals("Ruta a la ermita de San Cristóbal", text(detail.getWindow().getDecorView(), R.id.titleRouteTextView));
        assertEquals("Ruta a la ermita de San Cristóbal: texto de ejemplo del servidor de pruebas.", text(detail.getWindow().getDecorView(), R.id.descriptionRoute).trim());
        // Opened from the favourites, the detail must still hold both gallery pages.
        assertEquals(2, ((ViewPager) detail.findViewById(R.id.containerScroll)).getAdapter().getCount());
        assertEquals("Ya está en favoritos. ¿Quieres quitarlo?", fabDialog(detail));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the removal queued by the positive button before the favourites list is refreshed.
        shadowOf(Looper.getMainLooper()).idle();
        // The count is checked right after this call without waiting, so the list must already be
        // updated when onRefresh returns.
        favourites.onRefresh();
        assertEquals(0, rows(favourites).getAdapter().getCount());
        assertEquals("No tienes favoritos", text(favourites.getWindow().getDecorView(), R.id.emptyFavRoutes));
    }

    @Test
    public void aReusedRowShowsItsOwnRouteImage() {
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(rows(list()), R.id.imageViewRoutes, 0, 1));
    }
}
