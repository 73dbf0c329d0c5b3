/*
 * Drives the report screen end to end under Robolectric against the local test server. Each test
 * logs in, records view counts over HTTP with the same form POST the app sends, then opens the
 * report screen through the doctor list's icon. It then reads back the drawn table, the date
 * fields' toasts, the download manager's requests and the CSV the app finally opens. Reloads are
 * detected one way throughout: remember the table's adapter, perform the user action, then wait
 * until a different adapter object is set. Tests that point the API URL system property at a
 * closed port put the server's URL back in a finally block, so later tests reach the server again.
 */
package com.zenrario.videojoiner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.inqbarna.tablefixheaders.adapters.TableAdapter;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.activity.DashboardActivity;
import com.zenrario.videojoiner.activity.DoctorListActivity;
import com.zenrario.videojoiner.activity.LoginActivity;
import com.zenrario.videojoiner.model.ContentData;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

/** Job 12: the dashboard report (DoctorList's analytics icon → DashboardActivity). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the date checks hung once when run right after the offline test
public class DashboardTest extends AppTestBase {
    /**
     * Day-month-year with two-digit day and month, the text the date fields show once a date is
     * accepted.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Read once when the class loads. Counts recorded during a test fall on the current day, so a
     * range ending the day before shows only zeros.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Header cells compared string for string with the drawn table, so the trailing space in the
     * last label must stay. The downloaded CSV uses a different column order.
     */
    private static final List<String> HEADER = List.of("BE Name", "Total HCPs", "Cardiologist", "Endo./Diabetologist",
            "Consulting Physician", "General Practitioner", "Other ");
    /**
     * Used only for the form field names its getters return in the POSTs below.
     */
    private static final FfmpegArgs KEYS = new FfmpegArgs();

    /**
     * Records counts for two users against one content and one count for another content. It then
     * checks the all-time table and two date ranges, the second range reaching today.
     */
    @Test
    public void reportForAllTimeAndForDateRangeShowsServerCounts() throws Exception {
        login("rahul", "rahul@123");
        // The token the login stored, reused for the API calls that record counts as this user.
        String rahul = VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication());
        // World Heart Day = videos 25-36. Doctor 1 is a cardiologist (two videos, one doctor), doctor 2 has no speciality.
        count(rahul, 1, 25);
        // Same doctor again: the report counts doctors, not views, so this adds nothing to the
        // Total HCPs column.
        count(rahul, 1, 30);
        count(rahul, 2, 26);
        for (int i = 0; i < 2; i++) count(rahul, addDoctor(rahul, "Endo./Diabetologist"), 27);
        for (int i = 0; i < 3; i++) count(rahul, addDoctor(rahul, "Consulting Physician"), 28);
        count(rahul, addDoctor(rahul, "General Practitioner"), 5);   // BP Measurement: not this content
        // A second user's counts must land in that user's own row only.
        String priya = loginToken("priya", "priya@123");
        count(priya, addDoctor(priya, "General Practitioner"), 36);

        DashboardActivity dashboard = openDashboard();
        Spinner spinner = dashboard.findViewById(R.id.spinner_content);
        // The server's content list has 15 entries. It is also cached under "contentData", which
        // the offline tests below fall back on.
        assertEquals(15, spinner.getAdapter().getCount());
        assertTrue(VideoJoinerUtils.getStringPref(dashboard, "contentData").contains("World Heart Day"));
        chooseContent(dashboard, "World Heart Day");
        // First user's row traced: doctor 1 (cardiologist) 1 + doctor 2 (no speciality, shown
        // under Other) 1 + 2 Endo + 3 Consulting = 7. The General Practitioner's count was for
        // another content, so that column stays 0. The third user recorded nothing and shows all
        // zeros.
        List<List<String>> all = List.of(HEADER, List.of("rahul", "7", "1", "2", "3", "0", "1"),
                List.of("priya", "1", "0", "0", "0", "1", "0"), List.of("amit", "0", "0", "0", "0", "0", "0"));
        assertEquals(all, shownTable(dashboard));

        // Only the to-date pick is wrapped in the wait, since the report reloads once both ends of
        // the range are set.
        pickDate(dashboard, R.id.txt_date_from, TODAY.minusDays(3));
        awaitReportAfter(dashboard, () -> pickDate(dashboard, R.id.txt_date_to, TODAY.minusDays(1)));
        // A range ending the day before excludes every count recorded today, so every row is zero.
        assertEquals(List.of(HEADER, List.of("rahul", "0", "0", "0", "0", "0", "0"),
                List.of("priya", "0", "0", "0", "0", "0", "0"), List.of("amit", "0", "0", "0", "0", "0", "0")),
                shownTable(dashboard));
        // Widening the range to today brings back exactly the all-time figures.
        awaitReportAfter(dashboard, () -> pickDate(dashboard, R.id.txt_date_to, TODAY));
        assertEquals(all, shownTable(dashboard));
    }

    @Test
    public void dateChecksRefuseMissingAndMisorderedDates() {
        // Checks the date rules on the screen. No reload is awaited here, only toasts, dialogs and
        // field texts.
        login("rahul", "rahul@123");
        DashboardActivity dashboard = openDashboard();
        TextView from = dashboard.findViewById(R.id.txt_date_from), to = dashboard.findViewById(R.id.txt_date_to);
        // With no from date the to field refuses to open a picker and only shows a toast.
        to.performClick();
        assertEquals("Please select from date first", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);

        pickDate(dashboard, R.id.txt_date_from, TODAY.minusDays(1));
        // With only a from date, the download button asks for the to date instead of downloading.
        dashboard.findViewById(R.id.btn_download_report).performClick();
        assertEquals("Please select to date", ShadowToast.getTextOfLatestToast());
        // A to date before the from date is rejected, and the field goes back to its placeholder
        // text.
        pickDate(dashboard, R.id.txt_date_to, TODAY.minusDays(2));
        assertEquals("To date must be grater than or equal from date", ShadowToast.getTextOfLatestToast());
        assertEquals(dashboard.getString(R.string.select_date), to.getText().toString());
        // Equal-or-later to date (here one day after the from date) is accepted and shown in the
        // day-month-year form.
        pickDate(dashboard, R.id.txt_date_to, TODAY.minusDays(1));
        assertEquals(TODAY.minusDays(1).format(DAY), to.getText().toString());

        // Cleared so the next assertion proves a fresh toast, not the one left from the rejected
        // to date.
        ShadowToast.reset();
        // Moving the from date past the chosen to date is rejected, and the from field keeps its
        // earlier value.
        pickDate(dashboard, R.id.txt_date_from, TODAY);
        assertEquals("To date must be grater than or equal from date", ShadowToast.getTextOfLatestToast());
        assertEquals(TODAY.minusDays(1).format(DAY), from.getText().toString());
    }

    @Test
    public void downloadEnqueuesServerReportAndOpensDownloadedCsv() throws Exception {
        // As on a device, the public folders (Download) lie in the external storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        login("rahul", "rahul@123");
        // One count for doctor 1, the cardiologist, on the content chosen below.
        count(VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication()), 1, 13);   // Healthy Eating & BP
        DashboardActivity dashboard = openDashboard();
        chooseContent(dashboard, "Healthy Eating & Blood Pressure");
        pickDate(dashboard, R.id.txt_date_from, TODAY.minusDays(3));
        awaitReportAfter(dashboard, () -> pickDate(dashboard, R.id.txt_date_to, TODAY.minusDays(1)));
        // The CSV's column order differs from the table header's: General Practitioner comes first
        // and Cardiologist third.
        String header = "BE Name,Total HCPs,General Practitioner,Endo./Diabetologist,Cardiologist,Consulting Physician,Other\r\n";
        String noCounts = "priya,0,0,0,0,0,0\r\namit,0,0,0,0,0,0\r\n";

        // Downloads the chosen range's report, which first asks for storage permission.
        dashboard.findViewById(R.id.btn_download_report).performClick();   // the range's report
        // Robolectric records the request; the platform's permission screen appears as a started
        // activity with ACTION_REQUEST_PERMISSIONS.
        ShadowActivity.PermissionsRequest asked = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(dashboard).getNextStartedActivity().getAction());
        // Granting the permission and then calling the result callback together stand in for the
        // user allowing the request.
        shadowOf(dashboard.getApplication()).grantPermissions(asked.requestedPermissions);   // the user allows
        dashboard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        DownloadManager downloads = (DownloadManager) dashboard.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits until the app has enqueued exactly one download.
        waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // The range ends the day before the count was recorded, so the first user's row is all
        // zeros too.
        assertEquals(header + "rahul,0,0,0,0,0,0\r\n" + noCounts, fetch(shadowOf(lastRequest(downloads)).getUri()));

        // The select-all icon drops the date range, so the next download is the all-time report.
        dashboard.findViewById(R.id.img_select_all).performClick();   // back to the whole report
        dashboard.findViewById(R.id.btn_download_report).performClick();
        waitFor(() -> shadowOf(downloads).getRequestCount() == 2);
        DownloadManager.Request request = lastRequest(downloads);
        Uri url = shadowOf(request).getUri();
        assertTrue(url.toString(), url.toString().startsWith(server.getBaseUrl() + "reports/report_2_"));
        // The single count appears under Cardiologist, the fourth number after the name in the
        // CSV's column order: total 1, then 0,0,1.
        String csv = header + "rahul,1,0,0,1,0,0\r\n" + noCounts;
        assertEquals(csv, fetch(url));
        File file = new File(shadowOf(request).getDestination().getPath());
        // The app saves into a folder of this name in the public download location set up at the
        // top of the test.
        assertEquals("Tazloc Trio PE", file.getParentFile().getName());
        // The file name is a four-digit group and five two-digit groups joined by underscores,
        // then an underscore and the URL's last path segment.
        assertTrue(file.getName(), file.getName().matches("\\d{4}(_\\d\\d){5}_" + url.getLastPathSegment()));

        // The download manager's part: fetch the file, report it done (COLUMN_LOCAL_URI is Uri.fromFile(file),
        // percent-encoded; Robolectric's cursor answers the request's destination), broadcast the completion.
        file.getParentFile().mkdirs();
        // Writes the server's bytes where the app asked, as the download manager would.
        Files.writeString(file.toPath(), fetch(url));
        request.setDestinationUri(Uri.fromFile(file));
        // The app's completion handling queries this status before acting on the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Each call removes one queued start; the loop ends when the queue is empty.
        while (shadowOf(dashboard).getNextStartedActivity() != null) {
            // only what the completion starts counts: drop the screens started before it (the dashboard itself)
        }
        // The completion broadcast carries the id of the request the app enqueued.
        dashboard.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
                shadowOf(request).getId()));
        // Runs the receiver, which is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // The app has the file scanned; the scanner answers (see AppTestBase.PlatformMediaScanner) and the app opens it.
        assertEquals(List.of(file.getAbsolutePath()), PlatformMediaScanner.scannedPaths);
        // Waits because the view intent is started only after the scanner answers.
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/csv", view.getType());
        // The file is handed out through the app's content provider, not as a file Uri.
        assertEquals("com.zenrario.tazloc.provider", view.getData().getAuthority());
        // Reading through the content resolver proves the provider serves the same bytes the
        // server produced.
        try (InputStream in = dashboard.getContentResolver().openInputStream(view.getData())) {
            assertEquals(csv, new String(in.readAllBytes(), UTF_8));
        }
    }

    @Test
    public void endedSessionLogsOut() throws Exception {
        login("rahul", "rahul@123");
        // Ends the session on the server with the app's own token, so the app's next request finds
        // it expired.
        post(ApiUrls.logoutPath(), VideoJoinerUtils.getAuthToken(RuntimeEnvironment.getApplication()));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        waitFor(() -> shadowOf(dashboard).peekNextStartedActivity() != null);
        // Expects the report screen to move the user to the login screen, show the expiry toast
        // and clear the stored login data.
        assertEquals(LoginActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Session expired, please login again", ShadowToast.getTextOfLatestToast());
        assertNull(VideoJoinerUtils.getLoginData(dashboard));
    }

    @Test
    public void offlineShowsCachedContentList() {
        login("rahul", "rahul@123");
        // Opening once while online caches the content list in preferences.
        openDashboard();
        System.setProperty("tazloc.api.url", "http://127.0.0.1:1/api/");   // nothing listens there
        // Cleared so the wait below sees only a toast raised by the offline screen.
        ShadowToast.reset();
        try {
            DashboardActivity offline = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
            // All 15 entries come from the cache, since the request to the closed port failed.
            assertEquals(15, ((Spinner) offline.findViewById(R.id.spinner_content)).getAdapter().getCount());
        } finally {
            // Runs even when an assertion fails, so later tests reach the server again.
            System.setProperty("tazloc.api.url", server.getBaseUrl());
        }
    }

    @Test
    public void offlineWithoutContentListRefusesReport() {
        login("rahul", "rahul@123");
        // Empties the cached list, so offline there is nothing to fall back on.
        VideoJoinerUtils.saveStringPref(RuntimeEnvironment.getApplication(), "contentData", "");
        System.setProperty("tazloc.api.url", "http://127.0.0.1:1/api/");   // nothing listens there
        try {
            DashboardActivity offline = Robolectric.buildActivity(DashboardActivity.class).setup().get();
            waitFor(() -> ShadowToast.getLatestToast() != null);
            // No content at all in the spinner.
            assertEquals(0, ((Spinner) offline.findViewById(R.id.spinner_content)).getAdapter().getCount());
            pickDate(offline, R.id.txt_date_from, TODAY.minusDays(1));
            pickDate(offline, R.id.txt_date_to, TODAY);
            // A complete date range with no content to report on ends in the generic failure
            // toast.
            assertEquals(offline.getString(R.string.something_went_wrong), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("tazloc.api.url", server.getBaseUrl());
        }
    }

    /** DoctorList (after login) → the analytics icon → the dashboard, with its content list loaded. */
    private static DashboardActivity openDashboard() {
        // The doctor list opens the report screen with startActivityForResult, so its intent is
        // taken from that queue.
        DoctorListActivity doctors = Robolectric.buildActivity(DoctorListActivity.class).setup().get();
        doctors.findViewById(R.id.iv_add).performClick();
        Intent intent = shadowOf(doctors).getNextStartedActivityForResult().intent;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        TableFixHeaders table = dashboard.findViewById(R.id.table);
        // The first adapter appears only once the default content's report has loaded, so callers
        // start from a filled table.
        waitFor(() -> table.getAdapter() != null);   // the first content's report
        return dashboard;
    }

    /** Picks the content in the spinner as the user does and waits for its report. */
    private static void chooseContent(DashboardActivity dashboard, String name) {
        Spinner spinner = dashboard.findViewById(R.id.spinner_content);
        // Linear search by content_name, the field the spinner's items carry.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((ContentData) spinner.getItemAtPosition(i)).content_name.equals(name)) {
                // Copied into an effectively final local so the lambda can use it.
                int position = i;
                awaitReportAfter(dashboard, () -> spinner.setSelection(position));
                return;
            }
        }
        // Reached only when no spinner item has this name.
        throw new AssertionError("no content " + name);
    }

    /** Opens the date dialog of the view, sets the date and presses its OK button. */
    private static void pickDate(DashboardActivity dashboard, int viewId, LocalDate date) {
        dashboard.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run 0-11 while LocalDate's run 1-12, so month 3 from LocalDate is
        // passed as 2.
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the button click posted, including the date check and any toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs a user action and waits for the report it triggers. The check is on object identity, so
     * it relies on each loaded report getting a new adapter; if the action sets none, the wait
     * never succeeds.
     */
    private static void awaitReportAfter(DashboardActivity dashboard, Runnable userAction) {
        TableFixHeaders table = dashboard.findViewById(R.id.table);
        TableAdapter before = table.getAdapter();
        userAction.run();
        waitFor(() -> table.getAdapter() != before);
    }

    /** The table as drawn: rows top to bottom (header row first), each row's cells left to right. */
    private static List<List<String>> shownTable(DashboardActivity dashboard) {
        // Lets pending layout run so cell positions match the newest adapter.
        shadowOf(Looper.getMainLooper()).idle();
        TableFixHeaders table = dashboard.findViewById(R.id.table);
        // Keyed by top edge, then by left edge: cells sharing a top form one row, and both levels
        // come out sorted. Only views currently laid out as children are read.
        TreeMap<Integer, TreeMap<Integer, String>> cells = new TreeMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            // The cast expects every child of the table to be a TextView.
            TextView cell = (TextView) table.getChildAt(i);
            cells.computeIfAbsent(cell.getTop(), k -> new TreeMap<>()).put(cell.getLeft(), cell.getText().toString());
        }
        List<List<String>> rows = new ArrayList<>();
        cells.values().forEach(row -> rows.add(new ArrayList<>(row.values())));
        return rows;
    }

    /** The newest request the app enqueued in the download manager. */
    private static DownloadManager.Request lastRequest(DownloadManager downloads) {
        // Starts below any real id. The largest id among all enqueued rows is taken as the newest
        // request.
        long id = -1;
        try (Cursor enqueued = downloads.query(new DownloadManager.Query())) {
            while (enqueued.moveToNext()) id = Math.max(id, enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        return shadowOf(downloads).getRequest(id);
    }

    private static String fetch(Uri url) throws Exception {
        // Reads the whole response from the test server as UTF-8 text.
        try (InputStream in = new URL(url.toString()).openStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    private static int addDoctor(String token, String speciality) throws Exception {
        // The doctor's name is the speciality prefixed with "Dr. ", which is enough to tell test
        // doctors apart.
        JsonObject answer = post(ApiUrls.getAddDoctorPath(), token, KEYS.getNameParam(), "Dr. " + speciality,
                KEYS.getSpecialityParam(), speciality);
        // The server's new id, from data.doctor_id, used in later count calls.
        return answer.getAsJsonObject("data").get("doctor_id").getAsInt();
    }

    private static void count(String token, int doctorId, int videoId) throws Exception {
        // Records one view with consent "1".
        JsonObject answer = post(ApiUrls.getUpdateVideoCountPath(), token, KEYS.doctorIdKey(), String.valueOf(doctorId),
                KEYS.videoIdKey(), String.valueOf(videoId), KEYS.consentKey(), "1");
        // The response JSON is the failure message, so a refused count shows the server's reason.
        assertEquals(answer.toString(), 1, answer.get("statuscode").getAsInt());
    }

    private static String loginToken(String user, String password) throws Exception {
        // Logging in sends an empty auth token, since there is none yet; the new token is at
        // data.auth_token.
        JsonObject answer = post(ApiUrls.getLoginPath(), "", KEYS.getUsernameKey(), user, KEYS.getPasswordKey(), password);
        return answer.getAsJsonObject("data").get("auth_token").getAsString();
    }

    /** A form POST to the API as the app sends it (request token, auth token). */
    private static JsonObject post(String path, String token, String... keysAndValues) throws Exception {
        // Uses the app's own base URL, which follows the API URL system property.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.getBaseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Request-Token", ApiUrls.getRequestToken());
        c.setRequestProperty("Auth-Token", token);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        StringBuilder body = new StringBuilder();
        // Pairs of key and value. Values are URL-encoded and keys are not, so ("a", "x y", "b",
        // "1") becomes "a=x+y&b=1". An odd count makes the last key's value index run past the
        // array.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
        }
        // The body must be written before getInputStream, which sends the request.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(UTF_8));
        }
        // HttpURLConnection throws here on HTTP error statuses, so a failing call ends the test
        // with an exception rather than returning JSON.
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), UTF_8)).getAsJsonObject();
        }
    }
}
