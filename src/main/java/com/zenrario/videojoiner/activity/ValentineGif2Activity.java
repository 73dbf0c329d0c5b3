/*
 * Builds a personalised animated GIF from an on-screen preview and shares it. onCreate reads the
 * DoctorData extra and lays out a square frame the width of the display, with the profile bitmap
 * and the valentine text on it. The create button then starts a chain. prepareBaseVideo gets a
 * base MP4 from a private cache, the bundled assets or a download. prepareInitialMedia snapshots
 * the preview into a 1024x1024 PNG. Two asynchronous FFmpeg runs overlay the PNG on the video and
 * convert the result to a GIF. updateVideoCount reports the video to the server, and scanMediaFile
 * hands the GIF to a share intent. Each step starts the next from its own success callback, and
 * the steps pass files to each other through fields.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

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

import app.api.config.ApiUrls;
import app.api.config.FfmpegArgs;
import app.ui.widget.progress.spinner.style.CircleProgressDrawable;
import app.ui.widget.progress.spinner.style.DownloadProgressDrawable;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * State lives in fields because each pipeline step runs in a separate callback and reads files set
 * by the step before it; after onCreate returns without finishing, doctorData is non-null and its
 * valentine text non-empty.
 */
public class ValentineGif2Activity extends AppCompatActivity {

