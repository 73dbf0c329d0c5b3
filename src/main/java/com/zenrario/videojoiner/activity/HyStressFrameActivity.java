/*
 * Shows a branded frame with the doctor's profile photo, name and speciality, then turns that
 * preview into a shared video. The create button drives a chain of callbacks. First,
 * prepareMiddleVideo finds a language-specific clip in private storage, the bundled assets or on
 * the server. Then prepareInitialVideo draws the preview into a 1080x1350 PNG, and ffmpeg combines
 * it with a bundled audio track into an intro clip. Next, mergeVideos concatenates the intro and
 * the clip, updateVideoCount reports the result to the server, and the viewer activity opens. Each
 * step reads the file fields that the step before it set, and all steps share one progress dialog
 * and one HTTP client.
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
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Activity screen that keeps the files produced by each pipeline stage in fields, so later
 * asynchronous callbacks can find the outputs of earlier ones.
 */
public class HyStressFrameActivity extends AppCompatActivity {
    private LinearLayout initialLayout;
    private FrameLayout initialFrame;
    private ImageView foregroundImage, frameImage;
    /**
     * Required input from the launching intent. Without it, or with an empty name, onCreate
     * finishes at once.
     */
    private DoctorData doctorData;
    private TextView nameTextView;
    private String tag = getClass().getSimpleName();
    /**
     * Language chosen by the caller. It selects the frame drawable, the clip filename and the id
     * sent to analytics and the server. An empty value falls through to the English frame.
     */
    private String language = "";
    /**
     * Multiplied by the raw screen height to give the name text size in sp. For example, a 2400 px
     * tall screen gives 2400 * 0.008 = 19.2 sp.
     */
    private final float textScale = 0.008f;
    /**
     * The single dialog shared by the download, preparing and update-count states. Only one of
     * them can exist at a time.
     */
    private Dialog progressDialog;
    /**
     * Replaced on every request. Before a new client is built, any earlier requests tied to this
     * activity are cancelled.
     */
    private AsyncHttpClient httpClient;
    /**
     * Pipeline files: the intro video and its PNG source, the language clip, and the final merged
     * output.
     */
    private File initialVideoFile, initialImageFile, middleVideoFile, mergedVideoFile;
    private String[] ffmpegCommand;
    private Bitmap layoutBitmap;
    /**
     * Filled in by setupLayout and read later inside the layout listener to size the name text.
     */
    int screenHeight;

