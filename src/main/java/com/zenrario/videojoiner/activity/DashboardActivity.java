/*
 * Shows a report table for one content item, which the user can narrow to a date range and
 * download as a file that is then scanned and opened in a viewer app. onCreate wires the views and
 * requests the content list; that list is cached in preferences and fed to a spinner, and a
 * spinner selection triggers the report fetch. The date pickers, the select-all toggle and the two
 * date TextViews share state, which every request reads to choose between an all-dates call and a
 * dated call. A download goes through a storage-permission check, a server call that returns a
 * file URL, DownloadManager, and a broadcast receiver matched on downloadId. All three server
 * calls reuse one AsyncHttpClient field and cancel whatever it still has pending before starting.
 */
package com.zenrario.videojoiner.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.adapter.ContentSpinnerAdapter;
import com.zenrario.videojoiner.adapter.ReportTableAdapter;
import com.zenrario.videojoiner.model.BaseResponse;
import com.zenrario.videojoiner.model.ContentData;
import com.zenrario.videojoiner.model.ContentDataList;
import com.zenrario.videojoiner.model.ReportData;
import com.zenrario.videojoiner.model.ReportDataList;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Log tag taken from the runtime class's simple name and passed to every AppLogger call below.
     */
    private final String TAG = DashboardActivity.this.getClass().getSimpleName();
    /**
     * The spinner adapter holds this list instance. setupContentSpinner clears and refills it in
     * place, so it is never reassigned.
     */
    private final ArrayList<ContentData> contentList = new ArrayList<>();
    /**
     * Set by the click handler just before a picker opens, so the one shared dateSetListener knows
     * which field to update: true for the from date, false for the to date.
     */
    boolean editingFromDate = true;
    /**
     * While true, the report and download requests send only the content id and ignore the date
     * fields. onCreate sets it to true, and any accepted date pick sets it to false.
     */
    boolean selectAllChecked = true;
    /**
     * Each field holds either the select_date placeholder string or a dd-MM-yyyy date. The code
     * tells them apart by a case-insensitive comparison with the placeholder.
     */
    private TextView fromDateView, toDateView;
    private ImageView selectAllImage;
    private TableFixHeaders reportTable;
    /**
     * Replaced on every request after the old instance's requests are cancelled, so the
     * content-list, report and file calls never run at the same time.
     */
    private AsyncHttpClient httpClient;
    private DownloadManager downloadManager;
    /**
     * Id of the most recent DownloadManager enqueue. The receiver acts only on completions with
     * this id, so a newer download makes the receiver ignore the older one.
     */
    private long downloadId;
    /**
     * Stays null until the spinner reports a selection. Both report calls check it before building
     * their parameters.
     */
    private ContentData selectedContent;
    /**
     * The picker's month is zero-based, as Calendar's is, so it goes straight into MONTH. The
     * other calendar fields, including the time of day, keep the current values.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        if (editingFromDate) {
            // The to date is still unset, so there is nothing to compare against, and the from
            // date is accepted as picked.
            if (toDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                fromDateView.setText(sdf.format(calendar.getTime()));
            } else {
                // Formatting and then re-parsing drops the current time of day, so both dates sit
                // at midnight. Without this step, picking the same day for both fields would make
                // the to date look earlier than the from date.
                String fromDateText = sdf.format(calendar.getTime());
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                try {
                    Date fromDate = dateFormat.parse(fromDateText);
                    Date toDate = dateFormat.parse(toDateView.getText().toString());
                    if (fromDate != null && toDate != null) {
                        // before() is strict, so equal dates pass. A to date one day earlier than
                        // the from date is rejected, and the field keeps its old text.
                        if (toDate.before(fromDate)) {
                            VideoJoinerUtils.showToast(getActivityContext(), "To date must be grater than or equal from date");
                            return;
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                fromDateView.setText(sdf.format(calendar.getTime()));
            }
        } else {
            // The from field always holds a real date here, because the click handler will not
            // open the to-date picker until a from date has been chosen.
            String fromDateText = fromDateView.getText().toString();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            try {
                Date fromDate = dateFormat.parse(fromDateText);
                Date toDate = dateFormat.parse(sdf.format(calendar.getTime()));
                if (fromDate != null && toDate != null) {
                    if (toDate.before(fromDate)) {
                        VideoJoinerUtils.showToast(getActivityContext(), "To date must be grater than or equal from date");
                        return;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
            toDateView.setText(sdf.format(calendar.getTime()));
        }
        // Any accepted date switches the screen to dated mode and shows the unselected icon.
        selectAllChecked = false;
        selectAllImage.setImageResource(R.drawable.icn_unselect);
        // The report is refetched only when both fields hold dates. Picking just a from date
        // updates the text and sends no request.
        if (!fromDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date)) && !toDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
            fetchDashboardReport();
        }
    };
    /**
     * One handler serves the back button, both date fields, the select-all image and the download
     * button, and it dispatches on the view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.txt_date_from:
                    editingFromDate = true;
                    Calendar calendar = Calendar.getInstance();
                    // A field still showing the placeholder opens the picker at today. Otherwise
                    // the picker opens at the date already in the field.
                    if (fromDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivityContext(), dateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // Capping the picker at the current moment stops future dates from being
                        // chosen.
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.show();
                    } else {
                        // If the text cannot be parsed, the calendar keeps today's date and the
                        // picker still opens.
                        String fromDateText = fromDateView.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        try {
                            Date fromDate = dateFormat.parse(fromDateText);
                            if (fromDate != null) {
                                calendar.setTime(fromDate);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivityContext(), dateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.show();
                    }
                    break;
                case R.id.txt_date_to:
                    // The to date can only be chosen after the from date, which gives the
                    // listener's to branch a from date to compare against.
                    if (fromDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                        VideoJoinerUtils.showToast(getActivityContext(), "Please select from date first");
                        return;
                    }
                    editingFromDate = false;
                    // Case labels share one switch block, so this reassigns the calendar declared
                    // under the from-date case rather than declaring a new one.
                    calendar = Calendar.getInstance();
                    if (toDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivityContext(), dateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.show();
                    } else {
                        // Despite its name, this variable holds the to-date text and is used to
                        // seed the picker.
                        String fromDateText = toDateView.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        try {
                            Date fromDate = dateFormat.parse(fromDateText);
                            if (fromDate != null) {
                                calendar.setTime(fromDate);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivityContext(), dateSetListener,
                                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.show();
                    }
                    break;
                case R.id.img_select_all:
                    // Toggling only flips the flag and the icon; nothing is fetched. Any dates
                    // stay in their fields but are ignored while the flag is true, and the next
                    // fetch or download uses the new mode.
                    if (selectAllChecked) {
                        selectAllChecked = false;
                        selectAllImage.setImageResource(R.drawable.icn_unselect);
                    } else {
                        selectAllChecked = true;
                        selectAllImage.setImageResource(R.drawable.icn_select);
                    }
                    break;
                case R.id.btn_download_report:
                    // In dated mode the same checks as the picker listener run again: both dates
                    // must be set and in order before the download starts. In select-all mode the
                    // download goes ahead with no checks.
                    if (!selectAllChecked) {
                        if (fromDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                            VideoJoinerUtils.showToast(getActivityContext(), "Please select from date");
                            return;
                        }
                        if (toDateView.getText().toString().equalsIgnoreCase(getString(R.string.select_date))) {
                            VideoJoinerUtils.showToast(getActivityContext(), "Please select to date");
                            return;
                        }
                        String fromDateText = fromDateView.getText().toString();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                        try {
                            Date fromDate = dateFormat.parse(fromDateText);
                            Date toDate = dateFormat.parse(toDateView.getText().toString());
                            if (fromDate != null && toDate != null) {
                                if (toDate.before(fromDate)) {
                                    VideoJoinerUtils.showToast(getActivityContext(), "To date must be grater than or equal from date");
                                    return;
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    downloadReport();
                    break;
            }
        }
    };
    /**
     * DownloadManager broadcasts ACTION_DOWNLOAD_COMPLETE for each finished download. The progress
     * dialog shown by enqueueDownload is dismissed first, whatever id the broadcast carries.
     */
    BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VideoJoinerUtils.dismissProgressDialog();
            // A missing extra gives -1, which matches only if downloadId itself is -1.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (downloadId == id) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                // An empty cursor, meaning the id is no longer known to DownloadManager, skips
                // straight to close.
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = c.getInt(columnIndex);
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        int uriIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        int titleIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                        // The local URI is a file URI. getPath keeps only its filesystem path,
                        // which scanAndShareFile needs for File and the media scanner.
                        String downloadFilePath = Uri.parse(c.getString(uriIndex)).getPath();
                        String downloadTitle = c.getString(titleIndex);
                        c.close();
                        AppLogger.log(TAG, "downloadFilePath:" + downloadFilePath);
                        AppLogger.log(TAG, "downloadTitle:" + downloadTitle);
                        scanAndShareFile(getActivityContext(),downloadFilePath);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        deleteCachedFile(context, downloadId);
                    }
                }
                c.close();
            }
        }
    };

    /**
     * Opens the system app-details settings screen. The request code lets onActivityResult reload
     * the content list when the user comes back.
     */
    private void openAppSettings(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivityContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_OPEN_APP_SETTINGS);
    }

    /**
     * Tries ACTION_VIEW with the detected MIME type and a URI permission grant. If startActivity
     * throws, for example when no app handles the type, it falls back to a content picker.
     */
    private void openFile(Uri imageUri, String finalMineType, Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(imageUri, finalMineType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback picker is limited to CSV and the two spreadsheet types. After launching
            // it, a toast says no viewer app is installed.
            String[] mimeTypes = {"text/csv",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            };
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setDataAndType(imageUri, "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(intent);
            VideoJoinerUtils.showToast(getActivityContext(), "No application installed to open file");
        }
    }

    /**
     * Chooses the URI handed to the viewer. A content URI from the media scanner is used as is;
     * otherwise one is built from the file.
     */
    private void shareFile(File file, String mineType, Activity activity, String imagePath, Uri uri) {
        try {
            Uri imageUri;
            if (uri == null) {
                // On N and later a file URI cannot be shared with another app, so FileProvider is
                // used with the package-name-plus-.provider authority. It throws if no provider
                // with that authority covers the path, and that exception is only printed below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(getActivityContext(), getActivityContext().getPackageName() + ".provider", file);
                } else {
                    imageUri = Uri.fromFile(file);
                }
            } else {
                imageUri = uri;
            }
            AppLogger.log(TAG, "shareFileDialog imagePath : " + imagePath);
            AppLogger.log(TAG, "shareFileDialog imageUri : " + imageUri);
            AppLogger.log(TAG, "shareFileDialog finalMineType : " + mineType);
            // startActivity must run on the main thread, so openFile is posted there whatever
            // thread the scan callback arrives on.
            activity.runOnUiThread(() -> {
                openFile(imageUri, mineType, activity);
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Deletes the cached file whose name contains the id of a failed download
    private void deleteCachedFile(Context context, long downloadedFileId) {
        File cacheDirectory = new File(context.getCacheDir().getAbsolutePath());
        // requireNonNull throws if listFiles returns null, for example when the cache directory
        // cannot be read.
        for (File file : Objects.requireNonNull(cacheDirectory.listFiles()))
            if (file.getName().contains(String.valueOf(downloadedFileId))) {
                boolean delete = file.delete();
                AppLogger.log(TAG, "delete:" + delete);
                // Only the first name that contains the id is deleted, then the loop stops.
                break;
            }
    }

    /**
     * Reloads contentList from the cached preference and attaches a new adapter. Attaching an
     * adapter with items normally fires onItemSelected for the first item, which starts the first
     * report fetch; with an empty list nothing is selected and selectedContent stays null.
     */
    private void setupContentSpinner() {
        contentList.clear();
        contentList.addAll(loadContentList());
        Spinner spinner = findViewById(R.id.spinner_content);
        spinner.setAdapter(new ContentSpinnerAdapter(getActivityContext(), contentList));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each selection, including the automatic first one, triggers a report fetch with
                // the current date mode.
                selectedContent = (ContentData) adapterView.getItemAtPosition(position);
                fetchDashboardReport();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Builds a dialog the user cannot cancel. A button is added only when both its label and its
     * listener are non-null, so passing null for both hides that button.
     */
    private void showPermissionDialog(String title, String message, String positiveString,
                                      DialogInterface.OnClickListener positiveClick, String negativeString,
                                      DialogInterface.OnClickListener negativeClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        if (positiveString != null && positiveClick != null) {
            builder.setPositiveButton(positiveString, positiveClick);
        }
        if (negativeString != null && negativeClick != null) {
            builder.setNegativeButton(negativeString, negativeClick);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With permission granted the file request starts at once. Otherwise the request result
     * arrives in onRequestPermissionsResult, which calls fetchReportFile if permission is now
     * held.
     */
    private void downloadReport() {
        if (hasStoragePermission()) {
            fetchReportFile();
        } else {
            requestStoragePermission(AppConstants.REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Loads the report table for selectedContent, either across all dates or for the chosen date
     * range, depending on selectAllChecked.
     */
    private void fetchDashboardReport() {
        if (selectedContent == null) {   // the content list could not be loaded
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
            return;
        }
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String url = ApiUrls.getBaseUrl() + ApiUrls.getDashboardReportPath();
        // Both branches send the content id; dated mode adds the two date strings exactly as shown
        // in the fields, in dd-MM-yyyy. The key names come from FfmpegArgs getters.
        if (selectAllChecked) {
            params.put(ffmpegArgs.getContentIdKey(), selectedContent.content_id);
        } else {
            params.put(ffmpegArgs.getContentIdKey(), selectedContent.content_id);
            params.put(ffmpegArgs.getFromDateKey(), fromDateView.getText().toString());
            params.put(ffmpegArgs.getToDateKey(), toDateView.getText().toString());
        }
        AppLogger.log(TAG, "dashboardReport url:" + url);
        AppLogger.log(TAG, "dashboardReport params:" + params.toString());
        // Passing true to cancelRequests also interrupts requests that are already running, so a
        // slow earlier response cannot overwrite this one's result.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // A fresh client on ports 80 and 443, which VideoJoinerUtils then configures.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                VideoJoinerUtils.dismissProgressDialog();
                String responseString = null;
                try {
                    // The body is decoded with the charset named by the lbl_utf8 resource. If that
                    // name is unsupported, responseString stays null and the generic error toast
                    // shows.
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(TAG, "dashboardReport response:" + responseString);
                    Type type = new TypeToken<ReportDataList>() {
                    }.getType();
                    ReportDataList reportDataList = VideoJoinerUtils.parseJson(responseString, type);
                    // Status 8 shows any server message and then logs the user out. Status 1 fills
                    // the table. Any other parsed status shows the server message, or a generic
                    // one if msg is null.
                    if (reportDataList != null && reportDataList.statuscode == 8) {
                        if (reportDataList.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), reportDataList.msg);
                        }
                        logoutAndOpenLogin();
                    } else if (reportDataList != null && reportDataList.statuscode == 1) {
                        if (reportDataList.reportDataArrayList != null) {
                            reportTable.setAdapter(new ReportTableAdapter(getActivityContext(), reportDataList.reportDataArrayList));
                        } else {
                            // A success with no list still sets an empty adapter, so rows from an
                            // earlier range do not stay on screen.
                            ArrayList<ReportData> reportDataArrayList = new ArrayList<>();
                            reportTable.setAdapter(new ReportTableAdapter(getActivityContext(), reportDataArrayList));
                        }
                    } else if (reportDataList != null) {
                        if (reportDataList.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), reportDataList.msg);
                        } else {
                            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    }
                } else {
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(TAG, "error:" + error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();
                VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Asks the server for a report file URL and, on success, hands it to DownloadManager.
     */
    private void fetchReportFile() {
        if (selectedContent == null) {   // the content list could not be loaded
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
            return;
        }
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String url;
        // Select-all mode and dated mode call different paths; dated mode also sends the two
        // dates.
        if (selectAllChecked) {
            params.put(ffmpegArgs.getContentIdKey(), selectedContent.content_id);
            url = ApiUrls.getBaseUrl() + ApiUrls.getDownloadReportPath();
        } else {
            params.put(ffmpegArgs.getContentIdKey(), selectedContent.content_id);
            params.put(ffmpegArgs.getFromDateKey(), fromDateView.getText().toString());
            params.put(ffmpegArgs.getToDateKey(), toDateView.getText().toString());
            url = ApiUrls.getBaseUrl() + ApiUrls.getDownloadReportRangePath();
        }
        AppLogger.log(TAG, "downloadReport url:" + url);
        AppLogger.log(TAG, "downloadReport params:" + params.toString());
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                VideoJoinerUtils.dismissProgressDialog();
                String responseString = null;
                try {
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(TAG, "downloadReport response:" + responseString);
                    Type type = new TypeToken<BaseResponse>() {
                    }.getType();
                    BaseResponse baseResponse = VideoJoinerUtils.parseJson(responseString, type);
                    if (baseResponse != null && baseResponse.statuscode == 8) {
                        if (baseResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), baseResponse.msg);
                        }
                        logoutAndOpenLogin();
                    } else if (baseResponse != null && baseResponse.statuscode == 1) {
                        // On status 1 the data field carries the file URL. A null or empty value
                        // ends the flow silently, with no toast and no download.
                        if (baseResponse.data != null && baseResponse.data.length() != 0) {
                            enqueueDownload(baseResponse.data);
                        }
                    } else if (baseResponse != null) {
                        if (baseResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), baseResponse.msg);
                        } else {
                            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    }
                } else {
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(TAG, "error:" + error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();
                VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Queues the report URL with DownloadManager, keeps the returned id for the completion
     * receiver, and shows a progress dialog that only that receiver dismisses.
     */
    private void enqueueDownload(String url) {
        VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
        // Stored in the field because the receiver needs it to query the download's status. The
        // receiver runs its query only for an id set here.
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        // Allow mobile and Wi-Fi networks
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

        // Set the notification for download
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        // Set to show on downloads app
        request.setVisibleInDownloadsUi(true);

        // Disallow roaming
        request.setAllowedOverRoaming(false);

        request.setTitle("Report Downloading ");
        request.setDescription("Report Data download using DownloadManager.");
        // The timestamp prefix ends in an underscore, so repeated downloads of the same URL get
        // distinct names.
        String timestamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_", Locale.getDefault()).format(new Date());
        String fileName = "/Tazloc Trio PE" + File.separator + timestamp + url.substring(url.lastIndexOf('/') + 1);
        AppLogger.log(TAG, "fileName%" + fileName);
        /*set file name*/
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        downloadId = downloadManager.enqueue(request);
    }

    /**
     * Reads the content list saved by fetchContentList. A missing or empty preference, or JSON
     * that parses to null or an empty list, gives an empty list, while malformed JSON makes Gson
     * throw.
     */
    private ArrayList<ContentData> loadContentList() {
        ArrayList<ContentData> contentArrayList = new ArrayList<>();
        String contentData = VideoJoinerUtils.getStringPref(getActivityContext(), "contentData");
        AppLogger.log(TAG, "contentData-" + contentData);
        if (TextUtils.isEmpty(contentData)) {
            return contentArrayList;
        }
        Type type = new TypeToken<List<ContentData>>() {
        }.getType();
        // For a List type, Gson builds an ArrayList, which is why the result can be assigned to an
        // ArrayList.
        ArrayList<ContentData> parsedContentList = new Gson().fromJson(contentData, type);
        if (parsedContentList != null && parsedContentList.size() != 0) {
            contentArrayList = parsedContentList;
        }
        return contentArrayList;
    }

    /**
     * Fetches the content list, refreshes the cached preference and rebuilds the spinner. Called
     * from onCreate and after returning from app settings.
     */
    private void fetchContentList() {
        String url = ApiUrls.getBaseUrl() + ApiUrls.getContentListPath();
        AppLogger.log(TAG, "getContentList url:" + url);
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.get(getActivityContext(), url, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                VideoJoinerUtils.showProgressDialog(getActivityContext(), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Unlike the report calls, this handler does not dismiss the progress dialog on
                // success; onFinish does it instead.
                String responseString = null;
                try {
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(TAG, "getContentList response:" + responseString);
                    Type type = new TypeToken<ContentDataList>() {
                                    }
                            .getType();
                    ContentDataList contentListResponse = VideoJoinerUtils.parseJson(responseString, type);
                    if (contentListResponse != null && contentListResponse.statuscode == 8) {
                        if (contentListResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), contentListResponse.msg);
                        }
                        logoutAndOpenLogin();
                    } else if (contentListResponse != null && contentListResponse.statuscode == 1) {
                        // Only a non-empty list replaces the cache. An empty server list therefore
                        // leaves the spinner built from whatever was cached before.
                        if (contentListResponse.contentDataArrayList != null && contentListResponse.contentDataArrayList.size() != 0) {
                            VideoJoinerUtils.saveStringPref(getActivityContext(), "contentData", new Gson().toJson(contentListResponse.contentDataArrayList));
                        }
                        setupContentSpinner();
                    } else if (contentListResponse != null) {
                        if (contentListResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), contentListResponse.msg);
                        } else {
                            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                        }
                    } else {
                        // An unparsable reply, an empty body and a network failure all fall back
                        // to the cached list, so the screen still works offline.
                        setupContentSpinner();
                        VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    }
                } else {
                    setupContentSpinner();
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(TAG, "error:" + error.getMessage());
                VideoJoinerUtils.dismissProgressDialog();
                setupContentSpinner();
                VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                VideoJoinerUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Clears the saved login data and the isLogin flag, then starts LoginActivity with flags that
     * clear the task, leaving this screen off the back stack.
     */
    private void logoutAndOpenLogin() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent loginIntent = new Intent(getActivityContext(), LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
    }

    /**
     * Used by the permission branch for Q and later. It dismisses the dialog and opens the app
     * settings screen with the same request code, so onActivityResult handles both branches alike.
     */
    private void openAppSettingsFromDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivityContext().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, AppConstants.REQUEST_CODE_OPEN_APP_SETTINGS);
    }

    public void requestStoragePermission(int REQUEST_CODE) {
        String[] PERMISSIONS;
        // On Q and later only read access is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean firstTimeReadPermission = VideoJoinerUtils.getAppBooleanPref(getActivityContext(), "firstTimeReadPermission", Boolean.TRUE);
            // shouldShowRequestPermissionRationale returns false both before the first request and
            // after the user blocks further prompts. The stored first-time flag tells these two
            // cases apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivityContext(), PERMISSIONS, REQUEST_CODE);
            } else if (firstTimeReadPermission) {
                // The flag is cleared before asking, so later calls that get no rationale fall
                // through to the settings dialog.
                VideoJoinerUtils.saveAppBooleanPref(getActivityContext(), "firstTimeReadPermission", Boolean.FALSE);
                PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivityContext(), PERMISSIONS, REQUEST_CODE);
            } else {
                showPermissionDialog(getString(R.string.permission_alert),
                        getString(R.string.apply_permission_setting), getString(R.string.goto_setting),
                        (dialog, which) -> openAppSettingsFromDialog(dialog, which), getString(R.string.no),
                        (dialog, which) -> dialog.dismiss());
            }
        } else {
            // Below Q, write access is needed too, and it has its own first-time flag.
            boolean firstTimeWritePermission = VideoJoinerUtils.getAppBooleanPref(getActivityContext(), "firstTimeWritePermission", Boolean.TRUE);
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivityContext(), PERMISSIONS, REQUEST_CODE);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivityContext(), PERMISSIONS, REQUEST_CODE);
            } else if (firstTimeWritePermission) {
                VideoJoinerUtils.saveAppBooleanPref(getActivityContext(), "firstTimeWritePermission", Boolean.FALSE);
                // The first request asks for both permissions together; later rationale cases ask
                // for one at a time.
                PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(getActivityContext(), PERMISSIONS, REQUEST_CODE);
            } else {
                showPermissionDialog(getString(R.string.permission_alert),
                        getString(R.string.apply_permission_setting), getString(R.string.goto_setting),
                        (dialog, which) -> openAppSettings(dialog, which), getString(R.string.no),
                        (dialog, which) -> dialog.dismiss());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConstants.REQUEST_CODE_OPEN_APP_SETTINGS) {
            // The settings screen's result is checked against RESULT_OK, and only that result
            // reloads the content list. The network check picks between a fresh fetch and the
            // cached list.
            if (resultCode == RESULT_OK) {
                if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                    fetchContentList();
                } else {
                    setupContentSpinner();
                }
            }
        }
    }

    /**
     * Registered once in onCreate so that completions are caught while this activity exists.
     */
    public void registerDownloadReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadCompleteReceiver, filter);
    }

    /**
     * Called from onDestroy. An exception from unregistering is caught there.
     */
    public void unregisterDownloadReceiver() {
        unregisterReceiver(downloadCompleteReceiver);
    }

    /**
     * Finds the MIME type from the file extension, then asks the media scanner to index the file,
     * and from the scan callback opens it through shareFile.
     */
    public void scanAndShareFile(Activity activity, String imagePath) {
        File image = new File(imagePath);
        String mineType;
        // The path must contain a dot: lastIndexOf returns -1 otherwise, and substring(-1) throws.
        String tempString = imagePath.substring(imagePath.lastIndexOf("."));
        if (tempString.equalsIgnoreCase(".mp4")) {
            mineType = "video/" + tempString.replace(".", "");
        } else if (tempString.equalsIgnoreCase(".png") || tempString.equalsIgnoreCase(".jpg") || tempString.equalsIgnoreCase(".jpeg")) {
            mineType = "image/" + tempString.replace(".", "");
        } else if (tempString.equalsIgnoreCase(".pdf")) {
            mineType = "application/pdf";
        } else if (tempString.equalsIgnoreCase(".csv")) {
            mineType = "text/csv";
        } else if (tempString.equalsIgnoreCase(".xls")) {
            mineType = "application/vnd.ms-excel";
        } else if (tempString.equalsIgnoreCase(".xlsx")) {
            mineType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        } else {
            mineType = "*/*";
        }
        final String finalMineType = mineType;
        AppLogger.log(TAG, "shareFileDialog mineType : " + finalMineType);
        AppLogger.log(TAG, "shareFileDialog filePath : " + image);
        // The scan callback supplies a content URI, or null, which shareFile then swaps for a
        // FileProvider or file URI.
        MediaScannerConnection.scanFile(activity, new String[]{imagePath}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri imageUri) {
                        shareFile(image, finalMineType, activity, path, imageUri);
                    }
                });
    }

    /**
     * Runtime permissions do not exist before M, so the answer there is true. From Q on, read
     * access alone is enough; below Q, write access is needed as well.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return true;
            }
            return ContextCompat.checkSelfPermission(getActivityContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first, then view lookup and listeners, so every view the listeners touch is found
        // before any callback can run.
        setContentView(R.layout.activity_dashboard);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        TextView txtToolbarTitle = findViewById(R.id.tv_title);
        txtToolbarTitle.setText(getString(R.string.doctor_name));
        fromDateView = findViewById(R.id.txt_date_from);
        fromDateView.setOnClickListener(clickListener);
        toDateView = findViewById(R.id.txt_date_to);
        toDateView.setOnClickListener(clickListener);
        selectAllImage = findViewById(R.id.img_select_all);
        // The screen always starts in select-all mode, matching the icon set on the next line.
        selectAllChecked = true;
        selectAllImage.setImageResource(R.drawable.icn_select);
        selectAllImage.setOnClickListener(clickListener);
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(clickListener);
        findViewById(R.id.btn_download_report).setOnClickListener(clickListener);
        reportTable = findViewById(R.id.table);
        // Starts the content request and registers the download receiver; onDestroy undoes the
        // registration.
        fetchContentList();
        registerDownloadReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            contentList.clear();
            unregisterDownloadReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == AppConstants.REQUEST_CODE_PERMISSION) {
            if (hasStoragePermission()) {
                fetchReportFile();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            ((Globals) getActivityContext().getApplicationContext()).setCurrentActivity(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this activity, which serves as both the Context and the Activity for dialogs,
     * toasts, permission calls and HTTP requests.
     */
    public AppCompatActivity getActivityContext() {
        return DashboardActivity.this;
    }
}
