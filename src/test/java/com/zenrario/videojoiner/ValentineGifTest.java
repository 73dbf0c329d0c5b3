package com.zenrario.videojoiner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.activity.ValentineGif1Activity;
import com.zenrario.videojoiner.activity.ValentineGif2Activity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Job 9: the valentine GIFs, from ThemeSelect's valentine tiles and text dialog to the shared GIF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValentineGifTest extends AppTestBase {


    @Test
    public void valentineGif1IsMadeCountedAndShared() throws Exception {
        checkSharedGif(openValentine(R.id.view_theme_valentines_day_gif_1, "Happy Valentine's Day", ValentineGif1Activity.class));
    }

    @Test
    public void valentineGif2IsMadeCountedAndShared() throws Exception {
        checkSharedGif(openValentine(R.id.view_theme_valentines_day_gif_2, "Happy Valentine's Day", ValentineGif2Activity.class));
        // Sharing closes the screen; a new GIF, from the kept template, whose count is answered by an error page
        countOnErrorPageIsOfferedAgain(openValentine(R.id.view_theme_valentines_day_gif_2, "Be mine", ValentineGif2Activity.class));
    }

    @Test
    public void emptyValentineTextIsRefused() {
        ThemeSelectActivity theme = openThemeSelect();
        // Whitespace-only text counts as empty, like "".
        for (String text : new String[]{"", "   "}) {
            // The toast is reset so the check reads this round's toast, not the one left by the
            // previous text.
            ShadowToast.reset();
            confirmText(theme, R.id.view_theme_valentines_day_gif_1, text);
            assertEquals(theme.getString(R.string.val_enter_valentine_text), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(theme).getNextStartedActivity());
        }
    }

    /** With the template kept from an earlier GIF, a GIF is made offline; the count can't be sent, the dialog offers
     *  it again and Continue shares the GIF. The 2 s overlay video made on the way is not left in the doctor's folder. */
    @Test
    public void offlineGifIsSharedOnContinue() throws Exception {
        int[] tiles = {R.id.view_theme_valentines_day_gif_1, R.id.view_theme_valentines_day_gif_2};
        List<Class<? extends Activity>> screens = List.of(ValentineGif1Activity.class, ValentineGif2Activity.class);
        // Each screen runs the same path: a first shared GIF keeps the template, then a second GIF
        // is made offline.
        for (int i = 0; i < 2; i++) {
            String name = screens.get(i).getSimpleName();
            File earlier = shareGif(openValentine(tiles[i], "Be mine", screens.get(i)));   // keeps the template
            Activity screen = openValentine(tiles[i], "Be mine", screens.get(i));
            // Going offline only after the screen is open means only the count call is cut off.
            setOnline(false);
            screen.findViewById(R.id.btn_create_video).performClick();
            waitFor(() -> countFailDialog() != null);
            // Continue (tv_ok) gives up on the count and shares the GIF anyway.
            countFailDialog().findViewById(R.id.tv_ok).performClick();
            waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
            File gif = sharedFile(shadowOf(screen).getNextStartedActivity());
            // The offline GIF must be a new file, not the one shared before.
            assertTrue(name, gif.isFile() && !gif.equals(earlier));
            // Only GIFs may remain; the 2 s overlay video made on the way must be gone.
            for (String f : gif.getParentFile().list()) assertTrue(name + " left " + f, f.endsWith(".gif"));
            // Going back online before the next round lets its first GIF's count be taken.
            setOnline(true);
        }
    }

    // ---- the user's way to the screens ----

    /** Taps a valentine tile (hidden in the first commit; its click handler is the app's route), types the text and
     *  taps OK. */
    private static void confirmText(ThemeSelectActivity theme, int tile, String text) {
        theme.findViewById(tile).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(theme.getString(R.string.title_enter_valentine_text), shadowOf(dialog).getTitle().toString());
        EditText edit = dialog.findViewById(R.id.edt_valentine);
        edit.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // AlertDialog delivers button clicks through the main looper
    }

    private Activity openValentine(int tile, String text, Class<? extends Activity> type) {
        ThemeSelectActivity theme = openThemeSelect();
        confirmText(theme, tile, text);
        Intent next = shadowOf(theme).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The typed text reaches the screen in the "valentine" field of the "doctorData" extra.
        assertEquals(text, ((DoctorData) next.getSerializableExtra("doctorData")).valentine);
        Activity screen = Robolectric.buildActivity(type, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();   // the layout pass that places the photo and the text
        // The whole card tree is searched, and the text must appear exactly as typed.
        assertNotNull("the text is on the card", findText(screen.findViewById(R.id.view_initial), text));
        return screen;
    }

    // ---- the GIF ----

    /** Taps Create and waits for the share; returns the shared file after checking the share intent. */
    private static File shareGif(Activity screen) {
        screen.findViewById(R.id.btn_create_video).performClick();
        // peek leaves the Intent in place, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        File gif = sharedFile(shadowOf(screen).getNextStartedActivity());
        // Sharing closes the screen.
        assertTrue(screen.isFinishing());
        return gif;
    }

    private static File sharedFile(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/gif", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.zenrario.tazloc.provider", uri.getAuthority());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The Uri must lead to the GIF in the doctor's folder, where the video list finds it.
        Context app = RuntimeEnvironment.getApplication();
        // This is the storage folder of the doctor from the test data.
        File folder = new File(VideoJoinerUtils.getStoragePath(app, "Dr. Anil Mehta1"));
        File gif = null;
        // A content Uri can't be turned back into a path, so each file's Uri is asked of the
        // FileProvider and compared.
        for (File f : folder.listFiles()) {
            if (FileProvider.getUriForFile(app, "com.zenrario.tazloc.provider", f).equals(uri)) gif = f;
        }
        assertNotNull("shared Uri " + uri + " is no file in " + folder, gif);
        // The name must be "Merge_", then 8 digits, an underscore, 6 digits and ".gif".
        assertTrue(gif.getName(), gif.getName().matches("Merge_\\d{8}_\\d{6}\\.gif"));
        return gif;
    }

    /** A 2 s 1024x1024 GIF of the template with the photo and text over it; the count was taken (statuscode 1), since
     *  only then is it shared straight away; only the GIF is left in the doctor's folder. */
    private static void checkSharedGif(Activity screen) throws Exception {
        File gif = shareGif(screen);
        // The probe's result holds width, height and duration in seconds, in that order.
        double[] p = CampaignVideo2Test.probe(gif);
        assertEquals(1024, (int) p[0]);
        assertEquals(1024, (int) p[1]);
        // A tolerance of 0.2 s lets anything from 1.8 s to 2.2 s pass.
        assertEquals(2, p[2], 0.2);
        assertTrue("the photo is over the template", CampaignVideo2Test.photoShare(gif, 1) > 0.02);
        // Exactly one file is left in the folder, and it is this GIF.
        assertArrayEquals(new String[]{gif.getName()}, gif.getParentFile().list());
    }

    private static TextView findText(View v, String text) {
        // The search is depth-first and returns the first TextView whose text equals the given
        // string.
        if (v instanceof TextView t && t.getText().toString().equals(text)) return t;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

}