    private final String logTag = getClass().getSimpleName();
    /**
     * Cached base MP4 in the private folder named from doctor name plus doctor_id; set in
     * prepareBaseVideo and checked for null by both FFmpeg steps, which close the progress dialog
     * when it is missing.
     */
    private File baseVideoFile;
    /**
     * Working files of the current run in the same private folder; prepareInitialMedia deletes any
     * earlier copies so each run starts from fresh files.
     */
    private File initialImageFile, initialVideoFile;
    /**
     * Outputs written under the storage path; both names carry a yyyyMMdd_HHmmss stamp, so runs in
     * different seconds get different files.
     */
    private File mergedVideoFile, outputGifFile;
    /**
     * One dialog shared by showDownloadProgress, showPreparingProgress and
     * showCountUpdateProgress. Whichever creates it sets its message and spinner. Hiding it
     * through any of them clears the field, so the next show builds a new dialog.
     */
    private Dialog progressDialog;
    private LinearLayout initialLayout;
    private ImageView imageFrame, foregroundImage;
    private FrameLayout frameLayout;
    private TextView valentineText;
    private DoctorData doctorData;
    /**
     * Fraction of the display height used as the text size in sp. For example, a 2400 px height
     * gives 2400 × 0.01499999 ≈ 36 sp. Each font button changes it by 0.0001, about 0.24 sp at
     * that height.
     */
    private float textScale = 0.01499999f;
    /**
     * Full display height in pixels, set in calculateLayout; every text size is derived from it.
     */
    private int screenHeight;
    /**
     * Holds the preview snapshot only between drawing and saving; it is recycled and nulled right
     * after the PNG is written.
     */
    private Bitmap snapshotBitmap;
    /**
     * The single live HTTP client; before each new request the previous one is cancelled and the
     * client replaced, and onDestroy cancels it too.
     */
    private AsyncHttpClient client;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valentine_day_gif2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The DoctorData arrives as a Serializable extra; without it, or without valentine text,
        // there is nothing to render, so the activity closes before any view is touched.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorDataIntent-" + new Gson().toJson(doctorData));
        }
        if (doctorData == null) {
            finish();
            return;
        } else if (TextUtils.isEmpty(doctorData.valentine)) {
            finish();
            return;
        }
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(clickListener);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.title_page_preview));

        // All three buttons and the back arrow share one listener that dispatches on view id.
        findViewById(R.id.btn_create_video).setOnClickListener(clickListener);
        findViewById(R.id.btn_decrease_font).setOnClickListener(clickListener);
        findViewById(R.id.btn_increase_font).setOnClickListener(clickListener);

        foregroundImage = findViewById(R.id.img_main_fg_initial);
        frameLayout = findViewById(R.id.frm_view_initial);
        imageFrame = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);

        // The profile bitmap comes from the Application object; any failure is logged and leaves
        // the foreground view without an image rather than stopping the screen.
        try {
            Bitmap bitmap;
            bitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the views are looked up, because it sizes them; the text view itself is
        // created later, in the layout callback registered here.
        calculateLayout();
    }

    @Override
    protected void onDestroy() {
        // Cancels and interrupts any download or count request still running for this activity's
        // context before the activity is torn down.
        if (client != null) {
            client.cancelRequests(getActivityContext(), true);
        }
        super.onDestroy();
    }

    /**
     * Method reference to onButtonClick, shared by every clickable view registered in onCreate.
     */
    View.OnClickListener clickListener = this::onButtonClick;

    /**
     * Runs once the base video is in place. Both working files live in the per-doctor private
     * folder and are removed if present. The boolean results of mkdirs and delete are only logged.
     */
    private void prepareInitialMedia() {
        String imageFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(imageFolderPath, "InitialImage" + ".png");
        boolean mkdirs = false;
        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            mkdirs = initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }

        String videoFolderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(videoFolderPath, "InitialVideo" + ".mp4");
        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            mkdirs = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            mkdirs = initialVideoFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        // A layout that was never measured is measured and laid out at the origin before drawing.
        // Otherwise it is drawn with its current bounds, so the bitmap matches what the user sees.
        if (initialLayout != null) {
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                snapshotBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(snapshotBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), (initialLayout.getMeasuredHeight()));
                initialLayout.draw(c);
            } else {
                snapshotBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(snapshotBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(c);
            }
        }

        // The snapshot is scaled into a 1024x1024 box, the same size later passed as -s to the GIF
        // step, and written as the overlay PNG. The full-size snapshot is then recycled to free
        // its memory before FFmpeg starts.
        saveBitmapAsPng(fitBitmap(snapshotBitmap, 1024, 1024), initialImageFile);
        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }
        // Starts the first FFmpeg step; from here the chain continues in its callbacks.
        mergeVideoWithImage();
    }

    /**
     * Clears the stored login data, the login flag and the cached doctor data and image path, so
     * LoginActivity starts from a signed-out state.
     */
    private void logoutAndShowLogin() {
        // --- reset local  Data---------------
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorData", "");
        VideoJoinerUtils.saveStringPref(getActivityContext(), "doctorImagePath", "");

        // --- Move to Login -------------------
        Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes this activity and everything below it, so back
        // cannot return to the signed-out screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Requires valentineText, which exists only after calculateLayout's layout callback has run.
     * Grows the scale by 0.0001, reapplies the size in sp and resets the text.
     */
    private void increaseFont() {
        textScale = textScale + 0.0001f;
        valentineText.setTextSize(screenHeight * textScale);
        refreshValentineText();
    }

    /**
     * Final FFmpeg callback. Only success continues; cancel and failure just log and close the
     * progress dialog.
     */
    private void onGifResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            showPreparingProgress(false);
            // With a network, the intermediate files are removed from the Downloads listing, and
            // the count update shares the GIF once the server accepts it.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideoFile != null && initialVideoFile.exists())
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideoFile.getAbsoluteFile());
                if (initialImageFile != null && initialImageFile.exists())
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImageFile.getAbsoluteFile());
                if (mergedVideoFile != null && mergedVideoFile.exists())
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), mergedVideoFile.getAbsoluteFile());

                updateVideoCount();
            } else {
                // Offline, only the merged video is removed, and the user picks between continuing
                // without a count update and retrying it.
                VideoJoinerUtils.removeFromDownloads(getActivityContext(), mergedVideoFile.getAbsoluteFile());
                showCountUpdateError();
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
     * Callback of the overlay run: success moves on to createGif, while cancel or any other code
     * logs and closes the progress dialog.
     */
    private void onVideoMergeResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            createGif();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    private void onButtonClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.btn_increase_font:
                increaseFont();
                break;
            case R.id.btn_decrease_font:
                decreaseFont();
                break;
            // Create starts with the download dialog open; prepareBaseVideo closes it when it
            // fails or when it switches to the preparing dialog.
            case R.id.btn_create_video:
                showDownloadProgress(true);
                prepareBaseVideo();
                break;
        }
    }

    /**
     * Derives the MIME type from the file extension: for ".../Merge_x.gif" the text after the last
     * dot is "gif", giving "image/gif". Read and write URI grants go to the receiving app. The
     * activity finishes as soon as the share is launched, which ends the flow.
     */
    private void shareMedia(Uri videoUri, String filePath, Activity activity) {
        AppLogger.log(logTag, "videoUri : " + videoUri);
        String extension = filePath.substring(filePath.lastIndexOf("."));
        extension = extension.replace(".", "");
        AppLogger.log(logTag, "videoUri extension : " + extension);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.setType("image/" + extension);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        activity.startActivityForResult(intent, AppConstants.REQUEST_CODE_SHARE);
        activity.finish();
    }

    /**
     * Prefers the content URI returned by the media scan. When the scan gives none, it builds one:
     * on Android 7.0 and later through the FileProvider whose authority is the package name plus
     * ".provider", since file URIs cannot be handed to other apps there, and a plain file URI
     * before that.
     */
    private void shareFileUri(File mediaFile, Activity activity, String path, Uri uri) {
        try {
            Uri mediaUri = uri;
            if (mediaUri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaUri = FileProvider.getUriForFile(getActivityContext(),
                            getActivityContext().getPackageName() + ".provider", mediaFile);
                } else {
                    mediaUri = Uri.fromFile(mediaFile);
                }
            }

            final Uri imageUri = mediaUri;
            // The scan-completed callback is not guaranteed to run on the main thread, so
            // launching the share intent is posted to the UI thread.
            activity.runOnUiThread(() -> shareMedia(imageUri, path, activity));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continue path of the count error dialog. Logs the GIF size in whole megabytes (integer
     * division, so 3.8 MB logs as 3) and shares without a successful count update.
     */
    private void shareOutputGif() {
        try {
            long fileSizeInMB = outputGifFile.length() / 1024 / 1024;
            AppLogger.log(logTag, "outputFileGif fileSizeInMB : " + fileSizeInMB);
        } catch (Exception e) {
            e.printStackTrace();
        }
        scanMediaFile(getActivityContext(), outputGifFile.getAbsolutePath());
    }

    /**
     * Retry path of the count error dialog; sends the same request again, and updateVideoCount
     * cancels any earlier one first.
     */
    private void retryUpdateVideoCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    private void mergeVideoWithImage() {
        if (baseVideoFile != null) {
            try {
                // A seconds-resolution stamp makes the name, "Merge_" followed by date and time;
                // createGif uses the same pattern with ".gif".
                String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String videoExportPath = "Merge_" + currentDateTimeString;

                // Unlike the working files, the merged video goes under the path from
                // getStoragePath.
                String mediaFilePath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(mediaFilePath, videoExportPath + ".mp4");
                boolean mkdirs = false;
                if (!Objects.requireNonNull(mergedVideoFile.getParentFile()).exists()) {
                    mkdirs = mergedVideoFile.getParentFile().mkdirs();
                }
                // An empty file is created ahead of time; the "-y" flag lets FFmpeg overwrite it
                // instead of stopping to ask.
                try {
                    mkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + baseVideoFile.getAbsolutePath());
                AppLogger.log(logTag, "Selected Image Path:" + initialImageFile.getAbsolutePath());
                AppLogger.log(logTag, "OutPut Video Path:" + mergedVideoFile.getAbsolutePath());

                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                // Input 0 is the base video and input 1 the PNG. The overlay draws the image at
                // 0:0, and between(t,0,2) enables it only while the timestamp is from 0 to 2
                // seconds. The commas are backslash-escaped so the filter parser reads them as
                // function arguments, not filter separators. The filter and output option strings
                // come from FfmpegArgs.
                String[] command = {"-y", "-i", baseVideoFile.getAbsolutePath(), "-i", initialImageFile.getAbsolutePath(), ffmpegArgs.getFilterOption(), "[0:v][1:v]overlay=0:0:enable=between(t\\,0\\,2)", ffmpegArgs.getOutputOptionKey(), ffmpegArgs.getOutputOptionValue(), mergedVideoFile.getAbsolutePath()};
                // Returns at once; the return code arrives later in onVideoMergeResult.
                runVideoFFmpeg(command);
            } catch (Exception e) {
                // Any exception while building the paths or command closes the dialog instead of
                // leaving it spinning.
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }
    }

    /**
     * Scales bm to fit inside the box while keeping its aspect ratio, then centres it on a
     * transparent bitmap of the box size. A null bitmap or a non-positive box dimension returns bm
     * unchanged.
     */
    public static Bitmap fitBitmap(Bitmap bm, int boxWidth, int boxHeight) {
        if (boxHeight <= 0 || boxWidth <= 0 || bm == null) {
            // don't do anything for non-positive values
            return bm;
        }

        final int w = bm.getWidth();
        final int h = bm.getHeight();

        final float scaleWidth = ((float) boxWidth) / w;
        final float scaleHeight = ((float) boxHeight) / h;

        // Use the smallest scale
        final int width, height;

        // First tries the width scale: an 800x400 bitmap into 1024x1024 gives scaleWidth 1.28 and
        // a size of 1024x512, which fits.
        width = (int) Math.floor(w * scaleWidth);
        height = (int) Math.floor(scaleWidth * h);

        // If one of the scaled dimensions is bigger than the desired
        // dimension scale by height instead
        Bitmap output;
        // A tall bitmap overflows when scaled by width: 400x800 becomes 1024x2048. It is therefore
        // scaled by height instead, with scaleHeight 1.28, to 512x1024.
        if (width > boxWidth || height > boxHeight) {
            final int width2 = (int) Math.floor(w * scaleHeight);
            final int height2 = (int) Math.floor(scaleHeight * h);

            output = Bitmap.createScaledBitmap(bm, width2, height2, true);
        } else {
            output = Bitmap.createScaledBitmap(bm, width, height, true);
        }

        // A new ARGB_8888 bitmap starts fully transparent, so any part of the box the scaled image
        // does not cover stays transparent in the saved PNG.
        Bitmap centered = Bitmap.createBitmap(boxWidth, boxHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centered);

        final Paint transparentPaint = new Paint();
        transparentPaint.setColor(Color.TRANSPARENT);
        transparentPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(),
                transparentPaint);

        // Compare aspect ratios to decide which axis gets centered
        float imageRatio = ((float) output.getWidth() / output.getHeight());
        float boxRatio = ((float) boxWidth / (float) boxHeight);
        float leftSpace = 0;
        float topSpace = 0;

        // An image at least as wide as the box ratio fills the width and is centred vertically, so
        // 1024x512 gets a top offset of (1024 − 512) / 2 = 256. A narrower one fills the height
        // and is centred horizontally, so 512x1024 gets a left offset of 256.
        if (imageRatio >= boxRatio)
            leftSpace = 0;
        else
            leftSpace = (boxWidth - output.getWidth()) / 2.0f;

        if (imageRatio >= boxRatio)
            topSpace = (boxHeight - output.getHeight()) / 2.0f;
        else
            topSpace = 0;

        canvas.drawBitmap(output, leftSpace, topSpace, null);
        return centered;
    }

    /**
     * Not cancellable, so it closes only through one of its two buttons.
     */
    private void showAlertDialog(String title, String msg, String positive_btn_txt, DialogInterface.OnClickListener posClick, String negative_btn_txt, DialogInterface.OnClickListener negClick) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivityContext());
        dialogBuilder.setTitle(title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage(msg);

        dialogBuilder.setPositiveButton(positive_btn_txt, posClick);
        dialogBuilder.setNegativeButton(negative_btn_txt, negClick);
        dialogBuilder.create().show();
    }

    /**
     * Builds the shared dialog once: not cancellable, with a transparent window and the download
     * message and spinner. Later calls with true only show it if it is hidden, keeping whatever
     * message the existing dialog already has.
     */
    private void showDownloadProgress(boolean isVis) {
        try {
            if (isVis) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                        TextView tvMessage = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder builder=new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));

                        StyleSpan boldSpan =
                                new StyleSpan(Typeface.BOLD_ITALIC);
                        // Characters 51 up to 134 (end exclusive) of the message are set in bold
                        // italic. The range must lie inside the string resource; if it does not,
                        // setSpan throws and the catch below logs it before the dialog is shown.
                        builder.setSpan(boldSpan, 51,134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        tvMessage.setText(builder);
                        ProgressBar customProgress = window.findViewById(R.id.custom_progress);
                        customProgress.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // cancel dismisses the dialog; the field is cleared even if it was already null.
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
     * Uses the same shared dialog as the download one, but with the preparing message and a circle
     * spinner. If a dialog already exists, it is shown as it is, with its original text.
     */
    private void showPreparingProgress(boolean isVis) {
        try {
            if (isVis) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView tvMessage = window.findViewById(R.id.txt_message);
                        tvMessage.setText(getString(R.string.preparing_video_msg));
                        ProgressBar customProgress = window.findViewById(R.id.custom_progress);
                        customProgress.setIndeterminateDrawable(new CircleProgressDrawable());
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
     * Continue runs shareOutputGif, and retry runs retryUpdateVideoCount. Any exception while
     * building the alert is only logged.
     */
    private void showCountUpdateError() {
        try {
            VideoJoinerUtils.showTwoButtonAlert(getActivityContext(),
                    getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail),
                    getString(R.string.str_continue), getString(R.string.str_retry),
                    this::shareOutputGif, this::retryUpdateVideoCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared dialog with the count-update message; opened and closed by the request callbacks in
     * updateVideoCount.
     */
    private void showCountUpdateProgress(boolean isVis) {
        try {
            if (isVis) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView tvMessage = window.findViewById(R.id.txt_message);
                        tvMessage.setText(getString(R.string.please_wait_update_count));
                        ProgressBar customProgress = window.findViewById(R.id.custom_progress);
                        customProgress.setIndeterminateDrawable(new CircleProgressDrawable());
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
     * Posts the doctor id, a fixed video id of 50 and, only when non-empty, the consent value to
     * the update-count endpoint. The parameter names come from FfmpegArgs.
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String videoId = String.valueOf(50);
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), videoId);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }
        String request = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + request);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());

        // Only one request lives at a time: the previous one is cancelled and interrupted before
        // the client is replaced.
        if (client != null) client.cancelRequests(getActivityContext(), true);

        // AsyncHttpClient(false, 80, 443) keeps the library's no-response workaround off and uses
        // the standard HTTP and HTTPS ports.
        client = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), client);
        client.post(getActivityContext(), request, params, new AsyncHttpResponseHandler() {
            // onStart and onFinish bracket the request with the count-update dialog.
            @Override
            public void onStart() {
                super.onStart();
                showCountUpdateProgress(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showCountUpdateProgress(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = null;
                try {
                    // Decoded with the charset named by a string resource; an unsupported name
                    // leaves response null, which is handled like an empty body.
                    response = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (response != null && response.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + response);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(response, type);
                    // Status code 8 shows the server message, if there is one, and signs the user
                    // out. Status 1 logs the GIF size and then scans and shares the GIF. Any other
                    // result, including a body that parses to null, opens the count error dialog.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), logoutData.msg);
                        }
                        logoutAndShowLogin();
                    } else if (logoutData != null && logoutData.statuscode == 1) {
                        try {
                            long fileSizeInMB = outputGifFile.length() / 1024 / 1024;
                            AppLogger.log(logTag, "outputFileGif fileSizeInMB : " + fileSizeInMB);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        scanMediaFile(getActivityContext(), outputGifFile.getAbsolutePath());
                    } else {
                        showCountUpdateError();
                    }
                } else {
                    showCountUpdateError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors close the dialog and offer continue or retry.
                AppLogger.log(logTag, "error:" + error.getMessage());
                showCountUpdateProgress(false);
                showCountUpdateError();
            }
        });

    }

    /**
     * Sizes the preview as a square the full width of the display, using system display metrics
     * rather than the window. Positioning waits for the first global layout, when the real view
     * sizes are known.
     */
    private void calculateLayout() {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        int deviceWidth = displayMetrics.widthPixels;
        // width × 1024 / 1024 keeps the height equal to the width, e.g. 1080 px gives 1080 px.
        int imageHeight = (int) (deviceWidth * 1024 / 1024.0F);

        AppLogger.log(logTag, "calculateTansperentPart device_width::" + deviceWidth);
        AppLogger.log(logTag, "calculateTansperentPart image_height::" + imageHeight);

        //----------------Main View---------------------------
        FrameLayout.LayoutParams mainParams = new FrameLayout.LayoutParams(deviceWidth,
                imageHeight);
        initialLayout.setLayoutParams(mainParams);
        //----------------Frame View---------------------------
        LinearLayout.LayoutParams imageframeParams = new LinearLayout.LayoutParams(deviceWidth,
                imageHeight);
        frameLayout.setLayoutParams(imageframeParams);

        //----------------Front Image---------------------------
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(deviceWidth, imageHeight);
        imageFrame.setLayoutParams(imageParams);

        imageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so positioning and text view creation happen only on the first
                // layout pass; each further pass would otherwise add another text view.
                imageFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int img_frm_height = imageFrame.getHeight();
                int img_frm_width = imageFrame.getWidth();

                AppLogger.log(logTag, "calculateTansperentPart img_frm_width::" + img_frm_width);
                AppLogger.log(logTag, "calculateTansperentPart img_frm_height::" + img_frm_height);

                //----------------Image View---------------------------

                //Left
                float x_img_fg = img_frm_width * 227;
                // Positions use a scale of 1024 units across the frame. With a 1080 px frame, left
                // = 1080 × 227 / 1024 ≈ 239.4 px and top = 1080 × 132 / 1024 ≈ 139.2 px.
                x_img_fg = x_img_fg / 1024.0F;

                foregroundImage.setX(x_img_fg);

                //Top
                float y = img_frm_height * 132;
                y = y / 1024.0F;

                foregroundImage.setY(y);

                // Square image side on the same scale: 1080 × 569 = 614520, which divided by 1024
                // and truncated gives 600 px.
                int img_size = img_frm_width * 569;
                img_size = (int) ((float) img_size / 1024.0F);

                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(img_size, img_size);
                foregroundImage.setLayoutParams(imageParams);

                //----------------Valentine Text---------------------------

                float y_txt_value_doctor_name = img_frm_height * 858;
                // Text anchor on the same scale: 1080 × 858 / 1024 ≈ 904.9 px from the frame top.
                y_txt_value_doctor_name = y_txt_value_doctor_name / 1024.0F;
                AppLogger.log(logTag, "calculateTansperentPart y_txt_value_doctor_name::" + y_txt_value_doctor_name);

                // The text view is built in code here, so valentineText stays null until this
                // callback runs, and the font buttons depend on that.
                valentineText = new TextView(getActivityContext());
                valentineText.setTextColor(getResources().getColor(R.color.clr_valentine_day_gif2));
                Typeface mtCorsva = VideoJoinerUtils.getMtcorsvaTypeface(getActivityContext());
                valentineText.setTypeface(mtCorsva);
                // setTextSize takes sp; e.g. a 2400 px display height × 0.01499999 ≈ 36 sp.
                valentineText.setTextSize(screenHeight * textScale);

                FrameLayout.LayoutParams edtparams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                valentineText.setLayoutParams(edtparams);
                valentineText.setGravity(Gravity.CENTER);
                frameLayout.addView(valentineText);
                // The sp size is converted to pixels so the view can be lifted by half its text
                // size, placing the text around the anchor. At 36 sp and a scaled density of
                // 2.625, that is 94.5 px, so the top moves up 47.25 px to about 857.6 px.
                float tvTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, screenHeight * textScale, Resources.getSystem().getDisplayMetrics());
                float y_txt_value_doctor_name_minus = tvTextSize / 2.0f;
                valentineText.setY(y_txt_value_doctor_name - y_txt_value_doctor_name_minus);

                AppLogger.log(logTag, "calculateTansperentPart setTextSize::" + (screenHeight * textScale));
                AppLogger.log(logTag, "calculateTansperentPart getTextSize::" + valentineText.getTextSize());
                AppLogger.log(logTag, "calculateTansperentPart y_txt_value_doctor_name_minus::" + tvTextSize);

                // Sets the valentine string; the same call follows every font change.
                refreshValentineText();
            }
        });

    }

    /**
     * Second FFmpeg step, run only after a successful overlay; converts mergedVideoFile into a GIF
     * in the same storage folder.
     */
    private void createGif() {
        if (baseVideoFile != null) {
            try {
                String currentDateTimeString = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String videoExportPath = "Merge_" + currentDateTimeString;

                String mediaFilePath = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                outputGifFile = new File(mediaFilePath, videoExportPath + ".gif");
                boolean mkdirs = false;
                if (!Objects.requireNonNull(outputGifFile.getParentFile()).exists()) {
                    mkdirs = outputGifFile.getParentFile().mkdirs();
                }
                try {
                    mkdirs = outputGifFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + mergedVideoFile.getAbsolutePath());
                // "-r 24" sets the output frame rate and "-s 1024x1024" the frame size, matching
                // the overlay PNG; the .gif extension picks the output format.
                String[] command = {"-y", "-i", mergedVideoFile.getAbsolutePath(), "-r", "24", "-s", "1024x1024", outputGifFile.getAbsolutePath()};
                runGifFFmpeg(command);
            } catch (Exception e) {
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, since the
     * caller's try-with-resources closes both.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Mirror of increaseFont, shrinking the scale by 0.0001; it also requires valentineText to
     * exist.
     */
    private void decreaseFont() {
        textScale = textScale - 0.0001f;
        valentineText.setTextSize(screenHeight * textScale);
        refreshValentineText();
    }

    /**
     * Reapplies doctorData.valentine, which onCreate guarantees is non-empty.
     */
    private void refreshValentineText() {
        valentineText.setText(doctorData.valentine);
    }

    private void runGifFFmpeg(String[] command) {
        // Starts the GIF conversion without blocking; the return code is delivered to onGifResult,
        // and the execution id is only logged.
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> onGifResult(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    private void runVideoFFmpeg(String[] command) {
        // Starts the overlay run without blocking; the return code is delivered to
        // onVideoMergeResult.
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> onVideoMergeResult(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Gets the base video into the per-doctor private folder. An existing copy is reused;
     * otherwise the bundled asset is copied, and only when no such asset exists is the file
     * downloaded.
     */
    public void prepareBaseVideo() {
        String folderPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        baseVideoFile = new File(folderPath, "ValentineGif2.mp4");

        if (!Objects.requireNonNull(baseVideoFile.getParentFile()).exists()) {
            boolean mkdirs = baseVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        if (!baseVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + assetExists("ValentineGif2.mp4"));
            if (assetExists("ValentineGif2.mp4")) {
                try (InputStream inStr = getAssets().open("ValentineGif2.mp4");
                     FileOutputStream outStr = new FileOutputStream(baseVideoFile)) {
                    copyStream(inStr, outStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    baseVideoFile.delete();
                    showDownloadProgress(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                // Both local paths switch from the download dialog to the preparing dialog before
                // prepareInitialMedia runs.
                showDownloadProgress(false);
                showPreparingProgress(true);
                prepareInitialMedia();
            } else {
                String request = ApiUrls.getVideoBaseUrl() + "ValentineGif2.mp4";
                downloadVideo(request, baseVideoFile);
            }
        } else {
            showDownloadProgress(false);
            showPreparingProgress(true);
            prepareInitialMedia();
        }
    }

    /**
     * Encodes the whole PNG into memory first, then writes it to mediaFile, replacing any old
     * content. The quality value 100 is ignored for lossless PNG. On any exception, including a
     * null bitmap, the error is logged and a non-null bitmap is recycled, so the caller must not
     * use it after a failure.
     */
    public void saveBitmapAsPng(Bitmap bitmap, File mediaFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            if (!mediaFile.exists()) {
                boolean delete = mediaFile.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }
            boolean secondFileNewFile = mediaFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            try (FileOutputStream fo = new FileOutputStream(mediaFile)) {
                fo.write(bytes.toByteArray());
                fo.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Does nothing unless the path is an existing regular file. Otherwise it asks the media
     * scanner to index the file and passes the scanned path and reported URI, which can be null,
     * on to shareFileUri.
     */
    public void scanMediaFile(Activity activity, String path) {
        File mediaFile = new File(path);
        if (mediaFile.isFile()) {
            MediaScannerConnection.scanFile(activity, new String[]{mediaFile.toString()}, null,
                    (path1, uri) -> shareFileUri(mediaFile, activity, path1, uri));
        }
    }

    /**
     * Without a network it shows a toast and closes the download dialog. Otherwise it cancels any
     * earlier request and streams the response into mediaFile through
     * FileAsyncHttpResponseHandler.
     */
    public void downloadVideo(String file_url, File mediaFile) {
        AppLogger.log(logTag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            showDownloadProgress(false);
            return;
        }
        if (client != null) client.cancelRequests(getActivityContext(), true);
        client = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), client);
        client.get(getActivityContext(), file_url, new FileAsyncHttpResponseHandler(mediaFile) {
            @Override
            public void onCancel() {
                // A cancelled download can leave a partial file, so the file is deleted.
                mediaFile.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                // The file is deleted so prepareBaseVideo will not mistake it for a cached copy;
                // then the dialog closes and a download alert appears whose buttons only dismiss
                // it.
                boolean delete = mediaFile.delete();
                AppLogger.log(logTag, "mediaFile.delete():" + delete);
                showDownloadProgress(false);
                showAlertDialog(getString(R.string.download_alert),
                        getString(R.string.download_error_msg),
                        getString(R.string.btn_ok),
                        (dialog, which) -> dialog.dismiss(),
                        getString(R.string.btn_cancel),
                        (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Only HTTP 200 with the file present continues to prepareInitialMedia; any other
                // success code, or a missing file, is handled like a failure.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    if (file.exists()) {
                        showDownloadProgress(false);
                        showPreparingProgress(true);
                        prepareInitialMedia();
                    } else {
                        boolean delete = mediaFile.delete();
                        AppLogger.log(logTag, "mediaFile.delete():" + delete);
                        showDownloadProgress(false);
                        showAlertDialog(getString(R.string.download_alert),
                                getString(R.string.download_error_msg),
                                getString(R.string.btn_ok),
                                (dialog, which) -> dialog.dismiss(),
                                getString(R.string.btn_cancel),
                                (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    boolean delete = mediaFile.delete();
                    AppLogger.log(logTag, "mediaFile.delete():" + delete);
                    showDownloadProgress(false);
                    showAlertDialog(getString(R.string.download_alert),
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
     * Lists only the root of the assets folder and compares names exactly, so a path into a
     * subfolder returns false; an IOException also returns false.
     */
    public boolean assetExists(String filepath) {
        String list[];
        try {
            list = getResources().getAssets().list("");
            return Arrays.asList(Objects.requireNonNull(list)).contains(filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns this activity; used wherever a Context, the Application or the asset and resource
     * accessors are needed.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }
}
