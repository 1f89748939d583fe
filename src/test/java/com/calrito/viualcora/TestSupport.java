package com.calrito.viualcora;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrito.viualcora.activity.MainMenuActivity;
import com.calrito.viualcora.classes.LocaleHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the tests: the stand-in server, the device's id and language, the network state,
 * and waiting until the app's background work has reached the main thread.
 */
public final class TestSupport {

    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private TestSupport() {
    }

    public static StandInServer startServer() {
        return StandInServer.start(new File("stubs/server/data.json"), 8080);
    }

    /** The stand-in server on a copy of the sample data changed by edit (without its files). */
    public static StandInServer startServer(Edit edit) {
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
            edit.apply(data);
            File copy = Files.createTempFile("data", ".json").toFile();
            copy.deleteOnExit();
            Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            return StandInServer.start(copy, 8080);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Edit {
        void apply(JSONObject data) throws Exception;
    }

    /** What the running server answers to a GET of the app's API path. */
    public static String get(String path) {
        try (InputStream in = new URL("http://127.0.0.1:8080/apps/index.php/" + path).openStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** The titles of the values of a JSON object or array answer, in its order. */
    public static List<String> titles(String json) {
        List<String> titles = new ArrayList<>();
        try {
            JSONObject object = json.startsWith("[") ? null : new JSONObject(json);
            JSONArray items = object == null ? new JSONArray(json) : object.toJSONArray(object.names());
            for (int i = 0; items != null && i < items.length(); i++)
                titles.add(items.getJSONObject(i).getString("title"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return titles;
    }

    /** The texts of the view with that id in each row the list's adapter draws. */
    public static List<String> rowTexts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        return texts;
    }

    /** A pull on the list: the refresh listener that the screen gave its SwipeRefreshLayout. */
    public static void pull(SwipeRefreshLayout swipe) {
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device with its id and, unless null, the language chosen on the first screen. */
    public static void device(String language) {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (language != null)
            LocaleHelper.setLocale(context(), language);
    }

    public static void offline() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    public static void online() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds; background threads go on meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Draws row second into the view of row first while first's image is still downloading, as a
     * scrolling list reuses a row, with only second's image stored. True if, once the downloads
     * and image loads have ended, that view shows what a new view of row second shows.
     */
    public static boolean reusedRowShowsItsOwnImage(ListView list, int imageId, int first, int second) {
        settled(null);
        for (File stored : new File(list.getContext().getExternalFilesDir("private"), "events").listFiles())
            stored.delete();
        ImageView own = settled(list.getAdapter().getView(second, null, list).findViewById(imageId));
        View reused = list.getAdapter().getView(first, null, list);
        ImageView image = settled(list.getAdapter().getView(second, reused, list).findViewById(imageId));
        return bitmap(image).sameAs(bitmap(own));
    }

    /** The view once the background work queued so far has ended and its image is shown. */
    private static ImageView settled(ImageView view) {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.execute(() -> done.set(true));
        waitFor(done::get);
        ImageLoader loader = ImageLoader.getInstance();
        waitFor(() -> view == null || loader.getLoadingUriForView(view) == null // else shown from the memory cache
                || bitmap(view) != null && bitmap(view) == loader.getMemoryCache().get(loader.getLoadingUriForView(view)));
        return view;
    }

    private static Bitmap bitmap(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** The screen that the main menu's tile opens, on a device in that language. */
    public static Activity fromMenu(String language, int tile) {
        device(language);
        MainMenuActivity menu = start(MainMenuActivity.class, null);
        ((GridView) menu.findViewById(R.id.mainMenuGridView)).performItemClick(null, tile, tile);
        return next(menu);
    }

    public static <T extends Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        return controller.setup().get();
    }

    /** The activity that the given one started last, created and shown as the system would. */
    public static Activity next(Activity from) {
        return started(shadowOf(from).getNextStartedActivity());
    }

    /** The activity that the intent starts, created and shown as the system would. */
    public static Activity started(Intent intent) {
        if (intent == null)
            fail("no activity started");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(target, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in map that the activity's map fragment hands to the activity. */
    public static GoogleMap map(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
