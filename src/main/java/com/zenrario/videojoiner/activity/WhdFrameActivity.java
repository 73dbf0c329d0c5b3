/*
 * Builds a personalised video for a doctor in four stages. A framed preview card with the doctor's
 * photo, name and speciality is drawn on screen and saved as a 1080x1350 PNG. FFmpeg turns that
 * PNG plus a bundled audio track into a short clip, then concatenates the clip in front of a
 * language-specific video. The chain runs createVideo, renderInitialMedia, execFFmpegInitialVideo,
 * onInitialVideoExecuted, startMergeVideo, execFFmpegMergeVideo, onMergeVideoExecuted and
 * updateVideoCount, each step reading File fields set by an earlier one, so they must run in that
 * order. One progressDialog field is shared by three show/hide helpers, and one httpClient field
 * serves both the download and the count update.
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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

/**
 * Screen that previews the framed card, produces the merged video on the create button, reports it
 * to the server and then opens VideoViewActivity with the result.
 */
public class WhdFrameActivity extends AppCompatActivity {

    // FFmpeg return codes
    private static final int RETURN_CODE_SUCCESS = 0;
    /**
     * Any other code reaches the failure branch of both FFmpeg completion handlers, where it is
     * only logged and the preparing dialog is closed.
     */
    private static final int RETURN_CODE_CANCEL = 255;

    /**
     * Replaced on every request: downloadVideo and updateVideoCount cancel the previous instance's
     * requests before creating a new one, and onDestroy cancels whatever is still running.
     */
    private AsyncHttpClient httpClient;
    private ImageView mainForegroundImage, frameImage;
    /**
     * Required: onCreate finishes the activity when it is missing or its name is empty, so later
     * methods read name and doctor_id without null checks.
     */
    private DoctorData doctorData;
    private TextView doctorNameView;
    /**
     * Filled in pipeline order: selectedVideoFile by createVideo, initialImageFile and
     * initialVideoFile by renderInitialMedia, mergedVideoFile by startMergeVideo; each later step
     * reads the fields an earlier one set.
     */
    private File selectedVideoFile, initialVideoFile, mergedVideoFile, initialImageFile;

    /**
     * Full display height in pixels, set in setupLayout and multiplied by textScale to size the
     * name text.
     */
    int screenHeight;
    FrameLayout initialFrame;
    private LinearLayout initialLayout;
    private Bitmap initialBitmap;
    /**
     * Shared by setProgressDialogVisible, setPreparingDialogVisible and
     * setUpdateCountDialogVisible; whichever runs while it is null picks the message and spinner,
     * so the current dialog must be hidden (which nulls the field) before another variant can show
     * its own content.
     */
    private Dialog progressDialog;
    /**
     * Holds the last command built, either the initial-clip command or the merge command.
     */
    private String[] ffmpegArgs;
    /**
     * videoLanguage stays empty when the intent has no language extra, which selects the English
     * frame, the default video id and an asset named with nothing after Convert_Whd_.
     */
    private String logTag = getClass().getSimpleName(), videoLanguage = "";
    /**
     * Multiplied by the screen height to get a text size in sp; for example a 2000-pixel-high
     * screen gives 2000 * 0.008 = 16.
     */
    private float textScale = 0.008f;


    /**
     * Both the back button and the create-video button are routed through onViewClick by id.
     */
    View.OnClickListener clickListener = v -> onViewClick(v);

