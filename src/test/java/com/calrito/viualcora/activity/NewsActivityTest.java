/*
 * Robolectric tests of the news screens: the paged news list, one item's page, the banner, and the
 * gallery opened from the item's image, with its share, mail and save menu items. Helpers build on
 * one another: news() waits for the first ten rows, detail() opens the second row, and galery()
 * waits until that item's image file is stored before tapping it. The server runs once for the
 * class; the test that changes the data restores the default server in a finally block. A nested
 * shadow of ImageDecoder is enabled only for the save test.
 */
package com.calrito.viualcora.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.R;
import com.calrito.viualcora.TestSupport;
import com.calrito.viualcora.components.Functions;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17-J23: the news list and its pages, a news item, the banner, and the gallery opened from the item's image. */
@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Main menu tile 2, once the first page of news is listed. */
    private static NewsActivity news() {
        NewsActivity news = (NewsActivity) TestSupport.fromMenu("es", 2);
        // Ten rows is the size of the first page the list loads.
        TestSupport.waitFor(() -> rows(news).getAdapter().getCount() == 10);
        return news;
    }

    private static ListView rows(Activity news) {
        return news.findViewById(R.id.newsListView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.titleNewsTextView)).getText().toString();
    }

    /** The second news item (2011, image news-3.png), opened from the list. */
    private static DetailNewsActivity detail() {
        NewsActivity news = news();
        // Row position 1 is the second item; the item's own page then downloads its image.
        rows(news).performItemClick(null, 1, 1);
        return (DetailNewsActivity) TestSupport.next(news);
    }

    private static File stored(Activity activity) {
        // The image's local copy, under the app's external "private" files directory.
        return new File(activity.getExternalFilesDir("private"), "events/news-3.png");
    }

    /** Whether the item's image has been stored whole. */
    private static boolean downloaded(Activity activity) {
        // Equal length with the server's source file means the copy is complete; a file still
        // being written is shorter, and a missing one has length 0.
        return stored(activity).length() == new File("stubs/server/files/news-3.png").length();
    }

    /** The gallery opened by a tap on the news item's image, once that image is stored and paged. */
    private static GaleryActivity galery() {
        DetailNewsActivity detail = detail();
        // The image is tapped only once its file is complete, since the gallery shows and shares
        // that file.
        TestSupport.waitFor(() -> downloaded(detail));
        detail.findViewById(R.id.backgroundImageButton).performClick();
        GaleryActivity galery = (GaleryActivity) TestSupport.next(detail);
        // An empty counter means the gallery has not yet paged its images.
        TestSupport.waitFor(() -> text(galery, R.id.countPage).length() > 0);
        return galery;
    }

    /** The item shared through the chooser that the gallery's menu item started. */
    private static Intent chosen(GaleryActivity galery, int menuItem) {
        shadowOf(galery).clickMenuItem(menuItem);
        Intent chooser = shadowOf(galery).getNextStartedActivity();
        // The menu item must start a chooser; the wrapped send intent is returned so each test can
        // check its type.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Both share and mail must attach the stored file, not the server's address.
        assertEquals(Uri.fromFile(stored(galery)), shared.getParcelableExtra(Intent.EXTRA_STREAM));
        return shared;
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageOnce() {
        NewsActivity news = news();
        ListView rows = rows(news);
        assertEquals("Calendario de eventos de invierno", rowTitle(rows, 0));
        // Each step moves the list further down and idles the main looper, so every scroll
        // callback runs before the next move.
        for (int top = 5; top <= 9; top++) {
            rows.setSelection(top);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // At least 12 rows means the second page has arrived; row 11 is the last row.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() >= 12);
        rows.setSelection(11);
        // the page after the last one is empty; the loads run in order, so every earlier one has ended then
        TestSupport.waitFor(() -> "No hay resultados".equals(text(news, R.id.emptyNews)));
        // Exactly 12 rows shows the second page was added only once, despite the repeated scrolls.
        assertEquals(12, rows.getAdapter().getCount());
        assertEquals("Nuevo horario del museo", rowTitle(rows, 10));
        assertEquals("Abre la inscripción de la media maratón", rowTitle(rows, 11));
    }

    @Test
    public void aNewsItemInTwoCategoriesIsStoredUnderBoth() {
        server.stop();
        // News entry 11 is given two categories, 101 and 103, in place of its own.
        server = TestSupport.startServer(data -> data.getJSONArray("news").getJSONObject(11).put("relationships", new JSONArray("[101,103]")));
        try {
            // Keys are read from storage, after the list has loaded; one key is expected per
            // category.
            List<String> relations = new Functions(news()).getAllPrimaryKeysOfRelations();
            assertEquals(Arrays.asList("2012_101", "2012_103"), relations);
        } finally {
            server.stop();
            server = TestSupport.startServer();
        }
    }

    @Test
    public void newsItemShowsItsTitleTextAndImage() {
        DetailNewsActivity detail = detail();
        assertEquals("Balance de la temporada turística", text(detail, R.id.titleNewsTextView));
        // The text is trimmed, as the view may carry surrounding whitespace that the check
        // ignores.
        assertEquals("Balance de la temporada turística.", text(detail, R.id.descriptionNews).trim());
        // The item's page must also store its image completely.
        TestSupport.waitFor(() -> downloaded(detail));
    }

    @Test
    public void bannerOpensItsLinkAndCloses() {
        NewsActivity news = news();
        news.findViewById(R.id.ImageButtonBanner).performClick();
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://developer.example", link.getDataString());
        news.findViewById(R.id.ImageButtonClose).performClick();
        // Closing hides the whole banner layout, not only the image button.
        assertEquals(View.GONE, news.findViewById(R.id.bannerRelativeLayout).getVisibility());
    }

    @Test
    public void galleryShowsTheStoredImageWithItsCounter() {
        GaleryActivity galery = galery();
        // The item has a single image, so the counter reads one of one and both arrows are hidden.
        assertEquals("1 de 1", text(galery, R.id.countPage));
        assertEquals(View.INVISIBLE, galery.findViewById(R.id.prev).getVisibility());
        assertEquals(View.INVISIBLE, galery.findViewById(R.id.next).getVisibility());
        BitmapFactory.Options rgb565 = new BitmapFactory.Options();
        // The stored file is decoded as RGB_565; Bitmap.sameAs compares size, pixel format and
        // pixels, so the gallery is expected to decode with this format too.
        rgb565.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap expected = BitmapFactory.decodeFile(stored(galery).getPath(), rgb565);
        ImageView image = galery.findViewById(R.id.image);
        TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(expected));
        // On the last image, a tap on the hidden next arrow must leave the counter unchanged.
        galery.findViewById(R.id.next).performClick();
        assertEquals("1 de 1", text(galery, R.id.countPage));
    }

    /** A single tap on the photo, confirmed once the double-tap time has passed. */
    private static void tap(View photo) {
        long now = SystemClock.uptimeMillis();
        // Touches land at the photo's centre; down and up are 50 ms apart, so they form a tap, not
        // a long press.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, photo.getWidth() / 2f, photo.getHeight() / 2f, 0));
        // Idling the looper one second lets the delayed single-tap confirmation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tappingThePhotoHidesTheButtonBarAndTappingAgainBringsItBack() {
        GaleryActivity galery = galery();
        ImageView photo = galery.findViewById(R.id.image);
        // Taps are sent only once the photo is shown, so they reach a loaded image.
        TestSupport.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
        tap(photo);
        // A first tap hides the footer with the buttons; a second tap shows it again.
        assertEquals(View.GONE, galery.findViewById(R.id.footer).getVisibility());
        tap(photo);
        assertEquals(View.VISIBLE, galery.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void shareSendsTheImageThroughTheChooser() {
        // Share sends the image as any image type.
        assertEquals("image/*", chosen(galery(), R.id.menu_share).getType());
    }

    @Test
    public void mailSendsTheImageThroughTheChooser() {
        // Mail sends the same file typed as a mail message.
        assertEquals("message/rfc822", chosen(galery(), R.id.menu_mail).getType());
    }

    @Test
    @Config(shadows = DecoderOfFiles.class)
    public void saveStoresTheImageInTheMediaStoreAndShowsIt() {
        GaleryActivity galery = galery();
        // The content resolver's shadow gives this URI a byte stream, so the saved JPEG can be
        // measured; it is the URI the insert is expected to return.
        Uri saved = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(galery.getContentResolver()).registerOutputStream(saved, jpeg);
        shadowOf(galery).clickMenuItem(R.id.menu_save);
        assertEquals("Imagen guardada", ShadowToast.getTextOfLatestToast());
        // Some bytes must have been written; the image's content is not checked.
        assertTrue(jpeg.size() > 0);
        Intent view = shadowOf(galery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // After saving, the saved image is opened for viewing by its media URI.
        assertEquals("image/*", view.getType());
        assertEquals(saved, view.getData());
    }

    @Test
    public void withoutAnAppToTakeItShareAndMailSayNoAppCan() {
        GaleryActivity galery = galery();
        // Starting an intent that no installed activity resolves now fails, so each menu item must
        // take its no-app path.
        shadowOf(galery.getApplication()).checkActivities(true);
        shadowOf(galery).clickMenuItem(R.id.menu_share);
        assertEquals("No hay ninguna aplicación para compartir", ShadowToast.getTextOfLatestToast());
        shadowOf(galery).clickMenuItem(R.id.menu_mail);
        assertEquals("No hay ninguna aplicación de correo instalada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReusedRowShowsItsOwnNewsImage() {
        // Rows 1 and 2 are the two news rows compared when one's view is reused for the other.
        assertTrue(TestSupport.reusedRowShowsItsOwnImage(rows(news()), R.id.imageViewNews, 1, 2));
    }

    /**
     * The host's image decoder lacks the file form that MediaStore.Images.Media.insertImage uses
     * on SDK 35; this hands it to the form the host has.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
    public static class DecoderOfFiles extends ShadowImageDecoder {
        /**
         * Reads everything left in the descriptor into memory and builds the decoder from those
         * bytes instead, passing the same source along; minSdk 28 matches the first SDK level with
         * ImageDecoder.
         */
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
            byte[] data = new FileInputStream(fd).readAllBytes();
            return ImageDecoder_nCreateByteArray(data, 0, data.length, src);
        }
    }
}
