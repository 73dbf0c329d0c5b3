package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.LanguageSelectionActivity;
import com.zenrario.videojoiner.activity.MeetDoctorsRegularlyFrameActivity;
import com.zenrario.videojoiner.activity.PFHFrameActivity;
import com.zenrario.videojoiner.activity.StayConnectedFrameActivity;
import com.zenrario.videojoiner.activity.StretchingInElderlyFrameActivity;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;

/** Job 8 for MeetDoctorsRegularly, PFH, StayConnected, StretchingInElderly, WBM2, Whd and WorldBicycleMonth: each screen
 *  reached from ThemeSelect as the user reaches it, each making a real video with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignVideo2Test extends AppTestBase {

    /** A campaign screen and the user's way to it: its ThemeSelect tile and, where asked, a language. */
    record Screen(Class<? extends Activity> type, int tile, String language) {
        /**
         * The name labels assertion messages when one test loops over several screens.
         */
        String name() { return type.getSimpleName(); }
    }

    static final Screen MEET_DOCTORS = new Screen(MeetDoctorsRegularlyFrameActivity.class, R.id.view_theme_meet_doctors_regularly, "Marathi");
    // The Physical Activity tile opens PFH directly, without a language.
    static final Screen PHYSICAL_ACTIVITY = new Screen(PFHFrameActivity.class, R.id.view_theme_physical_activity, null);
    static final Screen STAY_CONNECTED = new Screen(StayConnectedFrameActivity.class, R.id.view_theme_stay_connected, "Odia");
    static final Screen STRETCHING = new Screen(StretchingInElderlyFrameActivity.class, R.id.view_theme_stretching_in_elderly, null);
    static final Screen BICYCLE_MONTH_2 = new Screen(WBM2FrameActivity.class, R.id.view_theme_world_bicycle_month_2, "Hindi");
    // The World Heart Day and World Bicycle Month tiles are hidden in the first commit; their click handlers are
    // still the app's only route to those screens.
    static final Screen HEART_DAY = new Screen(WhdFrameActivity.class, R.id.view_theme_world_heart_day, "Telugu");
    static final Screen BICYCLE_MONTH = new Screen(WorldBicycleMonthFrameActivity.class, R.id.view_theme_world_bicycle_month, "English");

    @Test
    public void meetDoctorsRegularlyMakesVideo() throws Exception {
        checkJoinedVideo(open(MEET_DOCTORS), 870, 1080);
    }

    @Test
    public void physicalActivityTileMakesPfhVideoInEnglish() throws Exception {
        // Without a language the screen takes the English campaign video (Convert_PFAH_English.mp4).
        checkJoinedVideo(open(PHYSICAL_ACTIVITY), 1080, 1350);
    }

    @Test
    public void stayConnectedMakesVideo() throws Exception {
        checkJoinedVideo(open(STAY_CONNECTED), 870, 1080);
    }

    @Test
    public void stretchingInElderlyMakesVideo() throws Exception {
        checkJoinedVideo(open(STRETCHING), 870, 1080);
    }

    @Test
    public void worldBicycleMonth2MakesVideo() throws Exception {
        Activity screen = open(BICYCLE_MONTH_2);
        checkJoinedVideo(screen, 870, 1080);
        countOnErrorPageIsOfferedAgain(screen);
    }

    @Test
    public void worldHeartDayMakesVideoOnTheLanguagesFrame() throws Exception {
        Activity screen = open(HEART_DAY);
        ImageView frame = screen.findViewById(R.id.img_frm_initial);
        assertEquals(R.drawable.frame_whd_telagu, shadowOf(frame.getDrawable()).getCreatedFromResId());
        checkJoinedVideo(screen, 1080, 1350);
    }

    @Test
    public void worldBicycleMonthOverlaysCardAt87To95Seconds() throws Exception {
        // One ffmpeg overlay of the card onto the 96 s campaign video, no intro clip.
        Activity screen = open(BICYCLE_MONTH);
        // This screen makes one 870x1080 video of about 96 s, with the card overlaid near its end.
        File video = makeVideo(screen);
        double[] p = probe(video);
        assertEquals(870, (int) p[0]);
        assertEquals(1080, (int) p[1]);
        assertEquals(96, p[2], 0.5);
        // Of the 100x100 = 10,000 thumbnail pixels, more than 200 must be the photo colour at 90
        // s, and fewer than 50 at 80 s.
        assertTrue("the card shows at 90 s", photoShare(video, 90) > 0.02);
        assertTrue("no card at 80 s", photoShare(video, 80) < 0.005);
        countOnErrorPageIsOfferedAgain(screen);
    }

    /** Offline the campaign video can't be fetched (toast); once it is kept from an earlier video, a new video is made
     *  offline and the count, which can't be sent, is offered again with Continue opening the video.
     *  (World Bicycle Month's long encode is left out: its own test runs it.) */
    @Test
    public void offlineNeedsKeptCampaignVideoAndOffersContinue() throws Exception {
        // BICYCLE_MONTH is left out here, as the doc comment says.
        for (Screen s : List.of(MEET_DOCTORS, PHYSICAL_ACTIVITY, STAY_CONNECTED, STRETCHING, BICYCLE_MONTH_2, HEART_DAY)) {
            Activity screen = open(s);
            // Going offline before the first tap means there is no kept campaign video. The app
            // must show a toast and start nothing.
            setOnline(false);
            ShadowToast.reset();
            screen.findViewById(R.id.btn_create_video).performClick();
            assertEquals(s.name(), screen.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
            assertNull(s.name(), shadowOf(screen).getNextStartedActivity());

            setOnline(true);
            // The first video, made online, leaves the campaign video kept for the offline one
            // below.
            File first = makeVideo(screen);
            setOnline(false);
            screen.findViewById(R.id.btn_create_video).performClick();
            waitFor(() -> countFailDialog() != null);
            // tv_ok is Continue. It opens the video even though the count was not sent.
            countFailDialog().findViewById(R.id.tv_ok).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(s.name(), VideoViewActivity.class.getName(), view.getComponent().getClassName());
            File second = new File(view.getStringExtra("videoPath"));
            // The offline video lands in the same doctor folder as the online one.
            assertEquals(s.name(), first.getParentFile(), second.getParentFile());
            assertEquals(s.name(), 7, probe(second)[2], 0.3);
            // Online is restored before the next screen is opened.
            setOnline(true);
        }
    }

    @Test
    public void fontButtonsResizeTheDoctorsName() {
        for (Screen s : List.of(MEET_DOCTORS, STAY_CONNECTED, STRETCHING, BICYCLE_MONTH)) {
            Activity screen = open(s);
            TextView name = nameOnCard(screen);
            float size = name.getTextSize();
            screen.findViewById(R.id.btn_increase_font).performClick();
            assertTrue(s.name() + " A+", name.getTextSize() > size);
            // One step up and then two down must end below the starting size.
            screen.findViewById(R.id.btn_decrease_font).performClick();
            screen.findViewById(R.id.btn_decrease_font).performClick();
            assertTrue(s.name() + " A-", name.getTextSize() < size);
        }
    }

    // ---- the user's way to the screens ----

    private Activity open(Screen s) {
        Activity from = openThemeSelect();
        if (s.language() != null) {
            LanguageSelectionActivity languages = follow(from, s.tile(), LanguageSelectionActivity.class);
            RecyclerView rv = languages.findViewById(R.id.list_language_selection);
            // Only the rows laid out on screen are searched. If the language is not among them,
            // the video_language check below fails.
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                if (s.language().equals(((TextView) row.findViewById(R.id.txt_language_name)).getText().toString())) {
                    row.findViewById(R.id.lay_language).performClick();
                }
            }
            Activity screen = follow(languages, R.id.btn_next, s.type());
            assertEquals(s.language(), screen.getIntent().getStringExtra("video_language"));
            return screen;
        }
        return follow(from, s.tile(), s.type());
    }

    /** Clicks a control and builds the activity the click starts, which must be of the expected class. */
    private static <T extends Activity> T follow(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // visible() attaches the window so the layout pass can run. The idle lets it finish before
        // the name is looked up.
        T screen = Robolectric.buildActivity(expected, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();   // the layout pass that places the photo and the name
        return screen;
    }

    /** The doctor's name on the card that is drawn into the video. */
    private static TextView nameOnCard(Activity screen) {
        TextView name = findName(screen.findViewById(R.id.view_initial));
        assertNotNull("no name on the card of " + screen.getClass().getSimpleName(), name);
        return name;
    }

    private static TextView findName(View v) {
        // The first TextView holding the name, depth-first, counts as the card's name.
        if (v instanceof TextView t && t.getText().toString().contains("Dr. Anil Mehta")) return t;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findName(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }


    // ---- the video ----

    /** Taps Create video and waits for the video screen; returns the video it was given. */
    private static File makeVideo(Activity screen) {
        screen.findViewById(R.id.btn_create_video).performClick();
        // This only peeks at the started intent, so getNextStartedActivity can still take it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent view = shadowOf(screen).getNextStartedActivity();
        String name = screen.getClass().getSimpleName();
        // Only a count the server took (statuscode 1) leads straight to the video screen.
        assertEquals(name, VideoViewActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(name, view.getBooleanExtra("isHome", false));
        DoctorData doctor = (DoctorData) view.getSerializableExtra("doctorData");
        File video = new File(view.getStringExtra("videoPath"));
        // The folder is the name and id run together, e.g. "Dr. Anil Mehta" + 1 gives "Dr. Anil
        // Mehta1".
        assertEquals(name, new File(VideoJoinerUtils.getStoragePath(screen, doctor.name + doctor.doctor_id)), video.getParentFile());
        // The name must be Merge_, 8 digits, an underscore and 6 digits, e.g.
        // Merge_12345678_123456.mp4.
        assertTrue(video.getName(), video.getName().matches("Merge_\\d{8}_\\d{6}\\.mp4"));
        return video;
    }

    /** The 5 s intro card (photo and name over the frame) joined to the 2 s campaign video, at the campaign's size. */
    private static void checkJoinedVideo(Activity screen, int width, int height) throws Exception {
        nameOnCard(screen);
        File video = makeVideo(screen);
        double[] p = probe(video);
        assertEquals(width, (int) p[0]);
        assertEquals(height, (int) p[1]);
        // The 5 s intro plus the 2 s campaign gives 7 s, give or take 0.3 s.
        assertEquals(7, p[2], 0.3);
        // Second 1 falls inside the intro card and second 6 inside the campaign video.
        assertTrue("the photo is drawn on the intro card", photoShare(video, 1) > 0.02);
        assertTrue("the campaign video follows the card", photoShare(video, 6) < 0.005);
    }

    /** width, height and duration of a video. */
    static double[] probe(File video) throws IOException, InterruptedException {
        // "csv=p=0" prints "width,height" from the stream section, then the duration from the
        // format section, on separate lines.
        Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "v:0",
                "-show_entries", "stream=width,height:format=duration", "-of", "csv=p=0", video.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // ffprobe's output is the failure message. stderr is merged into it above.
        assertEquals(out, 0, p.waitFor());
        String[] lines = out.trim().split("\\s+");
        String[] wh = lines[0].split(",");
        // For example "870,1080\n7.000000" gives {870, 1080, 7.0}.
        return new double[]{Double.parseDouble(wh[0]), Double.parseDouble(wh[1]), Double.parseDouble(lines[1])};
    }

    /** Share of a frame's pixels in the background colour of the doctor's photo (the stub server draws it #2E7D9A),
     *  from a 100x100 thumbnail at the given second. */
    static double photoShare(File video, double second) throws IOException, InterruptedException {
        // "-ss" placed before "-i" seeks in the input. The scale gives 100 x 100 x 3 = 30,000
        // bytes.
        Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(),
                "-frames:v", "1", "-vf", "scale=100:100", "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] rgb = p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        int n = 0;
        // The "i + 2" bound skips a trailing partial pixel.
        for (int i = 0; i + 2 < rgb.length; i += 3) {
            // Each channel may be off by up to 23, to allow for colour lost in encoding.
            if (Math.abs((rgb[i] & 0xff) - 0x2E) < 24 && Math.abs((rgb[i + 1] & 0xff) - 0x7D) < 24
                    && Math.abs((rgb[i + 2] & 0xff) - 0x9A) < 24) n++;
        }
        // The divisor is fixed at 100 x 100 pixels, matching the scale above.
        return n / 10000.0;
    }
}