    /**
     * Reads the doctor and language from the intent, finishes at once without a usable doctor
     * name, picks the frame drawable for the language, shows the profile photo and sizes the
     * layout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whd_frame);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The extra must be a Serializable DoctorData; it is logged as JSON so the received values
        // can be checked in the log.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }
        // Both checks run before any view is touched, so setupLayout and renderInitialMedia can
        // rely on a non-empty doctorData.name.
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
        ImageView backButton = findViewById(R.id.iv_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(clickListener);
        TextView titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.title_page_preview));
        Button createVideo = findViewById(R.id.btn_create_video);
        createVideo.setOnClickListener(clickListener);
        mainForegroundImage = findViewById(R.id.img_main_fg);
        frameImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);

        initialFrame = findViewById(R.id.frm_view_initial);
        // Matching is case-insensitive, and any value not listed, including the empty default,
        // falls through to the English frame.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            frameImage.setImageResource(R.drawable.frame_whd_marathi);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            frameImage.setImageResource(R.drawable.frame_whd_assame);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            frameImage.setImageResource(R.drawable.frame_whd_telagu);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            frameImage.setImageResource(R.drawable.frame_whd_kannada);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            frameImage.setImageResource(R.drawable.frame_whd_malayalam);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            frameImage.setImageResource(R.drawable.frame_whd_tamil);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            frameImage.setImageResource(R.drawable.frame_whd_odia);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            frameImage.setImageResource(R.drawable.frame_whd_bengali);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            frameImage.setImageResource(R.drawable.frame_whd_punjabi);
        }else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            frameImage.setImageResource(R.drawable.frame_whd_gujarati);
        }else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            frameImage.setImageResource(R.drawable.frame_whd_hindi);
        } else {
            frameImage.setImageResource(R.drawable.frame_whd_english);
        }
        /* Set foreground image */
        try {
            // The profile bitmap is held by the application object; if the cast or lookup throws,
            // the foreground image is left empty and the activity continues.
            Bitmap bitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            mainForegroundImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must run after the views above are looked up, because it resizes them and registers a
        // layout listener on frameImage.
        setupLayout();
    }

    @Override
    protected void onDestroy() {
        // Cancels any download or count-update request still running for this context, allowing
        // interruption, before the activity goes away.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        super.onDestroy();
    }

