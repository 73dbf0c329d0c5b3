/*
 * Builds a shareable GIF by stamping an overlay onto the first two seconds of a template video,
 * reports the result to a server, then hands the GIF to a share intent. The overlay is a square
 * view that holds a profile photo and the doctor's valentine text, and two buttons nudge the text
 * size. Tapping create runs a fixed chain: get the source video (a cached file, a bundled asset or
 * a download), render the overlay to a 1024x1024 PNG, run ffmpeg to overlay it, run ffmpeg again
 * to make a GIF, post a count update, then media-scan and share. Each step starts the next one
 * from its completion callback. The steps reuse one progressDialog field and one httpClient field.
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
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.Config;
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

import app.api.config.FfmpegArgs;
import app.api.config.ApiUrls;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Each run keeps its working files as fields: the source video, the rendered overlay PNG, the
 * merged MP4 and the GIF. A step reassigns its field when it runs, so a second create tap replaces
 * the first run's references.
 */
@SuppressWarnings({"ResultOfMethodCallIgnored", "deprecation", "ConstantConditions"})
public class ValentineGif1Activity extends AppCompatActivity {
    // Tag for AppLogger, taken from the runtime class name.
    private final String logTag = getClass().getSimpleName();
    private DoctorData doctorData;
    // One dialog shared by showDownloadProgress, showPreparingProgress and showCountProgress.
    // Whichever method creates it sets its message and spinner. A show call while a dialog is held
    // only shows the existing one.
    private Dialog progressDialog;
    // overlayFrame receives the name TextView. contentLayout is the view drawn into the PNG, so
    // what it shows ends up on the video.
    private FrameLayout overlayFrame;
    private ImageView imageFrame;
    private LinearLayout contentLayout;
    private TextView doctorNameView;
    // Set in setupLayout from the system display metrics; zero until then.
    private int screenHeight;
    // Factor applied to screenHeight to give the name's size in sp. On a screen 2000 px tall it
    // gives about 30 sp, and each button tap changes it by 0.0001, which is 0.2 sp on that screen.
    private float fontScale = 0.01499999F;
    // Template video in the private folder, set by prepareVideo. While it is null the merge and
    // GIF steps hide the dialog and stop.
    private File selectedVideoFile;
    // Only one request is held at a time. Each new request cancels the previous one on this
    // context before replacing it.
    private AsyncHttpClient httpClient;
    private File gifFile;
    private ImageView foregroundImage;
    private File initialImageFile;
    private File initialVideoFile;
    private File mergedVideoFile;
    // Holds the full-size overlay render only inside prepareInitialMedia. It is recycled and
    // cleared once the scaled PNG has been written.
    private Bitmap compositeBitmap;
    // A field initializer, so all four buttons share one listener that dispatches on view id.
    View.OnClickListener buttonClickListener = this::onButtonClick;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valentine_day_gif1);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The extra must be a Serializable DoctorData; it is logged as JSON.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorDataIntent-" + new Gson().toJson(doctorData));
        }

        // With no doctor data there is nothing to render, so the screen closes before any view is
        // wired.
        if (doctorData == null) {
            finish();
            return;
        }

        // The valentine text is what refreshDoctorName puts on the overlay; if it is empty the
        // screen also closes.
        if (TextUtils.isEmpty(doctorData.valentine)) {
            finish();
            return;
        }

        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setOnClickListener(buttonClickListener);

        TextView titleTv = findViewById(R.id.tv_title);
        titleTv.setText(getString(R.string.title_page_preview));

        Button createBtn = findViewById(R.id.btn_create_video);
        createBtn.setOnClickListener(buttonClickListener);

        Button decrBtn = findViewById(R.id.btn_decrease_font);
        decrBtn.setOnClickListener(buttonClickListener);

        Button incrBtn = findViewById(R.id.btn_increase_font);
        incrBtn.setOnClickListener(buttonClickListener);

        foregroundImage = findViewById(R.id.img_main_fg_initial);
        overlayFrame = findViewById(R.id.frm_view_initial);
        imageFrame = findViewById(R.id.img_frm_initial);
        contentLayout = findViewById(R.id.view_initial);

        // The profile bitmap comes from the application object. Any exception is printed and
        // swallowed, including a ClassCastException when that object is not Globals, so the screen
        // still opens without a photo.
        try {
            Bitmap rotatedImg = ((Globals) getHostActivity().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(rotatedImg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after the views are found. It also creates the name TextView later, inside a
        // layout callback.
        setupLayout();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending download or count update with interruption when the screen goes away.
        if (httpClient != null) {
            httpClient.cancelRequests(getHostActivity(), true);
        }
        super.onDestroy();
    }

    // Renders the overlay view to a PNG and then starts the ffmpeg merge. It is called once the
    // source video is on disk, with the preparing dialog showing. Both working files live in the
    // private folder named by doctor name plus id, and stale copies from an earlier run are
    // deleted first. The mkdirs flag ends up with only the last create or delete result, and that
    // value is only logged.
    private void prepareInitialMedia() {
        String folderPath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(),
                doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(folderPath,"InitialImage" + ".png");
        boolean mkdirs = false;

        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            mkdirs = initialImageFile.getParentFile().mkdirs();
        }

        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }

        folderPath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(folderPath,"InitialVideo" + ".mp4");

        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            mkdirs = initialVideoFile.getParentFile().mkdirs();
        }

        if (initialVideoFile.exists()) {
            mkdirs = initialVideoFile.delete();
        }

        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        // If the layout was never measured, it is measured and laid out at the origin so draw has
        // a size. Otherwise its current bounds are kept and it is only redrawn. Either way the
        // bitmap has the view's measured size, not the final 1024 square.
        if (contentLayout != null) {
            if (contentLayout.getMeasuredHeight() <= 0) {
                contentLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                compositeBitmap = Bitmap.createBitmap(contentLayout.getMeasuredWidth(),
                        contentLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(compositeBitmap);
                contentLayout.layout(0, 0, contentLayout.getMeasuredWidth(), contentLayout.getMeasuredHeight());
                contentLayout.draw(c);
            } else {
                compositeBitmap = Bitmap.createBitmap(contentLayout.getMeasuredWidth(),
                        contentLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(compositeBitmap);
                contentLayout.layout(contentLayout.getLeft(), contentLayout.getTop(), contentLayout.getRight(), contentLayout.getBottom());
                contentLayout.draw(c);
            }
        }

        // Fits the render into a transparent 1024x1024 square before writing InitialImage.png,
        // which the merge reads as its second input.
        saveBitmapAsPng(scaleBitmapCentered(compositeBitmap, 1024, 1024), initialImageFile);

        // The full-size render is no longer needed once scaled, so it is freed before the long
        // ffmpeg work starts.
        if (compositeBitmap != null) {
            compositeBitmap.recycle();
            compositeBitmap = null;
        }

        // Chains straight into the merge. The preparing dialog stays up until a later callback
        // hides it.
        mergeVideoWithImage();
    }

    // Clears the stored login, the login flag, the doctor data and the image path, then opens
    // LoginActivity. It runs when the count update returns status 8. NEW_TASK with CLEAR_TASK
    // drops this activity and the rest of the back stack.
    private void logoutUser() {
        VideoJoinerUtils.saveLoginData(getHostActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getHostActivity(), "isLogin", false);
        VideoJoinerUtils.saveStringPref(getHostActivity(), "doctorData", "");
        VideoJoinerUtils.saveStringPref(getHostActivity(), "doctorImagePath", "");

        Intent intent = new Intent(getHostActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    // Raises the scale by 0.0001 and reapplies the size in sp. It needs doctorNameView, which
    // exists only after setupLayout's layout callback has run. The y position set in that callback
    // is not recomputed, so the text grows downward from the same top edge.
    private void increaseFontSize() {
        fontScale = fontScale + 0.0001F;
        doctorNameView.setTextSize((float) screenHeight * fontScale);
        AppLogger.log(logTag, "font_size_dr_name_start::" + fontScale);
        refreshDoctorName();
    }

    // Final ffmpeg callback. On success the preparing dialog closes. With network, the
    // intermediate files are removed from downloads and the count update runs, which shares on
    // success. Without network, only the merged video is removed and the error dialog offers
    // continue or retry. Cancel and failure codes only log and hide the dialog.
    private void onGifCommandComplete(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            showPreparingProgress(false);

            if (VideoJoinerUtils.isNetworkAvailable(getHostActivity())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getHostActivity(), initialVideoFile.getAbsoluteFile());
                }

                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getHostActivity(), initialImageFile.getAbsoluteFile());
                }

                if (mergedVideoFile != null && mergedVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getHostActivity(), mergedVideoFile.getAbsoluteFile());
                }

                updateVideoCount();
            } else {
                VideoJoinerUtils.removeFromDownloads(getHostActivity(), mergedVideoFile.getAbsoluteFile());
                showVideoCountError();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    // Success moves on to GIF conversion with the dialog still up. Any other code ends the chain
    // with the dialog hidden.
    private void onMergeCommandComplete(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            convertToGif();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingProgress(false);
        }
    }

    // Create shows the download dialog first, because prepareVideo may start a network download.
    // Once the video is ready, prepareVideo swaps it for the preparing dialog.
    private void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_video:
                showDownloadProgress(true);
                prepareVideo();
                break;

            case R.id.iv_back:
                onBackPressed();
                break;

            case R.id.btn_decrease_font:
                decreaseFontSize();
                break;

            case R.id.btn_increase_font:
                increaseFontSize();
                break;
        }
    }

    // Sends the file with ACTION_SEND and takes the MIME subtype from the path's extension. Read
    // and write grants let the receiver open a FileProvider URI. The activity finishes right after
    // starting the target.
    private void shareVideoIntent(Uri videoUri, String filePath, Activity context) {
        AppLogger.log(logTag, "videoUri : " + videoUri);
        // For "/x/Merge_1.gif", the substring from the last dot is ".gif", and removing dots
        // leaves "gif", so the type is image/gif.
        String extension = filePath.substring(filePath.lastIndexOf(".")).replace(".", "");
        AppLogger.log(logTag, "videoUri extension : " + extension);
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);
        intentShareFile.putExtra(Intent.EXTRA_STREAM, videoUri);
        intentShareFile.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intentShareFile.setType("image/" + extension);
        intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intentShareFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.startActivityForResult(intentShareFile, AppConstants.REQUEST_CODE_SHARE);
        context.finish();
    }

    // Uses the URI the media scan returned when there is one. Otherwise, on Android N and later it
    // builds a FileProvider content URI whose authority is the package name plus ".provider",
    // which must match the provider declared in the manifest. Before N it uses a file URI.
    private void startShare(File file, Activity context, String filePath, Uri uri) {
        try {
            Uri mediaUri;

            if (uri == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mediaUri = FileProvider.getUriForFile(
                            getHostActivity(),
                            getHostActivity().getPackageName() + ".provider",
                            file);
                } else {
                    mediaUri = Uri.fromFile(file);
                }
            } else {
                mediaUri = uri;
            }

            // Reached from the media-scan completion listener, so the intent is posted to the UI
            // thread.
            context.runOnUiThread(() -> shareVideoIntent(mediaUri, filePath, context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // The continue action of the error dialog: it shares the GIF without a confirmed count update.
    // The size is logged in whole megabytes by integer division, so a 3.7 MB file logs 3. The
    // share itself starts from the scan callback.
    private void shareGifAfterScan() {
        try {
            long fileSize = (gifFile.length() / 1024L) / 1024L;
            AppLogger.log(logTag, "outputFileGif fileSizeInMB : " + fileSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        scanMediaFile(getHostActivity(), gifFile.getAbsolutePath());
    }

    // The retry action of the error dialog. It sends the count request again, which first cancels
    // any request still held.
    private void retryVideoCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    // Second step: overlays the rendered PNG on the source video with ffmpeg and writes a
    // timestamped MP4 into the storage folder. With no source video, or on any exception while
    // building the command, the dialog is hidden and the chain stops.
    private void mergeVideoWithImage() {
        if (selectedVideoFile != null) {
            try {
                //RANDOM NAME
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                // The timestamp has seconds resolution, so two runs in the same second share a
                // name. createNewFile then returns false and ffmpeg's -y overwrites the file.
                String timeStamp = "Merge_" + s.format(new Date());

                //MP4 FILE CREATE
                String folderPath = VideoJoinerUtils.getStoragePath(getHostActivity(),
                        doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(folderPath,timeStamp + ".mp4");
                boolean mkdirs = false;

                if (!Objects.requireNonNull(mergedVideoFile.getParentFile()).exists()) {
                    mkdirs = mergedVideoFile.getParentFile().mkdirs();
                }

                try {
                    // Creates an empty output file. A failure is only printed, and ffmpeg still
                    // writes to the path.
                    mkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(logTag, "mkdirs:" + mkdirs);

                String videoPath = selectedVideoFile.getAbsolutePath();
                AppLogger.log(logTag, "Selected Video Path:" + videoPath);
                String imagePath = initialImageFile.getAbsolutePath();
                AppLogger.log(logTag, "Selected Image Path:" + imagePath);
                String outputPath = mergedVideoFile.getAbsolutePath();
                AppLogger.log(logTag, "OutPut Video Path:" + outputPath);

                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                // -y lets ffmpeg overwrite the file created above. The filter draws input 1 (the
                // PNG) at 0,0 over input 0 only while between(t,0,2) holds, which is the first two
                // seconds. The commas are backslash-escaped so the filter parser does not split on
                // them. The remaining option and output key and value come from FfmpegArgs.
                final String[] cmdMergeString = {
                        "-y",
                        // Source video
                        "-i", videoPath,
                        // Overlay image
                        "-i", imagePath,
                        ffmpegArgs.getFilterOption(),
                        // Overlays the image on the video by time
                        "[0:v][1:v]overlay=0:0:enable=between(t\\,0\\,2)",
                        ffmpegArgs.getOutputOptionKey(),
                        ffmpegArgs.getOutputOptionValue(),
                        // Video processed
                        outputPath
                };

                // Returns at once; the result arrives in onMergeCommandComplete.
                execMergeCommand(cmdMergeString);
            } catch (Exception e) {
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }
    }

    // Letterboxes a bitmap into a transparent newWidth x newHeight canvas, keeping its aspect
    // ratio. It tries fitting the width first and falls back to the height ratio when either side
    // overflows. Example, 512x1024 into 1024x1024: width ratio 2 gives 1024x2048, which is too
    // tall, so height ratio 1 gives 512x1024, drawn at x=(1024-512)/2=256, y=0. Non-positive sizes
    // or a null bitmap return the input unchanged. The input bitmap stays owned by the caller.
    public static Bitmap scaleBitmapCentered(Bitmap bitmap, int newWidth, int newHeight) {
        if (newHeight <= 0 || newWidth <= 0 || bitmap == null) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float widthRatio = newWidth / (float) width;
        float heightRatio = newHeight / (float) height;

        int scaledWidth = (int) Math.floor(width * widthRatio);
        int scaledHeight = (int) Math.floor(height * widthRatio);

        // Fall back to fitting the height if fitting the width overflows
        if (scaledWidth > newWidth || scaledHeight > newHeight) {
            scaledWidth = (int) Math.floor(width * heightRatio);
            scaledHeight = (int) Math.floor(height * heightRatio);
        }

        Bitmap scaledBmp = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);

        Bitmap background = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint paint = new Paint();

        // Clear background and paint transparent
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float centerX;
        float centerY;

        // Compares aspect ratios. A scaled image at least as wide as the target shape sits flush
        // left and is centred vertically; a narrower one is centred horizontally.
        if ((float) scaledWidth / scaledHeight >= (float) newWidth / newHeight) {
            centerX = 0;
            centerY = (newHeight - scaledHeight) / 2f;
        } else {
            centerX = (newWidth - scaledWidth) / 2f;
            centerY = 0;
        }

        canvas.drawBitmap(scaledBmp, centerX, centerY, null);

        return background;
    }

    // Non-cancelable, so the user must press one of the two buttons. The download failure alerts
    // pass dismiss-only listeners for both.
    private void showAlertDialog(String title, String message, String pbLabel, DialogInterface.OnClickListener pbListener, String neLabel, DialogInterface.OnClickListener neListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(pbLabel, pbListener);
        builder.setNegativeButton(neLabel, neListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Shows or hides the shared dialog with the download message and spinner. The message gets a
    // bold-italic span over characters 51 to 134, so the string must be at least 134 characters
    // long, or setSpan throws and the catch here swallows it. Hiding always clears the field.
    private void showDownloadProgress(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        Spannable spannable = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtMessage.setText(spannable);
                        ProgressBar customProgressBar = window.findViewById(R.id.custom_progress);
                        app.ui.widget.progress.spinner.style.DownloadProgressDrawable progressDrawable = new app.ui.widget.progress.spinner.style.DownloadProgressDrawable();
                        customProgressBar.setIndeterminateDrawable(progressDrawable);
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

    // Shows or hides the shared dialog with the preparing message and a circle spinner. Callers
    // hide the download dialog first, so the field is null and a new dialog with this message is
    // built. It stays up from when the source video is ready until an ffmpeg callback ends the
    // chain.
    private void showPreparingProgress(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.preparing_video_msg));

                        ProgressBar customProgressBar = window.findViewById(R.id.custom_progress);
                        app.ui.widget.progress.spinner.style.CircleProgressDrawable circleProgressDrawable = new app.ui.widget.progress.spinner.style.CircleProgressDrawable();
                        customProgressBar.setIndeterminateDrawable(circleProgressDrawable);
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

    // Continue shares the GIF through shareGifAfterScan, and retry repeats the count request.
    // Exceptions while building the dialog are only printed.
    private void showVideoCountError() {
        try {
            VideoJoinerUtils.showTwoButtonAlert(getHostActivity(),
                    getString(R.string.title_video_count_update_fail),
                    getString(R.string.msg_video_count_update_fail),
                    getString(R.string.str_continue),
                    getString(R.string.str_retry),
                    this::shareGifAfterScan,
                    this::retryVideoCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Shows or hides the shared dialog with the count-update message. The request's onStart shows
    // it and onFinish hides it. onFailure also hides it; a second hide finds the field null and
    // does nothing.
    private void showCountProgress(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getHostActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtMessage = window.findViewById(R.id.txt_message);
                        txtMessage.setText(getString(R.string.please_wait_update_count));

                        ProgressBar customProgressBar = window.findViewById(R.id.custom_progress);
                        app.ui.widget.progress.spinner.style.CircleProgressDrawable circleProgressDrawable = new app.ui.widget.progress.spinner.style.CircleProgressDrawable();
                        customProgressBar.setIndeterminateDrawable(circleProgressDrawable);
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

    // Posts the doctor id, the fixed video id 49, and the consent value when it is not empty,
    // using field keys from FfmpegArgs. The response is parsed as LogoutData. Status 8 shows its
    // message and logs out. Status 1 scans and shares the GIF. Any other status, an empty body or
    // a request failure shows the retry dialog.
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        String videoId = String.valueOf(49);
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), videoId);

        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }

        String endPoint = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + endPoint);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());

        if (httpClient != null) {
            httpClient.cancelRequests(getHostActivity(), true);
        }

        // A client on ports 80 and 443 with the no-response workaround turned off; the shared
        // configuration is applied next.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getHostActivity(), httpClient);
        httpClient.post(getHostActivity(), endPoint, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                showCountProgress(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showCountProgress(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = null;

                try {
                    // Decodes with the charset named by a string resource. If that name is
                    // unsupported, the result stays null and the error dialog follows.
                    result = new String(response, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (result != null && result.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + result);
                    Type collectionType = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(result, collectionType);

                    // A null parse result falls through to the error dialog, as does any status
                    // other than 8 or 1.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null) {
                            VideoJoinerUtils.showToast(getHostActivity(), logoutData.msg);
                        }

                        logoutUser();
                    } else if (logoutData != null && logoutData.statuscode == 1) {

                        try {
                            long fileSize = (gifFile.length() / 1024L) / 1024L;
                            AppLogger.log(logTag, "outputFileGif fileSizeInMB : " + fileSize);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Same path as shareGifAfterScan: the share starts once the scanner
                        // reports the file.
                        scanMediaFile(getHostActivity(), gifFile.getAbsolutePath());
                    } else {
                        showVideoCountError();
                    }
                } else {
                    showVideoCountError();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                AppLogger.log(logTag, "error:" + e.getMessage());
                showCountProgress(false);
                showVideoCountError();
            }
        });
    }

    // Sizes the three frames to a square as wide as the screen; width*1024/1024 equals the width,
    // so 1080 px wide gives 1080x1080. Positions that depend on the laid-out frame size are set in
    // a one-shot global layout listener. The listener removes itself first, so later layout passes
    // do not add another TextView.
    private void setupLayout() {
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
        int heightPixels = (int) ((widthPixels * 1024) / 1024F);
        AppLogger.log(logTag, "calculateTansperentPart device_width::" + widthPixels);
        AppLogger.log(logTag, "calculateTansperentPart image_height::" + heightPixels);

        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
        overlayFrame.setLayoutParams(new LinearLayout.LayoutParams(widthPixels, heightPixels));
        imageFrame.setLayoutParams(new FrameLayout.LayoutParams(widthPixels, heightPixels));
        imageFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imageFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int imageFrameHeight = imageFrame.getHeight();
                int imageFrameWidth = imageFrame.getWidth();
                AppLogger.log(logTag, "calculateTansperentPart img_frm_width::" + imageFrameWidth);
                AppLogger.log(logTag, "calculateTansperentPart img_frm_height::" + imageFrameHeight);

                // Each position is the frame size times n/1024. On a 1080 px frame the photo goes
                // to x=1080*206/1024≈217.3, y≈181.4, and is a square of (int)(1080*619/1024)=652
                // px.
                float circularX = imageFrameWidth * 206 / 1024F;
                float circularY = imageFrameHeight * 172 / 1024F;
                foregroundImage.setX(circularX);
                foregroundImage.setY(circularY);

                int circularWidth = (int) ((imageFrameWidth * 619) / 1024F);
                FrameLayout.LayoutParams foregroundImageParams = new FrameLayout.LayoutParams(circularWidth, circularWidth);
                foregroundImage.setLayoutParams(foregroundImageParams);

                // The line the name is centred on: 1080*912/1024≈961.9 px on a 1080 frame.
                float y_txt_value_doctor_name = imageFrameHeight * 912 / 1024F;
                AppLogger.log(logTag, "calculateTansperentPart y_txt_value_doctor_name::" + y_txt_value_doctor_name);

                // The TextView is created only here, so the font buttons depend on this callback
                // having run.
                doctorNameView = new TextView(getHostActivity());
                doctorNameView.setTextColor(getResources().getColor(R.color.clr_valentine_day_gif1));
                doctorNameView.setTypeface(VideoJoinerUtils.getMtcorsvaTypeface(getHostActivity()));
                doctorNameView.setTextSize((float) screenHeight * fontScale);
                doctorNameView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                doctorNameView.setGravity(Gravity.CENTER);
                overlayFrame.addView(doctorNameView);

                // Converts the size in sp to px and moves the view up by half of it, so the text
                // sits about centred on the target line. For example, 30 sp at a scaled density of
                // 3 is 90 px, which raises the top by 45 px.
                float y_txt_value_doctor_name_minus = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        (float) screenHeight * fontScale,
                        Resources.getSystem().getDisplayMetrics());
                doctorNameView.setY(y_txt_value_doctor_name - (y_txt_value_doctor_name_minus / 2F));

                AppLogger.log(logTag, "calculateTansperentPart setTextSize::" + (float) screenHeight * fontScale);
                AppLogger.log(logTag, "calculateTansperentPart getTextSize::" + doctorNameView.getTextSize());
                AppLogger.log(logTag, "calculateTansperentPart y_txt_value_doctor_name_minus::" + y_txt_value_doctor_name_minus);
                refreshDoctorName();
            }
        });
    }

    // Third step: turns the merged MP4 into a GIF at 24 frames per second and 1024x1024 in the
    // same storage folder, then waits for onGifCommandComplete. It keeps the Merge_ timestamp
    // prefix with a .gif extension. It reads mergedVideoFile, which the merge step set.
    private void convertToGif() {
        if (selectedVideoFile != null) {
            try {
                //RANDOM NAME
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String timeStamp = "Merge_" + s.format(new Date());

                //GIF FILE CREATE
                String folderPath = VideoJoinerUtils.getStoragePath(getHostActivity(),
                        doctorData.name + doctorData.doctor_id);
                gifFile = new File(folderPath,timeStamp + ".gif");
                boolean mkdirs = false;

                if (!Objects.requireNonNull(gifFile.getParentFile()).exists()) {
                    mkdirs = gifFile.getParentFile().mkdirs();
                }

                try {
                    mkdirs = gifFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(logTag, "mkdirs:" + mkdirs);

                String videoPath = mergedVideoFile.getAbsolutePath();
                AppLogger.log(logTag, "Selected Video Path:" + videoPath);

                final String[] cmdMergeString = {
                        "-y",
                        // Merged video
                        "-i", videoPath,
                        "-r", "24",
                        "-s", "1024x1024",
                        // GIF output
                        gifFile.getAbsolutePath()
                };
                execGifCommand(cmdMergeString);
            } catch (Exception e) {
                e.printStackTrace();
                showPreparingProgress(false);
            }
        } else {
            showPreparingProgress(false);
        }
    }

    // Copies in 1 KB chunks until read returns -1. Closing both streams is left to the caller,
    // here the try-with-resources in prepareVideo.
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;

        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    // Lowers the scale by 0.0001 with no lower bound; starting from about 0.015, roughly 150 taps
    // reach zero. Like increaseFontSize, it needs doctorNameView to exist.
    private void decreaseFontSize() {
        fontScale = fontScale - 0.0001F;
        doctorNameView.setTextSize((float) screenHeight * fontScale);
        refreshDoctorName();
    }

    // Sets the valentine text from the doctor data. It runs once at layout and after each size
    // change.
    private void refreshDoctorName() {
        doctorNameView.setText(doctorData.valentine);
    }

    // Runs ffmpeg asynchronously. The id is only logged, and the return code goes to
    // onGifCommandComplete.
    private void execGifCommand(final String[] cmdMergeString) {
        long executionId = com.arthenica.mobileffmpeg.FFmpeg.executeAsync(cmdMergeString, (executionId1, returnCode) -> onGifCommandComplete(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    // Same as execGifCommand, but the return code goes to onMergeCommandComplete.
    private void execMergeCommand(final String[] cmdMergeString) {
        long executionId = com.arthenica.mobileffmpeg.FFmpeg.executeAsync(cmdMergeString, (executionId1, returnCode) -> onMergeCommandComplete(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    // Returns this activity; used wherever a Context or Activity is needed.
    public AppCompatActivity getHostActivity() {
        return this;
    }

    // First step: makes sure ValentineGif1.mp4 is in the private folder. An existing file is used
    // as is. Otherwise a bundled asset of that name is copied, and if there is none the file is
    // downloaded from the video base URL. Each ready path swaps the download dialog for the
    // preparing one and calls prepareInitialMedia; the download path does this from its callback.
    public void prepareVideo() {
        String folderPath = VideoJoinerUtils.getPrivateFilePath(getHostActivity(),
                doctorData.name + doctorData.doctor_id);
        selectedVideoFile = new File(folderPath, "ValentineGif1.mp4");

        if (!Objects.requireNonNull(selectedVideoFile.getParentFile()).exists()) {
            boolean mkdirs = selectedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        if (!selectedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + assetExists("ValentineGif1.mp4"));
            boolean shouldDownload = true;

            if (assetExists("ValentineGif1.mp4")) {
                shouldDownload = false;

                try (InputStream inputStream = getAssets().open("ValentineGif1.mp4");
                     FileOutputStream outputStream = new FileOutputStream(selectedVideoFile)) {
                    copyStream(inputStream, outputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy can leave a partial file, which is deleted so the next tap
                    // does not treat it as a cached video.
                    selectedVideoFile.delete();
                    showDownloadProgress(false);
                    VideoJoinerUtils.showToast(getHostActivity(), getString(R.string.something_went_wrong));
                    return;
                }

                showDownloadProgress(false);
                showPreparingProgress(true);
                prepareInitialMedia();
            }

            // Still true only when no asset exists. After a successful copy the flag is false and
            // the chain has already continued.
            if (shouldDownload) {
                downloadVideo(ApiUrls.getVideoBaseUrl() + "ValentineGif1.mp4", selectedVideoFile);
            }
        } else {
            showDownloadProgress(false);
            showPreparingProgress(true);
            prepareInitialMedia();
        }
    }

    // Streams the URL into mediaFile. With no network it shows a toast and hides the dialog
    // without touching the file. On status 200 with the file present, the chain continues. Any
    // other status, an absent file or a failure deletes mediaFile and shows a dismiss-only alert.
    // A cancel only deletes the file, so a partial download is never reused.
    public void downloadVideo(String file_url, File mediaFile) {
        AppLogger.log(logTag, "file_url:" + file_url);

        if (!VideoJoinerUtils.isNetworkAvailable(getHostActivity())) {
            VideoJoinerUtils.showToast(getHostActivity(), getString(R.string.no_internet));
            showDownloadProgress(false);
            return;
        }

        if (httpClient != null) {
            httpClient.cancelRequests(getHostActivity(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getHostActivity(), httpClient);

        httpClient.get(getHostActivity(), file_url, new FileAsyncHttpResponseHandler(mediaFile) {
            @Override
            public void onCancel() {
                mediaFile.delete();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);

                if (statusCode == 200) {
                    if (file.exists()) {
                        showDownloadProgress(false);
                        showPreparingProgress(true);
                        prepareInitialMedia();
                    } else {
                        boolean flag = mediaFile.delete();
                        AppLogger.log(logTag, "mediaFile.delete():" + flag);
                        showDownloadProgress(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    boolean flag = mediaFile.delete();
                    AppLogger.log(logTag, "mediaFile.delete():" + flag);
                    showDownloadProgress(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                e.printStackTrace();
                boolean flag = mediaFile.delete();
                AppLogger.log(logTag, "mediaFile.delete():" + flag);
                showDownloadProgress(false);
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }
        });
    }

    // Lists only the root of the assets folder, so a name inside a subfolder is never found. An
    // IOException yields false.
    public boolean assetExists(String filePath) {
        try {
            return Arrays.asList(Objects.requireNonNull(getResources().getAssets().list(""))).contains(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // Compresses to PNG in memory first (the quality value of 100 has no effect on lossless PNG),
    // then writes the bytes to secondFile, replacing its content. Any exception, including one
    // from a null bitmap, is printed, and the bitmap is recycled when present.
    public void saveBitmapAsPng(Bitmap bitmap, File secondFile) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try { //compress bitmap to png
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            if (!secondFile.exists()) {
                boolean delete = secondFile.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }

            //create the file
            boolean secondFileNewFile = secondFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);

            //write the bytes onto the file
            try (FileOutputStream fo = new FileOutputStream(secondFile)) {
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

    // Asks the media scanner to index the file. When the scanner reports back, the file is shared
    // using the URI and path it returns. A path that is not a regular file is skipped, so no share
    // starts.
    public void scanMediaFile(Activity context, String path) {
        File mediaFile = new File(path);

        if (mediaFile.isFile()) {
            MediaScannerConnection.scanFile(context, new String[]{mediaFile.toString()}, null, (path1, uri) -> startShare(mediaFile, context, path1, uri));
        }
    }
}
