package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.zenrario.stubserver.StubApiServer;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the stub API server for a test class and points the app at it. */
@Config(shadows = AppTestBase.PlatformMediaScanner.class)
public abstract class AppTestBase {
    protected static StubApiServer server;

    /**
     * Robolectric's MediaScannerConnection (4.18) records the paths but never calls back, and the app shares photos,
     * GIFs and reports only from that callback. The platform calls back from its own thread, with a null Uri for files
     * it does not index (the app's own folders), so this does just that; it keeps the scanned paths.
     */
    @Implements(MediaScannerConnection.class)
    public static class PlatformMediaScanner {
        /**
         * This list is static and shared by every test in the JVM. forgetFileProviderFolders
         * clears it before each test.
         */
        static final List<String> scannedPaths = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            // Paths are recorded before any callback, so they are kept even when the caller passes
            // no listener.
            scannedPaths.addAll(List.of(paths));
            if (callback != null) {
                // The callback runs off the main thread, as it does on a device. App code that
                // touches views from it must post back to the main thread.
                new Thread(() -> {
                    for (String path : paths) callback.onScanCompleted(path, null);
                }).start();
            }
        }
    }

    /**
     * FileProvider keeps the folders it resolved in a static map, which outlives a Robolectric test while each test
     * gets new app folders; a device keeps its folders, so start each test as a fresh process would.
     */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // This reaches FileProvider's private field by name, so it throws NoSuchFieldException if
        // the library renames it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        PlatformMediaScanner.scannedPaths.clear();
    }

    @BeforeClass
    public static void startServer() {
        // Port 0 lets the system pick a free port.
        server = StubApiServer.start(0);
        // The app reads its API base URL from this property. withErrorPage swaps it and then puts
        // it back.
        System.setProperty("tazloc.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where HTTP answers and ffmpeg results arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 120 s, because a wait can span a real ffmpeg encode.
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling runs what background threads posted to the main looper. The sleep gives those
            // threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in through the login screen; returns the intent it starts (null if it starts none). */
    protected static Intent login(String user, String password) {
        ShadowToast.reset();   // an earlier screen's toast must not end the wait below
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // A toast ends the wait as well, so a refused login returns null here instead of hanging
        // until the timeout.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
        // getNextStartedActivity consumes the intent, whereas the wait above only peeks at it.
        return shadowOf((Activity) activity).getNextStartedActivity();
    }

    /** Logs in, taps the first doctor (Dr. Anil Mehta, who has a photo) and opens the theme screen once the photo is loaded. */
    protected static ThemeSelectActivity openThemeSelect() {
        // These are credentials the stub server accepts.
        Intent list = login("rahul", "rahul@123");
        DoctorListActivity doctors = Robolectric.buildActivity(DoctorListActivity.class, list).setup().get();
        RecyclerView rv = doctors.findViewById(R.id.list_doctors);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).findViewById(R.id.lay_doctor_name).performClick();
        Intent themeIntent = shadowOf(doctors).getNextStartedActivity();
        // ThemeSelect loads the doctor's photo from the server and hands it to the screens through Globals.
        ThemeSelectActivity theme = Robolectric.buildActivity(ThemeSelectActivity.class, themeIntent).setup().get();
        View progress = theme.findViewById(R.id.progress_bar_profile_image);
        // The progress bar leaves VISIBLE once the photo load has finished.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        return theme;
    }

    protected interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the app pointed at a server that answers everything with an HTML page and status 200, as a proxy's error page does. */
    protected static void withErrorPage(Steps steps) throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // Every path answers with the same page, so the "/api/" base reaches it for any call.
        System.setProperty("tazloc.api.url", "http://127.0.0.1:" + page.getAddress().getPort() + "/api/");
        try {
            steps.run();
        } finally {
            // This runs in finally, so a failing step still points later tests back at the stub
            // server.
            System.setProperty("tazloc.api.url", server.getBaseUrl());
            page.stop(0);
        }
    }

    /** Makes the screen's video again with the count answered by an error page: the count is offered again. */
    protected static void countOnErrorPageIsOfferedAgain(Activity screen) throws Exception {
        withErrorPage(() -> {
            screen.findViewById(R.id.btn_create_video).performClick();
            waitFor(() -> countFailDialog() != null);
        });
        // An error page must not start the video screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setDefaultNetworkActive(online);
        // This confirms that the app's own network check sees the shadow's state.
        assertEquals(online, VideoJoinerUtils.isNetworkAvailable(RuntimeEnvironment.getApplication()));
    }

    /** The "video count update failed" Continue/Retry dialog, if it is showing. */
    protected static Dialog countFailDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be an earlier one or already closed. The title check tells the
        // count-failed dialog apart from any other.
        if (d == null || !d.isShowing()) return null;
        TextView title = d.findViewById(R.id.tv_title);
        return title != null && title.getText().toString().equals(d.getContext().getString(R.string.title_video_count_update_fail))
                ? d : null;
    }
}