    /**
     * The download dialog is shown before createVideo, which later swaps it for the preparing
     * dialog once the source video is on disk, or hides it on error.
     */
    private void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_video:
                setProgressDialogVisible(true);
                createVideo();
                break;

            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Continue choice of the update-failure dialog: logs an analytics event outside debug builds,
     * then opens the player with the merged file although the server count was not confirmed.
     */
    private void openVideoView() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle params = new Bundle();
                // ITEM_NAME is a fixed prefix plus the localised continue label;
                // retryUpdateVideoCount sends the same event with the retry label instead.
                String videoLang = "WorldHeartDay" + getString(R.string.str_continue);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, videoLang);
                // CONTENT_TYPE carries the user id here rather than a content type.
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        // mergedVideoFile is set by startMergeVideo, which always runs before the update-failure
        // dialog can offer this path.
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Retry choice of the update-failure dialog: logs the retry event, then posts the count again;
     * if that fails the same dialog comes back, so the user can loop until success or continue.
     */
    private void retryUpdateVideoCount() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle params = new Bundle();
                String videoLang = "WorldHeartDay" + getString(R.string.str_retry);
                params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, videoLang);
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * On initial video executed
     *
     * @param executionId execution id
     * @param returnCode  return code
     */
    private void onInitialVideoExecuted(long executionId, int returnCode) {
        // Completion handler of the initial-clip FFmpeg run: only a success return code moves on
        // to merging, while cancel and failure close the preparing dialog and end the chain.
        if (returnCode == RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            startMergeVideo();
        } else if (returnCode == RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingDialogVisible(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialogVisible(false);
        }
    }

    /*
     *Start merge video
     */
    private void startMergeVideo() {
        // Without a selected video there is nothing to concatenate, so the dialog is closed and
        // the chain stops.
        if (selectedVideoFile != null) {
            try {
                // The yyyyMMdd_HHmmss timestamp gives each merge its own file name down to the
                // second, so earlier merged videos are kept.
                SimpleDateFormat s = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String format = s.format(new Date());

                String fileName = "Merge_" + format + ".mp4";
                // The merged output goes to the storage path keyed by name plus doctor id, while
                // the intermediate files use the private path with the same key.
                String path = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);

                mergedVideoFile = new File(path, fileName);
                // result is only logged; a failed mkdirs or createNewFile does not stop the merge
                // from being started.
                boolean result = false;
                if (!mergedVideoFile.getParentFile().exists()) {
                    result = mergedVideoFile.getParentFile().mkdirs();
                }
                try {
                    result = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + result);

                AppLogger.log(logTag, "Selected Video Path:" + selectedVideoFile.getAbsolutePath());
                // Order matters: the concat list puts the initial clip first, so the framed intro
                // plays before the selected video.
                String videos[] = {initialVideoFile.getAbsolutePath(), selectedVideoFile.getAbsolutePath()};
                String tempFilePath = writeConcatListFile(videos);
                FfmpegArgs ffmpegMergeVideoArgs = new FfmpegArgs();
                // -y lets FFmpeg overwrite the empty file just created above; the other options
                // come from FfmpegArgs and surround the list-file input.
                this.ffmpegArgs = new String[]{
                        "-y",
                        ffmpegMergeVideoArgs.getMergeOption1(),
                        ffmpegMergeVideoArgs.getMergeOption2(),
                        ffmpegMergeVideoArgs.getMergeOption3(),
                        ffmpegMergeVideoArgs.getMergeOption4(),

                        "-i", tempFilePath,
                        ffmpegMergeVideoArgs.getMergeOption5(),
                        ffmpegMergeVideoArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()};
                execFFmpegMergeVideo(this.ffmpegArgs);
            } catch (Exception e) {
                e.printStackTrace();
                setPreparingDialogVisible(false);
            }

        } else {
            setPreparingDialogVisible(false);
        }

    }

    /**
     * On Merge Video executed
     *
     * @param executionId execution id
     * @param returnCode  return code
     */
    private void onMergeVideoExecuted(long executionId, int returnCode) {
        // On success the preparing dialog is hidden first, which nulls the shared field so
        // updateVideoCount can show its own count dialog.
        if (returnCode == RETURN_CODE_SUCCESS) {
            setPreparingDialogVisible(false);
            try {
                if (!AppLogger.isDebug) {
                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                    Bundle params = new Bundle();
                    // Each listed language maps to a fixed id string and any other value to 25;
                    // updateVideoCount builds the same mapping for the server, so both must change
                    // together.
                    String videoLang = videoLanguage.equalsIgnoreCase("Marathi") ? String.valueOf(36) :
                            videoLanguage.equalsIgnoreCase("Assamese") ? String.valueOf(35) :
                                    videoLanguage.equalsIgnoreCase("Telugu") ? String.valueOf(34) :
                                            videoLanguage.equalsIgnoreCase("Kannada") ? String.valueOf(33) :
                                                    videoLanguage.equalsIgnoreCase("Malayalam") ? String.valueOf(32) :
                                                            videoLanguage.equalsIgnoreCase("Tamil") ? String.valueOf(31) :
                                                                    videoLanguage.equalsIgnoreCase("Odia") ? String.valueOf(30) :
                                                                            videoLanguage.equalsIgnoreCase("Bengali") ? String.valueOf(29) :
                                                                                    videoLanguage.equalsIgnoreCase("Punjabi") ? String.valueOf(28) :
                                                                                            videoLanguage.equalsIgnoreCase("Gujarati") ? String.valueOf(27) :
                                                                                                    videoLanguage.equalsIgnoreCase("Hindi") ? String.valueOf(26) :
                                                                                                            String.valueOf(25);
                    params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                    params.putString(FirebaseAnalytics.Param.ITEM_NAME, videoLang);
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The intermediate image and clip are passed to removeFromDownloads only when online,
            // right before the count update; offline, they stay and the update-failure dialog
            // offers continue or retry.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImageFile.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                showUpdateFailDialog();
            }

        } else if (returnCode == RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingDialogVisible(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialogVisible(false);
        }
    }

    //Scaling bitmap
    public static Bitmap fitBitmapCentered(Bitmap originalBitmap, int targetWidth, int targetHeight) {
        // Scales a bitmap to fit inside targetWidth x targetHeight keeping its aspect ratio and
        // centres it on a new transparent bitmap of exactly the target size. A null bitmap or a
        // non-positive target returns the input unchanged.
        if (targetHeight <= 0 || targetWidth <= 0 || originalBitmap == null) {
            return originalBitmap;
        }

        int sourceWidth = originalBitmap.getWidth();
        int sourceHeight = originalBitmap.getHeight();

        // Compute the scaling factors to fit the new width and height, respectively.
        // The width factor is tried first.
        float xScale = (float) targetWidth / sourceWidth;
        float yScale = (float) targetHeight / sourceHeight;
        float scale = xScale;

        // Now get the size of the source bitmap when scaled
        int scaledWidth = (int) Math.floor(scale * sourceWidth);
        // Flooring keeps the scaled size from exceeding the target because of float rounding.
        int scaledHeight = (int) Math.floor(scale * sourceHeight);

        // Let's find out if we need to accommodate height or width
        if (scaledWidth > targetWidth || scaledHeight > targetHeight) {
            // Too large with the width factor, so fit to the height instead
            scale = yScale;
            // Example: 1000x1500 into 1080x1350 gives xScale 1.08 and 1080x1620, too tall, so
            // yScale 0.9 is used and the result is 900x1350.
            scaledWidth = (int) Math.floor(scale * sourceWidth);
            scaledHeight = (int) Math.floor(scale * sourceHeight);


        }

        // Now create a bitmap that's the final size
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);


        // Create a bitmap on which to draw the scaled bitmap with correct centering
        Bitmap centeredBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        // A freshly created ARGB_8888 bitmap is fully transparent, so the margins not covered by
        // the scaled image stay transparent.
        Canvas canvas = new Canvas(centeredBitmap);

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float targetAR = (float) targetWidth / targetHeight;
        float sourceAR = (float) scaledWidth / scaledHeight;


        // Continuing the example: sourceAR 900/1350 = 0.667 is below targetAR 0.8, so canvasY is 0
        // and canvasX is (1080 - 900) / 2 = 90, leaving 90-pixel margins on each side; a wider
        // source instead gets canvasX 0 and equal top and bottom margins.
        float canvasX = (sourceAR >= targetAR) ? 0 : ((float) (targetWidth - scaledWidth) / 2);
        float canvasY = (sourceAR < targetAR) ? 0 : ((float) (targetHeight - scaledHeight) / 2);

        canvas.drawBitmap(scaledBitmap, canvasX, canvasY, null);


        return centeredBitmap;
    }

    /**
     * Not cancelable, so the user must tap one of the two buttons to close it.
     */
    private void showAlertDialog(String title, String msg, String positiveText, DialogInterface.OnClickListener onPositiveClickListener,
                                 String negativeText, DialogInterface.OnClickListener onNegativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(positiveText, onPositiveClickListener);
        builder.setNegativeButton(negativeText, onNegativeClickListener);
        builder.create().show();
    }

    /*
     * Show or hide the download progress dialog
     * */
    private void setProgressDialogVisible(boolean isVisible) {
        // Download variant: builds the dialog only when none exists, so if another variant is
        // already showing, its message and spinner stay in place.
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
                        TextView message = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder customSpanable = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The range 51 to 134 assumes the localised message is at least 134
                        // characters long; a shorter string makes setSpan throw into the catch
                        // below before show is reached.
                        customSpanable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        message.setText(customSpanable);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                // The field is cleared even when it was already null, so the next show builds
                // fresh content for whichever variant asks.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preparing variant with the circle spinner, shown from the moment the source video is on disk
     * until the merge completes or fails.
     */
    private void setPreparingDialogVisible(boolean isVisible) {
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
                        TextView message = window.findViewById(R.id.txt_message);
                        message.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
            } else {
                // Hiding only clears the field when a dialog existed, which leaves the same null
                // state as the download variant.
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
     * Continue is wired to openVideoView and retry to retryUpdateVideoCount, in the same order as
     * their labels.
     */
    private void showUpdateFailDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_continue), getString(R.string.str_retry),
                this::openVideoView, this::retryUpdateVideoCount);
    }

    /*
     * Show or hide the dialog shown while the video count is updated
     * */
    private void setUpdateCountDialogVisible(boolean isVisible) {
        // Count-update variant, shown from the request's onStart and hidden from onFailure and
        // onFinish.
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
                        TextView message = window.findViewById(R.id.txt_message);
                        message.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                    progressDialog.show();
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
     * Call api to update video count to the server
     */
    private void updateVideoCount() {
        // Posts the doctor id, the video id for the language and, when present, consent to the
        // update-count endpoint. Statuscode 1 opens the player, 8 shows the server message and
        // logs out, and any other code, empty body or unparsable response shows the update-failure
        // dialog.
        FfmpegArgs args = new FfmpegArgs();
        String url = "";
        RequestParams params = new RequestParams();
        String videoLang = videoLanguage.equalsIgnoreCase("Marathi") ? String.valueOf(36) :
                videoLanguage.equalsIgnoreCase("Assamese") ? String.valueOf(35) :
                        videoLanguage.equalsIgnoreCase("Telugu") ? String.valueOf(34) :
                                videoLanguage.equalsIgnoreCase("Kannada") ? String.valueOf(33) :
                                        videoLanguage.equalsIgnoreCase("Malayalam") ? String.valueOf(32) :
                                                videoLanguage.equalsIgnoreCase("Tamil") ? String.valueOf(31) :
                                                        videoLanguage.equalsIgnoreCase("Odia") ? String.valueOf(30) :
                                                                videoLanguage.equalsIgnoreCase("Bengali") ? String.valueOf(29) :
                                                                        videoLanguage.equalsIgnoreCase("Punjabi") ? String.valueOf(28) :
                                                                                videoLanguage.equalsIgnoreCase("Gujarati") ? String.valueOf(27) :
                                                                                        videoLanguage.equalsIgnoreCase("Hindi") ? String.valueOf(26) :
                                                                                                String.valueOf(25);
        params.put(args.doctorIdKey(), doctorData.doctor_id);
        params.put(args.videoIdKey(), videoLang);
        // Consent is sent only when non-empty, so the key is left out rather than sent blank.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(args.consentKey(), doctorData.consent);
        }
        url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());
        // Any earlier request on this context is cancelled before the client is replaced, so only
        // one request is active at a time.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // Ports 80 and 443 are the standard HTTP and HTTPS ports; configureHttpClient then applies
        // the app's own client settings.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                setUpdateCountDialogVisible(true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                AppLogger.log(logTag, "error:" + error.getMessage());
                // Hiding here and again in onFinish is fine because the second call finds the
                // field null and does nothing.
                setUpdateCountDialogVisible(false);
                showUpdateFailDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateCountDialogVisible(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseJsonString = null;
                try {
                    // Decoded with the charset named by a string resource; an unsupported name
                    // leaves the string null, which falls to the failure dialog below.
                    responseJsonString = new String(response, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (responseJsonString != null && responseJsonString.length() > 0) {

                    AppLogger.log(logTag, "updateVideoCount response:" + responseJsonString);

                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData data = VideoJoinerUtils.parseJson(responseJsonString, type);
                    // Statuscode 8 ends the session: the optional message is toasted and the user
                    // is sent back to login.
                    if (data != null && data.statuscode == 8) {
                        if (data.msg != null) {
                            VideoJoinerUtils.showToast(getActivityContext(), data.msg);
                        }
                        logoutToLogin();
                    } else if (data != null && data.statuscode == 1) {
                        // Same launch as openVideoView, without its analytics event.
                        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                        intent.putExtra("isHome", true);
                        startActivity(intent);
                    } else {
                        showUpdateFailDialog();
                    }
                } else {
                    showUpdateFailDialog();
                }

            }
        });

    }

    /**
     * Sizes the preview to the full screen width at a 1080:1350 ratio; for example a
     * 720-pixel-wide screen gives a 900-pixel-high frame. Positions that depend on the frame's
     * real size are set in a one-shot layout listener.
     */
    private void setupLayout() {
        // Resources.getSystem reports the whole display size, not just this window's area.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int frameHeight;
        frameHeight = (int) (1350 * screenWidth / 1080f);
        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, frameHeight));
        initialFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, frameHeight));
        frameImage.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, frameHeight));

        // Removed on its first call, so the name view is created and added only once even though
        // layouts repeat.
        frameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                // Called after layout, so the frame's size is known here

                frameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int imgHeight = frameImage.getHeight();
                int imgWidth = frameImage.getWidth();
                //Position the foreground image
                float pointX = imgWidth * 265 / 1080f;
                // Positions are fractions of a 1080x1350 design: the photo's top-left at (265,
                // 537) and a 576-pixel square, which on a 720x900 frame becomes (176.7, 358) and
                // 384 pixels.
                float pointY = imgHeight * 537 / 1350f;
                mainForegroundImage.setX(pointX);
                mainForegroundImage.setY(pointY);

                int imgMainSize = (int) (imgWidth * 576 / 1080f);
                mainForegroundImage.setLayoutParams(new FrameLayout.LayoutParams(imgMainSize, imgMainSize));

                doctorNameView = new TextView(getActivityContext());
                doctorNameView.setTextColor(Color.parseColor("#2d3091"));
                doctorNameView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext()));
                doctorNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2, Resources.getSystem().getDisplayMetrics()), 1);
                // setTextSize treats the value as sp, so the name scales with screen height rather
                // than width.
                doctorNameView.setTextSize(screenHeight * textScale);
                doctorNameView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                doctorNameView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                initialFrame.addView(doctorNameView);

                String docName = "";

                // A leading dr. in any letter case is removed and the rest trimmed before
                // formatting, so Dr. Name and Name produce the same line and the prefix is not
                // doubled.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    String nameVal = doctorData.name.substring(3);
                    nameVal = nameVal.trim();
                    docName = String.format(getString(R.string.str_dr_name), nameVal);
                } else {
                    docName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                String displayText = docName;
                if (!TextUtils.isEmpty(doctorData.speciality)) {
                    displayText = docName + "\n" + doctorData.speciality;
                }
                // The colour span covers only the formatted name, so the speciality on the second
                // line keeps the view's base colour.
                Spannable spannable = new SpannableString(displayText);
                // Highlight the name line
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e85225")), 0, docName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                doctorNameView.setText(spannable);

                // Converts the same sp value to pixels so half of it can be subtracted, placing
                // the first text line roughly centred on the 1189/1350 design line.
                float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, screenHeight * textScale,
                        Resources.getSystem().getDisplayMetrics());
                // x is 0 because the view spans the full width and centres its text horizontally.
                pointX = 0;
                pointY = imgHeight * 1189 / 1350f - textSize / 2;

                doctorNameView.setX(pointX);
                doctorNameView.setY(pointY);
            }
        });
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until read returns -1; neither stream is closed here, callers
        // close them with try-with-resources.
        final byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    @SuppressLint("DefaultLocale")
    private void execFFmpegInitialVideo(final String commandVideo[]) {
        // Log and statistics callbacks are global to mobile-ffmpeg and are registered again before
        // each run; executeAsync returns at once and reports completion to onInitialVideoExecuted.
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));
        Config.enableStatisticsCallback(newStatistics -> AppLogger.log("mobile-ffmpeg",
                String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime())));
        long executionId = FFmpeg.executeAsync(commandVideo, (id, returnCode) -> onInitialVideoExecuted(id, returnCode));
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);

    }

    @SuppressLint("DefaultLocale")
    private void execFFmpegMergeVideo(final String commandMergeVideo[]) {
        // Same pattern as the initial run, with onMergeVideoExecuted receiving the return code.
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));
        Config.enableStatisticsCallback(newStatistics -> AppLogger.log("mobile-ffmpeg",
                String.format("frame: %d, time: %d", newStatistics.getVideoFrameNumber(), newStatistics.getTime())));
        long executionId = FFmpeg.executeAsync(commandMergeVideo, (id, returnCode) -> onMergeVideoExecuted(id, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);

    }

    /**
     * Writes an FFmpeg concat list file for the given videos.
     *
     * @param videos video paths
     * @return path of the list file, or "/" on failure
     */
    private String writeConcatListFile(String videos[]) {
        // Each path becomes one line of the form file '<path>' as the FFmpeg concat demuxer
        // expects, written in array order.
        BufferedWriter out = null;
        try {
            File tempFile = File.createTempFile("ffmpeg-list", ".txt");
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
            // Escaping example: a path a'b is written as file 'a'\''b', closing the quote, adding
            // an escaped quote and reopening it.
            for (String video : videos) {
                // Single quotes inside a quoted path must be escaped for the concat list
                out.write("file '" + video.replace("'", "'\\''") + "'\n");
                AppLogger.log(logTag, "Writing to list file: file '" + video + "'");
            }

            // Closing here flushes the buffer before the path is returned; the finally block
            // closes again, which a BufferedWriter accepts without effect.
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppLogger.log(logTag, "Wrote list file to " + tempFile.getAbsolutePath());

            return tempFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returned only after an IOException; startMergeVideo passes it to FFmpeg as is.
        return "/";
    }

    /**
     * Copies the bundled Whd_Audio.mp3 asset into the doctor's private folder for the initial
     * clip, deleting any earlier copy first; if that delete fails the old file is reused as is.
     */
    private File prepareAudioFile() {
        String audioFilePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File audioFile = new File(audioFilePath, "Whd_Audio.mp3");
        boolean result = false;
        if (!audioFile.getParentFile().exists())
            result = audioFile.getParentFile().mkdirs();

        if (audioFile.exists()) {
            result = audioFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + result);
        if (!audioFile.exists()) {
            try (InputStream in = getAssets().open("Whd_Audio.mp3");
                 FileOutputStream out = new FileOutputStream(audioFile)) {
                copyStream(in, out);
            } catch (Exception e) {
                // Wrapped unchecked so no throws clause is needed; renderInitialMedia does not
                // catch it.
                throw new RuntimeException(e);
            }
        }
        return audioFile;
    }

    /**
     * Draws the preview layout to a bitmap, fits it into 1080x1350, saves it as InitialImage.png,
     * prepares the audio and starts FFmpeg to build InitialVideo.mp4 from image plus audio.
     * Earlier copies of both files are deleted first so the run writes fresh output.
     */
    private void renderInitialMedia() {
        String initialImagePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(initialImagePath, "InitialImage" + ".png");
        boolean result = false;
        if (!initialImageFile.getParentFile().exists()) {
            result = initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists()) {
            result = initialImageFile.delete();
        }
        String initialVideoPath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(initialVideoPath, "InitialVideo" + ".mp4");
        if (!initialVideoFile.getParentFile().exists()) {
            result = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            result = initialVideoFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + result);

        View v = initialLayout;
        if (v != null) {
            // A layout that has not been measured yet is measured and laid out before drawing;
            // otherwise it is drawn at its current bounds.
            if (v.getMeasuredHeight() <= 0) {
                v.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                v.draw(c);

            } else {

                initialBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(initialBitmap);
                v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                v.draw(c);
            }

        }
        // The preview is normalised to 1080x1350, matching the -s size given to FFmpeg below,
        // whatever the screen size was.
        Bitmap resized = fitBitmapCentered(initialBitmap, 1080, 1350);
        saveBitmapAsPng(resized, initialImageFile);
        // The source bitmap is no longer needed once the resized copy is saved, so its memory is
        // released right away.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        File fileMiddleAudio = prepareAudioFile();

        FfmpegArgs ffmpegInitialVideoArgs = new FfmpegArgs();
        // -s 1080x1350 fixes the output frame size; options 1 and 2 appear both before the first
        // input and again after the second.
        this.ffmpegArgs = new String[]{
                "-y",
                ffmpegInitialVideoArgs.getInitialOption1(),
                ffmpegInitialVideoArgs.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(),
                "-i", fileMiddleAudio.getAbsolutePath(),
                ffmpegInitialVideoArgs.getInitialOption1(),
                ffmpegInitialVideoArgs.getInitialOption2(),
                ffmpegInitialVideoArgs.getInitialOption3(),
                ffmpegInitialVideoArgs.getInitialOption4(),
                ffmpegInitialVideoArgs.getInitialOption5(),
                ffmpegInitialVideoArgs.getInitialOption6(),
                ffmpegInitialVideoArgs.getInitialOption7(),
                ffmpegInitialVideoArgs.getInitialOption8(),
                ffmpegInitialVideoArgs.getInitialOption9(),
                ffmpegInitialVideoArgs.getInitialOption10(),
                ffmpegInitialVideoArgs.getInitialOption11(),
                ffmpegInitialVideoArgs.getInitialOption12(),
                ffmpegInitialVideoArgs.getInitialOption13(),
                ffmpegInitialVideoArgs.getInitialOption14(),
                ffmpegInitialVideoArgs.getInitialOption15(),
                ffmpegInitialVideoArgs.getInitialOption16(),
                ffmpegInitialVideoArgs.getInitialOption17(),
                ffmpegInitialVideoArgs.getInitialOption18(),
                "-s", "1080x1350", initialVideoFile.getAbsolutePath()};
        // Returns immediately; the chain continues in onInitialVideoExecuted when FFmpeg finishes.
        execFFmpegInitialVideo(this.ffmpegArgs);

    }

    /*
     * Logout device
     *
     * */
    private void logoutToLogin() {
        // Clears saved login data and the isLogin flag, then starts LoginActivity in a new cleared
        // task so back navigation cannot return to this screen, and finishes this activity.
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent i = new Intent(getActivityContext(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        this.finish();
    }

    /**
     * Finds the language video by name: an existing file in the DownloadS private folder is
     * reused, otherwise it is copied from assets when bundled, else downloaded. Every path that
     * ends with the file on disk swaps the download dialog for the preparing dialog and calls
     * renderInitialMedia.
     */
    public void createVideo() {

        String folderVal = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "");
        // Example: a stored prefix p_ with Hindi gives p_Convert_Whd_Hindi.mp4, used as the local
        // file name, the asset name and the URL suffix.
        String fileName = folderVal + "Convert_Whd_" + videoLanguage + ".mp4";
        String path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        selectedVideoFile = new File(path, fileName);

        if (!selectedVideoFile.getParentFile().exists()) {
            boolean mkdirs = selectedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        // An existing file is trusted as complete, which is why the copy and download failure
        // paths delete partial files.
        if (!selectedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetPresent(fileName));
            if (isAssetPresent(fileName)) {
                try (InputStream inputStream = getAssets().open(fileName);
                     FileOutputStream fileOutputStream = new FileOutputStream(selectedVideoFile)) {
                    copyStream(inputStream, fileOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial copy is removed so the next attempt does not take it for a
                    // finished file.
                    selectedVideoFile.delete();
                    setProgressDialogVisible(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                setProgressDialogVisible(false);
                setPreparingDialogVisible(true);
                renderInitialMedia();
            } else {
                // downloadVideo keeps the download dialog up and its callbacks decide what
                // follows.
                String file_url = ApiUrls.getVideoBaseUrl() + fileName;
                downloadVideo(file_url, selectedVideoFile);
            }

        } else {
            setProgressDialogVisible(false);
            setPreparingDialogVisible(true);
            renderInitialMedia();
        }

    }

    /**
     * @param image     bitmap to save
     * @param imagePath target file
     */
    public void saveBitmapAsPng(Bitmap image, File imagePath) {
        // Compresses to PNG in memory first, then writes the bytes to imagePath; any failure is
        // logged and the bitmap recycled, so the caller never sees an exception.
        boolean result = true;
        ByteArrayOutputStream mImageByteArrayBOS = new ByteArrayOutputStream();
        try {
            // The quality argument has no effect for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, mImageByteArrayBOS);
            byte[] mImageByteArray = mImageByteArrayBOS.toByteArray();
            if (!imagePath.exists()) {
                result = imagePath.delete();
                AppLogger.log(logTag, "delete::" + result);
            }
            result = imagePath.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + result);

            try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                // Writes bytes from the specified byte array to this
                // file output stream
                fos.write(mImageByteArray);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (image != null) {
                image.recycle();
            }
        }

    }

    /*
     * Download video
     * */
    public void downloadVideo(String file_url, File fWhdVideo) {
        // Streams the file to fWhdVideo through FileAsyncHttpResponseHandler; without network it
        // toasts, closes the dialog and stops. Cancel and failure both delete the target so no
        // partial file is left for createVideo's exists check.
        AppLogger.log(logTag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            setProgressDialogVisible(false);
            return;
        }
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.get(getActivityContext(), file_url, new FileAsyncHttpResponseHandler(fWhdVideo) {

            @Override
            public void onCancel() {
                fWhdVideo.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                fWhdVideo.delete();
                throwable.printStackTrace();
                setProgressDialogVisible(false);
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok),
                        (dialogInterface, i) -> dialogInterface.dismiss(),
                        getString(R.string.btn_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Only status 200 with the file present continues to rendering; any other success
                // code shows the same error dialog as a failure.
                if (statusCode == 200) {
                    if (file.exists()) {
                        setProgressDialogVisible(false);
                        setPreparingDialogVisible(true);
                        renderInitialMedia();
                    } else {
                        setProgressDialogVisible(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok),
                                (dialogInterface, i) -> dialogInterface.dismiss(),
                                getString(R.string.btn_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
                    }
                } else {
                    setProgressDialogVisible(false);

                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok),
                            (dialogInterface, i) -> dialogInterface.dismiss(),
                            getString(R.string.btn_cancel), (dialogInterface, i) -> dialogInterface.dismiss());
                }
            }

        });

    }

    /**
     * @param videoTitle asset file name
     * @return whether the asset exists
     */
    public boolean isAssetPresent(String videoTitle) {
        // Lists only the top level of the assets folder, so the name must match a root asset
        // exactly; an IOException counts as not present.
        try {
            return Arrays.asList(getResources().getAssets().list("")).contains(videoTitle);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns this activity; used wherever a Context is needed, including inside the anonymous
     * HTTP handlers and the layout listener.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }
}
