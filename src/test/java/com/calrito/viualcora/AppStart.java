/*
 * Probes the server address with one request to the version path and starts a local server from
 * the sample data only when that request throws. It then builds the launcher activity, runs the
 * service that activity asked for, and waits on the main looper for the language menu before it
 * saves and lists the screen. The finally block stops only a server this run started, so a server
 * that was already answering is left running.
 */
package com.calrito.viualcora;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrito.viualcora.activity.UpdateActivity;
import com.calrito.viualcora.gcm.RegistrationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: the launcher UpdateActivity with the real classes, the push
 * registration service run with the intent it was started with, and the stand-in server at
 * DOMINIO (started here when nothing answers there). Writes target/screens/start.png and prints
 * the texts on screen. Not a test: run it with mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = null;
        String dominio = TestSupport.context().getString(R.string.DOMINIO);
        try {
            // Any HTTP status, even an error code, counts as an answer; only an exception, such as
            // a refused connection, leads to starting a server.
            HttpURLConnection connection = (HttpURLConnection) new URL(dominio + "/apps/index.php/AppV3Serv/versionCodeStore/android").openConnection();
            connection.getResponseCode();
        } catch (Exception nothingAnswers) {
            server = TestSupport.startServer();
        }
        try {
            // Null sets the device id but no language, so LocaleHelper falls back to its default
            // "es".
            TestSupport.device(null);
            final UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            // Robolectric records started services instead of running them, so the recorded intent
            // is taken here and the service is created and given one start command by hand.
            Intent service = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(RegistrationIntentService.class, service).create().startCommand(0, 1);
            // The menu turning visible marks the end of the startup work; waitFor fails after 30 s
            // if it never does.
            TestSupport.waitFor(() -> activity.findViewById(R.id.menuLanguaje).getVisibility() == View.VISIBLE);

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // With the native graphics mode, draw renders real pixels into the bitmap.
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screens/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to " + png.getAbsolutePath() + "; texts shown:");
            printTexts(screen);
        } finally {
            if (server != null)
                server.stop();
        }
    }

    private void printTexts(View view) {
        // A hidden or gone view is skipped with all its children, so only text a user could see is
        // printed, depth-first in child order.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
