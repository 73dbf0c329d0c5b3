/*
 * Builds a personalised video for one doctor and then records it with a server. The screen shows a
 * framed preview of the doctor's profile picture, name and speciality. When the user asks to
 * create the video, a language-specific clip is taken from a local cache, the app assets or a
 * download. The preview is then rendered to a 1080x1350 PNG, FFmpeg turns that PNG plus a bundled
 * audio track into an opening clip, and a second FFmpeg run appends the language clip to it. Both
 * FFmpeg runs are asynchronous and chained through their result callbacks, so each step starts
 * only after the previous one succeeds. One progress dialog field is shared by every indicator,
 * one HTTP client field by the download and the count update, and the server's reply decides
 * whether the player opens, the user is logged out, or a continue/retry prompt appears.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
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
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PFHFrameActivity extends AppCompatActivity {

    /**
     * Log tag taken from the runtime class name, so a subclass logs under its own name.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Doctor whose details fill the preview and whose name and id form the private and storage
     * folder names; onCreate finishes the screen when it is missing or has an empty name, so later
     * methods rely on both being present.
     */
    private DoctorData doctorData;
    private LinearLayout initialView;

    /**
     * Language clip; its existence on disk is the cache test in prepareVideo, which is why failed
     * copies and downloads delete it.
     */
    private File convertedVideo;
    /**
     * Rendered preview PNG; deleted and recreated on each build, and passed to removeFromDownloads
     * after a successful merge when the network is available.
     */
    private File initialImage;
    /**
     * Final merged output whose path the player screen receives; startMerge sets it before the
     * continue and success paths read it.
     */
    private File mergedVideo;
    /**
     * Opening clip FFmpeg builds from the PNG and the audio; it becomes the first entry of the
     * concat list.
     */
    private File initialVideo;

    /**
     * Off-screen snapshot of initialView; recycled and cleared once the PNG is written.
     */
    private Bitmap initialBitmap;
    /**
     * Client shared by the download and the count update; each new request cancels what the
     * previous client still had running for this activity, then replaces it.
     */
    private AsyncHttpClient httpClient;

    /**
     * One dialog shared by the download, preparing and update-count indicators; the show method
     * that finds it null builds it with its own message, while a show call that finds it already
     * built only makes it visible and keeps the earlier message.
     */
    private Dialog progressDialog;
    private ImageView foregroundView;
    private ImageView frameView;
    private TextView doctorNameView;
    /**
     * Language name from the intent, defaulting to English; it selects the clip file name and the
     * video id sent to the server.
     */
    private String videoLanguage = "English";
    /**
     * Most recent FFmpeg argument array; buildInitialVideo and startMerge each overwrite it before
     * starting their command.
     */
    private String[] ffmpegArgs = null;
    /**
     * Both clickable views share this listener, which routes by view id.
     */
    View.OnClickListener clickListener = view -> onViewClick(view);

    /**
     * Validates the doctor passed in the intent before touching any view: without a doctorData
     * extra, or with an empty name, the activity finishes at once, since later steps build folder
     * names and the name label from it. layoutFrame is called last because its listener uses the
     * views found here.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pfh_frame);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        if (getIntent() != null) {
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
                AppLogger.log(tag, "doctorData-" + new Gson().toJson(doctorData));
            }
        }

        if (doctorData == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        // The language extra is optional; a missing one keeps English.
        if (getIntent() != null) {
            if (getIntent().hasExtra("video_language")) {
                videoLanguage = getIntent().getStringExtra("video_language");
            }
        }

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(clickListener);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.title_page_preview));

        Button btnCreateVideo = findViewById(R.id.btn_create_video);
        btnCreateVideo.setOnClickListener(clickListener);

        foregroundView = findViewById(R.id.img_main_fg);
        frameView = findViewById(R.id.img_frm);
        initialView = findViewById(R.id.view_initial);
        doctorNameView = findViewById(R.id.tv_doctor_name);
        frameView.setImageResource(R.drawable.pfh_frame_english);

        // Any exception, including the cast of the application context, is caught so the screen
        // still opens without a profile picture.
        try {
            Globals globals = (Globals) getActivityContext().getApplicationContext();
            Bitmap newBitMap = globals.getProfileBitmap();
            foregroundView.setImageBitmap(newBitMap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        layoutFrame();
    }

    /**
     * Downloads file_url into desFile and, on an HTTP 200 with the file present, continues with
     * buildInitialVideo under the preparing indicator. Without network it shows a toast and hides
     * the download indicator without making a request. Every failure path hides the indicator and
     * shows the same alert, whose two buttons both just dismiss it.
     */
    public void downloadVideo(String file_url, File desFile) {
        AppLogger.log(tag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            setDownloadProgressVisible(false);
            return;
        }

        // Cancels, with interruption allowed, any request still running on the previous client for
        // this activity, so an older request cannot drive the dialog callbacks.
        if (this.httpClient != null) {
            this.httpClient.cancelRequests(getActivityContext(), true);
        }
        this.httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), this.httpClient);
        this.httpClient.get(file_url, new FileAsyncHttpResponseHandler(desFile) {
            /**
             * When the operation fails in some way
             *
             * @param statusCode              the status code of the response
             * @param headers                 the headers of the HTTP response
             * @param throwable               the underlying cause of the failure
             * @param file response (if successful)
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(tag, "FAILURE " + statusCode);
                // The partial file is removed so prepareVideo will not take it for a cached clip
                // next time.
                desFile.delete();
                throwable.printStackTrace();
                setDownloadProgressVisible(false);
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            /**
             * When a request succeeds with a response
             *
             * @param statusCode the status code of the response
             * @param headers    the headers of the HTTP response
             * @param file       the file response
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(tag, "SUCCESS " + statusCode);
                // Only 200 counts as success; any other status reported here falls through to the
                // error alert.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (file.exists()) {
                        // The download indicator is closed first so setPreparingVisible finds the
                        // shared dialog null and builds a new one with the preparing message.
                        setDownloadProgressVisible(false);
                        setPreparingVisible(true);
                        buildInitialVideo();
                    } else {
                        setDownloadProgressVisible(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    setDownloadProgressVisible(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Checks only the root of the assets folder, comparing exact file names, so names inside
     * subfolders never match. An IOException while listing yields false.
     */
    public boolean isAssetPresent(String fileName) {
        boolean isAssetPresent = false;
        AssetManager assetManager = getResources().getAssets();
        try {
            String[] assetList = assetManager.list("");
            String[] assets = Objects.requireNonNull(assetList);
            List<String> assetNames = Arrays.asList(assets);
            isAssetPresent = assetNames.contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isAssetPresent;
    }

    /**
     * Resolves the language clip in three tiers: a copy already in the private DownloadS folder is
     * used as is, otherwise a root asset of the same name is copied there, otherwise it is
     * downloaded there. Each successful tier swaps the download indicator for the preparing one
     * and calls buildInitialVideo; the download tier does so from its callback.
     */
    public void prepareVideo() {
        String downloadPrefix = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "");
        // For prefix P and language Hindi the name is PConvert_PFAH_Hindi.mp4; the same name is
        // used for the cached file, the asset lookup and the end of the download URL.
        String assetName = downloadPrefix + "Convert_PFAH_" + videoLanguage + ".mp4";

        String filePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        convertedVideo = new File(filePath, assetName);
        if (!Objects.requireNonNull(convertedVideo.getParentFile()).exists()) {
            boolean mkdirs = convertedVideo.getParentFile().mkdirs();
            AppLogger.log(tag, "mkdirs:" + mkdirs);
        }

        // Existence alone marks the cache as valid; the error paths delete incomplete files to
        // keep that true.
        if (convertedVideo.exists()) {
            setDownloadProgressVisible(false);
            setPreparingVisible(true);
            buildInitialVideo();
        } else {
            AppLogger.log(tag, "midlleVideoFile exists:" + isAssetPresent(assetName));
            if (isAssetPresent(assetName)) {
                // try-with-resources closes both streams even when the copy fails.
                try (InputStream is = getAssets().open(assetName);
                     FileOutputStream fo = new FileOutputStream(convertedVideo)) {
                    copyStream(is, fo);
                } catch (Exception e) {
                    e.printStackTrace();
                    // An incomplete copy is deleted so it is not reused as a cached clip.
                    convertedVideo.delete();
                    setDownloadProgressVisible(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                setDownloadProgressVisible(false);
                setPreparingVisible(true);
                buildInitialVideo();
                return;
            }
            // Download URL is the configured video base plus the same file name.
            downloadVideo(ApiUrls.getVideoBaseUrl() + assetName, convertedVideo);
        }
    }

    /**
     * Back behaves like the system back action; create shows the download indicator before
     * prepareVideo, which hides it either directly or from the download callbacks.
     */
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_create_video:
                setDownloadProgressVisible(true);
                prepareVideo();
                break;
        }
    }

    /**
     * Routes FFmpeg log lines and frame/time statistics to the app logger, then starts the command
     * asynchronously; the returned id is only logged and the outcome arrives in
     * onInitialVideoResult. The callbacks are set through static Config methods, so this replaces
     * any registered earlier.
     */
    @SuppressLint("DefaultLocale")
    private void runInitialVideoCommand(String[] ffmpegArgs) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(ffmpegArgs, (executionId1, returnCode) -> onInitialVideoResult(executionId1, returnCode));
        AppLogger.log(tag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Success continues the chain with startMerge; cancel or any other return code only closes the
     * preparing indicator, with no message to the user.
     */
    private void onInitialVideoResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(tag, "Initial Video Path:" + initialVideo.getAbsolutePath());
            startMerge();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingVisible(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingVisible(false);
        }
    }

    /**
     * Same logging setup as runInitialVideoCommand; the outcome goes to onMergeVideoResult.
     */
    @SuppressLint("DefaultLocale")
    private void runMergeCommand(String[] ffmpegArgs) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(ffmpegArgs, (executionId1, returnCode) -> onMergeVideoResult(executionId1, returnCode));
        AppLogger.log(tag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * On success the preparing indicator is closed before the count update opens its own. With
     * network, the intermediate PNG and opening clip are passed to removeFromDownloads and the
     * count is posted; without network the continue/retry prompt appears straight away. Cancel and
     * failure just close the indicator.
     */
    private void onMergeVideoResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            setPreparingVisible(false);
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideo != null && initialVideo.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideo.getAbsoluteFile());
                }

                if (initialImage != null && initialImage.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImage.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                showUpdateFailure();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingVisible(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingVisible(false);
        }
    }

    /**
     * Logs a select-content analytics event outside debug builds, then opens the player on the
     * merged file although the count was not recorded. Analytics errors are caught so they do not
     * stop the navigation.
     */
    private void onContinueClicked() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                // The item name joins a fixed label with the button text, and the content-type
                // slot carries the user id.
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "HealthyEatingAndBloodPressure" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideo.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Logs the same analytics event with the retry label and posts the count again; a new failure
     * brings the prompt back through updateVideoCount's handlers.
     */
    private void onRetryClicked() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "HealthyEatingAndBloodPressure" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.log(tag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Scales bitmap to fit inside pixelW by pixelH keeping its aspect ratio, then centres it on a
     * canvas of exactly that size. Width-based scaling is tried first and replaced by height-based
     * scaling when it overflows. For 540x900 into 1080x1350: width scale 2 gives 1080x1800, too
     * tall, so height scale 1.5 gives 810x1350; ratio 0.6 is below 0.8, so dx is 135 and dy 0.
     * Non-positive targets or a null bitmap return the input unchanged.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int pixelW, int pixelH) {
        if (pixelH <= 0 || pixelW <= 0 || bitmap == null) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) pixelW) / width;
        float scaleHeight = ((float) pixelH) / height;

        // For 1000x500 the width scale 1.08 gives 1080x540, which fits; its ratio 2 is not below
        // 0.8, so it is centred vertically with dy 405.
        int newWidth = (int) Math.floor(width * scaleWidth);
        // Height is scaled by the width factor too, so both sides keep the original ratio.
        int newHeight = (int) Math.floor(height * scaleWidth);
        if (newWidth > pixelW || newHeight > pixelH) {
            newWidth = (int) Math.floor(width * scaleHeight);
            newHeight = (int) Math.floor(height * scaleHeight);
        }

        Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        Bitmap result = Bitmap.createBitmap(pixelW, pixelH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        // Filled with transparent so the bars around the picture stay clear.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        float newBmpRatio = ((float) newWidth) / newHeight;
        float defaultBmpRatio = ((float) pixelW) / pixelH;
        // A picture narrower than the target ratio is centred horizontally, otherwise vertically;
        // dividing by 2f keeps half-pixel offsets.
        float dx = newBmpRatio < defaultBmpRatio ? (pixelW - newWidth) / 2f : 0;
        float dy = newBmpRatio < defaultBmpRatio ? 0 : (pixelH - newHeight) / 2f;
        canvas.drawBitmap(newbmp, dx, dy, null);
        return result;
    }

    /**
     * Concatenates the opening clip and the language clip, in that order, into a new timestamped
     * MP4 under the doctor's storage folder and starts the merge command. Any exception while
     * preparing, or a null language clip, closes the preparing indicator and ends the chain there.
     */
    private void startMerge() {
        if (convertedVideo != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // The name has one-second resolution, so a second merge within the same second
                // targets the same file, which the -y flag lets FFmpeg overwrite.
                String videoName = "Merge_" + formatter.format(new Date());
                String filePath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideo = new File(filePath, videoName + ".mp4");

                // mkdirs runs only when the parent folder is missing; the flag is only logged and
                // is overwritten by the createNewFile result below.
                boolean isDirectoryCreated = !Objects.requireNonNull(mergedVideo.getParentFile()).exists() && mergedVideo.getParentFile().mkdirs();

                try {
                    // An empty file is created ahead of FFmpeg; -y makes FFmpeg overwrite it
                    // without asking.
                    isDirectoryCreated = mergedVideo.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(tag, "mkdirs:" + isDirectoryCreated);
                AppLogger.log(tag, "Selected Video Path:" + convertedVideo.getAbsolutePath());

                // The list names the opening clip first, so it plays before the language clip.
                String fileName = writeConcatList(new String[]{initialVideo.getAbsolutePath(), convertedVideo.getAbsolutePath()});
                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                // The list file follows -i at index 6 and the merged output path is the last
                // argument; the options around them come from FfmpegArgs.
                this.ffmpegArgs = new String[]{"-y", //0
                        ffmpegArgs.getMergeOption1(),//1
                        ffmpegArgs.getMergeOption2(),//2
                        ffmpegArgs.getMergeOption3(),//3
                        ffmpegArgs.getMergeOption4(),//4
                        "-i",//5
                        fileName,//6
                        ffmpegArgs.getMergeOption5(),//7
                        ffmpegArgs.getMergeOption6(),//8
                        mergedVideo.getAbsolutePath()};//9

                runMergeCommand(this.ffmpegArgs);
            } catch (Exception e) {
                e.printStackTrace();
                setPreparingVisible(false);
            }
        } else {
            setPreparingVisible(false);
        }
    }

    /**
     * Not cancelable, so back or an outside tap cannot close it; one of its two buttons must be
     * pressed.
     */
    private void showAlertDialog(final String title, final String msg, final String posText, DialogInterface.OnClickListener posListener, final String negText, DialogInterface.OnClickListener negListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivityContext());
        alertBuilder.setTitle(title);
        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton(posText, posListener);
        alertBuilder.setNegativeButton(negText, negListener);
        alertBuilder.create().show();
    }

    /**
     * Shows the shared dialog with the download message and download spinner, or closes it. On
     * hide the field is set to null even when no dialog existed, so the next show builds a new
     * dialog. Exceptions are printed and otherwise ignored.
     */
    private void setDownloadProgressVisible(boolean isVisible) {
        try {
            if (isVisible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView messageText = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder mySpannableStringBuilder = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // Bold-italic covers a fixed character range of the message, so the string
                        // resource must be at least 134 characters long, otherwise setSpan throws
                        // and the catch below absorbs it.
                        mySpannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        messageText.setText(mySpannableStringBuilder);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        DownloadProgressDrawable drawable = new DownloadProgressDrawable();
                        progressBar.setIndeterminateDrawable(drawable);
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
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Same shared-dialog logic with the preparing message and a circle spinner; on hide the field
     * is cleared only when a dialog existed. Callers close the previous indicator first, so this
     * builds a fresh dialog with the preparing text.
     */
    private void setPreparingVisible(boolean isVisible) {
        try {
            if (isVisible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView messageText = window.findViewById(R.id.txt_message);
                        messageText.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        CircleProgressDrawable drawable = new CircleProgressDrawable();
                        progressBar.setIndeterminateDrawable(drawable);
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
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Writes an FFmpeg concat list to a new file in the default temporary directory, one file line
     * per input in the given order, and returns its absolute path. Each single quote is written as
     * quote, backslash, quote, quote, which closes the quoted string, adds an escaped quote and
     * reopens it, so a'b becomes file 'a'\''b'. On an IOException it returns "/" instead of a list
     * path.
     */
    private String writeConcatList(String[] filesToConcat) {
        File textFile = null;
        Writer textWriter = null;
        try {
            textFile = File.createTempFile("ffmpeg-list", ".txt");
            textWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(textFile)));
            for (String file : filesToConcat) {
                String line = "file '" + file.replace("'", "'\\''") + "'\n";
                textWriter.write(line);
                AppLogger.log(tag, "Writing to list file: file '" + file + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "/";
        } finally {
            if (textWriter != null) {
                try {
                    textWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.log(tag, "Wrote list file to " + textFile.getAbsolutePath());
        return textFile.getAbsolutePath();
    }

    /**
     * Copies until end of stream in 1 KB chunks, writing only the bytes actually read; neither
     * stream is closed here, as the callers own them.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * Copies the bundled PFAH_Audio.mp3 asset into the doctor's private folder, deleting an
     * earlier copy first so each build gets a fresh file. A copy failure is rethrown as an
     * unchecked RuntimeException, which buildInitialVideo does not catch.
     */
    private File extractAudioFile() {
        String fileName = "PFAH_Audio.mp3";
        String filePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File audioFile = new File(filePath, fileName);

        boolean isDirectoryCreated = !Objects.requireNonNull(audioFile.getParentFile()).exists() && audioFile.getParentFile().mkdirs();
        if (audioFile.exists()) {
            isDirectoryCreated = audioFile.delete();
        }
        AppLogger.log(tag, "mkdirs:" + isDirectoryCreated);

        // True after a successful delete; if the delete failed, the old copy is returned as is.
        if (!audioFile.exists()) {
            try (InputStream is = getAssets().open(fileName);
                 FileOutputStream fo = new FileOutputStream(audioFile)) {
                copyStream(is, fo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return audioFile;
    }

    /**
     * Renders the preview layout into a 1080x1350 PNG and starts the FFmpeg command that turns the
     * PNG and the bundled audio into the opening clip. Old PNG and clip files are deleted first so
     * outputs of a previous run are not reused. It runs after prepareVideo has set convertedVideo,
     * which the following startMerge needs.
     */
    private void buildInitialVideo() {
        String fileName = "InitialImage" + ".png";
        String filePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImage = new File(filePath, fileName);

        boolean isDirectoryCreated = !Objects.requireNonNull(initialImage.getParentFile()).exists() && initialImage.getParentFile().mkdirs();

        if (initialImage.exists()) {
            isDirectoryCreated = initialImage.delete();
        }

        fileName = "InitialVideo" + ".mp4";
        filePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideo = new File(filePath, fileName);

        // mkdirs runs only if the folder is still missing; otherwise the earlier flag value is
        // kept for the log.
        isDirectoryCreated = !Objects.requireNonNull(initialVideo.getParentFile()).exists() ? initialVideo.getParentFile().mkdirs() : isDirectoryCreated;

        if (initialVideo.exists()) {
            isDirectoryCreated = initialVideo.delete();
        }

        AppLogger.log(tag, "mkdirs:" + isDirectoryCreated);

        final View view = initialView;
        if (view != null) {
            // A view not yet measured is measured and laid out at the origin so it can be drawn
            // into the bitmap; a measured view is redrawn at its current bounds.
            if (view.getMeasuredHeight() <= 0) {
                view.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                view.draw(canvas);
            }
        }

        // 1080x1350 matches the -s size given to FFmpeg below and the aspect ratio used by
        // layoutFrame.
        Bitmap resultbitmap = fitBitmap(initialBitmap, 1080, 1350);

        saveBitmapAsPng(resultbitmap, initialImage);

        // Freed once the fitted copy is on disk.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        String audioFile = extractAudioFile().getAbsolutePath();
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        // The PNG is the first input at index 4 and the audio the second at index 6; the output
        // size is fixed at 1080x1350 and the opening clip path comes last.
        this.ffmpegArgs = new String[]{"-y", // 0
                ffmpegArgs.getInitialOption1(), // 1
                ffmpegArgs.getInitialOption2(), // 2
                "-i", //3
                initialImage.getAbsolutePath(),// 4
                "-i", // 5
                audioFile, // 6
                ffmpegArgs.getInitialOption1(), // 7
                ffmpegArgs.getInitialOption2(), // 8
                ffmpegArgs.getInitialOption3(), // 9
                ffmpegArgs.getInitialOption4(), // 10
                ffmpegArgs.getInitialOption5(), // 11
                ffmpegArgs.getInitialOption6(), // 12
                ffmpegArgs.getInitialOption7(), // 13
                ffmpegArgs.getInitialOption8(), // 14
                ffmpegArgs.getInitialOption9(), // 15
                ffmpegArgs.getInitialOption10(), // 16
                ffmpegArgs.getInitialOption11(), // 17
                ffmpegArgs.getInitialOption12(), // 18
                ffmpegArgs.getInitialOption13(), // 19
                ffmpegArgs.getInitialOption14(), // 20
                ffmpegArgs.getInitialOption15(), // 21
                ffmpegArgs.getInitialOption16(), // 22
                ffmpegArgs.getInitialOption17(), // 23
                ffmpegArgs.getInitialOption18(), // 24
                "-s", // 25
                "1080x1350", // 26
                initialVideo.getAbsolutePath()};
        runInitialVideoCommand(this.ffmpegArgs);
    }

    /**
     * Encodes the bitmap to PNG in memory, then writes all the bytes to image in one write. PNG is
     * lossless, so the quality value 100 has no effect. On any exception a non-null bitmap is
     * recycled, so the caller must not draw it afterwards.
     */
    public void saveBitmapAsPng(Bitmap finalBitmap, File image) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            if (!image.exists()) {
                boolean delete = image.delete();
                AppLogger.log(tag, "delete::" + delete);
            }
            // createNewFile returns false when the file already exists; the stream below truncates
            // and overwrites it either way.
            boolean secondFileNewFile = image.createNewFile();
            AppLogger.log(tag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream mFileOutputStream = new FileOutputStream(image)) {
                mFileOutputStream.write(bytes.toByteArray());
                mFileOutputStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (finalBitmap != null) {
                finalBitmap.recycle();
            }
        }
    }

    /**
     * Posts the doctor id, a language-specific video id and, when present, the consent value to
     * the update-count endpoint, then acts on the status code in the reply. Languages match
     * ignoring case; English and any unlisted language keep the default id 37, while for example
     * Tamil sends 43. The dialog opens in onStart and closes in onFinish and onFailure; the null
     * check in setUpdateProgressVisible makes the second close harmless.
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String videoId = "37";
        if (videoLanguage.equalsIgnoreCase("Hindi")) {
            videoId = "38";
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            videoId = "39";
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            videoId = "40";
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            videoId = "41";
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            videoId = "42";
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            videoId = "43";
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            videoId = "44";
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            videoId = "45";
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            videoId = "46";
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            videoId = "47";
        } else if (videoLanguage.equalsIgnoreCase("Marathi")) {
            videoId = "48";
        }

        // Parameter names come from FfmpegArgs rather than literals.
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), videoId);

        // Consent is left out entirely when null or empty instead of being sent blank.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(tag, "updateVideoCount url:" + url);
        AppLogger.log(tag, "updateVideoCount params:" + params.toString());

        if (this.httpClient != null) {
            this.httpClient.cancelRequests(getActivityContext(), true);
        }
        this.httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), this.httpClient);
        this.httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            /**
             * Fired when request starts
             */
            @Override
            public void onStart() {
                super.onStart();
                setUpdateProgressVisible(true);
            }


            /**
             * Fired when request is completed
             */
            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateProgressVisible(false);
            }

            /**
             * Fired when a request returns successfully, override to handle in your own code
             *
             * @param statusCode   the status code of the response
             * @param headers      return headers, if any
             * @param responseBody the body of the HTTP response from the server
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                try {
                    // The charset name comes from a string resource; an unsupported name leaves
                    // response null, which leads to the failure prompt.
                    response = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (response != null && response.length() > 0) {
                    AppLogger.log(tag, "updateVideoCount response:" + response);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(response, type);
                    // Status 8 shows the server message, if any, and logs out; status 1 opens the
                    // player on the merged video; any other status, an unparsable reply or an
                    // empty body shows the continue/retry prompt.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), logoutData.msg);
                        }
                        PFHFrameActivity.this.logout();
                    } else if (logoutData != null && logoutData.statuscode == 1) {
                        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("videoPath", mergedVideo.getAbsolutePath());
                        intent.putExtra("isHome", true);
                        startActivity(intent);
                    } else {
                        showUpdateFailure();
                    }
                } else {
                    showUpdateFailure();
                }
            }

            /**
             * Fired when a request fails and needs to be handled, override to handle in your own code
             *
             * @param statusCode   the status code of the response
             * @param headers      return headers, if any
             * @param responseBody the response body, if any
             * @param error        the underlying cause of the failure
             */
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(tag, "error:" + error.getMessage());
                setUpdateProgressVisible(false);
                showUpdateFailure();
            }
        });
    }

    /**
     * Two-button prompt: continue opens the merged video without a recorded count, retry posts the
     * count again.
     */
    private void showUpdateFailure() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> onContinueClicked(), () -> onRetryClicked());
    }

    /**
     * Same shared-dialog pattern with the update-count message; the new text appears only because
     * onMergeVideoResult closes the preparing indicator before the request starts.
     */
    private void setUpdateProgressVisible(boolean isVisible) {
        try {
            if (isVisible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView messageText = window.findViewById(R.id.txt_message);
                        messageText.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        CircleProgressDrawable drawable = new CircleProgressDrawable();
                        progressBar.setIndeterminateDrawable(drawable);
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
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Sizes the frame to the full width at a 1080:1350 aspect ratio, then, after layout, places
     * the profile picture and the name label at positions scaled from a 1080x1350 reference. On a
     * 720-pixel-wide display the frame is 900 high, the picture sits at x 171.3 and y 274.7 with a
     * side of 374 pixels, and the label at y 806.7.
     */
    private void layoutFrame() {
        // Width comes from the system resources' display metrics rather than this activity's own
        // resources.
        int screenwidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int frameHeight = (int) ((float) screenwidth * 1350 / 1080);
        frameView.setLayoutParams(new FrameLayout.LayoutParams(screenwidth, frameHeight));
        frameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the placement runs only once, on the first layout pass after
                // the frame has its real size.
                frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int imgHeight = frameView.getHeight();
                int imgWidth = frameView.getWidth();
                foregroundView.setX((float) imgWidth * 257 / 1080);
                foregroundView.setY((float) imgHeight * 412 / 1350);
                int imgSize = (int) ((float) imgWidth * 562 / 1080);
                foregroundView.setLayoutParams(new FrameLayout.LayoutParams(imgSize, imgSize));
                doctorNameView.setY((float) imgHeight * 1210 / 1350);
                String drName;
                // A leading "dr." in any case is stripped, with the space after it, before the
                // name goes into the label format string.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    String dName = doctorData.name.substring(3).trim();
                    drName = String.format(getString(R.string.str_dr_name), dName);
                } else {
                    drName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                String fullDetail = drName;
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    fullDetail = drName + "\n" + doctorData.speciality;
                }

                Spannable wordtoSpan = new SpannableString(fullDetail);
                // Colour runs from the end of the name to the end of the text, covering the
                // newline and speciality; without a speciality the range is empty.
                wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#fad129")), drName.length(), fullDetail.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                doctorNameView.setText(wordtoSpan);
                doctorNameView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext()));
            }
        });
    }

    /**
     * Returns this activity, used as the context everywhere, including inside anonymous callbacks.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }

    /**
     * Clears the stored login data and flag, starts the login screen in a new cleared task so no
     * earlier screen stays in the back stack, and finishes this one.
     */
    private void logout() {

        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
