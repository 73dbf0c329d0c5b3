/*
 * Builds an 864x1080 preview with the bitmap from the application's getProfileBitmap and a
 * formatted doctor name, then turns that preview into the opening of a video. Tapping create gets
 * a clip for the chosen language, capturing the preview to a PNG and having mobile-ffmpeg render
 * it with a bundled audio track into a short clip. That clip is then concatenated in front of the
 * language clip. The clip comes from a cached file, a bundled asset or a download. After the merge
 * a count-update request is posted, and its reply either opens VideoViewActivity with the merged
 * file or logs the user out. Every step chains through async callbacks and shares fields for the
 * files, the ffmpeg arguments, one HTTP client and one progress dialog.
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
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

import app.ui.widget.progress.spinner.style.CircleProgressDrawable;
import app.ui.widget.progress.spinner.style.DownloadProgressDrawable;
import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;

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

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * Needs a serializable "doctorData" extra whose name is non-empty, and reads an optional
 * "video_language" string that picks both the clip file name and the id sent with the count
 * update.
 */
public class MedicineAdherenceInElderlyFrameActivity extends AppCompatActivity {

    /**
     * Tag passed to AppLogger by every log call in this class.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * Created inside the global layout callback in setupLayout, so it stays null until the first
     * layout pass has run.
     */
    private TextView nameView;
    /**
     * Held so the layout callback can set it again after it resizes foregroundImage.
     */
    private Bitmap backgroundBitmap;
    private ImageView frameImage, foregroundImage;
    private LinearLayout initialLayout;
    private FrameLayout initialFrame;
    /**
     * Full display height in pixels from the system metrics, set in setupLayout and multiplied by
     * fontScale to give the name's text size.
     */
    int screenHeight;
    /**
     * The intermediate PNG and clip, the language clip, and the timestamped merge output; each is
     * assigned as its stage runs, and later stages read them.
     */
    private File initialVideoFile, initialImageFile, selectedVideoFile, mergedVideoFile;
    /**
     * Reused by both ffmpeg stages; each stage replaces the whole array before it runs.
     */
    private String[] ffmpegArgs;
    private DoctorData doctorData;
    private Bitmap initialBitmap;
    /**
     * Only one request is kept; starting a download or a count update cancels whatever this client
     * was still doing.
     */
    private AsyncHttpClient httpClient;
    /**
     * Shared by the download, processing and update toggles, so one must be hidden (which nulls
     * this) before another can show its own message.
     */
    private Dialog progressDialog;
    /**
     * Stays empty when no language extra is given, which puts an empty suffix in the clip name and
     * sends the fallback id in updateVideoCount.
     */
    private String videoLanguage = "";
    /**
     * Text size in sp equals screenHeight times this value, so a 2000-pixel-high display starts at
     * 19 sp and each font tap moves it by 0.2 sp.
     */
    private float fontScale = 0.0095f;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_medicine_adherence_in_elderly_frame);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The extra is logged as JSON so the received doctor fields show up in the log.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }

        // The name is drawn on the frame and used in folder names, so the screen closes at once
        // without it.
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

        ImageView backIcon = findViewById(R.id.iv_back);
        backIcon.setVisibility(View.VISIBLE);
        backIcon.setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.title_page_preview));

        ((Button) findViewById(R.id.btn_create_video)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.btn_decrease_font)).setOnClickListener(clickListener);
        ((Button) findViewById(R.id.btn_increase_font)).setOnClickListener(clickListener);

        foregroundImage = findViewById(R.id.img_main_fg);
        frameImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        initialFrame = findViewById(R.id.frm_view_initial);

        // Any failure here, including a failed cast of the application context to Globals, is only
        // printed, and the preview then has no foreground picture.
        try {
            backgroundBitmap = ((Globals) asActivity().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it sizes and positions the views looked up above.
        setupLayout();
    }

    /**
     * One listener serves every button and routes by view id through onButtonClick.
     */
    View.OnClickListener clickListener = v -> {
        onButtonClick(v);
    };

    /**
     * The create button shows the download dialog before createVideo starts, since the clip may
     * have to be downloaded, and each path through createVideo closes that dialog again.
     */
    private void onButtonClick(View view) {

        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            toggleDownloadDialog(true);
            createVideo();
        } else if (id == R.id.btn_decrease_font) {
            decreaseFont();
        } else if (id == R.id.btn_increase_font) {
            increaseFont();
        }
    }

    /**
     * Applies the new size straight to nameView, so the change is seen in the preview and in the
     * captured frame.
     */
    private void increaseFont() {
        fontScale += 0.0001f;
        float textSize = screenHeight * fontScale;
        nameView.setTextSize(textSize);
    }

    /**
     * Mirror of increaseFont, stepping the scale down by the same 0.0001.
     */
    private void decreaseFont() {
        fontScale -= 0.0001f;
        float textSize = screenHeight * fontScale;
        nameView.setTextSize(textSize);
    }

    /**
     * Sizes the preview to the full display width, then places the picture and name once the frame
     * image has real dimensions.
     */
    private void setupLayout() {
        // System display metrics give the whole display, not the window, so system bars are
        // counted in these values.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        // Keep the 864x1080 aspect ratio of the output frame
        int layoutHeight = (int) (screenWidth * 1080 / 864.0f);

        // The outer layout and the frame get the same width and height, so the captured bitmap
        // keeps the 864x1080 shape.
        initialLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(screenWidth, layoutHeight));
        initialFrame.setLayoutParams(new android.widget.LinearLayout.LayoutParams(screenWidth, layoutHeight));

        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(screenWidth, layoutHeight);
        frameImage.setLayoutParams(layoutParams);

        // Positions are scaled from the frame image's real size, which is only known after layout,
        // so the work waits for the first global layout pass.
        frameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the block run once, as later layout passes
                // would otherwise add another name view each time.
                frameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int windowHeight = frameImage.getHeight();
                int windowWidth = frameImage.getWidth();

                // Places the picture at 228/864 of the width and 237/1080 of the height; a
                // 1080x1350 frame puts it at about (285, 296).
                foregroundImage.setX(windowWidth * 228 / 864.0f);
                foregroundImage.setY(windowHeight * 237 / 1080.0f);

                // The picture is a square 408/864 of the frame width, which is 510 pixels on a
                // 1080-wide frame.
                int viewSize = (int) (windowWidth * 408 / 864.0f);
                android.widget.FrameLayout.LayoutParams viewSizeParam = new android.widget.FrameLayout.LayoutParams(viewSize, viewSize);
                foregroundImage.setLayoutParams(viewSizeParam);

                if (backgroundBitmap != null) {
                    foregroundImage.setImageBitmap(backgroundBitmap);
                }

                // The name box spans 190 to 824 of 864 across and 765 to 843 of 1080 down; on a
                // 1080x1350 frame that is x 237.5, width 792.5, y 956.25 and height 97.5,
                // truncated to int for the layout params.
                float entryX = windowWidth * 190 / 864.0f;
                float entryWidth = windowWidth * 634 / 864.0f;
                float entryY = windowHeight * 765 / 1080.0f;
                float entryHeight = windowHeight * 78 / 1080.0f;

                nameView = new TextView(asActivity());
                nameView.setTextColor(Color.parseColor("#FFFFFF"));
                nameView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(asActivity()));
                // Adds -2 sp between lines with a multiplier of 1, so wrapped names sit a little
                // tighter inside the fixed-height box.
                nameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2, Resources.getSystem().getDisplayMetrics()), 1);
                nameView.setTextSize(screenHeight * fontScale);
                nameView.setLayoutParams(new android.widget.FrameLayout.LayoutParams((int) entryWidth, (int) entryHeight));
                nameView.setGravity(Gravity.CENTER);
                // The view is added before setX and setY, so its position is applied to a view
                // that is already in the frame.
                initialFrame.addView(nameView);

                nameView.setX(entryX);
                nameView.setY(entryY);

                String drName;
                if (!TextUtils.isEmpty(doctorData.name)) {
                    // A leading "dr." in any case is cut off and the rest trimmed before
                    // formatting, so "Dr. A" and "dr.A" both pass "A" into the str_dr_name
                    // pattern.
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        String name = doctorData.name.substring(3).trim();
                        drName = String.format(getString(R.string.str_dr_name), name);
                    } else {
                        drName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                } else {
                    drName = "";
                }

                nameView.setText(drName);
            }
        });

    }

    /**
     * Makes sure the language clip is present in the private "DownloadS" folder, then starts
     * generateInitialVideo; a missing clip is copied from assets if one is bundled, otherwise
     * downloaded.
     */
    public void createVideo() {
        // The stored prefix keeps the clip's file name matching the names used for assets and for
        // the remote file.
        final String preKey = VideoJoinerUtils.getAppStringPref(asActivity(), AppConstants.DOWNLOAD_PREFIX_MEDICINE_ADHERENCE_KEY, "");

        String fileName = preKey + "Convert_Medicine_Adherence_In_Elderly_" + videoLanguage + ".mp4";
        String appRootFolder = "DownloadS";

        selectedVideoFile = new File(VideoJoinerUtils.getPrivateFilePath(asActivity(), appRootFolder), fileName);

        File selectedVideoDir = selectedVideoFile.getParentFile();
        if (!Objects.requireNonNull(selectedVideoDir).exists()) {
            boolean mkdirs = selectedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        // A clip already in the folder is reused without checking its contents, which is why
        // failed copies and downloads delete their partial file.
        if (!selectedVideoFile.exists()) {

            // assetExists only lists the root of assets, so the clip must sit at that level under
            // exactly this name.
            boolean exists = assetExists(fileName);
            AppLogger.log(logTag, "midlleVideoFile exists:" + exists);
            if (exists) {
                try (InputStream in = getAssets().open(fileName);
                     FileOutputStream out = new FileOutputStream(selectedVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Removing the partial copy stops the next tap from treating it as a finished
                    // cached clip.
                    selectedVideoFile.delete();
                    toggleDownloadDialog(false);
                    VideoJoinerUtils.showToast(asActivity(), getString(R.string.something_went_wrong));
                    return;
                }

                // The download dialog is closed first because it nulls the shared dialog field,
                // which lets the processing dialog build a new one with its own message.
                toggleDownloadDialog(false);
                toggleProcessingDialog(true);

                generateInitialVideo();
            } else {
                downloadVideo(ApiUrls.getVideoBaseUrl() + fileName, selectedVideoFile);
            }
        } else {
            toggleDownloadDialog(false);
            toggleProcessingDialog(true);

            generateInitialVideo();
        }
    }

    /**
     * Captures the preview into an 864x1080 PNG and starts the ffmpeg run that turns it, together
     * with the bundled audio, into the intermediate clip.
     */
    private void generateInitialVideo() {
        String pngImageName = "InitialImage.png";
        // Intermediate files go in a private folder named from the doctor's name followed by the
        // doctor id.
        initialImageFile = new File(VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id), pngImageName);
        boolean result = false;
        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            result = initialImageFile.getParentFile().mkdirs();
        }

        // Leftover files from an earlier run are deleted so that saveBitmap and ffmpeg write new
        // ones; result only feeds the log line.
        if (initialImageFile.exists()) result = initialImageFile.delete();

        String mp4VideoName = "InitialVideo.mp4";
        initialVideoFile = new File(VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id), mp4VideoName);
        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            result = initialVideoFile.getParentFile().mkdirs();
        }

        if (initialVideoFile.exists()) result = initialVideoFile.delete();
        AppLogger.log(logTag, "mkdirs:" + result);

        if (initialLayout != null) {
            // A layout that has never been measured is measured and laid out at the origin before
            // drawing; otherwise it is drawn at the bounds it already has on screen.
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight());
                initialLayout.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(canvas);
            }
        }


        // Fits the capture into the 864x1080 video frame; a null capture is passed through and
        // saveBitmap then catches the failure, so the ffmpeg step still runs.
        Bitmap mBitmap = fitBitmap(initialBitmap, 864, 1080);
        saveBitmap(mBitmap, initialImageFile);

        // The capture is recycled once it has been fitted and saved, because only the PNG file is
        // needed from here on.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs args = new FfmpegArgs();
        // In ffmpeg, options placed before an -i apply to that input and the rest apply to the
        // output; "-y" overwrites any existing output, and "-s" sets the frame size to match the
        // PNG.
        ffmpegArgs = new String[]{
                "-y",
                args.getInitialOption1(), args.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(),
                "-i", prepareAudioFile().getAbsolutePath(),
                args.getInitialOption1(), args.getInitialOption2(),
                args.getInitialOption3(), args.getInitialOption4(),
                args.getInitialOption5(), args.getInitialOption6(),
                args.getInitialOption7(), args.getInitialOption8(),
                args.getInitialOption9(), args.getInitialOption10(),
                args.getInitialOption11(), args.getInitialOption12(),
                args.getInitialOption13(), args.getInitialOption14(),
                args.getInitialOption15(), args.getInitialOption16(),
                args.getInitialOption17(), args.getInitialOption18(),
                "-s", "864x1080",
                initialVideoFile.getAbsolutePath()
        };

        execInitialVideo(ffmpegArgs);
    }

    /**
     * Log and statistics callbacks are set on the library's global Config before each run, and
     * both go to AppLogger.
     */
    @SuppressLint("DefaultLocale")
    private void execInitialVideo(String[] ffmpegArgs) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> {
            String message = String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime());
            AppLogger.log("mobile-ffmpeg", message);
        });
        // The call returns at once with an execution id, and the return code arrives later in
        // onInitialVideoFinished.
        long executionId = FFmpeg.executeAsync(ffmpegArgs, this::onInitialVideoFinished);
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Success moves on to the merge; cancel and failure only close the dialog and log the code,
     * without a message to the user.
     */
    private void onInitialVideoFinished(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideos();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            toggleProcessingDialog(false);

        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleProcessingDialog(false);
        }
    }

    /**
     * Concatenates the intermediate clip in front of the language clip into a timestamped file in
     * the doctor's storage folder.
     */
    private void mergeVideos() {
        if (selectedVideoFile != null) {
            try {
                // A second-resolution timestamp such as Merge_20240101_093000 gives each merge its
                // own file, so earlier results are kept.
                final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                final String currentDateTime = sdf.format(new java.util.Date());
                String mergeVideoName = "Merge_" + currentDateTime;
                String mergeVideoPath = VideoJoinerUtils.getStoragePath(asActivity(), doctorData.name + doctorData.doctor_id);

                mergedVideoFile = new File(mergeVideoPath, mergeVideoName + ".mp4");

                File mergeDir = mergedVideoFile.getParentFile();
                boolean mkdirs = false;
                if (!Objects.requireNonNull(mergeDir).exists()) {
                    mkdirs = mergedVideoFile.getParentFile().mkdirs();
                }
                // Creates an empty file at the output path; the "-y" flag lets ffmpeg overwrite
                // it, and the return value is only logged.
                try {
                    mkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);

                AppLogger.log(logTag, "Selected Video Path:" + selectedVideoFile.getAbsolutePath());

                // List order sets playback order, so the name frame clip comes first and the
                // language clip follows.
                String[] filesToConcat = {initialVideoFile.getAbsolutePath(), selectedVideoFile.getAbsolutePath()};

                // When the list cannot be written this returns "/", and ffmpeg is then given "/"
                // as its concat input.
                String concatFileName = writeConcatList(filesToConcat);

                FfmpegArgs args = new FfmpegArgs();

                ffmpegArgs = new String[]{
                        "-y",
                        args.getMergeOption1(), args.getMergeOption2(),
                        args.getMergeOption3(), args.getMergeOption4(),
                        "-i", concatFileName,
                        args.getMergeOption5(), args.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };

                execMergeVideo(ffmpegArgs);
            } catch (Exception e) {
                e.printStackTrace();
                toggleProcessingDialog(false);
            }
        } else {
            toggleProcessingDialog(false);
        }
    }

    @SuppressLint("DefaultLocale")
    private void execMergeVideo(String[] ffmpegArgs) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> {
            String message = String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime());
            AppLogger.log("mobile-ffmpeg", message);
        });
        long executionId = FFmpeg.executeAsync(ffmpegArgs, this::onMergeFinished);
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * On success the processing dialog closes first, then the count update runs only when a
     * network is available; without one the user gets the continue or retry dialog at once.
     */
    private void onMergeFinished(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            toggleProcessingDialog(false);
            if (VideoJoinerUtils.isNetworkAvailable(asActivity())) {
                // The intermediate clip and PNG are handed to removeFromDownloads only after the
                // merged file exists.
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(asActivity(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(asActivity(), initialImageFile.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                showUpdateFailedDialog();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            toggleProcessingDialog(false);

        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleProcessingDialog(false);
        }
    }

    // Writes an ffmpeg concat list file; returns its path, or "/" when it could not be written
    private String writeConcatList(String[] videoPaths) {
        // Both locals start null so the finally block can tell whether the writer was ever opened.
        java.io.File tempList = null;
        java.io.Writer writer = null;
        try {
            // createTempFile uses the default temp directory and adds a unique part to the name,
            // so concurrent lists do not overwrite each other.
            tempList = java.io.File.createTempFile("ffmpeg-list", ".txt");
            writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(tempList)));
            for (String videoPath : videoPaths) {
                // Each single quote becomes '\'' so the path stays one quoted token for the concat
                // reader; a path a/it's.mp4 is written as file 'a/it'\''s.mp4'.
                String videoLine = "file '" + videoPath.replace("'", "'\\''") + "'\n";
                writer.write(videoLine);
                AppLogger.log(logTag, "Writing to list file: file '" + videoPath + "'");
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return "/";
        } finally {
            // The writer is closed in finally so the buffered lines reach the file before ffmpeg
            // reads it, on success and on failure alike.
            if (writer != null) {
                try {
                    writer.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.log(logTag, "Wrote list file to " + tempList.getAbsolutePath());
        return tempList.getAbsolutePath();
    }

    /**
     * Scales the bitmap to fit inside the box while keeping its aspect ratio, then centres it on a
     * transparent box-sized bitmap; a null bitmap or a non-positive box returns the input
     * unchanged.
     */
    public static Bitmap fitBitmap(Bitmap bitmap, int boxWidth, int boxHeight) {

        if (boxHeight <= 0 || boxWidth <= 0 || bitmap == null) {
            return bitmap;
        } else {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            float resizeWidth = ((float) boxWidth) / ((float) bitmapWidth);
            float resizeHeight = ((float) boxHeight) / ((float) bitmapHeight);

            // Width scaling is tried first and height scaling is used only if the result overflows
            // the box; 1000x1000 into 864x1080 scales by 0.864 to about 864x864, which fits.
            float resizeScale = resizeWidth;
            int newWidth = (int) Math.floor((float) bitmapWidth * resizeScale);
            int newHeight = (int) Math.floor((float) bitmapHeight * resizeScale);
            if (newWidth > boxWidth || newHeight > boxHeight) {
                resizeScale = resizeHeight;
                newWidth = (int) Math.floor((float) bitmapWidth * resizeScale);
                newHeight = (int) Math.floor((float) bitmapHeight * resizeScale);
            }

            Bitmap bitmapResized;

            bitmapResized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

            Bitmap bitmapOutput = Bitmap.createBitmap(boxWidth, boxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapOutput);
            Paint paint = new Paint();
            paint.setColor(android.graphics.Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            // Fills the new bitmap with transparent paint so any area the image does not cover
            // stays clear.
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            float bitmapAspectRatio = (float) newWidth / (float) newHeight;
            float boxAspectRatio = ((float) boxWidth) / ((float) boxHeight);

            // A bitmap at least as wide in ratio as the box sits at x 0 and is centred vertically,
            // otherwise at y 0 and centred horizontally; the 864x864 case lands at (0, 108).
            canvas.drawBitmap(bitmapResized, bitmapAspectRatio >= boxAspectRatio ? 0 : (float) (boxWidth - newWidth) / 2, bitmapAspectRatio < boxAspectRatio ? 0 : (float) (boxHeight - newHeight) / 2, null);
            return bitmapOutput;
        }

    }

    /**
     * Encodes to PNG in memory first, then writes the bytes to the file; on any failure the given
     * bitmap is recycled and nothing is rethrown.
     */
    public void saveBitmap(Bitmap bm, File secondfile) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream); //compress to which format you want.
            if (!secondfile.exists()) {
                boolean delete = secondfile.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }
            // createNewFile only returns false when the file is already there, and that result is
            // only logged because FileOutputStream truncates it anyway.
            boolean secondFileNewFile = secondfile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fo = new FileOutputStream(secondfile)) {

                fo.write(stream.toByteArray());
                fo.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bm != null) {
                bm.recycle();
            }
        }
    }

    /**
     * Copies the bundled audio asset into the doctor's private folder on every call, replacing any
     * earlier copy, and returns the copied file.
     */
    private File prepareAudioFile() {
        String folderPath = VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        File file = new File(folderPath, "Medicine_Adherence_In_Elderly_Audio.mp3");
        File parentFile = file.getParentFile();
        boolean result = false;
        if (!Objects.requireNonNull(parentFile).exists()) {
            result = file.getParentFile().mkdirs();
        }
        if (file.exists()) result = file.delete();
        AppLogger.log(logTag, "mkdirs:" + result);
        if (!file.exists()) {
            try (InputStream in = getAssets().open("Medicine_Adherence_In_Elderly_Audio.mp3");
                 FileOutputStream f = new FileOutputStream(file)) {
                copyStream(in, f);
            } catch (Exception e) {
                // A failed copy is rethrown unchecked, so it leaves generateInitialVideo instead
                // of closing a dialog.
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    /**
     * Copies 1024 bytes at a time until read returns -1 at end of stream; closing both streams is
     * left to the caller's try-with-resources.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Returns this activity, giving lambdas and anonymous handlers an explicit Context without a
     * qualified this.
     */
    public AppCompatActivity asActivity() {
        return MedicineAdherenceInElderlyFrameActivity.this;
    }

    /**
     * Downloads a file into targetFile and starts generateInitialVideo when it arrives; every
     * failure path closes the download dialog and removes any partial file.
     */
    public void downloadVideo(String file_url, File targetFile) {

        AppLogger.log(logTag, "file_url:" + file_url);

        if (!VideoJoinerUtils.isNetworkAvailable(asActivity())) {
            VideoJoinerUtils.showToast(asActivity(), getString(R.string.no_internet));
            toggleDownloadDialog(false);
            return;
        }

        // Cancelling with true may interrupt a request still running on the shared client before
        // it is replaced.
        if (httpClient != null) {
            httpClient.cancelRequests(asActivity(), true);
        }

        // The arguments leave the no-response fix off and use ports 80 for HTTP and 443 for HTTPS.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(asActivity(), httpClient);
        // FileAsyncHttpResponseHandler writes the response body straight into targetFile, which is
        // the path createVideo later checks as its cache.
        httpClient.get(file_url, new FileAsyncHttpResponseHandler(targetFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                toggleDownloadDialog(false);
                // Removing the partial file means the next attempt downloads again instead of
                // reusing a broken clip.
                if (targetFile.exists()) {
                    boolean delete = targetFile.delete();
                    AppLogger.log(logTag, "delete " + delete);
                }
                // Both buttons only dismiss the alert, so the user has to tap create again to
                // retry.
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Only status 200 with the file on disk counts as success; any other 2xx status is
                // handled like a failed download.
                if (statusCode == 200) {
                    if (file.exists()) {
                        toggleDownloadDialog(false);
                        toggleProcessingDialog(true);
                        generateInitialVideo();
                    } else {
                        toggleDownloadDialog(false);
                        if (targetFile.exists()) {
                            boolean delete = targetFile.delete();
                            AppLogger.log(logTag, "delete " + delete);
                        }
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    toggleDownloadDialog(false);
                    if (targetFile.exists()) {
                        boolean delete = targetFile.delete();
                        AppLogger.log(logTag, "delete " + delete);
                    }
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Searches only the names at the root of assets for an exact match; an IOException counts as
     * not found.
     */
    public boolean assetExists(String fileName) {
        try {
            String[] assetList = getResources().getAssets().list("");
            return Arrays.asList(Objects.requireNonNull(assetList)).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows or hides the shared dialog with the bold-italic download message and the download
     * spinner.
     */
    private void toggleDownloadDialog(boolean isShow) {
        try {
            if (isShow) {

                // A dialog that already exists is shown as it is, keeping whatever message it was
                // built with.
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window windowDialog = progressDialog.getWindow();
                    if (windowDialog != null) {
                        windowDialog.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtDescription = windowDialog.findViewById(R.id.txt_message);
                        SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The span covers characters 51 to 134 of the message string, so that
                        // string must be at least 134 characters long.
                        str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtDescription.setText(str);
                        ProgressBar progressBar = windowDialog.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Cancel and then hide close the dialog, and the field is nulled so the next
                // toggle builds a new dialog with its own text.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the download dialog, with the plain preparing-video message and the circle
     * spinner.
     */
    private void toggleProcessingDialog(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window windowDialog = progressDialog.getWindow();
                    if (windowDialog != null) {
                        windowDialog.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtDescription = windowDialog.findViewById(R.id.txt_message);
                        txtDescription.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = windowDialog.findViewById(R.id.custom_progress);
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
            e.printStackTrace();
        }
    }

    /**
     * Same pattern again, with the please-wait message; the count request shows it from onStart
     * and hides it from onFinish.
     */
    private void toggleUpdateDialog(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window windowDialog = progressDialog.getWindow();
                    if (windowDialog != null) {
                        windowDialog.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtDescription = windowDialog.findViewById(R.id.txt_message);
                        txtDescription.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = windowDialog.findViewById(R.id.custom_progress);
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
            e.printStackTrace();
        }
    }

    /**
     * Builds an alert that cannot be dismissed by back or outside taps, so one of the two buttons
     * must be pressed.
     */
    private void showAlertDialog(String title, String message, String posButtonText, DialogInterface.OnClickListener btnPosOnClickListener, String negButtonText, DialogInterface.OnClickListener btnNegOnClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle(title);
        builder.setCancelable(false);

        builder.setMessage(message);
        builder.setPositiveButton(posButtonText, btnPosOnClickListener);
        builder.setNegativeButton(negButtonText, btnNegOnClickListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Posts the doctor id, a video id chosen from the language, and the consent value when
     * present, then routes on the status code in the JSON reply.
     */
    private void updateVideoCount() {
        FfmpegArgs args = new FfmpegArgs();
        RequestParams params = new RequestParams();

        String lang;

        // Names are matched ignoring case, and any other value, the empty default included, falls
        // through to the last id; "tamil" gives 145.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            lang = String.valueOf(150);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            lang = String.valueOf(149);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            lang = String.valueOf(148);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            lang = String.valueOf(147);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            lang = String.valueOf(146);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            lang = String.valueOf(145);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            lang = String.valueOf(144);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            lang = String.valueOf(143);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            lang = String.valueOf(142);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            lang = String.valueOf(141);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            lang = String.valueOf(140);
        } else {
            lang = String.valueOf(139);
        }

        params.put(args.doctorIdKey(), doctorData.doctor_id);
        params.put(args.videoIdKey(), lang);
        // The consent field is left out of the request when it is null or empty.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(args.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());

        // Any request still running on the shared client is cancelled before a new client replaces
        // it.
        if (httpClient != null) {
            httpClient.cancelRequests(asActivity(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(asActivity(), httpClient);
        httpClient.post(asActivity(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network and HTTP errors close the update dialog and offer the continue or retry
                // choice.
                AppLogger.log(logTag, "error:" + error.getMessage());
                toggleUpdateDialog(false);
                showUpdateFailedDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                toggleUpdateDialog(false);
            }

            @Override
            public void onStart() {
                super.onStart();
                toggleUpdateDialog(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = null;
                try {
                    // The charset name comes from a string resource; if it is not supported, res
                    // stays null and the reply is treated as empty.
                    res = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (res != null && res.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + res);
                    Type logoutDataType = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutDataModel = VideoJoinerUtils.parseJson(res, logoutDataType);

                    // Status 8 shows the server message if there is one, then logs out; status 1
                    // opens the merged video; any other status or an unparsed reply offers the
                    // continue or retry choice.
                    if (logoutDataModel != null && logoutDataModel.statuscode == 8) {
                        if (logoutDataModel.msg != null) {
                            VideoJoinerUtils.showToast(asActivity(), logoutDataModel.msg);
                        }
                        logoutToLogin();
                    } else if (logoutDataModel != null && logoutDataModel.statuscode == 1) {
                        // The video screen gets the doctor, the merged file path and isHome true,
                        // while this activity stays on the back stack.
                        Intent intent = new Intent(asActivity(), VideoViewActivity.class);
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
     * Continue opens the merged video without a counted update, and retry posts the same update
     * again.
     */
    private void showUpdateFailedDialog() {
        VideoJoinerUtils.showTwoButtonAlert(asActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> openVideoView(), () -> retryUpdateVideoCount());
    }

    private void retryUpdateVideoCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    private void openVideoView() {
        Intent intent = new Intent(asActivity(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }


    /**
     * Clears the stored login and the isLogin flag, then starts the login screen in a new task
     * with the old task cleared, so back cannot return to this screen.
     */
    private void logoutToLogin() {
        VideoJoinerUtils.saveLoginData(asActivity(), null);
        VideoJoinerUtils.saveBooleanPref(asActivity(), "isLogin", false);
        Intent intent = new Intent(asActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

}
