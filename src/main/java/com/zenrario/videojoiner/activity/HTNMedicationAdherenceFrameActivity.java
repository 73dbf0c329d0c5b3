/*
 * Builds a personalized intro clip for one doctor, joins it to a language-specific HTN medication
 * adherence video, and reports the creation to a server before opening the result. The create
 * button starts prepareVideo, which reuses, copies from assets or downloads the main clip.
 * generateInitialVideo then snapshots the framed doctor photo and name and renders it with an
 * audio asset through FFmpeg. buildMergeCommand concatenates the two with FFmpeg, and
 * updateVideoCount posts the count and then opens the viewer, shows an error dialog or logs out.
 * File fields written by each stage are read by the next, so the stages must run in that order.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

import app.ui.widget.progress.spinner.style.CircleProgressDrawable;
import app.ui.widget.progress.spinner.style.DownloadProgressDrawable;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.model.DoctorData;
import com.zenrario.videojoiner.model.LogoutData;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Started with a serializable doctorData extra, which is required and must have a non-empty name,
 * and an optional video_language extra. The language string picks the frame art, the asset or
 * download file name, and the numeric video id sent to the server.
 */
public class HTNMedicationAdherenceFrameActivity extends AppCompatActivity {
    /**
     * Tag for AppLogger, taken from the runtime class name.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * Shows the language-specific frame art; its measured size drives where adjustLayoutSizes
     * places the photo and the name.
     */
    private ImageView frameImageView;
    /**
     * Shared by the back icon and the create button; onViewClick tells them apart by view id.
     */
    View.OnClickListener clickListener = v -> onViewClick(v);
    /**
     * Set once in onCreate. Later steps dereference it and its name without checks, because
     * onCreate finishes the activity when either is missing.
     */
    private DoctorData doctorData;
    /**
     * Single dialog slot reused by toggleProgressDialog, toggleVideoPreparingDialog and
     * toggleUpdateCountDialog. A show call only builds a new dialog when this is null, so an
     * already open dialog keeps whatever message it was built with.
     */
    private Dialog progressDialog;
    /**
     * Intermediate PNG snapshot and the intro video FFmpeg renders from it, both in the doctor's
     * private folder; both are deleted and rewritten on each run.
     */
    private File initialImageFile, initialVideoFile;
    /**
     * Language clip appended after the intro; it is kept on disk and reused by later runs for the
     * same prefix and language.
     */
    private File convertedVideoFile;
    /**
     * Final concat output with a timestamped name; VideoViewActivity receives it by absolute path.
     */
    private File mergedVideoFile;
    private LinearLayout initialViewLayout;
    FrameLayout initialFrameContainer;
    int screenHeight;
    /**
     * Holds the most recently built FFmpeg command, first the intro render and then the merge.
     */
    private String[] ffmpegArguments;
    /**
     * Stays empty when the intent has no video_language extra. Empty selects the English frame and
     * video id 75, and yields a clip name ending in an underscore before .mp4.
     */
    private String videoLanguage = "";
    /**
     * Snapshot of initialViewLayout; recycled and cleared right after it is saved as PNG.
     */
    private Bitmap initialBitmap;
    /**
     * Profile photo overlay; the global layout listener in adjustLayoutSizes positions and sizes
     * it inside the frame.
     */
    private ImageView mainForegroundImageView;

    /**
     * Created in code by the layout listener and added to initialFrameContainer, so it only exists
     * after the first layout pass.
     */
    private TextView doctorNameView;
    /**
     * Text size in sp per pixel of screen height; on a 1600 px tall screen the name is 1600 *
     * 0.008 = 12.8 sp.
     */
    private final float textScaleFactor = 0.008f;
    /**
     * At most one live client. downloadVideo and updateVideoCount both cancel requests tied to
     * this activity before replacing it.
     */
    private AsyncHttpClient asyncHttpClient;