    /**
     * One listener shared by the back icon and the create button. onViewClicked tells them apart
     * by view id.
     */
    View.OnClickListener clickListener = view -> onViewClicked(view);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hy_stress_frame);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The doctor data arrives as a Serializable extra. It is logged as JSON only to aid
        // debugging.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(tag, "doctorData-" + new Gson().toJson(doctorData));
        }

        // The rest of the screen dereferences doctorData and its name, so the activity closes
        // early instead of failing later.
        if (doctorData == null) {
            finish();
            return;
        }

        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        // If this extra is missing, language stays "", which later selects the English frame and a
        // filename with no language part.
        if (getIntent() != null && getIntent().hasExtra("video_language")) {
            language = getIntent().getStringExtra("video_language");
        }

        ImageView iv_back = findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.title_page_preview));
        ((Button) findViewById(R.id.btn_create_video)).setOnClickListener(clickListener);

        foregroundImage = findViewById(R.id.img_main_fg);
        frameImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        initialFrame = findViewById(R.id.frm_view_initial);


        // Each language is compared without regard to case. Any value not listed here, including
        // the empty default, shows the English frame.
        if(language.equalsIgnoreCase("Marathi")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_marathi);
        } else if(language.equalsIgnoreCase("Assamese")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_assame);
        } else if(language.equalsIgnoreCase("Telugu")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_telagu);
        } else if(language.equalsIgnoreCase("Kannada")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_kannada);
        } else if(language.equalsIgnoreCase("Malayalam")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_malayalam);
        } else if(language.equalsIgnoreCase("Tamil")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_tamil);
        } else if(language.equalsIgnoreCase("Odia")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_odia);
        } else if(language.equalsIgnoreCase("Bengali")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_bengali);
        } else if(language.equalsIgnoreCase("Punjabi")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_punjabi);
        } else if(language.equalsIgnoreCase("Gujarati")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_gujarati);
        } else if(language.equalsIgnoreCase("Hindi")){
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_hindi);
        } else {
            frameImage.setImageResource(R.drawable.frame_hypertension_stress_english);
        }

        // The profile bitmap comes from the application object. Any failure is printed, and the
        // foreground image keeps whatever the layout gave it.
        try {
            Bitmap bitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sizing and text placement must follow the frame choice, because the overlay positions
        // are computed from the frame view's final size.
        setupLayout();
    }

    /**
     * The create button shows the download dialog before prepareMiddleVideo runs. Every later
     * stage hides this dialog itself before showing the next one.
     */
    private void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.btn_create_video:
                setDownloadDialogVisible(true);
                prepareMiddleVideo();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Gives the preview a 1080:1350 aspect ratio at full screen width. Overlay positions are
     * defined on a 1080x1350 design grid and scaled to the actual view size once layout finishes.
     */
    private void setupLayout() {
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        float baseWidth = 1080.0f;
        float baseHeight = 1350.0f;
        // For example, a 720 px wide screen gives 720 * 1350 / 1080 = 900 px of frame height.
        int frameHeight = (int) (screenWidth * 1350 / baseWidth);

        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, frameHeight));
        initialFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, frameHeight));
        frameImage.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, frameHeight));

        // The real frame size is only known after layout. The listener removes itself on the first
        // callback so the overlays are added just once.
        frameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewHeight = frameImage.getHeight();
                int viewWidth = frameImage.getWidth();

                // Places the photo's left edge at 252/1080 of the view width. On a 1080 px view
                // that is x = 252, and on 720 px it is 168.
                float scaledX = viewWidth * 252 / baseWidth;
                foregroundImage.setX(scaledX);

                // Places the photo's top at 488/1350 of the view height. On a 900 px view that is
                // about 325.3.
                float scaledY = viewHeight * 488 / baseHeight;
                foregroundImage.setY(scaledY);

                // The photo is square, with a side of 576/1080 of the width, for example 384 px on
                // a 720 px view.
                int scaledWidth = (int) (viewWidth * 576 / baseWidth);
                foregroundImage.setLayoutParams(new FrameLayout.LayoutParams(scaledWidth, scaledWidth));

                // Add text to the frame
                nameTextView = new TextView(getActivityContext());
                nameTextView.setTextColor(Color.parseColor("#2E3191"));
                nameTextView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext()));

                // Adds 2 sp of extra spacing between the name line and the speciality line.
                nameTextView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, Resources.getSystem().getDisplayMetrics()), 1.0f);
                nameTextView.setTextSize(screenHeight * textScale);
                nameTextView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

                nameTextView.setGravity(Gravity.CENTER);

                // The TextView spans the whole frame width, and Gravity.CENTER centres each line
                // horizontally.
                initialFrame.addView(nameTextView);

                String doctorName;
                String name;
                // A leading "dr." in any case is stripped and trimmed before formatting through
                // str_dr_name. For example, "DR. Asha" becomes "Asha". Names without that prefix
                // are passed to the format string unchanged.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    name = doctorData.name.substring(3).trim();
                    doctorName = String.format(getString(R.string.str_dr_name), name);
                } else {
                    doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }

                // Include speciality if not null or not empty
                String displayText = doctorName;
                // The speciality goes on a second line only when it is non-empty. A null or empty
                // speciality leaves the name line alone.
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    displayText += "\n" + doctorData.speciality;
                }

                Spannable spannable = new SpannableString(displayText);

                // Apply color to the name line only
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#2E3191")), 0, doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                nameTextView.setText(spannable);

                // Calculate the text height dynamically
                float textHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, screenHeight * textScale, Resources.getSystem().getDisplayMetrics());

                nameTextView.setX(0);
                // Puts the text's top at 1156/1350 of the frame height minus half the font size in
                // pixels. On a 900 px frame with a 40 px font, that is 770.7 - 20 = 750.7.
                nameTextView.setY(viewHeight * 1156 / baseHeight - (textHeight / 2));
            }
        });
    }

    /**
     * Finds the language clip from one of three sources, tried in order: a copy already in private
     * storage, a bundled asset with the same name, or a download from the video base URL. When the
     * file is ready it moves on to prepareInitialVideo, either directly or from the download
     * callback.
     */
    public void prepareMiddleVideo() {
        // The filename is the stored download prefix plus "Convert_Hy_Stress_" plus the language.
        // With an empty prefix and "Tamil", it is "Convert_Hy_Stress_Tamil.mp4".
        String videoName = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "") + "Convert_Hy_Stress_" + language + ".mp4";
        String midllvideoPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        middleVideoFile = new File(midllvideoPath, videoName);

        File parentDir = middleVideoFile.getParentFile();
        Objects.requireNonNull(parentDir);
        // The flag is true only when the folder is missing. It is then replaced by the mkdirs
        // result, which is used only for logging.
        boolean mkdirs = !parentDir.exists();

        if (mkdirs) {
            mkdirs = middleVideoFile.getParentFile().mkdirs();
            AppLogger.log(tag, "mkdirs:" + mkdirs);
        }

        // An existing file counts as a finished clip and is reused without checking.
        if (!middleVideoFile.exists()) {
            //Start copy file from Asset Folder
            boolean isAssetFileFound = isAssetPresent(videoName);

            AppLogger.log(tag, "midlleVideoFile exists:" + isAssetFileFound);
            if (isAssetFileFound) {
                // Copies the asset into private storage. On any failure the partial file is
                // deleted, so a later attempt does not see it as a valid cached clip.
                try (InputStream in = getAssets().open(videoName);
                     OutputStream out = new FileOutputStream(middleVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    middleVideoFile.delete();
                    setDownloadDialogVisible(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }

                // The download dialog is hidden before the preparing dialog is requested. Both use
                // the same progressDialog field, so leaving it up would reuse the download dialog
                // and its message.
                setDownloadDialogVisible(false);
                setPreparingDialogVisible(true);
                prepareInitialVideo();
            } else {
                // When no asset matches, the clip is fetched from the video base URL, using the
                // same filename as the local copy.
                String video_url = ApiUrls.getVideoBaseUrl() + videoName;
                media_downloadFile(video_url, middleVideoFile);
            }
        } else {
            setDownloadDialogVisible(false);
            setPreparingDialogVisible(true);
            prepareInitialVideo();
        }
    }

    /**
     * Downloads sFileName into destFile. On success it continues with prepareInitialVideo, the
     * same way a cached or bundled clip does. Any failure ends the pipeline with a dismiss-only
     * alert.
     */
    public void media_downloadFile(String sFileName, File destFile) {

        AppLogger.log(tag, "file_url:" + sFileName);

        // With no network, the download dialog is closed and nothing is requested, so the user can
        // tap create again.
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            setDownloadDialogVisible(false);
            return;
        }

        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }

        // Each download uses a new client on the standard HTTP and HTTPS ports, configured by the
        // shared helper.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);

        httpClient.get(sFileName, new FileAsyncHttpResponseHandler(destFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File errorResponse) {
                AppLogger.log(tag, "FAILURE " + statusCode);

                throwable.printStackTrace();

                setDownloadDialogVisible(false);
                // Deletes the target file so a partial download is not later taken for a cached
                // clip by prepareMiddleVideo's exists check.
                errorResponse.delete();
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                AppLogger.log(tag, "SUCCESS " + statusCode);
                // Only status 200 with the file on disk continues the pipeline. Any other success
                // status shows the same alert as a failure.
                if (statusCode == 200) {
                    if (response.exists()) {
                        setDownloadDialogVisible(false);
                        setPreparingDialogVisible(true);
                        prepareInitialVideo();
                    } else {
                        setDownloadDialogVisible(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    setDownloadDialogVisible(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Renders the preview layout into a 1080x1350 PNG and starts an ffmpeg job that turns that
     * image and the bundled audio into InitialVideo.mp4. Both files live in a folder named after
     * the doctor's name plus id. Any copies left from an earlier run are deleted first.
     */
    private void prepareInitialVideo() {
        String initialimagePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(initialimagePath, "InitialImage" + ".png");

        File parentImage = initialImageFile.getParentFile();
        Objects.requireNonNull(parentImage);
        // The flags here only feed the log line below. The file checks themselves do not depend on
        // them.
        boolean success = !parentImage.exists();

        if (success) {
            success = initialImageFile.getParentFile().mkdirs();
        }

        // Deletes the old PNG so saveBitmapToFile writes into a fresh file.
        if (initialImageFile.exists()) {
            success = initialImageFile.delete();
        }

        String initialvideoPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(initialvideoPath, "InitialVideo" + ".mp4");

        File parentvideoDir = initialVideoFile.getParentFile();
        Objects.requireNonNull(parentvideoDir);
        boolean deleted = success;

        if (!parentvideoDir.exists()) {
            deleted = initialVideoFile.getParentFile().mkdirs();
        }

        // Deletes the old intro video. The ffmpeg command also passes -y to overwrite its output.
        if (initialVideoFile.exists()) {
            deleted = initialVideoFile.delete();
        }

        AppLogger.log(tag, "mkdirs:" + deleted);

        final View view = initialLayout;
        if (view != null) {
            // A layout that has never been measured is measured and laid out at the origin before
            // drawing. Otherwise it is redrawn at its current bounds and measured size.
            if (view.getMeasuredHeight() <= 0) {
                view.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(layoutBitmap);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                view.draw(c);
            } else {
                layoutBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(layoutBitmap);
                view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                view.draw(c);
            }
        }

        // Scales the captured layout onto an exact 1080x1350 canvas, matching the -s size given to
        // ffmpeg below.
        saveBitmapToFile(fitBitmap(layoutBitmap, 1080, 1350), initialImageFile);

        // The capture is released at once, because only the scaled copy passed to saveBitmapToFile
        // is still needed.
        if (layoutBitmap != null) {
            layoutBitmap.recycle();
            layoutBitmap = null;
        }

        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        // Inputs are the PNG first, then the audio copied by getAudioFile, followed by the
        // FfmpegArgs options. Output is forced to 1080x1350. getAudioFile throws a
        // RuntimeException if the asset copy fails, which escapes this method.
        ffmpegCommand = new String[]{"-y", ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), "-i", initialImageFile.getAbsolutePath(), "-i",getAudioFile().getAbsolutePath(),
                ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), ffmpegArgs.getInitialOption3(), ffmpegArgs.getInitialOption4(), ffmpegArgs.getInitialOption5(), ffmpegArgs.getInitialOption6(), ffmpegArgs.getInitialOption7(), ffmpegArgs.getInitialOption8(), ffmpegArgs.getInitialOption9(),
                ffmpegArgs.getInitialOption10(), ffmpegArgs.getInitialOption11(), ffmpegArgs.getInitialOption12(), ffmpegArgs.getInitialOption13(), ffmpegArgs.getInitialOption14(), ffmpegArgs.getInitialOption15(), ffmpegArgs.getInitialOption16(), ffmpegArgs.getInitialOption17(), ffmpegArgs.getInitialOption18(),
                "-s", "1080x1350", initialVideoFile.getAbsolutePath()};
        runInitialVideoCommand(ffmpegCommand);

    }

    /**
     * Starts ffmpeg asynchronously and routes its result to onInitialVideoResult.
     */
    @SuppressLint("DefaultLocale")
    private void runInitialVideoCommand(String[] commandArguments) {
        // These log and statistics callbacks are set globally on the ffmpeg Config, so
        // runMergeCommand replaces them with its own identical ones.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg",log.getText()));

        Config.enableStatisticsCallback(staticsLog -> AppLogger.log("mobile-ffmpeg",String.format("frame: %d, time: %d", staticsLog.getVideoFrameNumber(), staticsLog.getTime())));

        long executionId = FFmpeg.executeAsync(commandArguments, (id, returnCode) -> onInitialVideoResult(id, returnCode));
        AppLogger.log(tag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Success moves on to the merge. Cancellation and any other return code only hide the
     * preparing dialog, leaving the intro files on disk.
     */
    private void onInitialVideoResult(final long executionId, final int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(tag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideos();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingDialogVisible(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialogVisible(false);
        }
    }

    /**
     * Concatenates the intro video and the language clip into a timestamped file in the storage
     * path. It does this through a concat list file and a second async ffmpeg job. Any exception
     * while building the job hides the dialog and stops the pipeline.
     */
    private void mergeVideos() {
        // The name has second resolution, for example "Merge_20240102_153045". Two merges within
        // the same second would share a name, and -y lets ffmpeg overwrite it.
        String videoName = middleVideoFile != null ? "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) : "";
        boolean doExecuteMerge = (middleVideoFile != null);

        if (doExecuteMerge) {
            try {
                String mergevideoPath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(mergevideoPath, videoName + ".mp4");
                File parentDir = mergedVideoFile.getParentFile();
                Objects.requireNonNull(parentDir);

                boolean dirCreated = false;
                if (!parentDir.exists()) {
                    dirCreated = mergedVideoFile.getParentFile().mkdirs();
                }

                boolean fileCreated = dirCreated;
                try {
                    // Creates an empty output file ahead of time. An IOException here is only
                    // printed, and ffmpeg still writes to the path.
                    fileCreated = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(tag, "mkdirs:" + fileCreated);
                AppLogger.log(tag, "Selected Video Path:" + middleVideoFile.getAbsolutePath());

                // Order matters: the intro plays first and the language clip second.
                String listFilePath = writeConcatList(new String[]{initialVideoFile.getAbsolutePath(), middleVideoFile
                        .getAbsolutePath()});

                FfmpegArgs ffmpegArgs = new FfmpegArgs();

                // "-i" takes the list file rather than a video. How the list is read depends on
                // the FfmpegArgs merge options.
                ffmpegCommand = new String[]{"-y", ffmpegArgs.getMergeOption1(), ffmpegArgs.getMergeOption2(), ffmpegArgs.getMergeOption3(),
                        ffmpegArgs.getMergeOption4(), "-i", listFilePath, ffmpegArgs.getMergeOption5(), ffmpegArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()};
                runMergeCommand(ffmpegCommand);

            } catch (Exception e) {
                e.printStackTrace();
                setPreparingDialogVisible(false);
            }
        } else {
            setPreparingDialogVisible(false);
        }
    }

    /**
     * Same pattern as runInitialVideoCommand. The result goes to onMergeVideoResult.
     */
    @SuppressLint("DefaultLocale")
    private void runMergeCommand(String[] commandArguments) {
        Config.enableLogCallback(log -> {
            AppLogger.log("mobile-ffmpeg", log.getText());
        });

        Config.enableStatisticsCallback(statistics -> {
            AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime()));
        });

        long executionId = FFmpeg.executeAsync(commandArguments, (id, returnCode) -> onMergeVideoResult(id, returnCode));
        AppLogger.log(tag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * On success, hides the dialog and logs an analytics event when not in debug mode. Then it
     * either reports the count to the server or, when offline, offers continue or retry through
     * showUpdateFailedDialog.
     */
    private void onMergeVideoResult(final long executionId, final int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            setPreparingDialogVisible(false);
            //Track Event
            try {
                if (!AppLogger.isDebug) {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                    Bundle params = new Bundle();
                    // Maps each language to a fixed id string, the same mapping used in
                    // updateVideoCount. For example, "Hindi" gives "52", and any unlisted value,
                    // including "", gives "51".
                    String itemName = language.equalsIgnoreCase("Marathi") ? String.valueOf(62) :
                            language.equalsIgnoreCase("Assamese") ? String.valueOf(61) :
                                    language.equalsIgnoreCase("Telugu") ? String.valueOf(60) :
                                            language.equalsIgnoreCase("Kannada") ? String.valueOf(59) :
                                                    language.equalsIgnoreCase("Malayalam") ? String.valueOf(58) :
                                                            language.equalsIgnoreCase("Tamil") ? String.valueOf(57) :
                                                                    language.equalsIgnoreCase("Odia") ? String.valueOf(56) :
                                                                            language.equalsIgnoreCase("Bengali") ? String.valueOf(55) :
                                                                                    language.equalsIgnoreCase("Punjabi") ? String.valueOf(54) :
                                                                                            language.equalsIgnoreCase("Gujarati") ? String.valueOf(53) :
                                                                                                    language.equalsIgnoreCase("Hindi") ? String.valueOf(52) : String.valueOf(51);
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                    // The content type slot carries the logged-in user id from VideoJoinerUtils.
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The intro files are passed to removeFromDownloads only when online, just before the
            // server update. Offline runs keep them and go straight to the failure dialog.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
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
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingDialogVisible(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialogVisible(false);
        }
    }

    /**
     * Offers two ways out when the count update cannot be done: continue opens the merged video
     * anyway, and retry sends the update request again.
     */
    private void showUpdateFailedDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_continue), getString(R.string.str_retry), () -> openVideoAndContinue(), () -> retryUpdateVideoCount());
    }

    /**
     * Logs the continue choice, then opens the viewer with the merged file. mergedVideoFile is set
     * by mergeVideos before any path reaches here.
     */
    private void openVideoAndContinue() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle params = new Bundle();
                String itemName = "WorldHeartDay" + getString(R.string.str_continue);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Logs the retry choice and sends the count update again. It can lead back to the same failure
     * dialog.
     */
    private void retryUpdateVideoCount() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle params = new Bundle();
                String itemName = "WorldHeartDay" + getString(R.string.str_retry);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.log(tag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Writes a list file with one "file '<path>'" line per input, in the order given, into a new
     * temp file. The path of that file is returned for ffmpeg's -i.
     */
    private String writeConcatList(String[] mediaPaths) {
        BufferedWriter writer = null;
        File listFile = null;
        try {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));

            // write the paths to media files in the list file
            for (String path : mediaPaths) {
                // Each single quote closes the quoted string, adds an escaped quote and reopens
                // it. For example, /a'b becomes file '/a'\''b'.
                writer.write("file '" + path.replace("'", "'\\''") + "'\n");
                AppLogger.log(tag, "Writing to list file: file '" + path + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a write error it returns "/" instead of throwing, after the finally block closes
            // the writer.
            return "/";
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        AppLogger.log(tag, "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }

    /**
     * Scales a bitmap to fit inside dstWidth x dstHeight, keeping its aspect ratio, and centres it
     * on a transparent canvas of exactly that size. The input is returned unchanged when it is
     * null or either target size is not positive.
     */
    public static Bitmap fitBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight) {
        if (dstHeight > 0 && dstWidth > 0) {
            if (unscaledBitmap != null) {
                int srcWidth = unscaledBitmap.getWidth();
                int srcHeight = unscaledBitmap.getHeight();
                float widthRatio = (float) dstWidth / (float) srcWidth;
                float heightRatio = (float) dstHeight / (float) srcHeight;
                // Tries width-fitting first. If that overflows the height, it switches to
                // height-fitting. For example, 1440x1350 into 1080x1350 scales by 0.75 to
                // 1080x1012, which fits.
                int width = (int) Math.floor(widthRatio * (float) srcWidth);
                int height = (int) Math.floor(widthRatio * (float) srcHeight);
                if (width > dstWidth || height > dstHeight) {
                    width = (int) Math.floor((float) srcWidth * heightRatio);
                    height = (int) Math.floor((float) srcHeight * heightRatio);
                }

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
                Bitmap adjustedBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(adjustedBitmap);
                Paint paint = new Paint();
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0.0F, 0.0F, (float) canvas.getWidth(), (float) canvas.getHeight(), paint);
                float bitmapRatio = (float) width / (float) height;
                float viewRatio = (float) dstWidth / (float) dstHeight;
                // Pads whichever axis has room left. In the 1080x1012 case the bitmap ratio 1.067
                // is not below 0.8, so left = 0 and top = (1350 - 1012) / 2 = 169.
                float left = bitmapRatio < viewRatio ? (float) (dstWidth - width) / 2.0F : 0.0F;
                float top = bitmapRatio >= viewRatio ? (float) (dstHeight - height) / 2.0F : 0.0F;
                canvas.drawBitmap(scaledBitmap, left, top, (Paint) null);
                return adjustedBitmap;
            }

        }
        return unscaledBitmap;
    }

    /**
     * Places a fresh copy of the bundled audio in the doctor's folder on every call, deleting any
     * earlier copy first. A copy failure is rethrown as a RuntimeException.
     */
    private File getAudioFile() {
        String audioFilesFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File audioFile = new File(audioFilesFolderPath, "New_USV_Stress_Audio.mp3");

        File parentAudioDirectory = audioFile.getParentFile();
        Objects.requireNonNull(parentAudioDirectory);
        boolean createdAudiofile = !parentAudioDirectory.exists();

        // When the folder is new there is no old file to delete. Otherwise an existing copy is
        // removed, so the exists check below always copies again.
        if (createdAudiofile) {
            createdAudiofile = audioFile.getParentFile().mkdirs();
        } else {
            if (audioFile.exists()) {
                createdAudiofile = audioFile.delete();
            }
        }

        AppLogger.log(tag, "mkdirs:" + createdAudiofile);

        if (!audioFile.exists()) {
            try (InputStream in = getAssets().open("New_USV_Stress_Audio.mp3");
                 OutputStream out = new FileOutputStream(audioFile)) {
                copyStream(in, out);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return audioFile;
    }

    /**
     * Returns this activity, which the file uses wherever a Context or activity is needed.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }

    /**
     * Compresses the bitmap to PNG in memory, then writes all the bytes to the file in one go. Any
     * exception is printed, and the passed bitmap is recycled.
     */
    public void saveBitmapToFile(Bitmap layoutBitmap, File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // The quality value 100 has no effect for PNG, which is lossless.
            layoutBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            if (!file.exists()) {
                boolean deletedFirst = file.delete();
                AppLogger.log(tag, "delete::" + deletedFirst);
            }

            boolean createdNewFileSecond = file.createNewFile();

            AppLogger.log(tag, "secondFileNewFile::" + createdNewFileSecond);

            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bytes.toByteArray());
                fo.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (layoutBitmap != null) {
                layoutBitmap.recycle();
            }
        }
    }

    /**
     * Copies until end of stream in 1 KB chunks. It does not close either stream, which callers
     * handle with try-with-resources.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];  // Adjust if you want
        int bytesRead;
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Posts the doctor id, the language id (same mapping as the analytics event) and, when
     * present, the consent value to the update-count endpoint. The parsed reply decides whether to
     * log out, open the video or show the failure dialog.
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();

        String language_id = language.equalsIgnoreCase("Marathi") ? String.valueOf(62) :
                language.equalsIgnoreCase("Assamese") ? String.valueOf(61) :
                        language.equalsIgnoreCase("Telugu") ? String.valueOf(60) :
                                language.equalsIgnoreCase("Kannada") ? String.valueOf(59) :
                                        language.equalsIgnoreCase("Malayalam") ? String.valueOf(58) :
                                                language.equalsIgnoreCase("Tamil") ? String.valueOf(57) :
                                                        language.equalsIgnoreCase("Odia") ? String.valueOf(56) :
                                                                language.equalsIgnoreCase("Bengali") ? String.valueOf(55) :
                                                                        language.equalsIgnoreCase("Punjabi") ? String.valueOf(54) :
                                                                                language.equalsIgnoreCase("Gujarati") ? String.valueOf(53) :
                                                                                        language.equalsIgnoreCase("Hindi") ? String.valueOf(52) : String.valueOf(51);

        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), language_id);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }

        String updateTicketFileCountUrl = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();

        AppLogger.log(tag, "updateVideoCount url:" + updateTicketFileCountUrl);
        AppLogger.log(tag, "updateVideoCount params:" + params.toString());

        // Cancels any earlier request on this activity, such as a leftover download, before
        // replacing the client.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);

        httpClient.post(getActivityContext(), updateTicketFileCountUrl, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                AppLogger.log(tag, "error:" + throwable.getMessage());

                setUpdateCountDialogVisible(false);
                showUpdateFailedDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateCountDialogVisible(false);
            }

            // The update-count dialog is tied to the request lifecycle: shown at start, hidden on
            // finish and again on failure.
            @Override
            public void onStart() {
                super.onStart();
                setUpdateCountDialogVisible(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = null;

                try {
                    // The charset name comes from a string resource. If it is unsupported the
                    // response stays null and the failure dialog is shown.
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (responseString != null && responseString.length() > 0) {
                    AppLogger.log(tag, "updateVideoCount response:" + responseString);
                    Type listType = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(responseString, listType);

                    // Status 8 shows the server message when present and logs the user out. Status
                    // 1 opens the merged video. Any other status, or an unparseable reply, shows
                    // the failure dialog.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), logoutData.msg);
                        }
                        logout();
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
        });
    }

    /**
     * Clears the stored login, sets isLogin to false and starts the login screen as a new task,
     * clearing the back stack, before closing this activity.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Checks only the top level of the assets folder for an exact filename match. An IOException
     * gives false, but a null listing makes requireNonNull throw, which the IOException catch does
     * not handle.
     */
    public boolean isAssetPresent(String filename) {
        boolean isPresent = false;
        String[] files;
        try {
            files = getResources().getAssets().list("");
            Objects.requireNonNull(files);
            isPresent = Arrays.asList(files).contains(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isPresent;
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside or pressing back, so the user
     * must choose one of the two buttons.
     */
    private void showAlertDialog(String title, String message, String posButton, DialogInterface.OnClickListener posClick, String negButton, DialogInterface.OnClickListener negClick) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setPositiveButton(posButton, posClick);

        builder.setNegativeButton(negButton, negClick);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows or tears down the shared dialog with the download message and download spinner. The
     * content is only built when no dialog exists. If another state's dialog is still up, that
     * dialog is shown again unchanged.
     */
    private void setDownloadDialogVisible(boolean visible) {

        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window_download = progressDialog.getWindow();
                    if (window_download != null) {
                        window_download.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView tvTitle = window_download.findViewById(R.id.txt_message);
                        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // Bolds and italicises characters 51 to 133 of the download message. Any
                        // exception while building the dialog is only printed.
                        builder.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvTitle.setText(builder);

                        ProgressBar progress = window_download.findViewById(R.id.custom_progress);
                        progress.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Hiding cancels and then hides the dialog, and the field is cleared so the next
                // state builds its own dialog. Here the field is cleared even when it was already
                // null.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }

                progressDialog = null;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same lifecycle as setDownloadDialogVisible, with the preparing message and a circular
     * spinner. Used while ffmpeg builds and merges the videos.
     */
    private void setPreparingDialogVisible(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window_download = progressDialog.getWindow();
                    if (window_download != null) {
                        window_download.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView tvTitle = window_download.findViewById(R.id.txt_message);
                        tvTitle.setText(getString(R.string.preparing_video_msg));

                        ProgressBar progress = window_download.findViewById(R.id.custom_progress);
                        progress.setIndeterminateDrawable(new CircleProgressDrawable());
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
            e.printStackTrace();
        }
    }
    /**
     * Same lifecycle again, with the update-count message. Driven by the start, finish and failure
     * callbacks of the count request.
     */
    private void setUpdateCountDialogVisible(boolean visible) {
        try {
            if (visible) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window_download = progressDialog.getWindow();
                    if (window_download != null) {
                        window_download.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView tvTitle = window_download.findViewById(R.id.txt_message);
                        tvTitle.setText(getString(R.string.please_wait_update_count));

                        ProgressBar progress = window_download.findViewById(R.id.custom_progress);
                        progress.setIndeterminateDrawable(new CircleProgressDrawable());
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
            e.printStackTrace();
        }
    }
}
