/*
 * Drives each of eight campaign screens from login through ThemeSelect, and the language list
 * where one is given, to a finished video. It uses the stub API server and the real ffmpeg and
 * ffprobe under /usr/bin. Every test goes through forEachScreen, which runs one check per SCREENS
 * entry and gathers the failures, so all screens are tried before the test fails. openScreen
 * builds the activity chain with Robolectric and swaps in a plain magenta photo, so the intro
 * frame can be checked by colour. The checks then read the produced file with ffprobe and ffmpeg,
 * and query the server directly through post.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.BPFrameActivity;
import com.zenrario.videojoiner.activity.BloodPressureFrameActivity;
import com.zenrario.videojoiner.activity.DoctorDayFrameActivity;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.HTNMedicationAdherenceFrameActivity;
import com.zenrario.videojoiner.activity.HealthyEatingAndBloodPressureFrameActivity;
import com.zenrario.videojoiner.activity.HospitalsAreSafePlaceFrameActivity;
import com.zenrario.videojoiner.activity.HyStressFrameActivity;
import com.zenrario.videojoiner.activity.LanguageSelectionActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.MedicineAdherenceInElderlyFrameActivity;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.activity.VideoViewActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import app.api.config.ApiUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 8 for the first eight campaign screens: each one, reached from its ThemeSelect tile (and the language screen
 * where the app routes through it), makes a real video with ffmpeg and the stub server, and handles the failures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignVideoTest extends AppTestBase {

    /** A campaign screen: its tile, its language (null: the tile opens the screen directly), its server video and report content. */
    static final class Screen {
        /**
         * Used only to label this screen's failure in forEachScreen.
         */
        final String name;
        /**
         * ThemeSelect view id whose click starts either the language list or the screen itself.
         */
        final int tile;
        final Class<? extends Activity> activity;
        /**
         * Text of the row picked on the language screen; null when the tile starts the screen
         * directly.
         */
        final String language;
        /**
         * File name the campaign video is kept under in the private DownloadS folder.
         */
        final String template;
        /**
         * Content the dashboard report is asked about to read this screen's video count.
         */
        final int contentId;
        /**
         * Frame size the merged video must have, for example 870x1080 for BPFrame.
         */
        final int width;
        final int height;

        Screen(String name, int tile, Class<? extends Activity> activity, String language, String template, int contentId, int width, int height) {
            this.name = name;
            this.tile = tile;
            this.activity = activity;
            this.language = language;
            this.template = template;
            this.contentId = contentId;
            this.width = width;
            this.height = height;
        }
    }

    // The BloodPressure, HealthyEating and HyStress tiles are hidden in ThemeSelect's code; their click still routes.
    static final Screen[] SCREENS = {
            new Screen("BPFrame", R.id.view_theme_bp_ghar_ghar, BPFrameActivity.class, null,
                    "Convert_BP_Ghar_Ghar_English.mp4", 10, 870, 1080),
            new Screen("BloodPressureFrame", R.id.view_theme_blood_pressure_gauge, BloodPressureFrameActivity.class, "Hindi",
                    "Convert_Blood_Pressure_Hindi.mp4", 1, 870, 1080),
            new Screen("DoctorDayFrame", R.id.view_doctor_day, DoctorDayFrameActivity.class, null,
                    "Convert_Doctor_Day.mp4", 9, 1080, 1350),
            new Screen("HTNMedicationAdherenceFrame", R.id.view_htn_medication_adherence, HTNMedicationAdherenceFrameActivity.class, "Tamil",
                    "Convert_HTN_Medication_Adherence_Tamil.mp4", 7, 1080, 1350),
            new Screen("HealthyEatingAndBloodPressureFrame", R.id.view_theme_healthy_eating_blood_pressure, HealthyEatingAndBloodPressureFrameActivity.class, "Gujarati",
                    "Convert_Healthy_Eating_And_Blood_Pressure_Gujarati.mp4", 2, 512, 640),
            new Screen("HospitalsAreSafePlaceFrame", R.id.view_theme_hospitals_are_safe_place, HospitalsAreSafePlaceFrameActivity.class, "Bengali",
                    "Convert_Hospitals_Are_Safe_Place_Bengali.mp4", 13, 870, 1080),
            new Screen("HyStressFrame", R.id.view_theme_hy_stress, HyStressFrameActivity.class, "Marathi",
                    "Convert_Hy_Stress_Marathi.mp4", 6, 1080, 1350),
            new Screen("MedicineAdherenceInElderlyFrame", R.id.view_theme_medicine_adherence_in_elderly, MedicineAdherenceInElderlyFrameActivity.class, "Assamese",
                    "Convert_Medicine_Adherence_In_Elderly_Assamese.mp4", 15, 864, 1080),
    };

    /**
     * The test Application, cast to Globals to hand the screens a photo and used for storage
     * paths, strings and the saved token.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void eachScreenMakesPlayableVideoCountsItAndReusesTheDownload() throws Exception {
        // One pass per screen: make a video and check the file, the count and the cleanup, then
        // make a second video after the session is revoked.
        forEachScreen(s -> {
            Activity screen = openScreen(s, 0, null);
            // Gathers every text under the intro card; the check fails if the name appears with
            // "Dr." doubled.
            String texts = textsIn(screen.findViewById(R.id.view_initial)).toLowerCase();
            assertTrue("name drawn on the frame: " + texts, texts.contains("dr. anil mehta") && !texts.contains("dr. dr."));

            screen.findViewById(R.id.btn_create_video).performClick();
            Intent view = waitForStarted(screen);
            assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
            assertTrue(view.getBooleanExtra("isHome", false));
            // Id 1 is the first listed doctor, kept because openScreen was called with 0.
            assertEquals(1, ((DoctorData) view.getSerializableExtra("doctorData")).doctor_id);
            File merged = new File(view.getStringExtra("videoPath"));
            // The output folder is named by the doctor's name followed directly by the id, here
            // the first doctor's name plus 1.
            assertEquals(new File(VideoJoinerUtils.getStoragePath(app, "Dr. Anil Mehta1")), merged.getParentFile());
            // Merge_, then eight digits, an underscore, six digits and .mp4.
            assertTrue(merged.getName(), merged.getName().matches("Merge_\\d{8}_\\d{6}\\.mp4"));
            assertPlayable(merged, s.width, s.height, 7.0);
            // On the intro frame the magenta photo must cover over 0.5% of pixels; at 870x1080
            // that is more than 4,698 pixels.
            assertTrue("photo drawn in the intro", photoShare(firstFrame(merged, s), Color.MAGENTA) > 0.005);
            // Each screen has its own contentId, so this count of 1 belongs to this screen's one
            // accepted video.
            assertEquals("count recorded for the campaign", 1, dashboardCount(s.contentId));
            String work = VideoJoinerUtils.getPrivateFilePath(app, "Dr. Anil Mehta1");
            // The intro clip and card image in the work folder must be gone once the merge is
            // done.
            assertFalse(new File(work, "InitialVideo.mp4").exists());
            assertFalse(new File(work, "InitialImage.png").exists());
            assertTrue("server video kept", new File(VideoJoinerUtils.getPrivateFilePath(app, "DownloadS"), s.template).exists());

            // Second video, session ended elsewhere: the kept download is used (the server would refuse it now),
            // and the count's statuscode 8 logs the user out.
            revokeSession();
            screen.findViewById(R.id.btn_create_video).performClick();
            Intent login = waitForStarted(screen);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            assertEquals("Session expired, please login again", ShadowToast.getTextOfLatestToast());
            // Logging out through the count also empties the saved Auth-Token.
            assertEquals("", VideoJoinerUtils.getAuthToken(app));
            // The campaign screen must have finished itself when it started the login screen.
            assertTrue(screen.isFinishing());
        });
    }

    @Test
    public void failedCountOffersContinueAndRetry() throws Exception {
        forEachScreen(s -> {
            // A doctor the server no longer has, so the count is refused; the apostrophe in the name (and so in the
            // work folder) must be quoted in ffmpeg's concat list.
            Activity screen = openScreen(s, 999, "Dr. Anil D'Souza");
            screen.findViewById(R.id.btn_create_video).performClick();
            // null: any showing count-failed dialog will do for the first wait.
            Dialog first = waitForCountFailedDialog(null);
            first.findViewById(R.id.tv_cancel).performClick();   // Retry: posts again, refused again
            // Passing the first dialog makes the wait skip it, so only the dialog from the retried
            // post is taken.
            Dialog second = waitForCountFailedDialog(first);
            // Neither the refusal nor Retry starts a screen; only Continue does.
            assertNull(shadowOf(screen).getNextStartedActivity());
            second.findViewById(R.id.tv_ok).performClick();      // Continue: the video anyway
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(VideoViewActivity.class.getName(), view.getComponent().getClassName());
            File merged = new File(view.getStringExtra("videoPath"));
            // The apostrophe stays in the folder name, followed by 999, and the merge still
            // succeeds.
            assertEquals(new File(VideoJoinerUtils.getStoragePath(app, "Dr. Anil D'Souza999")), merged.getParentFile());
            assertPlayable(merged, s.width, s.height, 7.0);
        });
    }

    @Test
    public void failedDownloadShowsAlertAndKeepsNoFile() throws Exception {
        forEachScreen(s -> {
            Activity screen = openScreen(s, 0, null);
            revokeSession();   // the server now refuses the campaign video
            screen.findViewById(R.id.btn_create_video).performClick();
            // The named wait turns a timeout into a message saying the alert never showed.
            waitFor("the download alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(screen.getString(R.string.download_alert), shadowOf(alert).getTitle().toString());
            assertEquals(screen.getString(R.string.download_error_msg), shadowOf(alert).getMessage().toString());
            // A failed download must leave nothing under the template name, because a file there
            // is reused as the kept download on the next try.
            assertFalse("no partial file kept", new File(VideoJoinerUtils.getPrivateFilePath(app, "DownloadS"), s.template).exists());
            assertNull(shadowOf(screen).getNextStartedActivity());
            alert.dismiss();
        });
    }

    // ---- helpers ----

    interface ScreenCheck {
        void run(Screen s) throws Exception;
    }

    /** Runs the check for every screen and reports each screen's failure by name. */
    private void forEachScreen(ScreenCheck check) {
        // Each entry is the screen name plus the throwable's text; an empty list means every
        // screen passed.
        List<String> failures = new ArrayList<>();
        for (Screen s : SCREENS) {
            // Reset for each screen so a dialog from the previous screen cannot satisfy this
            // screen's waits.
            ShadowDialog.reset();
            ShadowAlertDialog.reset();
            try {
                check.run(s);
            } catch (Throwable t) {
                t.printStackTrace();
                failures.add(s.name + ": " + t);
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }

    /** Logs in, taps Dr. Anil Mehta in the doctor list (or stands another doctor in), taps the screen's tile and picks its language. */
    private Activity openScreen(Screen s, int otherDoctorId, String otherDoctorName) {
        // Logs in anew for every screen, since an earlier screen's check may have revoked the
        // session and emptied the saved token.
        Intent list = login("rahul", "rahul@123");
        DoctorListActivity doctors = Robolectric.buildActivity(DoctorListActivity.class, list).setup().get();
        RecyclerView rv = doctors.findViewById(R.id.list_doctors);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).findViewById(R.id.lay_doctor_name).performClick();
        Intent themeIntent = shadowOf(doctors).getNextStartedActivity();
        // A nonzero id replaces the first doctor's id and name in the DoctorData, which is written
        // back before ThemeSelect is built from the intent.
        if (otherDoctorId != 0) {
            DoctorData d = (DoctorData) themeIntent.getSerializableExtra("doctorData");
            d.doctor_id = otherDoctorId;
            d.name = otherDoctorName;
            themeIntent.putExtra("doctorData", d);
        }
        ThemeSelectActivity theme = Robolectric.buildActivity(ThemeSelectActivity.class, themeIntent).setup().get();
        View progress = theme.findViewById(R.id.progress_bar_profile_image);
        // The hidden progress bar means ThemeSelect's own photo load has ended before the photo is
        // replaced below.
        waitFor(() -> progress.getVisibility() != View.VISIBLE);
        theme.findViewById(s.tile).performClick();
        Intent next = shadowOf(theme).getNextStartedActivity();
        assertNotNull("tile opened nothing", next);
        // ThemeSelect hands the doctor's photo on through Globals; a plain magenta one is easy to find in the video.
        ((Globals) app).setProfileBitmap(photo());
        // With a language, the tile's intent opens the language list; picking the row and tapping
        // Next gives the screen's intent, which must carry the language.
        if (s.language != null) {
            LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class, next).setup().visible().get();
            pickLanguage(languages, s.language);
            languages.findViewById(R.id.btn_next).performClick();
            next = shadowOf(languages).getNextStartedActivity();
            assertEquals(s.language, next.getStringExtra("video_language"));
        }
        assertEquals(s.activity.getName(), next.getComponent().getClassName());
        // visible() attaches the window and the idle runs the pending layout, so the card's views
        // are placed before the test reads or clicks them.
        Activity screen = Robolectric.buildActivity(s.activity, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static void pickLanguage(LanguageSelectionActivity screen, String language) {
        RecyclerView rv = screen.findViewById(R.id.list_language_selection);
        // Scrolls to each position and idles so its holder is laid out;
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, such as one
        // past the first screenful.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            TextView name = holder.itemView.findViewById(R.id.txt_language_name);
            if (language.contentEquals(name.getText())) {
                holder.itemView.findViewById(R.id.lay_language).performClick();
                return;
            }
        }
        // Reached only when no row's text equals the language.
        throw new AssertionError(language + " not offered");
    }

    private Intent waitForStarted(Activity screen) {
        // Peeks first, so the intent is taken off only once it exists; the get then consumes it,
        // so later checks see only newer starts.
        waitFor("a started screen", () -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Waits for a shown "video count update failed" dialog other than the given one. */
    private Dialog waitForCountFailedDialog(Dialog previous) {
        String title = app.getString(R.string.title_video_count_update_fail);
        waitFor("the count-failed dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Rejects the previous dialog, a dialog that is not showing, and any dialog whose
            // tv_title is missing or has another text.
            if (d == null || d == previous || !d.isShowing()) return false;
            TextView t = d.findViewById(R.id.tv_title);
            return t != null && title.contentEquals(t.getText());
        });
        // The latest dialog is the one the condition just accepted, since the looper does not run
        // between the two reads.
        return ShadowDialog.getLatestDialog();
    }

    /** waitFor, naming what never came (ffmpeg failing shows the user nothing, so a failed step only times out). */
    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        // Catches the base waitFor's AssertionError, from the 120 s timeout or an interrupt, and
        // replaces it with one that names the awaited step.
        try {
            waitFor(condition);
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    private static String textsIn(View v) {
        // A TextView ends the walk with its text and a newline; a ViewGroup joins its children
        // depth first, so the texts come out in layout order.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(textsIn(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static Bitmap photo() {
        // A 400x400 opaque magenta bitmap, colour (255, 0, 255), which the intro check looks for.
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.MAGENTA);
        return b;
    }

    /** Ends the app's session on the server, as a logout on another device does. */
    private void revokeSession() throws IOException {
        // Posted with an empty form and the current Auth-Token, so it is that token's session that
        // ends.
        post("logout", "");
    }

    /** Doctors of this user counted for the content, from the server's dashboard report. */
    private int dashboardCount(int contentId) throws IOException {
        // The report's data array has one row per user; the logged-in test user's row gives
        // total_count.
        JsonObject answer = JsonParser.parseString(post("dashboard_report", "content_id=" + contentId)).getAsJsonObject();
        for (JsonElement row : answer.getAsJsonArray("data")) {
            if (row.getAsJsonObject().get("username").getAsString().equals("rahul")) {
                return row.getAsJsonObject().get("total_count").getAsInt();
            }
        }
        // With no such row, the assertion message shows the whole answer.
        throw new AssertionError("no report row: " + answer);
    }

    private String post(String path, String form) throws IOException {
        // The path is appended straight to the base URL with no separator added.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Request-Token", ApiUrls.getRequestToken());
        // The saved Auth-Token is read at each call, so a post made after a logout sends the
        // emptied token.
        c.setRequestProperty("Auth-Token", VideoJoinerUtils.getAuthToken(app));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an HTTP error status, so only a successful body is
        // returned, decoded as UTF-8.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** ffprobe: an h264 video of the screen's size with aac audio, of about the expected length (5 s intro + 2 s campaign). */
    static void assertPlayable(File video, int width, int height, double seconds) throws Exception {
        // default=nw=1 prints bare key=value lines for each stream and then the format, without
        // section wrappers.
        String out = run("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,width,height:format=duration", "-of", "default=nw=1", video.getAbsolutePath());
        Map<String, String> v = new HashMap<>();
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            // Keeps the first value of each key, and a codec_name line after the first is stored
            // as codec_name2. With an h264 stream listed before an aac stream this gives
            // codec_name=h264 and codec_name2=aac; a third codec_name also maps to codec_name2 and
            // is dropped.
            if (eq > 0) v.putIfAbsent(line.substring(0, eq) + (line.startsWith("codec_name") && v.containsKey("codec_name") ? "2" : ""), line.substring(eq + 1));
        }
        assertEquals(out, "h264", v.get("codec_name"));
        assertEquals(out, "aac", v.get("codec_name2"));
        assertEquals(out, String.valueOf(width), v.get("width"));
        assertEquals(out, String.valueOf(height), v.get("height"));
        // The duration may be off by up to 0.5 s, so 7.0 accepts 6.5 through 7.5.
        assertEquals(out, seconds, Double.parseDouble(v.get("duration")), 0.5);
    }

    /** The merged video's first frame (the intro) as RGB bytes. */
    private static byte[] firstFrame(File video, Screen s) throws Exception {
        // No scale filter is applied, so the frame comes out at full size as packed 3-byte RGB;
        // stderr is discarded.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-i", video.getAbsolutePath(), "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        // Checks the frame size: 870x1080 gives 870 * 1080 * 3 = 2,818,800 bytes.
        assertEquals(s.width * s.height * 3, rgb.length);
        return rgb;
    }

    /** Share of the frame's pixels close to the photo's colour. */
    private static double photoShare(byte[] rgb, int color) {
        int hits = 0;
        for (int i = 0; i < rgb.length; i += 3) {
            // A pixel counts when every channel is within 39 of the target; against magenta (255,
            // 0, 255), (230, 20, 240) counts but (200, 0, 255) does not.
            if (Math.abs((rgb[i] & 0xff) - Color.red(color)) < 40 && Math.abs((rgb[i + 1] & 0xff) - Color.green(color)) < 40
                    && Math.abs((rgb[i + 2] & 0xff) - Color.blue(color)) < 40) hits++;
        }
        // Divides by the pixel count, rgb.length / 3, so the share runs from 0 to 1.
        return hits / (rgb.length / 3.0);
    }

    static String run(String... command) throws Exception {
        // stderr is merged into stdout so a failing command's messages end up in the assertion
        // message.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        // A non-zero exit fails with all the output as the message; otherwise the output is
        // returned decoded as UTF-8.
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString(StandardCharsets.UTF_8);
    }
}