    /**
     * Validates the intent, picks the frame art for the language and sizes the preview. With no
     * doctorData extra or an empty name, the activity finishes before any view is touched, which
     * is what lets later code use doctorData.name freely.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_htn_medication_adherence);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }
        if (doctorData == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }
        if (getIntent() != null && getIntent().hasExtra("video_language")) {
            videoLanguage = getIntent().getStringExtra("video_language");
        }

        ImageView backImageView = findViewById(R.id.iv_back);
        backImageView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(clickListener);

        TextView titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.title_page_preview));

        Button btnCreateVideo = findViewById(R.id.btn_create_video);
        btnCreateVideo.setOnClickListener(clickListener);

        mainForegroundImageView = findViewById(R.id.img_main_fg);

        frameImageView = findViewById(R.id.img_frm_initial);
        initialViewLayout = findViewById(R.id.view_initial);
        initialFrameContainer = findViewById(R.id.frm_view_initial);
        // Matching ignores case. Any value not listed, including the empty default, falls back to
        // the English frame.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_marathi);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_assame);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_telagu);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_kannada);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_malayalam);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_tamil);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_odia);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_bengali);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_punjabi);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_gujarati);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_hindi);
        } else {
            frameImageView.setImageResource(R.drawable.frame_htn_medication_adherence_english);
        }

        // Any exception here is printed and the overlay is left without an image, including a
        // ClassCastException when the application object is not a Globals.
        try {
            Bitmap bitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            mainForegroundImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sizes the preview and registers the one-shot listener that places the photo and doctor
        // name once the frame has real dimensions.
        adjustLayoutSizes();

    }

    /**
     * Returns this activity. It is used wherever a Context is needed, including inside anonymous
     * handlers where this would refer to the handler.
     */
    public AppCompatActivity getActivityContext() {
        return HTNMedicationAdherenceFrameActivity.this;
    }

