/*
 * Walks the doctor screens under Robolectric against the local test server, with native graphics
 * so bitmaps are really drawn, compressed and decoded. Logging in opens the doctor list, which
 * loads doctors and app settings into preferences. Adding a doctor goes name, speciality, photo
 * step, and the photo step crops a picked or captured picture and uploads it. Screens are chained
 * by taking each started intent with awaitStart and building the next activity from a parceled
 * copy of it. Tests that call goOffline restore the API URL property in a finally block. Expired
 * sessions are produced by logging the app's token out on the server directly.
 */
package com.zenrario.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.DoctorDayFrameActivity;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.activity.SpecialitySelectionActivity;
import com.zenrario.videojoiner.activity.ThemeSelectActivity;
import com.zenrario.videojoiner.activity.WebViewActivity;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

/** Jobs 3-6, 13 and 14: the doctor list, adding and completing a doctor, the doctor's photo, logout, clearing the cache. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoctorsTest extends AppTestBase {
    /**
     * The toast assertExpired expects after any request made with a session the server has ended.
     */
    private static final String EXPIRED = "Session expired, please login again";


    @Test
    public void doctorListShowsServerListAndStoresItsSettings() throws Exception {
        // Logs in as the first user and waits for the list and settings to load.
        DoctorListActivity home = openDoctorList("rahul");
        // Order is not checked, only that both server doctors are drawn.
        assertTrue(rowTexts(home.findViewById(R.id.list_doctors)).containsAll(List.of("Dr. Anil Mehta", "Dr. Sunita Rao")));
        // The doctor list is also cached as JSON under "doctorData", the list cachedDoctors reads.
        assertEquals(2, cachedDoctors().size());
        // Each setting where its readers read it: flags (ThemeSelect), lists (SpecialitySelection, LanguageSelection),
        // download prefixes (the frame screens) and the privacy URL.
        JsonObject sent = new Gson().fromJson(Files.readString(Path.of("stubs/server/data/app_config.json")), JsonObject.class);
        // Each boolean flag in the server's config must be stored under a preference of the same
        // name.
        for (String flag : List.of("is_doctor_day", "is_htn_medication_adherence", "is_world_bicycle_month", "is_bp_ghar_ghar",
                "is_physical_activity", "is_stretching_in_elderly", "is_meet_doctors_regularly", "is_hospitals_are_safe_place",
                "is_stay_connected", "is_medicine_adherence_in_elderly", "is_uploaded_file")) {
            assertEquals(flag, sent.get(flag).getAsBoolean(), VideoJoinerUtils.getBooleanPref(home, flag));
        }
        // Maps each preference key to its config field. The stored string is compared with the
        // field's JSON text, so a list is stored as JSON, not as separate values.
        Map.of(AppConstants.SPECIALITY_DATA_KEY, "speciality", AppConstants.LANGUAGE_DATA_KEY, "language_data",
                AppConstants.LANGUAGE_DATA_MEET_DOCTORS_KEY, "meet_doctors_regularly_language_data",
                AppConstants.LANGUAGE_DATA_HOSPITALS_KEY, "hospitals_are_safe_place_language_data",
                AppConstants.LANGUAGE_DATA_STAY_CONNECTED_KEY, "stay_connected_language_data",
                AppConstants.LANGUAGE_DATA_MEDICINE_ADHERENCE_KEY, "medicine_adherence_in_elderly_language_data")
                .forEach((key, field) -> assertEquals(key, sent.get(field).toString(), VideoJoinerUtils.getStringPref(home, key)));
        // Download prefixes use the same name in the config and in the app's string preferences.
        for (String key : List.of(AppConstants.DOWNLOAD_PREFIX_KEY, AppConstants.DOWNLOAD_PREFIX_STRETCHING_KEY,
                AppConstants.DOWNLOAD_PREFIX_MEET_DOCTORS_KEY, AppConstants.DOWNLOAD_PREFIX_HOSPITALS_KEY,
                AppConstants.DOWNLOAD_PREFIX_STAY_CONNECTED_KEY, AppConstants.DOWNLOAD_PREFIX_MEDICINE_ADHERENCE_KEY)) {
            assertEquals(key, sent.get(key).getAsString(), VideoJoinerUtils.getAppStringPref(home, key, null));
        }
        // The privacy URL is the server's base URL plus "privacy.html".
        String privacy = server.getBaseUrl() + "privacy.html";
        assertEquals(privacy, VideoJoinerUtils.getPrivacyPolicyUrl(home));

        home.findViewById(R.id.txt_privacy_policy).performClick();
        // The privacy link opens the web view screen, which must load that same URL.
        Intent web = awaitStart(home, WebViewActivity.class.getName());
        WebViewActivity page = open(WebViewActivity.class, web);
        assertEquals(privacy, shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void offlineShowsCachedListAndLogsOutLocally() throws Exception {
        // The controller is kept so the screen can be recreated after going offline.
        ActivityController<DoctorListActivity> screen = doctorList("rahul");
        // Saved before logout clears it, to ask the server afterwards whether the session still
        // stands.
        String token = VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication());
        goOffline();
        try {
            DoctorListActivity home = screen.recreate().get();   // e.g. the phone turned: the list is fetched again
            // The recreated screen's fetch fails, and the no-internet toast is the signal it has
            // finished.
            waitFor(() -> home.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()));
            // The cached list stays on screen although the fetch failed.
            assertTrue(rowTexts(home.findViewById(R.id.list_doctors)).contains("Dr. Sunita Rao"));

            // Logout icon, then OK in the confirm dialog: offline it still clears the token and
            // returns to login.
            home.findViewById(R.id.iv_right).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
            awaitStart(home, LoginActivity.class.getName());
            assertEquals("", VideoJoinerUtils.getAuthToken(home));
        } finally {
            // Restored before the server check below, which needs the real URL.
            System.setProperty("tazloc.api.url", server.getBaseUrl());
        }
        assertEquals(1, api("doctor_list", token).get("statuscode").getAsInt());   // no logout reached the server
    }

    @Test
    public void addDoctorGoesThroughSpecialityToPhotoStep() {
        DoctorListActivity home = openDoctorList("priya");
        // An empty name stops at a toast and starts nothing.
        home.findViewById(R.id.btn_next).performClick();
        assertEquals(home.getString(R.string.val_doctor_name), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        ((EditText) home.findViewById(R.id.et_doctor_name)).setText("Kavita Shah");
        home.findViewById(R.id.btn_next).performClick();
        Intent toSpeciality = awaitStart(home, SpecialitySelectionActivity.class.getName());
        SpecialitySelectionActivity speciality = open(SpecialitySelectionActivity.class, toSpeciality);
        RecyclerView choices = speciality.findViewById(R.id.list_speciality_selection);
        // The last choice opens a dialog for typing a speciality instead of choosing one.
        assertEquals(List.of("General Practitioner", "Cardiologist", "Endo./Diabetologist", "Consulting Physician",
                "Other...Typing option"), rowTexts(choices));
        // Next with nothing chosen only shows a toast.
        speciality.findViewById(R.id.btn_next).performClick();
        assertEquals(speciality.getString(R.string.msg_select_speciality), ShadowToast.getTextOfLatestToast());

        tapRow(choices, "Cardiologist");
        speciality.findViewById(R.id.btn_next).performClick();
        // The saved doctor is passed on as the Serializable "doctorData" extra. A positive id
        // means the server assigned one.
        DoctorData added = (DoctorData) awaitStart(speciality, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData");
        assertTrue(added.doctor_id > 0);
        assertEquals("Cardiologist", added.speciality);
        // The speciality screen finishes itself after handing off to the photo step.
        assertTrue(speciality.isFinishing());
        // The cache already holds the new doctor, with "Dr. " added to the typed name.
        assertTrue(cachedDoctors().stream().anyMatch(d -> d.doctor_id == added.doctor_id && "Dr. Kavita Shah".equals(d.name)));

        // Delivering the speciality screen's result makes the list reload and show the new doctor.
        shadowOf(home).receiveResult(toSpeciality, shadowOf(speciality).getResultCode(), null);
        waitFor(() -> rowTexts(home.findViewById(R.id.list_doctors)).contains("Dr. Kavita Shah"));
    }

    @Test
    public void typedSpecialityBecomesTheChoice() {
        SpecialitySelectionActivity speciality = openSpeciality(openDoctorList("priya"), "Farah Khan");
        RecyclerView choices = speciality.findViewById(R.id.list_speciality_selection);
        tapRow(choices, "Other...Typing option");
        // OK with an empty field only shows a toast; the dialog is then reopened.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(speciality.getString(R.string.val_enter_speciality_text), ShadowToast.getTextOfLatestToast());

        tapRow(choices, "Other...Typing option");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_speciality)).setText(" Nephrologist ");
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The typed speciality becomes the first row of the list.
        assertEquals("Nephrologist", rowTexts(choices).get(0));
        speciality.findViewById(R.id.btn_next).performClick();
        DoctorData added = (DoctorData) awaitStart(speciality, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData");
        assertEquals("Nephrologist", added.speciality);
    }

    @Test
    public void failedSaveOffersRetry() throws Exception {
        SpecialitySelectionActivity speciality = openSpeciality(openDoctorList("priya"), "Imran Ali");
        tapRow(speciality.findViewById(R.id.list_speciality_selection), "Cardiologist");
        // Cuts the network and points the API at a closed port before the save.
        goOffline();
        try {
            speciality.findViewById(R.id.btn_next).performClick();
            // Waits for a dialog with a message view, the failure dialog, not merely any dialog.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null);
        } finally {
            // Restored before Retry is pressed, so the retried save reaches the server.
            System.setProperty("tazloc.api.url", server.getBaseUrl());
        }
        Dialog failed = ShadowDialog.getLatestDialog();
        assertEquals(speciality.getString(R.string.msg_video_count_update_details_fail),
                ((TextView) failed.findViewById(R.id.tv_msg)).getText().toString());
        failed.findViewById(R.id.tv_cancel).performClick();   // Retry
        // The retried save succeeds and moves on to the photo step.
        DoctorData added = (DoctorData) awaitStart(speciality, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData");
        assertTrue(added.doctor_id > 0);
    }

    @Test
    public void tappedDoctorGoesToTheStepItLacks() {
        DoctorListActivity home = openDoctorList("rahul");
        RecyclerView rows = home.findViewById(R.id.list_doctors);
        // This doctor opens the photo step directly.
        tapRow(rows, "Dr. Anil Mehta");
        assertEquals("Dr. Anil Mehta", ((DoctorData) awaitStart(home, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData")).name);

        // This doctor lacks a speciality, so tapping leads to the speciality screen instead.
        tapRow(rows, "Dr. Sunita Rao");
        Intent toSpeciality = awaitStart(home, SpecialitySelectionActivity.class.getName());
        SpecialitySelectionActivity speciality = open(SpecialitySelectionActivity.class, toSpeciality);
        tapRow(speciality.findViewById(R.id.list_speciality_selection), "General Practitioner");
        speciality.findViewById(R.id.btn_next).performClick();
        DoctorData updated = (DoctorData) awaitStart(speciality, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData");
        // The same id comes back, so the existing doctor was updated rather than a new one added.
        assertEquals(2, updated.doctor_id);
        assertEquals("General Practitioner", updated.speciality);

        // Back on the list: it reloads, and the doctor now lacks only the photo: the photo step.
        shadowOf(home).receiveResult(toSpeciality, shadowOf(speciality).getResultCode(), null);
        // Waits until the reloaded row's tag shows the new speciality.
        waitFor(() -> "General Practitioner".equals(rowDoctor(rows, "Dr. Sunita Rao").speciality));
        tapRow(rows, "Dr. Sunita Rao");
        // Now only the photo is missing, so the same doctor goes straight to the photo step.
        assertEquals(2, ((DoctorData) awaitStart(home, ThemeSelectActivity.class.getName()).getSerializableExtra("doctorData")).doctor_id);
    }

    @Test
    public void galleryPhotoIsCroppedShownAndUploaded() throws Exception {
        ThemeSelectActivity theme = openPhotoStep("Neha Joshi");
        // Granted in advance, so the gallery opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Tapping a frame before any photo is set asks for the doctor's photo first.
        theme.findViewById(R.id.view_doctor_day).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(theme.getString(R.string.select_doctor_image), shadowOf(alert).getMessage().toString());
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
        pickFromGallery(theme, 2000, 1500);

        // The checks expect a square result no larger than 1024: the 2000x1500 pick comes back
        // 1024x1024, and the 640x480 camera picture below comes back 480x480.
        Bitmap shown = awaitUploadedPhoto(theme);
        assertEquals(1024, shown.getWidth());
        assertEquals(1024, shown.getHeight());
        DoctorData saved = cachedDoctors().stream().filter(d -> d.doctor_id == doctorId(theme)).findFirst().get();
        // Reads the server's copy over HTTP at the URL the cache now holds.
        BufferedImage served = ImageIO.read(new URL(saved.photo));
        assertEquals(1024, served.getWidth());
        assertEquals(1024, served.getHeight());

        // With a photo set, the same tap now opens the frame screen.
        theme.findViewById(R.id.view_doctor_day).performClick();
        awaitStart(theme, DoctorDayFrameActivity.class.getName());
        // The frame screen gets the very bitmap instance shown here, kept in the application
        // object.
        assertSame(shown, ((Globals) theme.getApplication()).getProfileBitmap());
    }

    @Test
    public void cameraPhotoAfterStoragePermission() throws Exception {
        ThemeSelectActivity theme = openPhotoStep("Ravi Iyer");
        theme.findViewById(R.id.btn_camera).performClick();
        // The camera choice first asks for storage permission; granting it and calling the
        // callback stand in for the user.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lnrcamera).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(theme).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        theme.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The camera app is matched by intent action, not by class.
        Intent camera = awaitStart(theme, MediaStore.ACTION_IMAGE_CAPTURE);
        // Writes a JPEG to the EXTRA_OUTPUT Uri the app supplied, where a camera app would write
        // it.
        writeImage(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480, Bitmap.CompressFormat.JPEG);
        shadowOf(theme).receiveResult(camera, Activity.RESULT_OK, null);
        crop(theme);
        Bitmap shown = awaitUploadedPhoto(theme);
        assertEquals(480, shown.getWidth());
        assertEquals(480, shown.getHeight());
    }

    @Test
    public void errorPagesAndUnreadablePhotoShowFailures() throws Exception {
        ThemeSelectActivity theme = openPhotoStep("Kavya Rao");
        // Granted in advance, so the gallery opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A picked file that is no picture
        theme.findViewById(R.id.btn_camera).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lnrgallery).performClick();
        Intent gallery = awaitStart(theme, Intent.ACTION_GET_CONTENT);
        File picked = new File(theme.getCacheDir(), "notes.png");
        // A file named like a PNG that holds text, which cannot be decoded.
        Files.write(picked.toPath(), "not a picture".getBytes(StandardCharsets.UTF_8));
        ShadowToast.reset();
        shadowOf(theme).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // An undecodable pick is turned away with a toast.
        assertEquals(theme.getString(R.string.msg_no_images_found), ShadowToast.getTextOfLatestToast());

        // Each request made inside is expected to end in a failure: the photo upload, the list
        // fetch and logging out.
        withErrorPage(() -> {
            // The photo upload
            theme.findViewById(R.id.btn_camera).performClick();
            pickFromGallery(theme, 300, 300);
            // The upload failure shows the same failure dialog as a failed save.
            waitFor(() -> countFailDialog() != null);
            assertEquals(theme.getString(R.string.msg_video_count_update_details_fail),
                    ((TextView) countFailDialog().findViewById(R.id.tv_msg)).getText().toString());

            // The doctor list
            ShadowToast.reset();
            DoctorListActivity home = Robolectric.buildActivity(DoctorListActivity.class).setup().get();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // The list fetch failure shows the generic failure toast.
            assertEquals(home.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());

            // Logging out
            home.findViewById(R.id.iv_right).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
            awaitStart(home, LoginActivity.class.getName());
        });
    }

    @Test
    public void logoutEndsTheSessionOnTheServer() throws Exception {
        DoctorListActivity home = openDoctorList("rahul");
        String token = VideoJoinerUtils.getAuthToken(home);
        home.findViewById(R.id.iv_right).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the logout message before anything happens.
        assertEquals(home.getString(R.string.str_alert_logout), ((TextView) confirm.findViewById(R.id.tv_msg)).getText().toString());
        confirm.findViewById(R.id.tv_ok).performClick();
        awaitStart(home, LoginActivity.class.getName());
        assertEquals("", VideoJoinerUtils.getAuthToken(home));
        // The old token no longer gets the status 1 a live session gets.
        assertEquals(8, api("doctor_list", token).get("statuscode").getAsInt());
    }

    @Test
    public void cleanIconEmptiesThePrivateFolder() throws Exception {
        DoctorListActivity home = openDoctorList("rahul");
        // The app's private external folder that the clean icon empties.
        File folder = home.getExternalFilesDir("/.Tazloc Trio PE");
        File video = new File(folder, "Dr. Anil Mehta1/intro.mp4");
        // mkdirs must create the doctor's subfolder, so the test starts with it absent.
        assertTrue(video.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 100 zero bytes stand in for a video file.
            out.write(new byte[100]);
        }
        home.findViewById(R.id.iv_back).performClick();
        // Cancel in the confirm dialog leaves the file in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertTrue(video.exists());
        home.findViewById(R.id.iv_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // OK empties the folder, subfolder included, while the folder itself remains.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        // The doctor list, fetched again
        ActivityController<DoctorListActivity> screen = doctorList("rahul");
        // Ends the session on the server; recreating the screen refetches the list with the dead
        // token.
        endSessionOnServer();
        DoctorListActivity home = screen.recreate().get();
        awaitStart(home, LoginActivity.class.getName());
        assertExpired();

        // Saving a doctor
        SpecialitySelectionActivity speciality = openSpeciality(openDoctorList("priya"), "Meera Das");
        // The session is ended only after the speciality is chosen, so the save is the first call
        // to meet it.
        tapRow(speciality.findViewById(R.id.list_speciality_selection), "Cardiologist");
        endSessionOnServer();
        speciality.findViewById(R.id.btn_next).performClick();
        awaitStart(speciality, LoginActivity.class.getName());
        assertExpired();

        // Uploading the photo
        ThemeSelectActivity theme = openPhotoStep("Arjun Nair");
        // Ended after the photo step opens, so the upload is the first call to meet it.
        endSessionOnServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        theme.findViewById(R.id.btn_camera).performClick();
        pickFromGallery(theme, 300, 300);
        awaitStart(theme, LoginActivity.class.getName());
        assertExpired();
    }

    // ---- helpers ----

    private static DoctorListActivity openDoctorList(String user) {
        // Returns the list screen; use doctorList when the screen must be recreated later.
        return doctorList(user).get();
    }

    /** Logs in and waits for the doctor list the login opens to load. */
    private static ActivityController<DoctorListActivity> doctorList(String user) {
        // Every test password is the user name followed by "@123". login returns the intent the
        // login screen started.
        Intent next = login(user, user + "@123");
        ActivityController<DoctorListActivity> screen = Robolectric.buildActivity(DoctorListActivity.class, next).setup();
        // The speciality list is stored once settings arrive, which marks the list as loaded.
        waitFor(() -> !VideoJoinerUtils.getStringPref(screen.get(), AppConstants.SPECIALITY_DATA_KEY).isEmpty());
        return screen;
    }

    private static SpecialitySelectionActivity openSpeciality(DoctorListActivity home, String name) {
        ((EditText) home.findViewById(R.id.et_doctor_name)).setText(name);
        // Types a name and presses Next, which opens the speciality screen.
        home.findViewById(R.id.btn_next).performClick();
        Intent next = awaitStart(home, SpecialitySelectionActivity.class.getName());
        return open(SpecialitySelectionActivity.class, next);
    }

    /** A new doctor added for priya, on the photo step the app goes to next. */
    private static ThemeSelectActivity openPhotoStep(String name) {
        // Always adds a new doctor for the second user with General Practitioner, so each test
        // gets a fresh doctor without a photo.
        SpecialitySelectionActivity speciality = openSpeciality(openDoctorList("priya"), name);
        tapRow(speciality.findViewById(R.id.list_speciality_selection), "General Practitioner");
        speciality.findViewById(R.id.btn_next).performClick();
        Intent next = awaitStart(speciality, ThemeSelectActivity.class.getName());
        return open(ThemeSelectActivity.class, next);
    }

    /** Starts the screen an intent names, with the intent marshalled as the platform hands it over (a copy). */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Writing the intent to a parcel and reading it back gives separate extras, so the
        // receiving screen gets its own DoctorData object, not the sender's.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // The parcel is returned to the pool once the copy is made.
        parcel.recycle();
        return Robolectric.buildActivity(screen, copy).setup().get();
    }

    /** In the photo picker: the gallery, where the user picks a picture of this size; then the crop. */
    private static void pickFromGallery(ThemeSelectActivity theme, int width, int height) throws Exception {
        // Chooses the gallery in the photo picker dialog, which callers have opened beforehand.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lnrgallery).performClick();
        Intent gallery = awaitStart(theme, Intent.ACTION_GET_CONTENT);
        // A fixed name in the cache folder, overwritten by each call.
        File picked = new File(theme.getCacheDir(), "gallery.png");
        writeImage(Uri.fromFile(picked), width, height, Bitmap.CompressFormat.PNG);
        // Returns the picked file's Uri as the gallery would; the app then starts the crop screen.
        shadowOf(theme).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(theme);
    }

    /** Waits for the upload and for the photo step to show the server's copy; returns the photo shown. */
    private static Bitmap awaitUploadedPhoto(ThemeSelectActivity theme) {
        // An http photo URL means the server's copy is cached, not a local file path.
        waitFor(() -> cachedDoctors().stream().anyMatch(d -> d.doctor_id == doctorId(theme) && d.photo.startsWith("http")));
        // The hidden progress bar marks the end of loading the server's copy into the view.
        waitFor(() -> theme.findViewById(R.id.progress_bar_profile_image).getVisibility() == View.GONE);
        // The casts expect the profile view to hold a bitmap drawable.
        return ((BitmapDrawable) ((ImageView) theme.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
    }

    private static int doctorId(Activity screen) {
        // Read from the screen's own intent, the copy made when it was opened.
        return ((DoctorData) screen.getIntent().getSerializableExtra("doctorData")).doctor_id;
    }

    /** Runs the crop screen ThemeSelect starts and hands its result back. */
    private static void crop(ThemeSelectActivity theme) {
        Intent cropIntent = awaitStart(theme, UCropActivity.class.getName());
        // Only created, not started; the check below expects the crop screen to have set RESULT_OK
        // by then.
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Hands the crop screen's result intent back as ThemeSelect's activity result.
        shadowOf(theme).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    /** Draws a picture and writes it where the camera or the gallery would. */
    private static void writeImage(Uri where, int width, int height, Bitmap.CompressFormat format) throws Exception {
        // One solid color fills the whole picture; only its size and format matter here.
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.rgb(46, 125, 154));
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(where)) {
            // Quality 90 applies to JPEG; PNG is lossless and ignores it. compress returns false
            // if encoding fails.
            assertTrue(picture.compress(format, 90, out));
        }
    }

    private static void goOffline() throws Exception {
        // Marks the default network inactive for any network check the app makes.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(false);
        // Port 0 lets the system pick a free port; the socket closes with the try, so nothing
        // listens there and connections are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("tazloc.api.url", "http://127.0.0.1:" + free.getLocalPort() + "/api/");
        }
    }

    private static void endSessionOnServer() throws Exception {
        // Logs the app's current token out on the server; status 1 means the logout succeeded.
        assertEquals(1, api("logout", VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication())).get("statuscode").getAsInt());
    }

    private static void assertExpired() {
        // The expiry toast was shown and the stored token cleared.
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        assertEquals("", VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication()));
    }

    /** A call to the server as another client of the same session would make it. */
    private static JsonObject api(String path, String token) throws Exception {
        // A plain GET to the test server's base URL, independent of the app's URL property, with a
        // fixed request token.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestProperty("Request-Token", "TazlocTrioPE");
        c.setRequestProperty("Auth-Token", token);
        try (InputStream in = c.getInputStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static List<DoctorData> cachedDoctors() {
        // The list the app cached as JSON under "doctorData".
        String json = VideoJoinerUtils.getStringPref(RuntimeEnvironment.getApplication(), "doctorData");
        // A TypeToken keeps the element type, so Gson builds DoctorData objects rather than maps.
        return new Gson().fromJson(json, new TypeToken<List<DoctorData>>() {}.getType());
    }

    /** Waits until the app starts an activity of this class (or with this action); returns its intent. */
    private static Intent awaitStart(Activity from, String target) {
        // A one-element array lets the lambda hand its result out.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call removes a queued start, so non-matching starts checked along the way are
            // dropped for later callers.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                // Matches either the intent's action or its component's class name, since camera
                // and gallery intents carry only an action.
                if (target.equals(i.getAction()) || (i.getComponent() != null && target.equals(i.getComponent().getClassName()))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static List<String> rowTexts(RecyclerView list) {
        // Lays the list out first so its children are current; only rows laid out on screen are
        // read.
        nextFrame();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(firstText(list.getChildAt(i)));
        }
        return texts;
    }

    private static void tapRow(RecyclerView list, String text) {
        click(row(list, text));
    }

    /** The doctor a row of the list shows. */
    private static DoctorData rowDoctor(RecyclerView list, String text) {
        // Each doctor row's tag holds the DoctorData it shows.
        return (DoctorData) row(list, text).getTag();
    }

    private static View row(RecyclerView list, String text) {
        nextFrame();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(firstText(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the rows that were found, to make a missing one easy to see.
        throw new AssertionError("no row " + text + " in " + rowTexts(list));
    }

    /** Clicks, then runs what the click posted (dialog buttons answer through a posted message). */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the next frame lay the list out, as the screen would. */
    private static void nextFrame() {
        // 50 ms of main-looper time is enough here for the list to lay out its rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static String firstText(View row) {
        // Doctor rows have a name view and speciality rows a speciality view. If a row has
        // neither, the cast below fails on null.
        View t = row.findViewById(R.id.txt_doctor_name);
        if (t == null) {
            t = row.findViewById(R.id.txt_speciality_name);
        }
        return ((TextView) t).getText().toString();
    }
}
