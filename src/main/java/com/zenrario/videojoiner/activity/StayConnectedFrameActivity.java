/*
 * Builds a personalised intro clip and puts it in front of a language-specific video. The activity
 * lays a profile bitmap and a formatted name over a frame with an 870:1080 aspect ratio. It
 * snapshots that frame to a PNG and uses FFmpeg to turn the PNG and a bundled audio track into a
 * clip. The create button then drives one chain: get the source video from a cached file, an asset
 * or a download; build the intro clip; concatenate the two; post a count update to the server;
 * open the player. Shared state is the file fields, one `progressDialog` field that all three
 * progress methods reuse, and one `httpClient` that each new request replaces.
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

/**
 * The activity finishes at once unless the intent carries a `doctorData` with a non-empty name,
 * because later steps use that name in directory names and in the on-screen text.
 */
public class StayConnectedFrameActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * `initialLayout` is the view that `buildInitialVideo` draws into a bitmap.
     * `initialFrameLayout` is the container that receives the name `TextView` at run time.
     */
    private ImageView initialImageView, mainForegroundImageView;
    private LinearLayout initialLayout;
    private FrameLayout initialFrameLayout;
    /**
     * Holds whichever FFmpeg command was built last: `buildInitialVideo` fills it first, then
     * `startMerge` overwrites it.
     */
    private String[] ffmpegArgs;
    private DoctorData doctorData;
    private Dialog progressDialog;

    /**
     * Comes from the application object in `onCreate`. It stays null if that lookup throws, and
     * then the foreground image is left empty.
     */
    private Bitmap backgroundBitmap;

    /**
     * A snapshot of `initialLayout`, valid only during `buildInitialVideo`. It is recycled and set
     * to null once the scaled copy has been saved.
     */
    private Bitmap initialBitmap;

    /**
     * `initialImageFile` and `initialVideoFile` live in a private directory keyed by name plus id
     * and are deleted before every build. `selectedVideoFile` is set by `prepareDownloadVideo`.
     * `mergedVideoFile` is set by `startMerge` and is later passed to the player.
     */
    private File initialImageFile,initialVideoFile,mergedVideoFile,selectedVideoFile;
    /**
     * Only one request is live at a time: `downloadVideo` and `updateVideoCount` each cancel this
     * client's requests before replacing it.
     */
    private AsyncHttpClient httpClient;

    /**
     * Empty unless the intent supplies `video_language`. It is part of the source video file name
     * and selects the video id sent in `updateVideoCount`.
     */
    private String videoLanguage = "";
    
    /**
     * Assigned only inside the global-layout callback in `setupLayout`, so the font buttons depend
     * on that callback having run.
     */
    private TextView fontTextView;

    /**
     * Text size in sp is `screenHeight * fontScale`. On a 2400 px tall screen the start value
     * gives 2400 × 0.0095 = 22.8 sp.
     */
    int screenHeight;
    private float fontScale = 0.0095f;

    /**
     * One listener serves the back icon and all three buttons; `onButtonClick` tells them apart by
     * view id.
     */
    View.OnClickListener clickListener = v -> onButtonClick(v);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stay_connected_frame);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The model arrives as a `Serializable` extra. It is logged as JSON before the null and
        // empty-name checks below.
        if (getIntent() != null && getIntent().hasExtra("doctorData")){
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorData-" +new Gson().toJson(doctorData));
        }

        if (doctorData == null){
            finish();
            return;
        }

        if (TextUtils.isEmpty(doctorData.name)){
            finish();
            return;
        }

        // This extra is optional; without it `videoLanguage` stays empty, and both the file name
        // and the video id fall back to their defaults.
        if (getIntent() != null && getIntent().hasExtra("video_language")){
            videoLanguage = getIntent().getStringExtra("video_language");
        }

        ImageView backImageView = findViewById(R.id.iv_back);
        backImageView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(clickListener);

        TextView titleTextView = findViewById(R.id.tv_title);
        titleTextView.setText(getString(R.string.title_page_preview));

        Button createVideoButton = findViewById(R.id.btn_create_video);
        createVideoButton.setOnClickListener(clickListener);
        Button decreaseFontButton = findViewById(R.id.btn_decrease_font);
        decreaseFontButton.setOnClickListener(clickListener);

        Button increaseFontButton = findViewById(R.id.btn_increase_font);
        increaseFontButton.setOnClickListener(clickListener);

        mainForegroundImageView = findViewById(R.id.img_main_fg);
        initialImageView = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);


        initialFrameLayout = findViewById(R.id.frm_view_initial);


        // Any exception here, such as a failed cast of the application context, is only printed,
        // so the screen still opens without the picture.
        try {
            backgroundBitmap = ((Globals) getContextActivity().getApplicationContext()).getProfileBitmap();
            mainForegroundImageView.setImageBitmap(backgroundBitmap);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Must run after the views are looked up, because it resizes them and registers the layout
        // listener that creates `fontTextView`.
        setupLayout();

    }

    /**
     * The file name is the stored prefix, then `Convert_Stay_Connected_`, the language and `.mp4`.
     * With an empty prefix and `Hindi` it is `Convert_Stay_Connected_Hindi.mp4`. The same name is
     * used for the local copy, the asset lookup and the download URL. Sources are tried in order:
     * a file already in the private download folder, then a bundled asset, then the server.
     */
    public void prepareDownloadVideo(){

        String fileName =VideoJoinerUtils.getAppStringPref(getContextActivity(),AppConstants.DOWNLOAD_PREFIX_STAY_CONNECTED_KEY,"") +"Convert_Stay_Connected_" + videoLanguage + ".mp4";

        String downloadsPath = VideoJoinerUtils.getPrivateFilePath(getContextActivity(), "DownloadS");


        selectedVideoFile = new File(downloadsPath, fileName);

        // Creates the download folder on first use so the asset copy or the download has somewhere
        // to write.
        if (!selectedVideoFile.getParentFile().exists()) {
            boolean mkDirs = selectedVideoFile.getParentFile().mkdirs();
            AppLogger.log(TAG, "mkdirs:" + mkDirs);
        }

        // An existing file is reused without any check of its size or content, which is why the
        // failure paths below delete partial files.
        if (!selectedVideoFile.exists()) {

            AppLogger.log(TAG,"midlleVideoFile exists:"+assetExists(fileName));
            if (assetExists(fileName)){
                try (InputStream in=getAssets().open(fileName);
                     OutputStream outputStream = new FileOutputStream(selectedVideoFile)) {
                    copyStream(in, outputStream);
                }catch (Exception ex){
                    ex.printStackTrace();
                    selectedVideoFile.delete();
                    showDownloadProgress(false);
                    VideoJoinerUtils.showToast(getContextActivity(), getString(R.string.something_went_wrong));
                    return;
                }

                // The download dialog must be closed first: closing sets `progressDialog` to null,
                // and `showPreparingProgress` only builds its own dialog when that field is null.
                showDownloadProgress(false);
                showPreparingProgress(true);
                buildInitialVideo();
            }else {
                // Work continues asynchronously in the response handler, which calls
                // `buildInitialVideo` on success.
                downloadVideo(ApiUrls.getVideoBaseUrl() + fileName, selectedVideoFile);
            }


        }else {
            showDownloadProgress(false);
            showPreparingProgress(true);
            buildInitialVideo();
        }


    }

    /**
     * Sizes the frame to the full screen width at an 870:1080 aspect ratio. A 1080 px wide screen
     * gives a height of (int)(1080 × 1080 / 870) = 1340.
     */
    private void setupLayout() {
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        int targetWidth = screenWidth;
        int targetHeight = (int) (screenWidth * 1080 / 870f);

        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, targetHeight));
        initialFrameLayout.setLayoutParams(new LinearLayout.LayoutParams(targetWidth, targetHeight));
        initialImageView.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight));

        // Real view sizes are only known after layout, so the foreground position and the name
        // `TextView` are placed in this callback.
        initialImageView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so it runs once; adding the
                        // `TextView` below triggers another layout pass, and without this each
                        // pass would add another copy.
                        initialImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int TImgHeight = initialImageView.getHeight();
                        int TImgWidth = initialImageView.getWidth();

                        // Positions use an 870×1080 design grid scaled to the measured size. At a
                        // width of 1080 the picture's x is 1080 × 234 / 870 ≈ 290.5 and its square
                        // side is (int)(1080 × 402 / 870) = 499.
                        mainForegroundImageView.setX((TImgWidth * 234 / 870f));
                        mainForegroundImageView.setY((TImgHeight * 344 / 1080f));

                        int difWidth = (int) (TImgWidth * 402 / 870f);
                        mainForegroundImageView.setLayoutParams(new FrameLayout.LayoutParams(difWidth, difWidth));

                        if (backgroundBitmap != null){
                            mainForegroundImageView.setImageBitmap(backgroundBitmap);

                        }

                        // The name box spans 108 to 664 horizontally and 808 to 888 vertically on
                        // the 870×1080 grid, scaled the same way as the picture.
                        float margin = 108;
                        float doctorNameLeft = TImgWidth * margin / 870f;
                        float doctorNameWidth = TImgWidth * 556 / 870f;
                        float doctorNameHeight = TImgHeight * 80 / 1080f;
                        float doctorNameTop = (TImgHeight * 808) / 1080f;

                        fontTextView = new TextView(getContextActivity());
                        fontTextView.setTextColor(Color.parseColor("#FFFFFF"));
                        Typeface typeface = VideoJoinerUtils.getMontserratExtraBoldTypeface(getContextActivity());
                        fontTextView.setTypeface(typeface);

                        // A negative extra line spacing of 2 sp, converted to pixels, pulls
                        // wrapped lines of the name closer together.
                        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2.0f, Resources.getSystem().getDisplayMetrics());
                        fontTextView.setLineSpacing(sp, 1.0f);
                        fontTextView.setTextSize(screenHeight * fontScale);

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)doctorNameWidth, (int)doctorNameHeight);
                        fontTextView.setLayoutParams(layoutParams);
                        fontTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                        // Added to the container before `setX`/`setY`. It is drawn into the
                        // snapshot later because it is part of the same view tree.
                        initialFrameLayout.addView(fontTextView);
                        fontTextView.setX(doctorNameLeft);
                        fontTextView.setY(doctorNameTop);

                        String drName = "";
                        if (!TextUtils.isEmpty(doctorData.name)){
                            // A leading `dr.` in any case is removed before the name goes into the
                            // `str_dr_name` template: `Dr. X` becomes `X`, and so does `dr.X`. The
                            // template decides the final wording.
                            if (doctorData.name.toLowerCase().startsWith("dr.")) {
                                String dr_name = doctorData.name.substring(3).trim();
                                drName = String.format(getString(R.string.str_dr_name), dr_name);
                            }else{
                                drName = String.format(getString(R.string.str_dr_name), doctorData.name);
                            }
                        }


                        fontTextView.setText(drName);

                    }
                }
        );
    }

    /**
     * Copies in 1 KB chunks until `read` returns -1. It does not close either stream; both callers
     * open them in try-with-resources.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024];
        int size;
        while ((size = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, size);
        }
    }
    /**
     * Without a network it shows a toast and closes the download dialog. Otherwise it cancels any
     * request on the previous client, builds a new client on ports 80 and 443, and streams the
     * response into `outputFile`.
     */
    public void downloadVideo(String file_url,final File outputFile) {
        AppLogger.log(TAG,"file_url:"+file_url);

        if (!VideoJoinerUtils.isNetworkAvailable(getContextActivity())) {
            VideoJoinerUtils.showToast(getContextActivity(), getString(R.string.no_internet));
            showDownloadProgress(false);
            return;
        }

        if (httpClient != null) {
            httpClient.cancelRequests(getContextActivity(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getContextActivity(), httpClient);

        httpClient.get(file_url, new FileAsyncHttpResponseHandler(outputFile) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // The partial file is removed so that `prepareDownloadVideo` does not later treat
                // it as a finished download.
                AppLogger.log(TAG, "FAILURE " + statusCode);
                throwable.printStackTrace();
                showDownloadProgress(false);
                if (outputFile.exists()){
                    boolean delete = outputFile.delete();
                    AppLogger.log(TAG, "delete " + delete);
                }

                // Both buttons only dismiss the alert; the user has to tap create again to retry.
                showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(),
                        getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(TAG, "SUCCESS " + statusCode);

                // Only status 200 counts as success. Any other status is handled like a failure:
                // the file is deleted and the alert is shown.
                if (statusCode == 200) {


                    if (file.exists()) {
                        showDownloadProgress(false);
                        showPreparingProgress(true);
                        buildInitialVideo();
                    } else {
                        showDownloadProgress(false);
                        if (outputFile.exists()){
                            boolean delete = outputFile.delete();
                            AppLogger.log(TAG, "delete " + delete);
                        }

                        showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(),
                                getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());

                    }

                } else {
                    showDownloadProgress(false);
                    if (outputFile.exists()){
                        boolean delete = outputFile.delete();
                        AppLogger.log(TAG, "delete " + delete);
                    }

                    showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(),
                            getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());

                }

            }
        });
    }

    /**
     * Each branch returns right away; ids not listed here are ignored.
     */
    private void onButtonClick(View view) {
        int id = view.getId();

        if (id == R.id.iv_back) {
            onBackPressed();
            return;
        }

        if (id == R.id.btn_create_video) {
            // The download dialog is shown before `prepareDownloadVideo` so that it owns
            // `progressDialog`; every path out of `prepareDownloadVideo` closes it.
            showDownloadProgress(true);
            prepareDownloadVideo();
            return;
        }

        if (id == R.id.btn_decrease_font){
            decreaseFont();
            return;
        }

        if (id == R.id.btn_increase_font){
            increaseFont();
            return;
        }
    }

    /**
     * Every intermediate file goes in a private directory named by concatenating the name and the
     * id. Name `X` with id `7` gives `X7`. Old image and video files are deleted first so nothing
     * from a previous run is reused. `isMkdirs` only reports the outcome of the last of these
     * operations to the log.
     */
    private void buildInitialVideo(){
        String cacheDir = VideoJoinerUtils.getPrivateFilePath(getContextActivity(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(cacheDir, "InitialImage" + ".png");

        boolean isMkdirs = false;
        if (!initialImageFile.getParentFile().exists()){
            isMkdirs = initialImageFile.getParentFile().mkdirs();
        }

        if (initialImageFile.exists()){
            isMkdirs = initialImageFile.delete();
        }

        cacheDir = VideoJoinerUtils.getPrivateFilePath(getContextActivity(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(cacheDir, "InitialVideo" + ".mp4");

        if (!initialVideoFile.getParentFile().exists()) {
            isMkdirs = initialVideoFile.getParentFile().mkdirs();
        }

        if (initialVideoFile.exists()){
            isMkdirs = initialVideoFile.delete();
        }
        AppLogger.log(TAG, "mkdirs:" + isMkdirs);
        
        if (initialLayout != null){

            // If the layout has never been measured, it is measured and laid out at the origin
            // before drawing. Otherwise its current bounds are kept and drawn into a bitmap of its
            // measured size.
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight());
                initialLayout.draw(c);
            }else{
                initialBitmap =  Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(canvas);
            }


        }

        // Letterboxes the snapshot onto an exact 870×1080 canvas, matching the `-s 870x1080`
        // output size of the command below.
        Bitmap sendInitialBitmap = scaleBitmapToFit(initialBitmap, 870, 1080);
        saveBitmap(sendInitialBitmap, initialImageFile);

        // Safe to recycle here because `scaleBitmapToFit` drew it into a new bitmap, and that new
        // bitmap was already written by `saveBitmap`.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs args = new FfmpegArgs();

        // Inputs are the still image and the bundled audio, each preceded by the same pair of
        // options from `FfmpegArgs`. `-y` lets FFmpeg overwrite the output. `prepareAudioFile`
        // runs while this array is built, so an exception from it stops the build before FFmpeg
        // starts.
        ffmpegArgs = new String[]{
                "-y",
                args.getInitialOption1(), args.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(),
                "-i", prepareAudioFile().getAbsolutePath(),
                args.getInitialOption1(), args.getInitialOption2(),
                args.getInitialOption3(), args.getInitialOption4(), args.getInitialOption5(), args.getInitialOption6(), args.getInitialOption7(), args.getInitialOption8(),
                args.getInitialOption9(), args.getInitialOption10(), args.getInitialOption11(), args.getInitialOption12(), args.getInitialOption13(), args.getInitialOption14(),
                args.getInitialOption15(), args.getInitialOption16(), args.getInitialOption17(), args.getInitialOption18(),
                "-s", "870x1080",
                initialVideoFile.getAbsolutePath()
        };
        runInitialVideoCommand(ffmpegArgs);

    }
    /**
     * No bound is applied in either direction. Starting from 0.0095, about 95 decreases bring the
     * text size to zero.
     */
    private void increaseFont(){
        fontScale += 0.0001f;
        fontTextView.setTextSize(screenHeight * fontScale);
    }

    private void decreaseFont(){
        fontScale-=0.0001f;
        fontTextView.setTextSize(screenHeight * fontScale);
    }


    /**
     * `executeAsync` returns an id immediately and reports the result later through
     * `onInitialVideoExecuted`. The log and statistics callbacks are registered on the
     * library-wide `Config`, so each registration replaces the previous one.
     */
    @SuppressLint("DefaultLocale")
    private void runInitialVideoCommand(final String[] cmd) {

        Config.enableLogCallback(logMessage -> AppLogger.log("mobile-ffmpeg", logMessage.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        final long executionId = FFmpeg.executeAsync(cmd, (executionId1, returnCode) -> StayConnectedFrameActivity.this.onInitialVideoExecuted(executionId1, returnCode));

        AppLogger.log(TAG, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * On success the preparing dialog stays open because the merge continues. On cancel or failure
     * the dialog closes, and the user sees no message beyond the log.
     */
    private void onInitialVideoExecuted(final long executionId, final int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {

            AppLogger.log(TAG,"Initial Video Path:"+initialVideoFile.getAbsolutePath());


            startMerge();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {

            AppLogger.log(TAG,"Async command execution cancelled by user.");
            showPreparingProgress(false);

        } else {


            AppLogger.log(TAG,String.format("Async command execution failed with returnCode=%d.", returnCode));

            showPreparingProgress(false);
        }

    }

    /**
     * Each call deletes the earlier copy and copies the bundled track again. If the delete fails,
     * the old file still exists and the copy below is skipped. A copy failure becomes a
     * `RuntimeException` that is not caught on the `buildInitialVideo` path.
     */
    private File prepareAudioFile(){
        String cacheDir = VideoJoinerUtils.getPrivateFilePath(getContextActivity(), doctorData.name + doctorData.doctor_id);

        File output = new File(cacheDir, "Stay_Connected_Audio" + ".mp3");
        boolean isMkdirs = false;
        if (!output.getParentFile().exists()){
            isMkdirs = output.getParentFile().mkdirs();
        }

        if (output.exists()){
            isMkdirs = output.delete();
        }

        AppLogger.log(TAG,"mkdirs:"+isMkdirs);

        if (!output.exists()) {

            try (InputStream in=getAssets().open("Stay_Connected_Audio.mp3");
                 OutputStream outputStream = new FileOutputStream(output)) {

                copyStream(in, outputStream);

            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

        }

        return output;
    }

    /**
     * Needs `selectedVideoFile` from `prepareDownloadVideo`; without it the dialog closes and
     * nothing is merged. The output goes to the storage path rather than the private path. Its
     * name is stamped to the second with the `yyyyMMdd_HHmmss` pattern, so two runs in the same
     * second share a name, and the `-y` flag overwrites.
     */
    private void startMerge(){
        
        
        if (selectedVideoFile != null){

            try {


                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                String videoFileName = "Merge_" + timeStamp;
                String cacheDir = VideoJoinerUtils.getStoragePath(getContextActivity(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(cacheDir, videoFileName + ".mp4");
                boolean isMkdir = false;
                if (!mergedVideoFile.getParentFile().exists()) {
                    isMkdir = mergedVideoFile.getParentFile().mkdirs();
                }

                try {
                    // Creates an empty placeholder; FFmpeg later overwrites it because of `-y`.
                    // The return value is only logged.
                    isMkdir = mergedVideoFile.createNewFile();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(TAG,"mkdirs:"+isMkdir);

                AppLogger.log(TAG,"Selected Video Path:"+selectedVideoFile.getAbsolutePath());

                // The order of the list is the playback order: the intro clip first, then the
                // selected video.
                String listFilePath = writeConcatListFile(new String[]{
                        initialVideoFile.getAbsolutePath(),
                        selectedVideoFile.getAbsolutePath()
                });


                FfmpegArgs args = new FfmpegArgs();

                // The merge reads the list file written above through `-i` and writes to
                // `mergedVideoFile`; the surrounding options come from `FfmpegArgs`.
                ffmpegArgs = new String[]{
                        "-y",
                        args.getMergeOption1(), args.getMergeOption2(), args.getMergeOption3(), args.getMergeOption4(),

                        "-i",
                        listFilePath,
                        args.getMergeOption5(), args.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };
                runMergeCommand(ffmpegArgs);
            }catch (Exception ex){
                ex.printStackTrace();
                showPreparingProgress(false);
            }

        }else{
            showPreparingProgress(false);
        }
    }

    /**
     * Same pattern as `runInitialVideoCommand`: it re-registers the `Config` callbacks and routes
     * the result to `onMergeExecuted`.
     */
    @SuppressLint("DefaultLocale")
    private void runMergeCommand(final String[] cmd) {

        Config.enableLogCallback(logMessage -> AppLogger.log("mobile-ffmpeg", logMessage.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        final long executionId = FFmpeg.executeAsync(cmd, (executionId1, returnCode) -> StayConnectedFrameActivity.this.onMergeExecuted(executionId1, returnCode));

        AppLogger.log(TAG, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * After a successful merge the dialog is closed before the network check. Intermediate files
     * are passed to `removeFromDownloads` only when online. Without a network the update is
     * skipped and the continue-or-retry dialog is shown.
     */
    private void onMergeExecuted(final long executionId, final int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {

            showPreparingProgress(false);

            if (VideoJoinerUtils.isNetworkAvailable(getContextActivity())) {

                if (initialVideoFile != null && initialVideoFile.exists()){
                    VideoJoinerUtils.removeFromDownloads(getContextActivity(), initialVideoFile.getAbsoluteFile());
                }

                if (initialImageFile != null && initialImageFile.exists()){
                    VideoJoinerUtils.removeFromDownloads(getContextActivity(), initialImageFile.getAbsoluteFile());
                }

                updateVideoCount();


            } else {

                showUpdateFailure();

            }



        } else if (returnCode == Config.RETURN_CODE_CANCEL) {

            AppLogger.log(TAG,"Async command execution cancelled by user.");
            showPreparingProgress(false);

        } else {


            AppLogger.log(TAG,String.format("Async command execution failed with returnCode=%d.", returnCode));

            showPreparingProgress(false);
        }

    }

    /**
     * Clears the stored login, resets the `isLogin` flag and starts `LoginActivity` in a cleared
     * task, so back cannot return here.
     */
    private void logout(){
        VideoJoinerUtils.saveLoginData(getContextActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getContextActivity(), "isLogin", false);
        Intent intent = new Intent(getContextActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    
    /**
     * Sends the id and the video id, plus consent when it is non-empty, to the video-count
     * endpoint. Any language not in the list, including an empty one, keeps the default id of 127.
     * Names are compared ignoring case, so `hindi` and `Hindi` both select 128.
     */
    private void updateVideoCount(){
        final FfmpegArgs ffmpegArgs = new FfmpegArgs();

        RequestParams requestParams = new RequestParams();



        String videoId = String.valueOf(127);
        if (videoLanguage.equalsIgnoreCase("Hindi")) {
            videoId = String.valueOf(128);
        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            videoId = String.valueOf(129);
        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            videoId = String.valueOf(130);
        }else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            videoId = String.valueOf(131);
        }else if (videoLanguage.equalsIgnoreCase("Odia")) {
            videoId = String.valueOf(132);
        }else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            videoId = String.valueOf(133);
        }else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            videoId = String.valueOf(134);
        }else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            videoId = String.valueOf(135);
        }else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            videoId = String.valueOf(136);
        }else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            videoId = String.valueOf(137);
        }else if (videoLanguage.equalsIgnoreCase("Marathi")) {
            videoId = String.valueOf(138);
        }
        requestParams.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        requestParams.put(ffmpegArgs.videoIdKey(), videoId);

        if (!TextUtils.isEmpty(doctorData.consent))
            requestParams.put(ffmpegArgs.consentKey(), doctorData.consent);



        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(TAG, "updateVideoCount url:" + url);
        AppLogger.log(TAG, "updateVideoCount params:" + requestParams.toString());

        // Cancels any request still running on the previous client before replacing it, as
        // `downloadVideo` does.
        if (httpClient != null) {
            httpClient.cancelRequests(getContextActivity(), true);
        }

        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getContextActivity(), httpClient);


        httpClient.post(getContextActivity(),url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                super.onStart();
                // Shown before the request and hidden in `onFinish`, which runs after both success
                // and failure.
                showUpdateProgress(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String result = null;
                try {
                    // The charset name comes from a string resource. If the platform rejects it,
                    // `result` stays null and the failure dialog is shown.
                    result = new String(response,getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (result != null && result.length() > 0) {
                    AppLogger.log(TAG, "updateVideoCount response:" + result);

                    Type type = new TypeToken<LogoutData>() {}.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(result, type);
                    // A `statuscode` of 8 shows the server message if there is one, then logs out;
                    // it returns before the player can open.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null)
                            VideoJoinerUtils.showToast(getContextActivity(), logoutData.msg);
                        logout();
                        return;
                    }

                    // Only a `statuscode` of 1 opens the player. This activity stays on the back
                    // stack, so back returns to the preview.
                    if (logoutData != null && logoutData.statuscode == 1) {


                        Intent intent = new Intent(getContextActivity(), VideoViewActivity.class);
                        intent.putExtra("doctorData", doctorData);
                        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                        intent.putExtra("isHome", true);
                        startActivity(intent);


                    }else{



                        showUpdateFailure();

                    }

                }else{

                    showUpdateFailure();

                }





            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                AppLogger.log(TAG, "error:" + e.getMessage());
                // Hidden here and again in `onFinish`; the second call does nothing because the
                // field is already null.
                showUpdateProgress(false);

                showUpdateFailure();
            }

            @Override
            public void onFinish() {
                // called when request is finished (successfully or not)
                super.onFinish();

                showUpdateProgress(false);




            }
        });
    }
    /**
     * All three progress methods share `progressDialog`. A new dialog with this message is built
     * only when the field is null; otherwise the existing dialog is shown with whatever message it
     * already has. Hiding cancels it and sets the field to null so the next caller builds a fresh
     * one. Exceptions, such as showing while the window is gone, are only printed.
     */
    private void showUpdateProgress(boolean isShow) {

        try {
            if (isShow) {
                if (progressDialog == null) {

                    progressDialog = new Dialog(getContextActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);


                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView msgText = window.findViewById(R.id.txt_message);


                        msgText.setText(getString(R.string.please_wait_update_count));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        CircleProgressDrawable mProgressDrawable = new CircleProgressDrawable();
                        progressBar.setIndeterminateDrawable(mProgressDrawable);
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
     * Same shared-dialog rules as `showUpdateProgress`, but with the download message and a
     * download-style spinner. Unlike the other two methods, hiding always sets `progressDialog` to
     * null, even when it is already null.
     */
    private void showDownloadProgress(boolean isShow) {

        try {
            if (isShow) {
                if (progressDialog == null) {

                    progressDialog = new Dialog(getContextActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);


                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView msgText = window.findViewById(R.id.txt_message);

                        SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // Characters 51 to 133 are set bold italic. The message must have at least
                        // 134 characters in every locale, or `setSpan` throws; the catch below
                        // then swallows the error before `show` is reached.
                        spannable.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        msgText.setText(spannable);

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        DownloadProgressDrawable mProgressDrawable = new DownloadProgressDrawable();
                        progressBar.setIndeterminateDrawable(mProgressDrawable);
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
     * Same rules as `showUpdateProgress`, with the preparing message. It is opened right after
     * `showDownloadProgress(false)` has set the field to null.
     */
    private void showPreparingProgress(boolean isShow) {

        try {
            if (isShow) {
                if (progressDialog == null) {

                    progressDialog = new Dialog(getContextActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);


                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView msgText = window.findViewById(R.id.txt_message);

                        msgText.setText(getString(R.string.preparing_video_msg));

                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        CircleProgressDrawable mProgressDrawable = new CircleProgressDrawable();
                        progressBar.setIndeterminateDrawable(mProgressDrawable);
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
     * The alert is not cancelable, so it closes only through one of its two buttons.
     */
    private void showAlert(String title, String message, String positiveText, DialogInterface.OnClickListener positiveListener,
                           String negativeText, DialogInterface.OnClickListener negativeListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContextActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);
        builder.create().show();
    }

    /**
     * Passes `openVideoView` and `retryUpdateVideoCount` as the two actions, in the same order as
     * the continue and retry labels. Continue opens the player without counting the video; retry
     * posts the update again.
     */
    private void showUpdateFailure(){
        VideoJoinerUtils.showTwoButtonAlert(
                getContextActivity(),
                getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_continue),
                getString(R.string.str_retry),
                () -> openVideoView(),
                () -> retryUpdateVideoCount()
        );
    }

    /**
     * Reads `mergedVideoFile`, which is set only in `startMerge`. Every call path here comes after
     * a successful merge.
     */
    private void openVideoView(){
        Intent intent = new Intent(getContextActivity(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);

    }

    private void retryUpdateVideoCount(){
        AppLogger.log(TAG,"updateVideoCount");
        updateVideoCount();
    }
    /**
     * Writes one `file '<path>'` line per path in FFmpeg concat-list format. A path `a'b` is
     * written as `file 'a'\''b'`. The list goes into a temp file in the default temp directory. If
     * writing fails, `/` is returned and the merge then fails on that input.
     */
    private String writeConcatListFile(String[] paths) {
        File listFile = null;
        Writer output = null;
        String absolutePath = "/";
        try {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            for (String path : paths) {
                // a single quote inside a quoted concat entry must be written as '\''
                output.write("file '" + path.replace("'", "'\\''") + "'\n");
                AppLogger.log(TAG, "Writing to list file: file '" + path + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return absolutePath;
        } finally {

            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        if (listFile != null) {
            absolutePath = listFile.getAbsolutePath();
            AppLogger.log(TAG, "Wrote list file to " + listFile.getAbsolutePath());

        }

        return absolutePath;
    }



    // scales the bitmap to fit inside newWidth x newHeight and centres it on a transparent canvas
    public static Bitmap scaleBitmapToFit(Bitmap bitmapToScale, int newWidth, int newHeight) {
        // Returns the input as it is when the target size is not positive or the bitmap is null.
        if(newHeight <= 0 || newWidth <= 0 || bitmapToScale == null) return bitmapToScale;

        int sourceWidth = bitmapToScale.getWidth();
        int sourceHeight = bitmapToScale.getHeight();

        float xRatio = (float)newWidth / sourceWidth;
        float yRatio = (float)newHeight / sourceHeight;
        float ratioMultiplier;
        ratioMultiplier = xRatio;
        int destWidth = (int) Math.floor(sourceWidth * xRatio);
        int destHeight = (int) Math.floor(sourceHeight * ratioMultiplier);
        // Scales to fit the width first and falls back to fitting the height when that result is
        // too tall or too wide. A 1080×1340 source into 870×1080: the width ratio is about 0.8056,
        // which gives 870×1079, so it fits.
        if(destWidth > newWidth || destHeight > newHeight) {
            ratioMultiplier = yRatio;
            destWidth = (int) Math.floor(sourceWidth * ratioMultiplier);
            destHeight = (int) Math.floor(sourceHeight * ratioMultiplier);
        }
        Bitmap newImage = Bitmap.createScaledBitmap(bitmapToScale, destWidth, destHeight, true);
        Bitmap newbmap = Bitmap.createBitmap( newWidth,  newHeight, Bitmap.Config.ARGB_8888);

        Canvas destCanvas = new Canvas(newbmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        destCanvas.drawRect(0, 0, destCanvas.getWidth(), destCanvas.getHeight(), paint);



        float destX, destY;
        float targetRatio = (float) newWidth / newHeight;
        // determine if we are hard against the x or y, then centre the image in the canvas
        if(((float)destWidth/destHeight) >= targetRatio) {
            destX = 0;
        } else {
            destX = (newWidth - destWidth) / 2f;
        }

        if(((float)destWidth/destHeight) < targetRatio) {
            destY = 0;
        } else {
            destY = (newHeight - destHeight) / 2f;
        }

        destCanvas.drawBitmap(newImage, destX, destY, null);

        return newbmap;
    }
    /**
     * Encodes the whole PNG in memory, then writes the bytes to `file` in one call. On any
     * exception the bitmap passed in is recycled, so callers must not use it after a failed save.
     * On success it is left for the caller.
     */
    public void saveBitmap(Bitmap bitmap,File file){


        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
            if (!file.exists()) {
                boolean delete = file.delete();
                AppLogger.log(TAG,"delete::"+delete);
            }
            boolean isNew = file.createNewFile();
            AppLogger.log(TAG,"secondFileNewFile::"+isNew);
            try (FileOutputStream fos= new FileOutputStream(file)) {
                fos.write(bos.toByteArray());
                fos.flush();
            }


        }catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null){
                bitmap.recycle();
            }

        }
    }

    /**
     * Checks only the top level of the assets folder, by exact name. An `IOException` counts as
     * absent, which sends `prepareDownloadVideo` to the download path.
     */
    public boolean assetExists(String name){
        try {
            if (Arrays.asList(this.getResources().getAssets().list("")).contains(name)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns this activity. The class uses it wherever a `Context` is needed.
     */
    public AppCompatActivity getContextActivity() {
        return this;
    }

    }
