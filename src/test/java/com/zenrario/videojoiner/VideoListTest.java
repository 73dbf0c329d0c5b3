/*
 * Robolectric tests that start from the app's theme screen and follow each Intent it launches into
 * language selection, the merged-video list and the video player. They check which tiles show,
 * which screen each route starts and with which extras, playback and sharing, and deleting merged
 * videos. Most tests open the theme screen against the inherited server. The first test briefly
 * points the "tazloc.api.url" property at a second StubApiServer whose config turns some flags
 * off. Helpers write real mp4 files with ffmpeg into a doctor's storage folder and drain the main
 * looper, so RecyclerView rows and dialog callbacks exist before assertions read them.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.stubserver.StubApiServer;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.BloodPressureFrameActivity;
import com.zenrario.videojoiner.activity.BPFrameActivity;
import com.zenrario.videojoiner.activity.HTNMedicationAdherenceFrameActivity;
import com.zenrario.videojoiner.activity.HealthyEatingAndBloodPressureFrameActivity;
import com.zenrario.videojoiner.activity.HospitalsAreSafePlaceFrameActivity;
import com.zenrario.videojoiner.activity.HyStressFrameActivity;
import com.zenrario.videojoiner.activity.LanguageSelectionActivity;
import com.zenrario.videojoiner.activity.MedicineAdherenceInElderlyFrameActivity;
import com.zenrario.videojoiner.activity.MeetDoctorsRegularlyFrameActivity;
import com.zenrario.videojoiner.activity.MergedVideoListActivity;
import com.zenrario.videojoiner.activity.PFHFrameActivity;
import com.zenrario.videojoiner.activity.StayConnectedFrameActivity;
import com.zenrario.videojoiner.activity.StretchingInElderlyFrameActivity;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.activity.VideoViewActivity;
import com.zenrario.videojoiner.activity.WBM2FrameActivity;
import com.zenrario.videojoiner.activity.WhdFrameActivity;
import com.zenrario.videojoiner.activity.WorldBicycleMonthFrameActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** Jobs 7 (tiles and language routing), 10 (watch and share) and 11 (a doctor's merged videos). */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest extends AppTestBase {

    /**
     * Application context, used to resolve storage folders and to read shared content URIs back
     * through the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void themeTilesFollowServerFlagsAndOpenTheirScreens() throws Exception {
        // The second server's copy of app_config.json has these two flags set to false, and
        // openThemeSelect runs while the property points at it.
        StubApiServer other = startServerWithFlagsOff("is_doctor_day", "is_hospitals_are_safe_place");
        System.setProperty("tazloc.api.url", other.getBaseUrl());
        ThemeSelectActivity theme;
        try {
            theme = openThemeSelect();
        } finally {
            // Runs even if opening fails, so the property is set back to the inherited server and
            // the second server is stopped before any other test. The assertions below read the
            // screen exactly as it was built.
            System.setProperty("tazloc.api.url", server.getBaseUrl());
            other.stop();
        }

        int[] off = {R.id.view_doctor_day, R.id.view_theme_hospitals_are_safe_place,
                // hidden in ThemeSelect's code whatever the server says
                R.id.view_theme_blood_pressure_gauge, R.id.view_theme_healthy_eating_blood_pressure, R.id.view_theme_world_heart_day,
                R.id.view_theme_pfh, R.id.view_theme_valentines_day_gif_1, R.id.view_theme_valentines_day_gif_2,
                R.id.view_theme_hy_salt, R.id.view_theme_hy_stress, R.id.view_theme_world_bicycle_month};
        // The resource entry name is the assertion message, so a failure names the view that was
        // still visible.
        for (int id : off) assertEquals(theme.getResources().getResourceEntryName(id), View.GONE, theme.findViewById(id).getVisibility());

        // Each row holds the tile id, the activity the click must start, and the expected
        // "video_type" extra. The share tile sets no such extra, so getStringExtra gives null
        // there. The first three tiles open their screen directly; the others go through language
        // selection.
        Object[][] on = {
                {R.id.view_theme_bp_ghar_ghar, BPFrameActivity.class, "BP Ghar Ghar"},
                {R.id.view_theme_stretching_in_elderly, StretchingInElderlyFrameActivity.class, "Stretching in Elderly"},
                {R.id.view_theme_physical_activity, PFHFrameActivity.class, "Physical Activity"},
                {R.id.view_theme_world_bicycle_month_2, LanguageSelectionActivity.class, "World Bicycle Month 2"},
                {R.id.view_htn_medication_adherence, LanguageSelectionActivity.class, "HTN & Medication Adherence"},
                {R.id.view_theme_meet_doctors_regularly, LanguageSelectionActivity.class, "Meet Doctors Regularly"},
                {R.id.view_theme_stay_connected, LanguageSelectionActivity.class, "Stay Connected to your loved ones"},
                {R.id.view_theme_medicine_adherence_in_elderly, LanguageSelectionActivity.class, "Medicine Adherence in Elderly"},
                {R.id.view_share, MergedVideoListActivity.class, null},
        };
        for (Object[] tile : on) {
            View view = theme.findViewById((Integer) tile[0]);
            String name = theme.getResources().getResourceEntryName(view.getId());
            assertEquals(name, View.VISIBLE, view.getVisibility());
            view.performClick();
            // getNextStartedActivity removes the recorded Intent, so each click's Intent is used
            // up before the next tile is clicked. A click that starts nothing gives null, and
            // getComponent then throws.
            Intent next = shadowOf(theme).getNextStartedActivity();
            assertEquals(name, ((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
            assertEquals(name, tile[2], next.getStringExtra("video_type"));
            // Every route must pass on the same DoctorData, with doctor_id 1.
            assertEquals(name, 1, ((DoctorData) next.getSerializableExtra("doctorData")).doctor_id);
        }
    }

    @Test
    public void languageSelectionOpensEachVideoTypesScreenInTheChosenLanguage() {
        // Uses the inherited server, so the tiles whose flags were turned off in the first test
        // are visible here.
        ThemeSelectActivity theme = openThemeSelect();
        // tile, screen, languages offered (the server's list for that campaign), the one picked
        Object[][] routes = {
                {R.id.view_htn_medication_adherence, HTNMedicationAdherenceFrameActivity.class, 12, "Marathi"},
                {R.id.view_theme_world_bicycle_month_2, WBM2FrameActivity.class, 12, "Odia"},
                {R.id.view_theme_meet_doctors_regularly, MeetDoctorsRegularlyFrameActivity.class, 6, "Telugu"},
                {R.id.view_theme_hospitals_are_safe_place, HospitalsAreSafePlaceFrameActivity.class, 5, "Malayalam"},
                {R.id.view_theme_stay_connected, StayConnectedFrameActivity.class, 5, "Punjabi"},
                {R.id.view_theme_medicine_adherence_in_elderly, MedicineAdherenceInElderlyFrameActivity.class, 5, "Tamil"},
                // tiles hidden in ThemeSelect's code; their video types still route
                {R.id.view_theme_world_bicycle_month, WorldBicycleMonthFrameActivity.class, 12, "Hindi"},
                {R.id.view_theme_hy_stress, HyStressFrameActivity.class, 12, "Kannada"},
                {R.id.view_theme_world_heart_day, WhdFrameActivity.class, 12, "Bengali"},
                {R.id.view_theme_healthy_eating_blood_pressure, HealthyEatingAndBloodPressureFrameActivity.class, 12, "Assamese"},
                {R.id.view_theme_pfh, PFHFrameActivity.class, 12, "Punjabi"},
                {R.id.view_theme_blood_pressure_gauge, BloodPressureFrameActivity.class, 12, "Gujarati"},
        };
        for (Object[] route : routes) {
            String name = theme.getResources().getResourceEntryName((Integer) route[0]);
            theme.findViewById((Integer) route[0]).performClick();
            Intent intent = shadowOf(theme).getNextStartedActivity();
            // Builds the language screen from the Intent the tile started, so it receives that
            // tile's extras. visible() attaches a window, so the RecyclerView lays out its rows
            // and button clicks reach their listeners.
            LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class, intent).setup().visible().get();
            RecyclerView list = languages.findViewById(R.id.list_language_selection);
            // The row count must equal the number of languages the server lists for that campaign:
            // for example, 12 for the medication tile and 6 for the doctors tile.
            assertEquals(name, route[2], list.getAdapter().getItemCount());

            // Clears toasts from the previous route, so the check below sees only the toast from
            // this press.
            ShadowToast.reset();
            // Pressing Next before choosing a language must show msg_select_language and start
            // nothing.
            languages.findViewById(R.id.btn_next).performClick();
            assertEquals(name, languages.getString(R.string.msg_select_language), ShadowToast.getTextOfLatestToast());
            assertNull(name, shadowOf(languages).getNextStartedActivity());

            // Selects the row with the given language label, using the helper from
            // CampaignVideoTest.
            CampaignVideoTest.pickLanguage(languages, (String) route[3]);
            languages.findViewById(R.id.btn_next).performClick();
            Intent screen = shadowOf(languages).getNextStartedActivity();
            assertEquals(name, ((Class<?>) route[1]).getName(), screen.getComponent().getClassName());
            // The chosen label must reach the campaign screen unchanged, as "video_language".
            assertEquals(name, route[3], screen.getStringExtra("video_language"));
            assertEquals(name, 1, ((DoctorData) screen.getSerializableExtra("doctorData")).doctor_id);
        }
    }

    @Test
    public void videoViewPlaysAndSharesTheVideo() throws Exception {
        ThemeSelectActivity theme = openThemeSelect();
        // The file is written before the list opens, so the list finds it when it loads.
        File video = makeVideo(doctorFolder(), "Merge_20240101_100000.mp4");
        MergedVideoListActivity list = openMergedList(theme);

        // The first row is the only video, so its card must open the player with that file's
        // absolute path.
        rows(list).getChildAt(0).findViewById(R.id.lay_video_card).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), open.getStringExtra("videoPath"));
        assertFalse(open.getBooleanExtra("isHome", true));

        // No visible() call is needed here; the player's views are read and clicked directly.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, open).setup().get();
        assertEquals("Dr. Anil Mehta", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        VideoView videoView = player.findViewById(R.id.video_view);
        // ShadowVideoView records the URI given to the view; state START means start() was called
        // on it.
        assertEquals(Uri.fromFile(video).toString(), shadowOf(videoView).getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

        // Share must build a chooser around an ACTION_SEND for video/mp4. It must grant read
        // permission on a content URI under the app's provider authority, not on a file URI.
        player.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.zenrario.tazloc.provider", shared.getAuthority());
        // Reading the URI back through the content resolver must give the file's exact bytes,
        // which proves the URI maps to that file.
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(Files.readAllBytes(video.toPath()), in.readAllBytes());
        }

        player.onBackPressed();   // opened from the list: back returns there
        assertTrue(player.isFinishing());
        // Because "isHome" was false, back only finishes the player and starts no other screen.
        assertNull(shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void mergedVideoListShowsAndDeletesOnlyTheDoctorsMergedVideos() throws Exception {
        ThemeSelectActivity theme = openThemeSelect();
        File folder = doctorFolder();
        File first = makeVideo(folder, "Merge_20240101_100000.mp4");
        File second = makeVideo(folder, "Merge_20240102_100000.mp4");
        // The list must delete this zero-byte mp4 when it loads.
        File empty = new File(folder, "Merge_20240103_100000.mp4");
        Files.write(empty.toPath(), new byte[0]);   // an interrupted join leaves an empty file
        // A file that is not an mp4 must be left in place and not listed.
        File other = new File(folder, "notes.txt");
        Files.writeString(other.toPath(), "not a video", StandardCharsets.UTF_8);
        // A merged video in another doctor's folder must not appear in this doctor's list.
        makeVideo(new File(VideoJoinerUtils.getStoragePath(app, "Dr. Sunita Rao2")), "Merge_20240104_100000.mp4");

        MergedVideoListActivity list = openMergedList(theme);
        RecyclerView rows = rows(list);
        // Two rows: first and second. The empty file, notes.txt and the other doctor's video are
        // not counted.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertFalse("empty file removed", empty.exists());
        assertTrue(other.exists());
        TextView noVideos = list.findViewById(R.id.txt_no_videos);
        assertEquals(View.GONE, noVideos.getVisibility());

        // Cancel keeps the video; Delete removes it and tells the media store.
        File shown = ((com.zenrario.videojoiner.model.MergedVideoListData) rows.getChildAt(0).findViewById(R.id.lay_video_card).getTag()).videoFile;
        // The video shown in row 0 is read from the card's tag before any delete, because the rows
        // rebind afterwards.
        rows.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        // Cancel must close the dialog and keep the file.
        press(confirmDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown.exists());
        rows.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        AlertDialog confirm = confirmDialog();
        assertEquals(list.getString(R.string.msg_video_delete), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown.exists());
        // The deleted path must be passed to PlatformMediaScanner, so the media store drops it.
        assertTrue(PlatformMediaScanner.scannedPaths.contains(shown.getAbsolutePath()));
        assertEquals(1, rows.getAdapter().getItemCount());

        // The one remaining row is whichever of first and second was not deleted. Deleting it must
        // leave neither file.
        rows.getChildAt(0).findViewById(R.id.ic_delete).performClick();
        press(confirmDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists() || second.exists());
        // With no videos left, the empty message is shown and the list is hidden.
        assertEquals(View.VISIBLE, noVideos.getVisibility());
        assertEquals(View.GONE, rows.getVisibility());
    }

    // ---- helpers ----

    /** A second stub server whose config turns the given campaign flags off. */
    private static StubApiServer startServerWithFlagsOff(String... flags) throws Exception {
        // Copies every data file to a temp folder, so editing the config below never touches the
        // shared data.
        Path data = Files.createTempDirectory("stubdata");
        try (Stream<Path> files = Files.list(Path.of(System.getProperty("user.dir"), "stubs/server/data"))) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(f.getFileName()));
        }
        Path config = data.resolve("app_config.json");
        String json = Files.readString(config);
        // A plain text replace: it matches only `"flag": true` written with exactly one space. A
        // flag written another way, or missing, keeps its value.
        for (String flag : flags) json = json.replace("\"" + flag + "\": true", "\"" + flag + "\": false");
        Files.writeString(config, json);
        // Makes the new server read its data from the copy. The finally block clears the property,
        // so servers started later read the default data again.
        System.setProperty("stubserver.data", data.toString());
        try {
            return StubApiServer.start(0);   // reads its data now
        } finally {
            System.clearProperty("stubserver.data");
            // The server has read its data during start, so the copy can go. The folder holds only
            // files, so deleting each file and then the folder is enough.
            try (Stream<Path> files = Files.list(data)) {
                for (Path f : (Iterable<Path>) files::iterator) Files.delete(f);
            }
            Files.delete(data);
        }
    }

    private MergedVideoListActivity openMergedList(ThemeSelectActivity theme) {
        theme.findViewById(R.id.view_share).performClick();
        Intent intent = shadowOf(theme).getNextStartedActivity();
        MergedVideoListActivity list = Robolectric.buildActivity(MergedVideoListActivity.class, intent).setup().visible().get();
        // Runs work the list posted to the main looper, such as loading the folder's videos.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    private static RecyclerView rows(MergedVideoListActivity list) {
        RecyclerView rows = list.findViewById(R.id.list_merged_video);
        // Idling lets the adapter bind its rows, so getChildAt returns views instead of null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rows;
    }

    private static AlertDialog confirmDialog() {
        // Takes the most recently shown dialog. The cast fails if it is not an androidx
        // AlertDialog, and the assertion fails if it was already dismissed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Presses a dialog button; the dialog hands the click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private File doctorFolder() {
        // The storage folder of the doctor the theme screen was opened for. The list and the
        // player read merged videos from here.
        return new File(VideoJoinerUtils.getStoragePath(app, "Dr. Anil Mehta1"));
    }

    /** A short real mp4, as a join leaves it. */
    private static File makeVideo(File folder, String name) throws Exception {
        // Creates the folder on first use. This call does nothing if the folder already exists.
        folder.mkdirs();
        File f = new File(folder, name);
        // Writes a one-second 96x120, 25 fps h264 test pattern; -y overwrites an existing file.
        // The test needs ffmpeg at /usr/bin/ffmpeg.
        CampaignVideoTest.run("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=96x120:r=25", "-t", "1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-preset", "ultrafast", f.getAbsolutePath());
        return f;
    }
}