    private void onViewClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();

        } else if (id == R.id.btn_create_video) {
            // The download-style dialog opens here, before prepareVideo. Every path through
            // prepareVideo and downloadVideo closes it, either before the preparing dialog opens
            // or before an error is shown.
            toggleProgressDialog(true);
            prepareVideo();

        }
    }

    /**
     * Lists only the root of the assets folder and compares names exactly, so a file in a
     * subfolder or differing in case reports false. An IOException while listing also reports
     * false.
     */
    public boolean isAssetExists(String assetPath) {
        try {
            String[] files = getResources().getAssets().list("");
            Objects.requireNonNull(files);
            return Arrays.asList(files).contains(assetPath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Makes sure the language clip exists locally, then starts the intro render. An existing file
     * is reused; otherwise a bundled asset of the same name is copied; otherwise the file is
     * downloaded, and that path continues asynchronously in downloadVideo.
     */
    public void prepareVideo() {
        String downloadPrefix = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "");
        // For language Hindi and an empty prefix this is
        // Convert_HTN_Medication_Adherence_Hindi.mp4. The same name serves as the local file name,
        // the asset name and the last part of the download URL.
        String outputVideoName = downloadPrefix + "Convert_HTN_Medication_Adherence_" + videoLanguage + ".mp4";

        // Intermediate files use a folder keyed by doctor name and id, but the clip uses the fixed
        // DownloadS key. Its local path therefore depends only on prefix and language.
        String outputVideoPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        convertedVideoFile = new File(outputVideoPath, outputVideoName);
        // The mkdirs result is only logged; nothing stops here if the folder cannot be created.
        if (!convertedVideoFile.getParentFile().exists()) {
            boolean mkdirs = convertedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }
        // A file already at this path is reused without being copied or downloaded again.
        if (!convertedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetExists(outputVideoName));
            if (isAssetExists(outputVideoName)) {
                try (InputStream in = getAssets().open(outputVideoName);
                     OutputStream out = new FileOutputStream(convertedVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy removes the partial file so the next attempt does not take it
                    // for a finished clip.
                    convertedVideoFile.delete();
                    toggleProgressDialog(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                // The download dialog must close before the preparing dialog is shown, because
                // toggleVideoPreparingDialog only builds its own dialog when the shared field is
                // null.
                toggleProgressDialog(false);
                toggleVideoPreparingDialog(true);
                generateInitialVideo();
            } else {
                // Asynchronous; downloadVideo's callbacks close the progress dialog and continue
                // to generateInitialVideo on success.
                downloadVideo(ApiUrls.getVideoBaseUrl() + outputVideoName, convertedVideoFile);
            }
        } else {
            toggleProgressDialog(false);
            toggleVideoPreparingDialog(true);
            generateInitialVideo();
        }
    }

    /**
     * Streams file_url straight into outputFile and, on HTTP 200 with the file present, moves on
     * to the intro render. When offline it shows a toast and closes the dialog without starting a
     * request.
     */
    public void downloadVideo(String file_url, File outputFile) {
        AppLogger.log(logTag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            toggleProgressDialog(false);
            return;
        }
        // Cancels any in-flight request started with this activity as context before a fresh
        // client replaces the field.
        if (asyncHttpClient != null) {
            asyncHttpClient.cancelRequests(getActivityContext(), true);
        }
        // Arguments are the library's fixNoHttpResponseException flag, off, and the default HTTP
        // and HTTPS ports 80 and 443.
        asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), asyncHttpClient);
        asyncHttpClient.get(file_url, new FileAsyncHttpResponseHandler(outputFile) {
            // Deletes whatever was written, so prepareVideo will not later find a partial file and
            // reuse it as the clip. Both alert buttons only dismiss; to try again the user presses
            // create again.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                toggleProgressDialog(false);
                file.delete();
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());

            }

            // Besides the library's success callback, this also requires status 200 and an
            // existing file. Any other outcome gets the same download alert as a failure, and the
            // intro render is not started.
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                if (statusCode == 200) {
                    if (file.exists()) {
                        toggleProgressDialog(false);
                        toggleVideoPreparingDialog(true);
                        generateInitialVideo();
                    } else {
                        toggleProgressDialog(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    toggleProgressDialog(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Fits sourceBitmap inside a transparent targetWidth x targetHeight canvas, keeping its aspect
     * ratio and centring it along the axis with spare room. A null source or a non-positive target
     * returns the source unchanged. Example: 1000x1000 into 1080x1350 scales by 1.08 to 1080x1080,
     * which fits, and is drawn (1350 - 1080) / 2 = 135 px down.
     */
    public static Bitmap scaleBitmapToFit(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0 || sourceBitmap == null) {
            return sourceBitmap;
        }

        int originalWidth = sourceBitmap.getWidth();
        int originalHeight = sourceBitmap.getHeight();

        // Both candidate factors are computed up front; the width-based one is tried first.
        float widthScale = (float) targetWidth / originalWidth;
        float heightScale = (float) targetHeight / originalHeight;

        int scaledWidth = (int) Math.floor(originalWidth * widthScale);
        // Height also uses widthScale, so this first attempt is a uniform scale that makes the
        // width fill the target.
        int scaledHeight = (int) Math.floor(originalHeight * widthScale);

        // If the width-based scale overflows the height, the uniform height-based scale is used
        // instead and fills the height. Example: 1080x1920 into 1080x1350 first gives 1080x1920,
        // which is too tall, so the factor 1350 / 1920 = 0.703 yields 759x1350.
        if (scaledWidth > targetWidth || scaledHeight > targetHeight) {
            scaledWidth = (int) Math.floor(originalWidth * heightScale);
            scaledHeight = (int) Math.floor(originalHeight * heightScale);
        }

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);

        // The result is always exactly the target size, and ARGB_8888 lets the uncovered margins
        // stay transparent.
        Bitmap finalBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(finalBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float topMargin = 0;
        float leftMargin = 0;

        // Comparing ratios decides which axis has slack. A source at least as wide, relative to
        // its height, as the target is centred vertically; otherwise it is centred horizontally,
        // and only one margin is set.
        float aspectRatioOriginal = (float) scaledWidth / scaledHeight;
        float aspectRatioTarget = (float) targetWidth / targetHeight;

        if (aspectRatioOriginal >= aspectRatioTarget) {
            topMargin = (targetHeight - scaledHeight) / 2.0f;
        } else {
            leftMargin = (targetWidth - scaledWidth) / 2.0f;
        }

        canvas.drawBitmap(resizedBitmap, leftMargin, topMargin, null);

        return finalBitmap;
    }


    /**
     * Shows a non-cancelable two-button alert, so it only closes through one of its buttons; the
     * callers in this class pass listeners that just dismiss.
     */
    private void showAlertDialog(String title, String msg, String btn_ok, DialogInterface.OnClickListener ok_listner, String btn_cancel, DialogInterface.OnClickListener cancel_listner) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivityContext());
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(msg);
        alertDialog.setPositiveButton(btn_ok, ok_listner);
        alertDialog.setNegativeButton(btn_cancel, cancel_listner);
        alertDialog.create().show();
    }

    /**
     * Shows or closes the download-progress dialog in the shared progressDialog slot. Showing
     * reuses any existing dialog, whatever its text, and calls show only if it is not already
     * visible. Closing always clears the field, even when it was already null. Exceptions are
     * printed and swallowed, so a dialog problem does not interrupt the video flow.
     */
    private void toggleProgressDialog(boolean show) {
        TextView txt_message;
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        txt_message = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD_ITALIC);
                        // Styles characters 51 through 133 (end exclusive) bold italic. The
                        // message string therefore must be at least 134 characters long in every
                        // translation, or setSpan throws into the catch below before show is
                        // reached.
                        ssb.setSpan(bss, 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txt_message.setText(ssb);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        // This dialog uses DownloadProgressDrawable; the preparing and
                        // count-update dialogs use CircleProgressDrawable.
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());

                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();

                }
                progressDialog = null;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same shared-slot logic as toggleProgressDialog, with the preparing message and a circle
     * spinner. Showing while another toggle's dialog is still open keeps that dialog and its text,
     * which is why callers close the download dialog first.
     */
    private void toggleVideoPreparingDialog(boolean show) {
        TextView txt_message;
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        txt_message = window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Continue choice of the count-update error dialog: opens the merged video even though the
     * count update did not succeed. Analytics is skipped in debug builds, and any analytics
     * exception is swallowed so navigation still happens.
     */
    private void openVideoView() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                // Item name is the fixed WorldHeartDay prefix plus the localized continue label;
                // retryVideoCountUpdate logs the same event with the retry label instead.
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WorldHeartDay" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent displayIntent = new Intent(getActivityContext(), VideoViewActivity.class);
        displayIntent.putExtra("doctorData", doctorData);
        // Relies on mergedVideoFile, which buildMergeCommand assigns before the merge that leads
        // here can finish.
        displayIntent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        displayIntent.putExtra("isHome", true);
        startActivity(displayIntent);
    }

    /**
     * Offers continue, which opens the video anyway, or retry, which posts the count again; both
     * callbacks are method references on this activity.
     */
    private void showVideoCountUpdateError() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), this::openVideoView, this::retryVideoCountUpdate);
    }

    /**
     * Logs the retry choice when not in debug, then repeats the whole POST, including its own
     * progress dialog.
     */
    private void retryVideoCountUpdate() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WorldHeartDay" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Third user of the shared dialog slot, showing the count-update message. The HTTP handler's
     * onStart and onFinish drive it, and a second close call finds the field null and does
     * nothing.
     */
    private void toggleUpdateCountDialog(boolean show) {
        TextView txt_message;
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        txt_message = window.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Posts the doctor id, the numeric video id for the language and, when present, the consent
     * value to the update-count endpoint, then routes on the parsed statuscode. Parameter names
     * come from FfmpegArgs getters, not literals.
     */
    private void updateVideoCount() {
        String selected_language_id;
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        // Each listed language maps to a fixed id from 86 down to 76. Anything unmatched,
        // including the empty default, sends 75. The list mirrors the frame selection in onCreate,
        // so a language added there needs an id here too.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            selected_language_id = String.valueOf(86);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            selected_language_id = String.valueOf(85);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            selected_language_id = String.valueOf(84);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            selected_language_id = String.valueOf(83);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            selected_language_id = String.valueOf(82);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            selected_language_id = String.valueOf(81);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            selected_language_id = String.valueOf(80);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            selected_language_id = String.valueOf(79);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            selected_language_id = String.valueOf(78);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            selected_language_id = String.valueOf(77);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            selected_language_id = String.valueOf(76);
        } else {
            selected_language_id = String.valueOf(75);
        }
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), selected_language_id);

        // Consent is sent only when non-empty; otherwise the key is left out entirely rather than
        // sent blank.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }
        String api = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + api);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());
        // Same single-client rule as downloadVideo: pending requests for this activity are
        // cancelled before the field is replaced.
        if (asyncHttpClient != null) {
            asyncHttpClient.cancelRequests(getActivityContext(), true);
        }
        asyncHttpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), asyncHttpClient);
        asyncHttpClient.post(getActivityContext(), api, params, new AsyncHttpResponseHandler() {
            // The shared slot is null at this point on both callers' paths, the merge handler and
            // the retry, so a fresh dialog with the count message is built.
            @Override
            public void onStart() {
                super.onStart();
                toggleUpdateCountDialog(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                toggleUpdateCountDialog(false);
            }

            // Decodes the body with the charset named by a string resource, then parses it into
            // LogoutData. Statuscode 8 shows any server message and logs out, and 1 opens the
            // video viewer. Anything else, including an empty body or one parseJson returns null
            // for, shows the continue or retry dialog.
            @Override
            public void onSuccess(int status_code, Header[] headers, byte[] responseBytes) {
                String responseString = null;
                try {
                    // If the charset name is unsupported, the exception is printed and
                    // responseString stays null, which falls through to the error dialog.
                    responseString = new String(responseBytes, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + responseString);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData updateResponse = VideoJoinerUtils.parseJson(responseString, type);
                    if (updateResponse != null && updateResponse.statuscode == 8) {
                        if (updateResponse.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), updateResponse.msg);
                        }
                        logoutAndGoToLogin();
                    } else if (updateResponse != null && updateResponse.statuscode == 1) {
                        // Same navigation as openVideoView, but without its analytics event.
                        Intent displayIntent = new Intent(getActivityContext(), VideoViewActivity.class);
                        displayIntent.putExtra("doctorData", doctorData);
                        displayIntent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                        displayIntent.putExtra("isHome", true);
                        startActivity(displayIntent);
                    } else {
                        showVideoCountUpdateError();
                    }
                } else {
                    showVideoCountUpdateError();
                }
            }

            // Closes the dialog here as well; the later onFinish repeats the close, which finds
            // the field already null and does nothing.
            @Override
            public void onFailure(int status_code, Header[] headers, byte[] response, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                toggleUpdateCountDialog(false);
                showVideoCountUpdateError();
            }
        });
    }
    //--------------Adjust Layout Sizes(Initial View)------------

    private void adjustLayoutSizes() {
        // Sizes the preview to the full screen width at the 1080x1350 design ratio, then defers
        // placing the photo and name until layout. Example: a 720 px wide screen gives 720 * 1350
        // / 1080 = 900 px height. screenHeight is kept in a field for text sizing in the listener.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int targetWidth = 1080;
        int targetHeight = 1350;
        int finalWidth = screenWidth;
        int finalHeight = (int) ((finalWidth * targetHeight) / (float) targetWidth);
        initialViewLayout.setLayoutParams(new LinearLayout.LayoutParams(finalWidth, finalHeight));
        initialFrameContainer.setLayoutParams(new LinearLayout.LayoutParams(finalWidth, finalHeight));
        frameImageView.setLayoutParams(new FrameLayout.LayoutParams(finalWidth, finalHeight));
        // The frame's real dimensions are only known after layout, so the rest runs in a global
        // layout listener. The listener removes itself on its first call, so the name view is
        // added only once.
        ViewTreeObserver vto = frameImageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int mHeight = frameImageView.getHeight();
                int mWidth = frameImageView.getWidth();
                // Design positions are scaled to the measured frame: the photo's left edge at 252
                // of 1080, top at 488 of 1350, square side 576 of 1080. For a 720x900 frame that
                // is x 168, y about 325.3 and a 384 px square.
                mainForegroundImageView.setX(((mWidth * 252) / (float) 1080));
                mainForegroundImageView.setY(((mHeight * 488) / (float) 1350));
                int viewSize = (int) ((mWidth * 576) / (float) 1080);
                mainForegroundImageView.setLayoutParams(new FrameLayout.LayoutParams(viewSize, viewSize));
                // The name view is built in code and added inside the frame container, so it is
                // part of the snapshot generateInitialVideo draws.
                doctorNameView = new TextView(getActivityContext());
                doctorNameView.setTextColor(Color.parseColor("#CD1F28"));
                Typeface boldTypeface = VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext());
                doctorNameView.setTypeface(boldTypeface);
                doctorNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                // Size comes from screen height rather than frame width, e.g. 1600 * 0.008 = 12.8
                // sp.
                doctorNameView.setTextSize(screenHeight * textScaleFactor);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                doctorNameView.setLayoutParams(layoutParams);
                doctorNameView.setGravity(Gravity.CENTER);
                initialFrameContainer.addView(doctorNameView);
                String doctorName;
                String doctorImageName;
                // A leading Dr. prefix, in any letter case, is stripped and the rest trimmed
                // before being passed to str_dr_name; both Dr.ABC and dr. ABC become ABC.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    doctorImageName = doctorData.name.substring(3).trim();
                    doctorName = String.format(getString(R.string.str_dr_name), doctorImageName);
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                String doctorTitleText;
                // Speciality, when present, goes on a second line; the colour span covers only the
                // formatted name part.
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    doctorTitleText = doctorName + "\n" + doctorData.speciality;
                } else {
                    doctorTitleText = doctorName;
                }
                Spannable doctorNameSpan = new SpannableString(doctorTitleText);
                doctorNameSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#CD1F28")), 0, doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                doctorNameView.setText(doctorNameSpan);
                float mTextSizePixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, screenHeight * textScaleFactor, Resources.getSystem().getDisplayMetrics());
                doctorNameView.setX(0);
                doctorNameView.setY((((1156 * mHeight) / (float) 1350) - (mTextSizePixels / 2)));

            }
        });


    }

    /**
     * Copies in 1 KB chunks until read returns -1. It neither closes nor flushes the streams; each
     * caller opens both in try-with-resources, which closes them.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Starts the intro render asynchronously and returns at once; onInitialVideoFinished continues
     * the chain. The log and statistics callbacks are global Config settings, so
     * executeMergeCommand setting them again replaces these.
     */
    @SuppressLint("DefaultLocale")
    private void executeInitialVideoCommand(String[] ffmpegArguments) {
        Config.enableLogCallback(logMessage -> AppLogger.log(Config.TAG, logMessage.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log(Config.TAG, String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        long executionId = FFmpeg.executeAsync(ffmpegArguments, (callbackExecutionId, returnCode) -> onInitialVideoFinished(callbackExecutionId, returnCode));
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);

    }

    /**
     * Success moves on to the merge. A cancel or any other return code is logged and only closes
     * the preparing dialog.
     */
    private void onInitialVideoFinished(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            buildMergeCommand();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            toggleVideoPreparingDialog(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleVideoPreparingDialog(false);
        }
    }

    /**
     * Same pattern as the intro render, continuing in onMergeVideoFinished.
     */
    @SuppressLint("DefaultLocale")
    private void executeMergeCommand(String[] ffmpegArguments) {
        Config.enableLogCallback(logMessage -> AppLogger.log(Config.TAG, logMessage.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log(Config.TAG, String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        long executionId = FFmpeg.executeAsync(ffmpegArguments, (callbackExecutionId, returnCode) -> onMergeVideoFinished(callbackExecutionId, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);

    }

    /**
     * After a successful merge the preparing dialog is closed first, so updateVideoCount can open
     * its own dialog in the shared slot.
     */
    private void onMergeVideoFinished(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            toggleVideoPreparingDialog(false);
            // The intermediate image and intro video go to removeFromDownloads only when online.
            // Offline, they are left in place and the continue or retry dialog appears instead of
            // a request.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImageFile.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                showVideoCountUpdateError();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            toggleVideoPreparingDialog(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleVideoPreparingDialog(false);
        }
    }


    /**
     * Writes an FFmpeg concat list, one file '...' line per path in array order, into a new temp
     * file and returns its absolute path. On an IOException it returns "/", which the caller
     * passes to FFmpeg unchanged.
     */
    private String writeConcatListFile(String[] fileList) {
        File listFile;
        Writer writer = null;
        try {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            for (String file : fileList) {
                // Single quotes inside a path are escaped for the concat list syntax
                writer.write("file '" + file.replace("'", "'\\''") + "'\n");
                // Example of the escaping above: a path a'b is written as file 'a'\''b', which
                // closes the quote, adds an escaped quote and reopens it.
                AppLogger.log(logTag, "Writing to list file: file '" + file + "'");
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return "/";
        } finally {
            // Closing in finally flushes the buffered list to disk before FFmpeg reads it; a close
            // failure is only printed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        AppLogger.log(logTag, "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }

    /**
     * Copies the bundled narration asset into the doctor's private folder and returns it. Any
     * existing copy is deleted first, so the asset is copied fresh each time. A copy failure is
     * rethrown unchecked, and generateInitialVideo does not catch it.
     */
    private File prepareAudioFile() {
        // Folder key is doctor name followed by id, the same key generateInitialVideo uses for the
        // intermediate files.
        String desPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File outputAudioFile = new File(desPath, "HTN_Medication_Adherence_Audio.mp3");
        boolean mkdir = !outputAudioFile.getParentFile().exists() && outputAudioFile.getParentFile().mkdirs();
        if (outputAudioFile.exists()) {
            mkdir = outputAudioFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdir);
        if (!outputAudioFile.exists()) {
            try (InputStream in = this.getAssets().open("HTN_Medication_Adherence_Audio.mp3");
                 OutputStream out = new FileOutputStream(outputAudioFile)) {
                copyStream(in, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return outputAudioFile;
    }

    /**
     * Snapshots initialViewLayout with its frame, photo and name into a 1080x1350 PNG. It then
     * builds and starts the FFmpeg command that turns that image plus the narration audio into the
     * intro video. Both output files are deleted first, so results from an earlier run are not
     * merged.
     */
    private void generateInitialVideo() {
        String desPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(desPath, "InitialImage" + ".png");
        boolean mkdir = !initialImageFile.getParentFile().exists() && initialImageFile.getParentFile().mkdirs();
        if (initialImageFile.exists()) {
            mkdir = initialImageFile.delete();
        }
        desPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(desPath, "InitialVideo" + ".mp4");

        mkdir = !initialVideoFile.getParentFile().exists() ? initialVideoFile.getParentFile().mkdirs() : mkdir;
        if (initialVideoFile.exists()) {
            mkdir = initialVideoFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdir);
        // Draw the view into a bitmap.
        if (initialViewLayout != null) {
            // A layout not yet measured is measured and laid out at the origin before drawing;
            // otherwise it is drawn at its current bounds.
            if (initialViewLayout.getMeasuredHeight() <= 0) {
                initialViewLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialViewLayout.layout(0, 0, initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight());
                initialViewLayout.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialViewLayout.layout(initialViewLayout.getLeft(), initialViewLayout.getTop(), initialViewLayout.getRight(),
                        initialViewLayout.getBottom());
                initialViewLayout.draw(canvas);
            }
        }

        // The snapshot is fitted into exactly 1080x1350 whatever the screen size, matching the -s
        // size given to FFmpeg below. When initialBitmap is null, saveBitmapAsPng catches the
        // resulting exception and no PNG is written.
        saveBitmapAsPng(scaleBitmapToFit(initialBitmap, 1080, 1350), initialImageFile);
        // Frees the full-size snapshot once saved; only its scaled copy was written.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        // The image input precedes the audio input, the remaining options come from FfmpegArgs
        // getters in a fixed order, and the output size is forced to 1080x1350.
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        ffmpegArguments = new String[]{"-y", ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(), "-i", prepareAudioFile().getAbsolutePath(), ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), ffmpegArgs.getInitialOption3(),
                ffmpegArgs.getInitialOption4(), ffmpegArgs.getInitialOption5(), ffmpegArgs.getInitialOption6(), ffmpegArgs.getInitialOption7(), ffmpegArgs.getInitialOption8(), ffmpegArgs.getInitialOption9(),
                ffmpegArgs.getInitialOption10(), ffmpegArgs.getInitialOption11(), ffmpegArgs.getInitialOption12(), ffmpegArgs.getInitialOption13(),
                ffmpegArgs.getInitialOption14(), ffmpegArgs.getInitialOption15(), ffmpegArgs.getInitialOption16(), ffmpegArgs.getInitialOption17(),
                ffmpegArgs.getInitialOption18(), "-s", "1080x1350", initialVideoFile.getAbsolutePath()};
        executeInitialVideoCommand(ffmpegArguments);
    }

    /**
     * Concatenates the intro video and the language clip into a new timestamped file under the
     * storage path and starts FFmpeg. A null convertedVideoFile, or any exception while preparing,
     * only closes the preparing dialog.
     */
    private void buildMergeCommand() {
        if (convertedVideoFile != null) {
            try {
                // The yyyyMMdd_HHmmss pattern gives each run a new name down to the second, so
                // earlier merged videos are kept.
                String videoName = "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String outputPath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(outputPath, videoName + ".mp4");
                boolean mkdirs = !mergedVideoFile.getParentFile().exists() && mergedVideoFile.getParentFile().mkdirs();
                try {
                    // Creates an empty file at the output path; the -y flag lets FFmpeg overwrite
                    // it.
                    mkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + convertedVideoFile.getAbsolutePath());
                // Order in this array is playback order in the merged video: intro first, then the
                // language clip.
                String[] fileList = new String[]{initialVideoFile.getAbsolutePath(), convertedVideoFile.getAbsolutePath()};
                String listFilePath = writeConcatListFile(fileList);
                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                ffmpegArguments = new String[]{"-y", ffmpegArgs.getMergeOption1(), ffmpegArgs.getMergeOption2(), ffmpegArgs.getMergeOption3(), ffmpegArgs.getMergeOption4(),
                        "-i", listFilePath, ffmpegArgs.getMergeOption5(), ffmpegArgs.getMergeOption6(), mergedVideoFile.getAbsolutePath()};
                executeMergeCommand(ffmpegArguments);
            } catch (Exception e) {
                e.printStackTrace();
                toggleVideoPreparingDialog(false);
            }
        } else {
            // With no clip file to merge, the preparing dialog is closed and nothing else happens.
            toggleVideoPreparingDialog(false);
        }
    }

    /**
     * Reached when the server answers statuscode 8. Clears saved login data and the isLogin flag,
     * starts LoginActivity in a cleared new task, and finishes this activity.
     */
    private void logoutAndGoToLogin() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent loginIntent = new Intent(getActivityContext(), LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginIntent);
        finish();
    }

    /**
     * Compresses bitmap to PNG at quality 100 in memory, then writes the bytes to file. On failure
     * the exception is printed and the bitmap recycled; on success the caller's bitmap is left
     * untouched.
     */
    public void saveBitmapAsPng(Bitmap bitmap, File file) {
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outstr);
            if (!file.exists()) {
                boolean delete = file.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }
            // createNewFile returns false when the file already exists; the value is only logged,
            // and the stream below truncates the file either way.
            boolean secondFileNewFile = file.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(outstr.toByteArray());
                fo.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
