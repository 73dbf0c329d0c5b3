/*
 * Builds an MP4 from a rendered title card and a language-specific clip, then reports the result
 * to a server before opening the player screen. onCreate reads the doctor data and language from
 * the intent, and setupInitialLayout sizes an 870:1080 card that holds the profile bitmap and a
 * centred name and speciality. A click on the create button starts a fixed chain:
 * prepareMiddleVideo gets the clip from local storage, the assets or HTTP; generateInitialVideo
 * renders the card to PNG and runs FFmpeg with a bundled audio track; each FFmpeg callback starts
 * the next step; updateVideoCount posts the count. One progressDialog field is shared by three
 * progress helpers, and one httpClient field by the download and the count update, so each new
 * request cancels the one before it.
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
import android.text.style.RelativeSizeSpan;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class WBM2FrameActivity extends AppCompatActivity {

    /**
     * Tag for every AppLogger call in this activity, taken from the runtime class's simple name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Replaced on every download or count update after cancelling the previous client's requests,
     * and cancelled again in onDestroy, so at most one request from this activity is in flight.
     */
    private AsyncHttpClient httpClient;

    private LinearLayout initialView;
    private FrameLayout initialViewFrame;
    private TextView doctorInfoText;
    /**
     * foregroundImage shows the profile bitmap over the frame; initialImage is the frame whose
     * laid-out width and height drive every position computed in setupInitialLayout.
     */
    private ImageView foregroundImage, initialImage;
    /**
     * Profile bitmap taken from the Globals application object in onCreate; it stays null if that
     * lookup throws.
     */
    private Bitmap backgroundBitmap;
    /**
     * Snapshot of initialView, alive only between rendering and saving in generateInitialVideo; it
     * is recycled and set back to null right after the PNG is written.
     */
    private Bitmap initialBitmap;
    private DoctorData doctorData;
    /**
     * Shared by showDownloadProgress, showPreparingProgress and showUpdateCountProgress. Each one
     * builds a new dialog only when this is null, so a dialog still open from one helper keeps its
     * message and spinner when another helper is asked to show.
     */
    private Dialog progressDialog;
    /**
     * Stays empty when the intent has no language extra; it is put into the clip filename and
     * mapped to the numeric id sent by updateVideoCount.
     */
    private String videoLanguage = "";
    /**
     * initialVideoFile and initialImageFile are rebuilt on each run in generateInitialVideo,
     * middleVideoFile in prepareMiddleVideo, and mergedVideoFile in createMergedVideo; the later
     * steps read the fields the earlier steps set.
     */
    private File initialVideoFile, initialImageFile, middleVideoFile, mergedVideoFile;

    private String ffmpegArgs[];
    /**
     * Filled from the system display metrics in setupInitialLayout and used only to size the card
     * text.
     */
    int screenHeight;
    /**
     * Text size in sp per pixel of screen height: a 2000 px tall screen gives 2000 × 0.009 = 18
     * sp.
     */
    private final float textScale = 0.009f;

    /**
     * A single listener for both the back icon and the create button; onViewClick tells them apart
     * by view id.
     */
    View.OnClickListener clickListener = view -> onViewClick(view);

    /**
     * Clears the saved login data and the isLogin flag before starting LoginActivity, so the next
     * launch does not treat the user as signed in.
     */
    private void logoutAndGoToLogin() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so back cannot
        // return to this screen after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Needs a DoctorData extra with a non-empty name. Without one the activity finishes before any
     * layout is set up, so the later steps can read doctorData.name and doctor_id without a null
     * check.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wbm_2_frame);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The extra is read as a Serializable and cast, so it must have been put as a DoctorData
        // instance.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new
                    Gson().toJson(doctorData));
        }

        if (doctorData == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        // The language is optional. When it is missing, the clip name contains an empty language
        // part and the count update falls to the default id.
        if (getIntent() != null && getIntent().hasExtra("video_language")) {
            videoLanguage = getIntent().getStringExtra("video_language");
        }

        ImageView imageView = findViewById(R.id.iv_back);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.title_page_preview));
        ((Button) findViewById(R.id.btn_create_video)).setOnClickListener(clickListener);
        foregroundImage = findViewById(R.id.img_main_fg);
        initialImage = findViewById(R.id.img_frm_initial);
        initialView = findViewById(R.id.view_initial);
        initialViewFrame = findViewById(R.id.frm_view_initial);
        try {
            // The cast assumes the application class is Globals. Any failure here is only logged,
            // so the card shows without a profile image instead of the activity crashing.
            backgroundBitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The card has to be sized and laid out now, because generateInitialVideo later draws this
        // view hierarchy into a bitmap.
        setupInitialLayout();
    }

    /**
     * Cancelling with mayInterrupt set to true stops a running download or count update; a
     * cancelled download then reaches onCancel, which deletes the partial clip file.
     */
    @Override
    protected void onDestroy() {
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        super.onDestroy();
    }

    /**
     * FFmpeg callback for the title-card encode. Only success moves on to the merge; cancel and
     * failure just close the preparing dialog, so the user can press create again.
     */
    private void onInitialVideoFfmpegResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {

            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            // initialVideoFile now holds the encoded card, which createMergedVideo puts first in
            // the concat list.
            createMergedVideo();

        } else if (returnCode == Config.RETURN_CODE_CANCEL) {

            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {

            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    /**
     * FFmpeg callback for the merge, the last local step. On success it closes the preparing
     * dialog before any count-update dialog can be shown.
     */
    private void onMergeFfmpegResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {

            // This must close first: showUpdateCountProgress reuses any non-null shared dialog, so
            // leaving this one open would keep the "preparing" text during the server call.
            showPreparingProgress(false);
            // Offline, the count update is not attempted; the failure dialog lets the user open
            // the merged video anyway or retry.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    // The intermediate card video and PNG are cleared from the downloads listing
                    // only after the merge has succeeded.
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImageFile.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                showUpdateFailedDialog();
            }

        } else if (returnCode == Config.RETURN_CODE_CANCEL) {

            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {

            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    /**
     * The create button shows the download-style dialog first, because prepareMiddleVideo may have
     * to fetch the clip over the network.
     */
    private void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            showDownloadProgress(true);
            prepareMiddleVideo();
        }
    }

    /**
     * Opens the player on the merged file without updating the count; the failure dialog's
     * continue button leads here.
     */
    private void openVideoViewActivity() {
        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Retry action of the failure dialog; it sends a fresh count update with the same parameters.
     */
    private void retryUpdateVideoCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Concatenates the title-card video and the middle clip into a new file under the doctor's
     * storage folder. A null middle clip, or any exception while setting up, only closes the
     * preparing dialog.
     */
    private void createMergedVideo() {
        if (middleVideoFile != null) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // The name carries a timestamp down to the second, so separate runs usually get
                // distinct files; "-y" in the command lets FFmpeg overwrite a file of the same
                // name.
                final String filename = "Merge_" + dateFormat.format(new Date());
                String path = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(path, filename + ".mp4");
                // flg only feeds the log line: it holds the mkdirs result, overwritten by
                // createNewFile, whose failure is logged and does not stop the merge.
                boolean flg = false;
                if (!Objects.requireNonNull(mergedVideoFile.getParentFile()).exists()) {
                    flg = mergedVideoFile.getParentFile().mkdirs();
                }
                try {
                    flg = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + flg);
                AppLogger.log(logTag, "Selected Video Path:" + middleVideoFile.getAbsolutePath());
                // Order matters: the card plays first and the middle clip second. If writing the
                // list fails, "/" is passed on as the list path.
                String inFile = writeConcatListFile(new String[]{initialVideoFile.getAbsolutePath(), middleVideoFile.getAbsolutePath()});

                FfmpegArgs ffmpegArgs = new FfmpegArgs();

                // The -i input is the concat list file written above, not a video; the remaining
                // options come from FfmpegArgs.
                String cmd[] = new String[]{
                        "-y",
                        ffmpegArgs.getMergeOption1(), ffmpegArgs.getMergeOption2(),
                        ffmpegArgs.getMergeOption3(), ffmpegArgs.getMergeOption4(),
                        "-i", inFile,
                        ffmpegArgs.getMergeOption5(), ffmpegArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };
                this.ffmpegArgs = cmd;

                // Runs asynchronously; the next step happens in onMergeFfmpegResult.
                executeMergeCommand(cmd);
            } catch (Exception e) {
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }
    }

    /**
     * Scales a bitmap to fit inside width×height with its aspect ratio kept, and centres it on a
     * transparent canvas of exactly that size. Null input or a non-positive size returns the input
     * unchanged, not a copy.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bitmap, int width, int height) {

        if (height <= 0 || width <= 0 || bitmap == null) {
            return bitmap;
        }

        // The width scale is tried first; if the result overflows either side, the height scale is
        // used instead.
        float sX = width / (float) (bitmap.getWidth());
        float sY = height / (float) (bitmap.getHeight());

        // Example: for a 1000×1000 source in an 870×1080 box, sX = 0.87 gives 870×870, which fits,
        // so sY is never used.
        int bWidth = (int) Math.floor(bitmap.getWidth() * sX);
        int bHeight = (int) Math.floor(bitmap.getHeight() * sX);

        if (bWidth > width || bHeight > height) {
            bWidth = (int) Math.floor(bitmap.getWidth() * sY);
            bHeight = (int) Math.floor(bitmap.getHeight() * sY);
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bWidth,
                bHeight, true);

        // ARGB_8888 keeps an alpha channel, so the uncovered margins stay transparent in the saved
        // PNG.
        Bitmap background = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(),
                paint);
        // Example: 870×870 in 870×1080 gives imageRatio 1 ≥ boxRatio ≈0.806, so left = 0 and top =
        // (1080 − 870) / 2 = 105.
        float left = 0, top = 0;
        float imageRatio = (float) bWidth / (float) bHeight;
        float boxRatio = (float) width / (float) height;

        // center the scaled bitmap along the axis that has free space
        if (imageRatio >= boxRatio) {
            left = 0;
        } else {
            left = (float) ((width - bWidth) / 2.0);
        }
        if (imageRatio < boxRatio) {
            top = 0;
        } else {
            top = (float) ((height - bHeight) / 2.0);
        }

        canvas.drawBitmap(scaledBitmap, left, top, null);

        return background;
    }


    /**
     * Non-cancelable two-button alert; the dialog can only close through one of the two listeners.
     */
    private void showAlertDialog(String title, String message, String okText,
                                 DialogInterface.OnClickListener okListener, String noText,
                                 DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivityContext());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(noText, noListener);
        builder.create().show();
    }


    /**
     * Shows or closes the shared progress dialog with the download message and download spinner.
     * Hiding sets the field to null even when no dialog existed, and any exception is only
     * printed.
     */
    private void showDownloadProgress(boolean show) {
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
                        TextView txtMsg = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                                getString(R.string.preparing_video_download_msg));
                        // Bold-italic covers characters 51 to 134 of the message resource; the
                        // text must be at least 134 characters long, or setSpan throws and the
                        // dialog is not shown.
                        spanTxt.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtMsg.setText(spanTxt);
                        ProgressBar progressBar = window
                                .findViewById(R.id.custom_progress);
                        progressBar
                                .setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                // Calling show twice while a dialog is open does nothing the second time.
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
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Same shared-dialog logic with the "preparing video" text and a circle spinner. It only
     * builds a new dialog when the field is null, so callers close the download dialog first.
     */
    private void showPreparingProgress(boolean show) {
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
                        TextView txtMsg = window.findViewById(R.id.txt_message);
                        txtMsg.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window
                                .findViewById(R.id.custom_progress);
                        progressBar
                                .setIndeterminateDrawable(new CircleProgressDrawable());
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
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Continue opens the player without a count update; Retry repeats updateVideoCount.
     */
    private void showUpdateFailedDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry),
                () -> openVideoViewActivity(), () -> retryUpdateVideoCount());
    }

    /**
     * Same shared-dialog logic with the "please wait" count text. Called from both onFailure and
     * onFinish, and a second close does nothing because the field is already null.
     */
    private void showUpdateCountProgress(boolean show) {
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
                        TextView txtMsg = window.findViewById(R.id.txt_message);
                        txtMsg.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window
                                .findViewById(R.id.custom_progress);
                        progressBar
                                .setIndeterminateDrawable(new CircleProgressDrawable());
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
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Posts the doctor id, a numeric id for the video language and the optional consent value. The
     * reply's statuscode picks the outcome: 8 signs the user out, 1 opens the player, and anything
     * else shows the retry dialog.
     */
    private void updateVideoCount() {

        FfmpegArgs af = new FfmpegArgs();
        RequestParams params = new RequestParams();
        // Case-insensitive lookup from language name to id, 98 down to 88; any other value,
        // including the empty default, sends 87.
        String lang_id = videoLanguage.equalsIgnoreCase("Marathi") ? String.valueOf(98) : videoLanguage.equalsIgnoreCase("Assamese") ? String.valueOf(97) : videoLanguage
                .equalsIgnoreCase("Telugu") ? String.valueOf(96) : videoLanguage
                .equalsIgnoreCase("Kannada") ? String.valueOf(95) : videoLanguage
                .equalsIgnoreCase("Malayalam") ? String.valueOf(94) : videoLanguage
                .equalsIgnoreCase("Tamil") ? String.valueOf(93) : videoLanguage
                .equalsIgnoreCase("Odia") ? String.valueOf(92) : videoLanguage
                .equalsIgnoreCase("Bengali") ? String.valueOf(91) : videoLanguage
                .equalsIgnoreCase("Punjabi") ? String.valueOf(90) : videoLanguage
                .equalsIgnoreCase("Gujarati") ? String.valueOf(89) : videoLanguage
                .equalsIgnoreCase("Hindi") ? String.valueOf(88) : String.valueOf(87);
        params.put(af.doctorIdKey(), doctorData.doctor_id);
        params.put(af.videoIdKey(), lang_id);

        // Consent is sent only when non-empty, so the server never receives an empty consent
        // field.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(af.consentKey(), doctorData.consent);
        }
        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());
        // Cancels any earlier request on the previous client so two replies cannot both start the
        // player or the logout.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // The arguments are the library's fix-no-response flag (off), the HTTP port 80 and the
        // HTTPS port 443.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String strResponse = null;
                try {
                    // The charset name comes from a string resource. An unknown name leaves
                    // strResponse null, which falls to the failure dialog.
                    strResponse = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (strResponse != null && strResponse.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + strResponse);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(strResponse, type);
                    // Statuscode 8 means the session is no longer valid here: any server message
                    // is shown as a toast and the user is sent to login.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), logoutData.msg);
                        }
                        logoutAndGoToLogin();
                    } else if (logoutData != null && logoutData.statuscode == 1) {
                        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                        intent.putExtra("isHome", true);
                        startActivity(intent);
                    } else {
                        showUpdateFailedDialog();
                    }
                } else {
                    showUpdateFailedDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {

                // Network or HTTP error: the progress dialog is closed before the retry dialog so
                // the two do not stack.
                AppLogger.log(logTag, "error:" + error.getMessage());
                showUpdateCountProgress(false);
                showUpdateFailedDialog();
            }

            // onStart and onFinish bracket each request, so the count dialog is open exactly while
            // the request runs.
            @Override
            public void onStart() {
                super.onStart();
                showUpdateCountProgress(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showUpdateCountProgress(false);
            }
        });
    }

    /**
     * Sizes the card at full screen width with an 870:1080 ratio, then places the profile image
     * and the text once the frame has real dimensions.
     */
    private void setupInitialLayout() {
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        final int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        final float designHeight =  1080.0f;
        final float designWidth = 870.0f;
        // Example: a 1080 px wide screen gives 1080 × 1080 / 870 = 1340 px tall (truncated),
        // keeping the 870:1080 design ratio.
        int resizeHeight = (int) ((deviceWidth * designHeight) / designWidth);


        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(deviceWidth, resizeHeight);
        initialView.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(deviceWidth, resizeHeight);
        initialViewFrame.setLayoutParams(layoutParams);


        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(deviceWidth, resizeHeight);
        initialImage.setLayoutParams(flp);


        // Positions depend on initialImage's laid-out size, which is zero until the first layout
        // pass, so the work waits for that pass.
        initialImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes this run once; later layout passes would
                // otherwise add another TextView each time.
                initialImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int height = initialImage.getHeight();
                int width = initialImage.getWidth();

                // Design coordinates are scaled to the real frame: on an 870×1080 frame the image
                // sits at (211, 201), and on a 1080×1340 frame at about (262, 249).
                foregroundImage.setX((width * 211) / designWidth);
                foregroundImage.setY((height * 201) / designHeight);

                // The profile image is a square, 451 design units wide, scaled by width only.
                int imageDimen = (int) ((width * 451) / designWidth);

                foregroundImage.setLayoutParams(new FrameLayout.LayoutParams(imageDimen,imageDimen));

                if (backgroundBitmap != null) {
                    foregroundImage.setImageBitmap(backgroundBitmap);
                }

                // The text box spans 40 to 830 across and 700 to 880 down in design units, scaled
                // the same way as the image.
                final float textLeft = ((width * 40) / designWidth);
                final float textWidth = ((width * 790) / designWidth);

                final float textTop = ((height * 700) / designHeight);
                final float textHeight = ((height * 180) / designHeight);

                doctorInfoText = new TextView(getActivityContext());
                doctorInfoText.setTextColor(Color.parseColor("#FFFFFF"));
                doctorInfoText.setTypeface(VideoJoinerUtils.getRalewayBlackTypeface(getActivityContext()));
                // Adds −2 sp between lines with multiplier 1, which pulls the two lines closer
                // together.
                doctorInfoText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2, Resources.getSystem().getDisplayMetrics()), 1);
                // The value is taken as sp, so large screens get proportionally larger text.
                doctorInfoText.setTextSize(screenHeight * textScale);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams((int) textWidth, (int) textHeight);
                doctorInfoText.setLayoutParams(textParams);
                doctorInfoText.setGravity(Gravity.CENTER);
                initialViewFrame.addView(doctorInfoText);

                // Position is set after addView; the params only give the size, with no margins.
                doctorInfoText.setX(textLeft);
                doctorInfoText.setY(textTop);


                String doctorName = "";
                String speciality = "";
                if (!TextUtils.isEmpty(doctorData.name)) {
                    // A leading "dr." in any case is removed and trimmed before formatting, so
                    // "Dr. ABC" and "ABC" give the same string and the prefix is not doubled.
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        String trimmedDrName = doctorData.name.substring(3).trim();
                        doctorName = String.format(getString(R.string.str_dr_name), trimmedDrName);
                    } else {
                        doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                }
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    speciality = doctorData.speciality;
                }
                // Name on the first line and speciality on the second; either can be empty, giving
                // an empty line.
                String text = String.format("%1$s\n%2$s", new Object[]{doctorName, speciality});
                AppLogger.log(logTag, "text-" + text);
                SpannableString spannableString = new SpannableString(text);
                // The name keeps full size and the speciality drops to 80%. With an empty
                // speciality, indexOf returns 0 and its spans cover zero characters.
                RelativeSizeSpan relativeSizeSpan1 = new RelativeSizeSpan(1f);
                RelativeSizeSpan relativeSizeSpan2 = new RelativeSizeSpan(0.8f);
                spannableString.setSpan(relativeSizeSpan1, text.indexOf(doctorName), text.indexOf(doctorName) + doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(relativeSizeSpan2, text.indexOf(speciality), text.indexOf(speciality) + speciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ForegroundColorSpan doctorNameColor = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                ForegroundColorSpan specialityColor = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
                spannableString.setSpan(doctorNameColor, text.indexOf(doctorName), text.indexOf(doctorName) + doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(specialityColor, text.indexOf(speciality), text.indexOf(speciality) + speciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // StyleSpan applies only the style flags of these typefaces, not their font
                // family; the family comes from the TextView's typeface.
                StyleSpan doctorNameSpan = new StyleSpan(VideoJoinerUtils.getRalewayBlackTypeface(getActivityContext()).getStyle());
                StyleSpan specialitySpan = new StyleSpan(VideoJoinerUtils.getRalewayRegularTypeface(getActivityContext()).getStyle());
                spannableString.setSpan(doctorNameSpan, text.indexOf(doctorName), text.indexOf(doctorName) + doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(specialitySpan, text.indexOf(speciality), text.indexOf(speciality) + speciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                doctorInfoText.setText(spannableString);
            }
        });


    }

    /**
     * Copies in 1 KB chunks until read returns −1. Neither stream is closed here; callers use
     * try-with-resources.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Runs the title-card FFmpeg command in the background; the result arrives in
     * onInitialVideoFfmpegResult.
     */
    @SuppressLint("DefaultLocale")
    private void executeInitialVideoCommand(String[] args) {

        // Log and statistics callbacks are registered on the global Config, so each command setup
        // replaces the previous ones.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log(
                "mobile-ffmpeg",
                String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()))
        );

        /* ASYNCHRONOUS EXECUTION
         *
         * Execute FFmpeg commands asynchronously by executing FFmpeg methods which has an ExecuteCallback parameter.
         */

        final long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) -> onInitialVideoFfmpegResult(executionId1, returnCode));

        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Runs the merge command in the background; the result arrives in onMergeFfmpegResult.
     */
    @SuppressLint("DefaultLocale")
    private void executeMergeCommand(String[] args) {

        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log(
                "mobile-ffmpeg",
                String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()))
        );

        /* ASYNCHRONOUS EXECUTION
         *
         * Execute FFmpeg commands asynchronously by executing FFmpeg methods which has an ExecuteCallback parameter.
         */

        final long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) -> onMergeFfmpegResult(executionId1, returnCode));

        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    // Writes a concat list file for ffmpeg; returns "/" when writing fails
    private String writeConcatListFile(String[] filesToConcat) {
        // Creates a list in the default temp directory with one "file '...'" line per input, in
        // the given order, as the FFmpeg concat list format expects.
        Writer fw = null;
        File listFile;
        try {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            fw = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(listFile)));
            for (String filename : filesToConcat) {
                // A single quote inside a path is written as '\'' so the quoted entry stays valid:
                // /a/b's.mp4 becomes file '/a/b'\''s.mp4'.
                fw.write("file '" + filename.replace("'", "'\\''") + "'\n");
                AppLogger.log(logTag, "Writing to list file: file '"
                        + filename + "'");
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            // The return in catch still runs finally, so the writer is closed before "/" is
            // returned.
            return "/";
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.log(logTag,
                "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }


    /**
     * Copies the bundled audio asset into the doctor's private folder and returns that file. Any
     * old copy is deleted first, so each call writes a fresh copy.
     */
    private File getAudioFile() {

        String audioFilePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);

        File audio = new File(audioFilePath, "WBD_Audio.mp3");
        boolean flg = false;
        if (!Objects.requireNonNull(audio.getParentFile()).exists()) {
            flg = audio.getParentFile().mkdirs();
        }
        if(audio.exists()){
            flg = audio.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + flg);
        if (!audio.exists()) {
            // A failure to open or copy the asset is rethrown unchecked, so it reaches the caller
            // and is not just logged.
            try (InputStream in = getAssets().open("WBD_Audio.mp3");
                 OutputStream out = new FileOutputStream(audio)) {
                copyStream(in, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return audio;
    }

    /**
     * Renders initialView to an 870×1080 PNG, then starts FFmpeg to turn that still and the audio
     * track into initialVideoFile. Older card image and video files are deleted first, so a failed
     * run cannot leave stale output to be merged.
     */
    private void generateInitialVideo() {

        boolean flg = false;


        String imageFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);

        // The image and the video share the per-doctor private folder, named from name plus doctor
        // id.
        initialImageFile = new File(imageFolderPath, "" + "InitialImage" + "." + "png");
        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            flg = initialImageFile.getParentFile().mkdirs();
        }

        if (initialImageFile.exists()) {
            flg = initialImageFile.delete();
        }

        String videoFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);

        initialVideoFile = new File(videoFolderPath, "" + "InitialVideo" + "." + "mp4");


        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            flg = initialVideoFile.getParentFile().mkdirs();
        }

        if (initialVideoFile.exists()) {
            flg = initialVideoFile.delete();
        }

        AppLogger.log(logTag, "mkdirs:" + flg);

        // The view is drawn as it is currently laid out. If it was never measured, it is measured
        // and laid out at the origin first, because a zero height would make createBitmap throw.
        if (initialView != null) {
            if (initialView.getMeasuredHeight() <= 0) {
                initialView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialView.getMeasuredWidth(), initialView.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(0, 0, initialView.getMeasuredWidth(), initialView.getMeasuredHeight());
                initialView.draw(c);
            } else {
                initialBitmap = Bitmap.createBitmap(initialView.getMeasuredWidth(), initialView.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(initialView.getLeft(), initialView.getTop(), initialView.getRight(), initialView.getBottom());
                initialView.draw(c);
            }
        }

        // The PNG is always 870×1080 whatever the screen size, the same as the "-s" size given to
        // FFmpeg below.
        final float designHeight = 1080.0f;
        final float designWidth = 870.0f;
        int resizeHeight = (int) designHeight;
        int resizeWidth = (int) designWidth;

        // With positive target sizes this returns a new bitmap, so the snapshot can be recycled
        // after saving without harming the scaled copy.
        Bitmap scaledBitmap = scaleBitmapToFit(initialBitmap,resizeWidth,resizeHeight);
        saveBitmapToFile(scaledBitmap, initialImageFile);
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs ffmpegArgs  = new FfmpegArgs();
        // Two inputs: the card PNG first and the audio second; getAudioFile runs here, while the
        // array is built.
        String cmd[] = new String[]{"-y", ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), "-i", initialImageFile.getAbsolutePath(), "-i", getAudioFile().getAbsolutePath(), ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), ffmpegArgs.getInitialOption3(), ffmpegArgs.getInitialOption4(), ffmpegArgs.getInitialOption5()
                , ffmpegArgs.getInitialOption6(), ffmpegArgs.getInitialOption7(), ffmpegArgs.getInitialOption8(), ffmpegArgs.getInitialOption9(), ffmpegArgs.getInitialOption10(), ffmpegArgs.getInitialOption11(), ffmpegArgs.getInitialOption12(), ffmpegArgs.getInitialOption13(), ffmpegArgs.getInitialOption14(), ffmpegArgs.getInitialOption15(), ffmpegArgs.getInitialOption16(), ffmpegArgs.getInitialOption17() , ffmpegArgs.getInitialOption18(), "-s", "870x1080", initialVideoFile.getAbsolutePath()};
        this.ffmpegArgs = cmd;

        executeInitialVideoCommand(cmd);
    }

    /**
     * Finds the language clip and then starts the card encode. It checks the private DownloadS
     * folder first, then the app assets, and downloads only as a last resort; asset copies and
     * downloads land in the same file, so later runs find it locally.
     */
    public void prepareMiddleVideo() {

        // Example: an empty prefix preference and language "Hindi" give "Convert_WBD_Hindi.mp4";
        // the same name is used for the asset lookup and the download URL.
        String wbVideo = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "") + "Convert_" + "WBD_" + videoLanguage + "." + "mp4";

        String downloadFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");

        middleVideoFile = new File(downloadFolderPath, wbVideo);
        boolean flg = false;
        if (!Objects.requireNonNull(middleVideoFile.getParentFile()).exists()) {
            flg = middleVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + flg);
        }

        // An existing file is trusted as complete. The copy and download failure paths delete
        // partial files so they are not reused.
        if (!middleVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetFile(wbVideo));
            if (isAssetFile(wbVideo)) {
                try (InputStream in = getAssets().open(wbVideo);
                     OutputStream out = new FileOutputStream(middleVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removes the partly copied file, so the next attempt copies again instead of
                    // reusing it.
                    middleVideoFile.delete();
                    showDownloadProgress(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                // Switches dialogs in this order, because the preparing dialog is only built once
                // the shared field is null again.
                showDownloadProgress(false);
                showPreparingProgress(true);
                generateInitialVideo();
            } else {
                // The download callbacks handle the dialogs and start generateInitialVideo on
                // success.
                downloadMiddleVideo(ApiUrls.getVideoBaseUrl() + wbVideo, middleVideoFile);
            }
        } else {
            showDownloadProgress(false);
            showPreparingProgress(true);
            generateInitialVideo();
        }
    }

    /**
     * Encodes the bitmap as PNG in memory, then writes the bytes to the file. Any failure is
     * printed and recycles the bitmap, so callers must not use it afterwards.
     */
    public void saveBitmapToFile(Bitmap bitmap, File file) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            if (!file.exists()) {
                boolean firstFileDeleteResult = file.delete();
                AppLogger.log(logTag, "delete::" + firstFileDeleteResult);
            }
            // createNewFile returns false for an existing file; FileOutputStream truncates the
            // file anyway before writing.
            boolean secondFileNewFile = file.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bos.toByteArray());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }


    /**
     * Streams the clip to mediaFile. Success only counts with status 200 and an existing file; on
     * every failure path the file is deleted and an alert is shown.
     */
    public void downloadMiddleVideo(String file_url, File mediaFile) {

        AppLogger.log(logTag, "file_url:" + file_url);
        // Offline, it returns at once and closes the download dialog, so the user can try again.
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            showDownloadProgress(false);
            return;
        }

        // Stops any request still running on the old client before this download starts.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        // FileAsyncHttpResponseHandler writes the response body into mediaFile, so a finished
        // download is already in the final location.
        httpClient.get(getActivityContext(), file_url, new FileAsyncHttpResponseHandler(mediaFile) {

            @Override
            public void onCancel() {
                // Reached for example when onDestroy cancels the request; the partial file is
                // deleted so it is not taken as a complete clip next time.
                mediaFile.delete();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                showDownloadProgress(false);
                if (mediaFile.exists()) {
                    boolean flg = mediaFile.delete();
                    AppLogger.log(logTag, "delete " + flg);
                }
                showAlertDialog(
                        getString(R.string.download_alert),
                        getString(R.string.download_error_msg),
                        getString(R.string.btn_ok),
                        (dialog, which) -> dialog.dismiss(),
                        getString(R.string.btn_cancel),
                        (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] header, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Any 2xx code other than 200 takes the same failure path as an error.
                if (statusCode == 200) {
                    if (file.exists()) {
                        showDownloadProgress(false);
                        showPreparingProgress(true);
                        generateInitialVideo();
                    } else {
                        // Download dialog closed before the alert, because the alert does not use
                        // the shared dialog.
                        showDownloadProgress(false);
                        if (mediaFile.exists()) {
                            boolean flg = mediaFile.delete();
                            AppLogger.log(logTag, "delete " + flg);
                        }
                        showAlertDialog(
                                getString(R.string.download_alert),
                                getString(R.string.download_error_msg),
                                getString(R.string.btn_ok),
                                (dialog, which) -> dialog.dismiss(),
                                getString(R.string.btn_cancel),
                                (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    // Non-200 success responses are treated as failures, and the written file is
                    // deleted.
                    showDownloadProgress(false);
                    if (mediaFile.exists()) {
                        boolean flg = mediaFile.delete();
                        AppLogger.log(logTag, "delete " + flg);
                    }
                    showAlertDialog(
                            getString(R.string.download_alert),
                            getString(R.string.download_error_msg),
                            getString(R.string.btn_ok),
                            (dialog, which) -> dialog.dismiss(),
                            getString(R.string.btn_cancel),
                            (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Checks only the top level of the assets folder; files in asset subfolders are never found. A
     * listing error returns false.
     */
    public boolean isAssetFile(String fileName) {
        try {
            String[] filesArray = getResources().getAssets().list("");
            List<String> files = Arrays.asList(Objects.requireNonNull(filesArray));
            if (files.contains(fileName)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns this activity; every helper call here uses it as the Context.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }
}
