/*
 * Lets the user preview a doctor's name and profile image laid over an 870x1080 frame, resize the
 * name text, then build a personalised video from it. On "create", the language-specific clip is
 * taken from private storage, copied from the app assets, or downloaded. The visible frame is then
 * rendered to a PNG, which FFmpeg turns into a short clip with a bundled audio track and joins in
 * front of that clip. After a successful merge, and only when online, a count update is posted;
 * the reply opens the merged file in VideoViewActivity, logs the user out, or shows a
 * continue/retry prompt. Each step chains to the next through async callbacks and shares the file
 * fields, the ffmpegArgs array and the single progressDialog field.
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

public class MeetDoctorsRegularlyFrameActivity extends AppCompatActivity {

    /**
     * Shows the profile bitmap; setupLayout moves and resizes it inside the frame once the frame's
     * real size is known.
     */
    private ImageView foregroundImage;
    private ImageView initialImage;
    /**
     * Profile bitmap taken from the Globals application object in onCreate; stays null if that
     * lookup throws.
     */
    private Bitmap backgroundBitmap;
    private LinearLayout initialLayout;
    private FrameLayout frameLayout;
    /**
     * Stays empty unless the intent carries "video_language"; an empty value gives a file name
     * ending "_.mp4" and the fallback video id 103 in updateVideoCount.
     */
    private String videoLanguage = "";

    /**
     * Language clip that is merged after the generated intro; set by prepareMiddleVideo before any
     * FFmpeg step runs.
     */
    private File downloadedVideoFile;
    /**
     * Timestamped merge output; openVideoView and the count-update success branch read it, so it
     * must be set by mergeVideo first.
     */
    private File mergedVideoFile;
    private File initialVideoFile, initialImageFile;
    /**
     * Reused for both the intro command and the merge command; each builder overwrites it before
     * running.
     */
    private String[] ffmpegArgs;
    /**
     * One dialog slot shared by showProgressDialog, showPreparingDialog and showUpdateCountDialog,
     * so only one of them can be on screen at a time.
     */
    private Dialog progressDialog;

    private TextView doctorNameView;
    private Bitmap initialBitmap;
    private final String logTag = getClass().getSimpleName();

    private DoctorData doctorData;
    private AsyncHttpClient httpClient;
    /**
     * Name text size in sp is screenHeight times this factor, for example 2000 px times 0.0095
     * gives 19 sp.
     */
    private float fontScale = 0.0095f;
    /**
     * Set in setupLayout from the raw display metrics and reused by the font buttons.
     */
    int screenHeight;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meet_doctors_regularly_frame);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The doctor comes in as a Serializable extra; without it, or without a name, the activity
        // finishes at once because every later step reads doctorData.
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

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(clickListener);

        TextView title = findViewById(R.id.tv_title);
        title.setText(getString(R.string.title_page_preview));

        Button create_video = findViewById(R.id.btn_create_video);
        create_video.setOnClickListener(clickListener);
        Button decrease_font = findViewById(R.id.btn_decrease_font);
        decrease_font.setOnClickListener(clickListener);
        Button increase_font = findViewById(R.id.btn_increase_font);
        increase_font.setOnClickListener(clickListener);

        foregroundImage = findViewById(R.id.img_main_fg);
        initialImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        frameLayout = findViewById(R.id.frm_view_initial);

        // A failing lookup only leaves the foreground image empty; the layout below still runs.
        try {
            backgroundBitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            foregroundImage.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupLayout();
    }

    /**
     * Sizes the preview to the full screen width at the 870:1080 aspect of the output video, then
     * positions children in a one-shot layout listener.
     */
    private void setupLayout() {

        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Keeps the 870x1080 shape: a 1080 px wide screen gives 1080 * 1080 / 870 = 1340 px of
        // height.
        int frameHeight = (int) (screenWidth * 1080 / 870f);
        int occupiedWidth = screenWidth;
        int occupiedHeight = frameHeight;

        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(occupiedWidth, occupiedHeight));
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(occupiedWidth, occupiedHeight));
        initialImage.setLayoutParams(new FrameLayout.LayoutParams(occupiedWidth, occupiedHeight));

        ViewTreeObserver imageTreeObserver = initialImage.getViewTreeObserver();
        // Child positions depend on the image's real size, which is zero until layout has run, so
        // the work waits for the first global layout pass.
        imageTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the name TextView from being added again on
                // later layout passes.
                initialImage.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

                int imgHeight = initialImage.getHeight();
                int imgWidth = initialImage.getWidth();

                // Offsets are given in 870x1080 reference pixels and scaled to the measured size;
                // at 1080 px width, 234 maps to about 290 px.
                float imgIconPaddingLeft = 234f * imgWidth / 870;
                float imgIconPaddingTop = 344f * imgHeight / 1080;

                foregroundImage.setX(imgIconPaddingLeft);
                foregroundImage.setY(imgIconPaddingTop);

                // The icon is a square 402 reference pixels wide, about 499 px on a 1080 px wide
                // frame.
                int imgIconSize = (int) (imgWidth * 402 / 870f);
                foregroundImage.setLayoutParams(new FrameLayout.LayoutParams(imgIconSize, imgIconSize));

                if (backgroundBitmap != null) {
                    foregroundImage.setImageBitmap(backgroundBitmap);
                }

                float namePaddingLeft = 108f * imgWidth / 870;
                float nameWidth = 556f * imgWidth / 870;

                float namePaddingTop = 808f * imgHeight / 1080;
                float nameHeight = 80f * imgHeight / 1080;

                // The name view is created here rather than in the layout XML, so doctorNameView
                // stays null until this listener has run.
                doctorNameView = new TextView(getActivityContext());
                doctorNameView.setTextColor(Color.parseColor("#FFFFFF"));
                doctorNameView.setTypeface(VideoJoinerUtils.getMontserratExtraBoldTypeface(getActivityContext()));
                doctorNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2, Resources.getSystem().getDisplayMetrics()), 1);
                doctorNameView.setTextSize(screenHeight * fontScale);
                doctorNameView.setLayoutParams(new FrameLayout.LayoutParams((int) nameWidth, (int) nameHeight));
                doctorNameView.setGravity(Gravity.CENTER);
                frameLayout.addView(doctorNameView);
                doctorNameView.setX(namePaddingLeft);
                doctorNameView.setY(namePaddingTop);

                String doctorName = "";
                if (!TextUtils.isEmpty(doctorData.name)) {
                    // A leading "dr." in any case is stripped before formatting, so "Dr. Rao"
                    // becomes "Rao" inside str_dr_name and the prefix is not doubled.
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        String name = doctorData.name.substring(3).trim();
                        doctorName = String.format(getString(R.string.str_dr_name), name);
                    } else {
                        doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                }
                doctorNameView.setText(doctorName);
            }
        });

    }

    View.OnClickListener clickListener = view -> onButtonClick(view);

    /**
     * Dispatches by view id; "create" shows the download-style dialog before the clip lookup,
     * which may close it and open the preparing dialog.
     */
    private void onButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            showProgressDialog(true);
            prepareMiddleVideo();
        } else if (id == R.id.btn_decrease_font) {
            decreaseFont();
        } else if (id == R.id.btn_increase_font) {
            increaseFont();
        }
    }

    /**
     * Each press changes the factor by 0.0001, which is 0.2 sp on a 2000 px tall screen; there is
     * no lower or upper bound.
     */
    private void decreaseFont() {
        fontScale = fontScale - 0.0001f;
        doctorNameView.setTextSize(screenHeight * fontScale);
    }

    private void increaseFont() {
        fontScale = fontScale + 0.0001f;
        doctorNameView.setTextSize(screenHeight * fontScale);
    }

    /**
     * Looks for the language clip in three places in order: private storage, the root of the app
     * assets, then the server at the video base URL.
     */
    public void prepareMiddleVideo() {
        // The name is a stored prefix plus "Convert_Meet_Doctors_Regularly_" plus the language,
        // for example a "Hindi" language gives "..._Hindi.mp4".
        String file_name = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_MEET_DOCTORS_KEY, "") + "Convert_Meet_Doctors_Regularly_" + videoLanguage + ".mp4";
        downloadedVideoFile = new File(VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS"), file_name);
        if (!downloadedVideoFile.getParentFile().exists()) {
            boolean mkdirs = downloadedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }
        // An existing file is treated as a finished earlier copy or download and is used without
        // any check.
        if (!downloadedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetExists(file_name));
            if (isAssetExists(file_name)) {
                try (InputStream in = getAssets().open(file_name);
                     OutputStream out = new FileOutputStream(downloadedVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial copy is removed so the next attempt does not take it for a
                    // finished file.
                    downloadedVideoFile.delete();
                    showProgressDialog(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                // The download dialog must be cleared before the preparing one is requested,
                // because both use progressDialog and a non-null slot would be reused with the old
                // message.
                showProgressDialog(false);
                showPreparingDialog(true);
                createInitialVideo();
            } else {
                // The download path continues asynchronously; its success handler makes the same
                // dialog switch and calls createInitialVideo.
                downloadFile(ApiUrls.getVideoBaseUrl() + file_name, downloadedVideoFile);
            }
        } else {
            showProgressDialog(false);
            showPreparingDialog(true);
            createInitialVideo();
        }
    }

    /**
     * Encodes the bitmap as PNG in memory first, then writes the bytes to the file; any failure
     * recycles the bitmap instead of saving it.
     */
    public void saveBitmap(Bitmap bmp, File imageFile) {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            if (!imageFile.exists()) {
                boolean delete = imageFile.delete();
                AppLogger.log(logTag, "delete::" + delete);

            }
            boolean newFile = imageFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + newFile);

            try (FileOutputStream fo = new FileOutputStream(imageFile)) {
                fo.write(bytes.toByteArray());
                fo.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (bmp != null) {
                bmp.recycle();
            }
        }
    }

    /**
     * Recreates the bundled audio on every call by deleting any earlier copy in the per-doctor
     * folder and copying the asset again.
     */
    private File prepareAudioFile() {
        // The folder name joins the doctor's name and id, so each doctor gets separate
        // intermediate files.
        String path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File audioFile = new File(path, "Meet_Doctors_Regularly_Audio.mp3");

        boolean mkdirs = false;
        if (!audioFile.getParentFile().exists()) {
            mkdirs = audioFile.getParentFile().mkdirs();
        }
        if (audioFile.exists()) {
            mkdirs = audioFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        if (!audioFile.exists()) {

            try (InputStream in = getAssets().open("Meet_Doctors_Regularly_Audio.mp3");
                 OutputStream out = new FileOutputStream(audioFile)) {
                copyStream(in, out);
            } catch (Exception e) {
                // Copy failures leave as an unchecked exception, which propagates out of
                // createInitialVideo while it builds the command.
                throw new RuntimeException(e);
            }
        }
        return audioFile;
    }

    /**
     * Renders the on-screen frame to a PNG, then asks FFmpeg to turn that image and the bundled
     * audio into an 870x1080 intro clip.
     */
    private void createInitialVideo() {

        String storagePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(storagePath, "InitialImage" + ".png");
        boolean mkdirs = false;
        if (!initialImageFile.getParentFile().exists()) {
            mkdirs = initialImageFile.getParentFile().mkdirs();
        }
        // Old intermediates are deleted first so the new image and clip do not mix with files from
        // an earlier run.
        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }

        String videoStoragePath = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(videoStoragePath, "InitialVideo" + ".mp4");
        if (!initialVideoFile.getParentFile().exists()) {
            mkdirs = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            mkdirs = initialVideoFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        if (initialLayout != null) {
            // If the layout has never been measured it is measured and laid out at the origin
            // before drawing; otherwise its current bounds are drawn as they are.
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(),
                        initialLayout.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight());
                initialLayout.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(),
                        initialLayout.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());

                initialLayout.draw(canvas);
            }
        }
        // The snapshot is fitted onto an exact 870x1080 canvas so the image matches the "-s
        // 870x1080" size given to FFmpeg.
        saveBitmap(scaleBitmap(initialBitmap, 870, 1080), initialImageFile);
        // The snapshot is recycled once saved; the field is nulled so no later step touches the
        // recycled bitmap.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }
        FfmpegArgs args = new FfmpegArgs();
        // The frame image and the audio copy are the two inputs, and the encoder options come from
        // FfmpegArgs; prepareAudioFile runs while this array is built.
        ffmpegArgs = new String[]{
                "-y", args.getInitialOption1(), args.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(),
                "-i", prepareAudioFile().getAbsolutePath(),
                args.getInitialOption1(), args.getInitialOption2(), args.getInitialOption3(), args.getInitialOption4(), args.getInitialOption5(), args.getInitialOption6(),
                args.getInitialOption7(), args.getInitialOption8(), args.getInitialOption9(), args.getInitialOption10(),
                args.getInitialOption11(),
                args.getInitialOption12(),
                args.getInitialOption13(),
                args.getInitialOption14(),
                args.getInitialOption15(),
                args.getInitialOption16(),
                args.getInitialOption17(),
                args.getInitialOption18(),
                "-s", "870x1080",
                initialVideoFile.getAbsolutePath()
        };
        runInitialVideoCommand(ffmpegArgs);
    }

    @SuppressLint("DefaultLocale")
    private void runInitialVideoCommand(String[] ffmpegArgs) {

        // The log and statistics callbacks are set on the library's global Config, so these calls
        // replace whatever callbacks were set before.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        // Returns at once; the return code reaches onInitialVideoExecuted when FFmpeg finishes.
        long executionId = FFmpeg.executeAsync(ffmpegArgs, (executionId1, returnCode) -> onInitialVideoExecuted(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    @SuppressLint("DefaultLocale")
    private void runMergeCommand(String[] ffmpegArgs) {

        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(ffmpegArgs, (executionId1, returnCode) -> onMergeExecuted(executionId1, returnCode));
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Only success goes on to the merge; cancel and failure just close the preparing dialog and
     * show no message.
     */
    private void onInitialVideoExecuted(long executionId, int returnCode) {

        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideo();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingDialog(false);

        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingDialog(false);

        }
    }

    /**
     * On success the dialog closes, and the count update is attempted only when a network is
     * available; offline leads straight to the continue/retry prompt.
     */
    private void onMergeExecuted(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {

            showPreparingDialog(false);
            boolean online = VideoJoinerUtils.isNetworkAvailable(getActivityContext());
            if (online) {
                // The intro clip and frame image are handed to removeFromDownloads once the merged
                // file holds their content.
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
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            showPreparingDialog(false);

        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            showPreparingDialog(false);

        }
    }

    /**
     * Opens the player on the merged file; reached from the "continue" choice of the update-failed
     * prompt.
     */
    private void openVideoView() {
        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    private void onRetryUpdateCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Joins the intro clip and the language clip through FFmpeg's list-file input into a new
     * timestamped file.
     */
    private void mergeVideo() {

        try {
            if (downloadedVideoFile != null) {
                // The name is "Merge_" plus a yyyyMMdd_HHmmss stamp, so runs made in different
                // seconds write different files.
                String outputFilename = "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                // Unlike the intermediates, the output goes under getStoragePath for the same
                // per-doctor folder name.
                String storage = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(storage, outputFilename + ".mp4");
                boolean mkdirs = false;
                if (!mergedVideoFile.getParentFile().exists()) {
                    mkdirs = mergedVideoFile.getParentFile().mkdirs();
                }
                try {
                    mkdirs = mergedVideoFile.createNewFile(); //returns boolean
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);

                AppLogger.log(logTag, "Selected Video Path:" + downloadedVideoFile.getAbsolutePath());

                // List order sets play order: the generated intro comes first, then the language
                // clip.
                String[] videoArray = new String[]{
                        initialVideoFile.getAbsolutePath(),
                        downloadedVideoFile.getAbsolutePath()
                };
                String listFile = writeConcatList(videoArray);

                FfmpegArgs args = new FfmpegArgs();
                ffmpegArgs = new String[]{
                        "-y",
                        args.getMergeOption1(),
                        args.getMergeOption2(),
                        args.getMergeOption3(),
                        args.getMergeOption4(),
                        "-i", listFile,
                        args.getMergeOption5(),
                        args.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };
                runMergeCommand(ffmpegArgs);
            } else {
                showPreparingDialog(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showPreparingDialog(false);
        }
    }

    /**
     * Writes a temporary list with one "file '...'" line per input path and returns the list's
     * path, or "/" if writing fails.
     */
    private String writeConcatList(String[] inputFiles) {
        BufferedWriter writer = null;
        File listFile = null;

        try {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));

            for (String file : inputFiles) {
                // one quoted entry per input file
                String line = "file '" + file.replace("'", "'\\''") + "'\n";
                writer.write(line);
                AppLogger.log(logTag, "Writing to list file: file '" + file + "'");
            }

        } catch (IOException e) {
            e.printStackTrace();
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

        AppLogger.log(logTag, "Wrote list file to " + listFile.getAbsolutePath());
        return listFile.getAbsolutePath();
    }


    /**
     * Checks only the top level of the assets folder, by exact name; an IOException counts as not
     * found.
     */
    public boolean isAssetExists(String child) {
        try {
            String[] assets = getResources().getAssets().list("");
            if (Arrays.asList(Objects.requireNonNull(assets)).contains(child)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, as the callers
     * use try-with-resources.
     */
    private void copyStream(InputStream src, OutputStream dst) throws IOException {
        byte[] buff = new byte[1024];
        int len;
        while ((len = src.read(buff)) != -1) {
            dst.write(buff, 0, len);
        }
    }

    /**
     * Downloads the clip straight into the target file; every failure path deletes that file so a
     * partial download is never taken for a cached clip.
     */
    public void downloadFile(String file_url, final File secondFile) {
        AppLogger.log(logTag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            showProgressDialog(false);
            return;
        }
        // Any request still running on the previous client is cancelled before a new client
        // replaces it in the shared field.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);

        httpClient.get(file_url, new FileAsyncHttpResponseHandler(secondFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                showProgressDialog(false);
                if (secondFile.exists()) {
                    boolean delete = secondFile.delete();
                    AppLogger.log(logTag, "delete " + delete);
                }
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                        getString(R.string.btn_ok), (dialog, which) -> {
                            dialog.dismiss();
                        }, getString(R.string.btn_cancel), (dialog, which) -> {
                            dialog.dismiss();
                        });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                // Only status 200 with a file actually on disk counts as success; any other status
                // goes through the same cleanup and alert as a failure.
                if (statusCode == 200) {
                    if (file.exists()) {
                        showProgressDialog(false);
                        showPreparingDialog(true);
                        createInitialVideo();
                    } else {
                        showProgressDialog(false);
                        if (secondFile.exists()) {
                            boolean delete = secondFile.delete();
                            AppLogger.log(logTag, "delete " + delete);
                        }
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                                getString(R.string.btn_ok), (dialog, which) -> {
                                    dialog.dismiss();
                                }, getString(R.string.btn_cancel), (dialog, which) -> {
                                    dialog.dismiss();
                                });
                    }
                } else {
                    showProgressDialog(false);
                    if (secondFile.exists()) {
                        boolean delete = secondFile.delete();
                        AppLogger.log(logTag, "delete " + delete);
                    }
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                            getString(R.string.btn_ok), (dialog, which) -> {
                                dialog.dismiss();
                            }, getString(R.string.btn_cancel), (dialog, which) -> {
                                dialog.dismiss();
                            });
                }
            }
        });
    }

    /**
     * Clears the saved login and the isLogin flag, then starts LoginActivity in a fresh task so no
     * earlier screen stays on the back stack.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent intent = new Intent(getActivityContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public AppCompatActivity getActivityContext() {
        return this;
    }

    /**
     * Non-cancelable, so the dialog closes only through one of the two buttons.
     */
    private void showAlertDialog(String title, String msg, String button1Txt, DialogInterface.OnClickListener clickListener1, String button2Txt, DialogInterface.OnClickListener clickListener2) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivityContext());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(button1Txt, clickListener1);
        builder.setNegativeButton(button2Txt, clickListener2);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Creates the shared dialog with the count-update message only if the slot is empty; hiding
     * cancels it and empties the slot for the next helper.
     */
    private void showUpdateCountDialog(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window dialogWindow = progressDialog.getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_message = dialogWindow.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.please_wait_update_count));
                        ProgressBar pg = dialogWindow.findViewById(R.id.custom_progress);
                        CircleProgressDrawable progressDrawable = new CircleProgressDrawable();
                        pg.setIndeterminateDrawable(progressDrawable);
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
     * Same pattern as showUpdateCountDialog but with the preparing-video message; a dialog already
     * in the slot is shown with whatever message it was built with.
     */
    private void showPreparingDialog(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window dialogWindow = progressDialog.getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_message = dialogWindow.findViewById(R.id.txt_message);
                        txt_message.setText(getString(R.string.preparing_video_msg));
                        ProgressBar pg = dialogWindow.findViewById(R.id.custom_progress);
                        CircleProgressDrawable progressDrawable = new CircleProgressDrawable();
                        pg.setIndeterminateDrawable(progressDrawable);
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
     * Builds the download dialog; unlike the two other helpers, hiding clears the slot even when
     * it is already empty.
     */
    private void showProgressDialog(boolean isShow) {
        try {
            if (isShow) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window dialogWindow = progressDialog.getWindow();
                    if (dialogWindow != null) {
                        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txt_message = dialogWindow.findViewById(R.id.txt_message);
                        String preparingVideoTxt = getString(R.string.preparing_video_download_msg);

                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(preparingVideoTxt);
                        // Characters from index 51 up to 134 of the loaded message are set bold
                        // italic; any exception from this setup is swallowed by the catch below.
                        spannableStringBuilder.setSpan(
                                new StyleSpan(Typeface.BOLD_ITALIC),
                                51,
                                134,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );

                        txt_message.setText(spannableStringBuilder);
                        ProgressBar pg = dialogWindow.findViewById(R.id.custom_progress);
                        DownloadProgressDrawable progressDrawable = new DownloadProgressDrawable();
                        pg.setIndeterminateDrawable(progressDrawable);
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
            e.printStackTrace();
        }
    }

    /**
     * "Continue" opens the merged video without the count update; "Retry" posts the update again.
     */
    private void showUpdateFailedDialog() {

        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> {
            openVideoView();
        }, () -> {
            onRetryUpdateCount();
        });
    }


    /**
     * Posts the doctor id, a language-based video id and, when present, the consent value to the
     * count-update endpoint, then acts on the parsed status code.
     */
    private void updateVideoCount() {

        FfmpegArgs args = new FfmpegArgs();
        RequestParams params = new RequestParams();

        String videoId;
        // Each known language maps to a fixed id, for example "Hindi" gives 104 and "Marathi"
        // gives 114; an empty or unknown language falls back to 103.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            videoId = String.valueOf(114);
        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            videoId = String.valueOf(113);
        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            videoId = String.valueOf(112);
        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            videoId = String.valueOf(111);
        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            videoId = String.valueOf(110);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            videoId = String.valueOf(109);
        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            videoId = String.valueOf(108);
        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            videoId = String.valueOf(107);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            videoId = String.valueOf(106);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            videoId = String.valueOf(105);
        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            videoId = String.valueOf(104);
        } else {
            videoId = String.valueOf(103);
        }

        params.put(args.doctorIdKey(), doctorData.doctor_id);
        params.put(args.videoIdKey(), videoId);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(args.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());

        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        // onStart shows the count dialog and onFinish removes it; onFailure also clears it, which
        // is harmless because the hide path checks for an empty slot.
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showUpdateCountDialog(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                showUpdateCountDialog(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = null;
                try {
                    // Decodes with the charset named by the lbl_utf8 resource; if that name is not
                    // supported, responseStr stays null and the failed prompt is shown.
                    responseStr = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseStr != null && responseStr.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + responseStr);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(responseStr, type);
                    // Status 8 shows the server message, if any, and logs out; status 1 opens the
                    // merged video; any other result, or an unparsable reply, shows the retry
                    // prompt.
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

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                AppLogger.log(logTag, "error:" + throwable.getMessage());
                showUpdateCountDialog(false);
                showUpdateFailedDialog();
            }
        });
    }

    /**
     * Fits the bitmap inside newWidth x newHeight while keeping its aspect, then centres it on a
     * transparent canvas of exactly that size; null input or non-positive sizes return the input
     * unchanged.
     */
    public static Bitmap scaleBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {
        if (newHeight > 0 && newWidth > 0 && originalBitmap != null) {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;
            // Width-based scaling is tried first and height-based is used only if the result
            // overflows; 1080x1340 at 870/1080 gives 870x1079, which fits.
            float scaleRatio = scaleWidth;

            int newScaledWidth = (int) Math.floor(width * scaleRatio);
            int newScaledHeight = (int) Math.floor(height * scaleRatio);


            if (newScaledWidth > newWidth || newScaledHeight > newHeight) {
                newScaledWidth = (int) Math.floor(width * scaleHeight);
                newScaledHeight = (int) Math.floor(height * scaleHeight);
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newScaledWidth, newScaledHeight, true);
            Bitmap canvasBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);

            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            // The leftover space is split evenly on one axis only; for 870x1079 on 870x1080,
            // scaledRatio 0.8063 is at least 0.8056, so left is 0 and top is 0.5.
            float scaledRatio = (float) newScaledWidth / newScaledHeight;
            float newRatio = (float) newWidth / newHeight;
            float left = scaledRatio >= newRatio ? 0 : (newWidth - newScaledWidth) / 2f;
            float top = scaledRatio < newRatio ? 0 : (newHeight - newScaledHeight) / 2f;
            canvas.drawBitmap(scaledBitmap, left, top, null);
            return canvasBitmap;
        }
        return originalBitmap;
    }

}
