/*
 * Turns a preview frame into a personalised video. On screen it shows a 1080x1350 frame holding
 * the profile bitmap and a formatted name. When the create button is pressed, it finds a second
 * clip in one of three places: a cached file, a bundled asset, or a download. It renders the frame
 * to a PNG and uses FFmpeg to join that image with a bundled audio track into an initial clip. It
 * then concatenates the initial clip with the second clip, posts a count update to the server, and
 * opens VideoViewActivity on the merged file. Control moves through asynchronous callbacks in a
 * fixed order: startConvertedVideo, optionally downloadVideo, createInitialVideo,
 * runInitialVideoFfmpeg, onInitialVideoExecuted, prepareMerge, runMergeFfmpeg, onMergeExecuted,
 * updateVideoCount. Each step relies on file fields set by the steps before it. One progressDialog
 * field and one httpClient field are shared across these steps.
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

public class DoctorDayFrameActivity extends AppCompatActivity {
    /**
     * Required record read from the intent in onCreate. Its name and doctor_id build every storage
     * folder name, the analytics bundles and the count request parameters.
     */
    private DoctorData doctorData;
    /**
     * Holds the most recently built FFmpeg command. createInitialVideo fills it first, and
     * prepareMerge overwrites it for the merge.
     */
    private String[] ffmpegArgs;
    /**
     * Shared by toggleDownloadProgress, toggleVideoProgress and toggleCountProgress. Whichever
     * toggle builds it first decides its message. Hiding nulls the field, so the next show builds
     * a fresh dialog with its own text.
     */
    private Dialog progressDialog;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Replaced on every request by downloadVideo and updateVideoCount. The previous client's
     * requests are cancelled first.
     */
    private AsyncHttpClient httpClient;
    private ImageView frameImage;
    private ImageView mainForegroundImage;
    private LinearLayout initialLayout;
    /**
     * Exists only during createInitialVideo: the rendered frame is drawn into it and it is
     * recycled once the PNG is saved.
     */
    private Bitmap initialBitmap;
    private FrameLayout frameLayout;
    /**
     * Taken from the application object in onCreate. It stays null if that lookup throws, and the
     * layout listener then leaves the image view as it was.
     */
    private Bitmap backgroundBitmap;
    private TextView nameTextView;
    /**
     * Output of the first FFmpeg run. It is the first entry in the concat list, so the merged
     * video starts with the rendered frame.
     */
    private File initialVideoFile;
    /**
     * The second clip that follows the initial clip. prepareMerge stops without merging when this
     * is null.
     */
    private File convertedVideoFile;
    /**
     * The PNG of the rendered frame, used as the image input of the first FFmpeg run.
     */
    private File initialImageFile;
    /**
     * Final merged output, created by prepareMerge and passed to VideoViewActivity as videoPath.
     */
    private File mergedVideoFile;
    /**
     * Full display height in pixels, set in setupLayout and multiplied by scale for the name text
     * size.
     */
    int screenHeight;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_day);
        if(getSupportActionBar() != null){
            Objects.requireNonNull(getSupportActionBar()).hide();
        }
        // The extra must be present and non-null; otherwise doctorData stays null and the activity
        // closes below.
        if(getIntent() != null) {
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
                AppLogger.log(TAG, "doctorData-" + new Gson().toJson(doctorData));
            }
        }
        if(doctorData == null){
            finish();
            return;
        }
        // A name is required because setupLayout formats it into the caption and several file
        // paths are built from it.
        if(TextUtils.isEmpty(doctorData.name)){
            finish();
            return;
        }
        // The back icon and the create button share the same clickListener, which branches on the
        // view id.
        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(clickListener);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_page_preview));
        Button btnCreateVideo = findViewById(R.id.btn_create_video);
        btnCreateVideo.setOnClickListener(clickListener);

        mainForegroundImage = findViewById(R.id.img_main_fg);
        frameImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        frameLayout = findViewById(R.id.frm_view_initial);

        // If the application context is not a Globals instance, or the lookup throws, the error is
        // only printed and the preview starts without a profile image.
        try {
            Globals globals = ((Globals) getActivity().getApplicationContext());
            backgroundBitmap = globals.getProfileBitmap();
            mainForegroundImage.setImageBitmap(backgroundBitmap);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Must run after the views are found, because it resizes them and positions views inside
        // frameLayout.
        setupLayout();
    }

    /**
     * Sizes the preview at the 1080:1350 design ratio across the full display width. For example,
     * a 720 px wide display gives a height of 720 * 1350 / 1080 = 900 px. The real display metrics
     * are used, not the activity's own bounds.
     */
    private void setupLayout(){
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int bgHeight = (int) (1350 * screenWidth / 1080f);
        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, bgHeight));
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, bgHeight));
        frameImage.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, bgHeight));

        // Positions depend on the measured frame size, so they are set once the first layout pass
        // completes. The listener removes itself straight away so the name view is added only
        // once.
        ViewTreeObserver vto = frameImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                frameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int h = frameImage.getHeight();
                int w = frameImage.getWidth();

                // Design coordinates on a 1080x1350 canvas are scaled to the measured frame. With
                // w=720 and h=900, the image sits at x=172, y=123.3, and is 376 px square.
                mainForegroundImage.setX(258 * w / 1080f);
                mainForegroundImage.setY(185 * h / 1350f);
                int ivSize = (int) (564 * w / 1080f);
                mainForegroundImage.setLayoutParams(new FrameLayout.LayoutParams(ivSize, ivSize));

                // The bitmap is set again here because the layout params above were just replaced.
                if(backgroundBitmap != null){
                    mainForegroundImage.setImageBitmap(backgroundBitmap);
                }

                // The name box also uses design coordinates. With w=720 and h=900, it sits at
                // x=83.3, y=700 and is 560 by 73.3 px.
                float iv_name_x = 125 * w / 1080f;
                float iv_name_width = 840 * w / 1080f;
                float iv_name_y = 1050 * h / 1350f;
                float iv_name_height = 110 * h / 1350f;

                nameTextView = new TextView(getActivity());
                nameTextView.setTextColor(Color.parseColor("#FFFFFF"));
                nameTextView.setTypeface(VideoJoinerUtils.getRalewayBoldTypeface(getActivity()));
                nameTextView.setLineSpacing(
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_SP, 1, Resources.getSystem().getDisplayMetrics()),
                        1f
                );
                // setTextSize reads this as sp. For example, a 2340 px tall display gives 2340 *
                // 0.008 = 18.72 sp.
                nameTextView.setTextSize(screenHeight * scale);
                nameTextView.setLayoutParams(new FrameLayout.LayoutParams((int) iv_name_width, (int) iv_name_height));
                nameTextView.setGravity(Gravity.CENTER);

                // The view is added to frameLayout, so it is drawn when initialLayout is rendered
                // to a bitmap in createInitialVideo.
                frameLayout.addView(nameTextView);

                nameTextView.setX(iv_name_x);
                nameTextView.setY(iv_name_y);

                String mDoctorName;
                // A leading "dr." in any letter case is removed before formatting, so "Dr. Jane
                // Roe" becomes "Jane Roe". substring(3) drops exactly three characters and trim
                // removes the following space. A name like "Dr Jane" without the dot is passed
                // through whole.
                if (doctorData.name.toLowerCase().startsWith("dr.")) {
                    String mReplaceLabelName = doctorData.name.substring(3).trim();
                    mDoctorName = String.format(getString(R.string.str_dr_name), mReplaceLabelName);
                } else {
                    mDoctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }
                nameTextView.setText(mDoctorName);
                // All-caps changes only how the text is shown; the string passed to setText keeps
                // its case.
                nameTextView.setAllCaps(true);
            }
        });
    }

    /**
     * Evaluates to 0.008. It is declared below setupLayout but is an instance field, so it is
     * already set before the listener runs.
     */
    private final float scale = (float) (800 * 1.0E-5);
    /**
     * Copies in 1 KB chunks until read returns -1. It neither flushes nor closes either stream;
     * both callers open them in try-with-resources.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int n;
        byte[] buffer = new byte[1024];
        while (true) {
            n = inputStream.read(buffer);
            if (n == -1) {
                break;
            }
            outputStream.write(buffer, 0, n);
        }
    }

    /**
     * The log and statistics callbacks are registered on FFmpeg's static Config, so each call
     * replaces the ones set before. executeAsync returns at once, and the completion lambda
     * continues the chain in onInitialVideoExecuted.
     */
    @SuppressLint("DefaultLocale")
    private void runInitialVideoFfmpeg(String[] args) {
        Config.enableLogCallback(logMessage ->
                AppLogger.log("mobile-ffmpeg", logMessage.getText()));

        Config.enableStatisticsCallback(statistics ->
                AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) -> {
            onInitialVideoExecuted(executionId1, returnCode);
        });
        AppLogger.log(TAG, "execFFmpegInitalVideo executionId-"+executionId);
    }

    /**
     * Same setup as runInitialVideoFfmpeg, but completion goes to onMergeExecuted.
     */
    @SuppressLint("DefaultLocale")
    private void runMergeFfmpeg(String[] args) {
        Config.enableLogCallback(logMessage ->
                AppLogger.log("mobile-ffmpeg", logMessage.getText()));

        Config.enableStatisticsCallback(statistics ->
                AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) -> {
            onMergeExecuted(executionId1, returnCode);
        });
        AppLogger.log(TAG, "execFFmpegMergeVideo executionId-"+executionId);
    }

    /**
     * Only a success code moves on to prepareMerge. A cancel or any other code just hides the
     * video progress dialog, and the user can press create again.
     */
    private void onInitialVideoExecuted(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(TAG, "Async command execution cancelled by user.");
            toggleVideoProgress(false);
        } else if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(TAG, "Initial Video Path:"+initialVideoFile.getAbsolutePath());
            prepareMerge();
        } else {
            AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleVideoProgress(false);
        }
    }

    /**
     * On success the video dialog is hidden first, so the count dialog that updateVideoCount opens
     * is built fresh with its own message.
     */
    private void onMergeExecuted(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(TAG, "Async command execution cancelled by user.");
            toggleVideoProgress(false);
        } else if (returnCode == Config.RETURN_CODE_SUCCESS) {
            toggleVideoProgress(false);
            // Without a network the count cannot be posted. The user is offered to continue to the
            // video anyway or to retry.
            if(VideoJoinerUtils.isNetworkAvailable(getActivity())) {
                // The intermediate clip and PNG are passed to the removal helper only if they
                // still exist on disk.
                if (initialVideoFile != null) {
                    if (initialVideoFile.exists()) {
                        VideoJoinerUtils.removeFromDownloads(getActivity(), initialVideoFile.getAbsoluteFile());
                    }
                }
                if (initialImageFile != null) {
                    if (initialImageFile.exists()) {
                        VideoJoinerUtils.removeFromDownloads(getActivity(), initialImageFile.getAbsoluteFile());
                    }
                }
                updateVideoCount();
            }else{
                showUpdateFailDialog();
            }
        } else {
            AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
            toggleVideoProgress(false);
        }
    }

    /**
     * One listener serves both clickable views; onViewClicked tells them apart by id.
     */
    View.OnClickListener clickListener = this::onViewClicked;

    private void onViewClicked(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            toggleDownloadProgress(true);
            startConvertedVideo();
        }
    }

    /**
     * Used by the continue button of the failure dialog. Analytics runs only when not in debug,
     * and any error there is swallowed so navigation still happens. mergedVideoFile is always set
     * here, because this is reached only after a successful merge.
     */
    private void openVideoView(){
        try{
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WorldHeartDay" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }
    /**
     * Logs a retry event under the same non-debug rule, then reposts the count through
     * updateVideoCount, which can show the failure dialog again.
     */
    private void retryVideoCountUpdate(){
        try{
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WorldHeartDay" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        AppLogger.log(TAG, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Needs both convertedVideoFile and initialVideoFile from earlier steps. Without
     * convertedVideoFile, or on any exception, it just hides the video progress dialog.
     */
    private void prepareMerge(){
        if(convertedVideoFile != null) {
            try {
                // The timestamp pattern gives each merge a new file name, so an earlier merged
                // video in the same folder is kept.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                String timeStamp = sdf.format(new Date());
                String videoName = "Merge_" + timeStamp;
                String videoPath = VideoJoinerUtils.getStoragePath(getActivity(), doctorData.name + doctorData.doctor_id);
                boolean isFileCreated = false;
                mergedVideoFile = new File(videoPath, videoName + ".mp4");
                if (!Objects.requireNonNull(mergedVideoFile.getParentFile()).exists()) {
                    isFileCreated = mergedVideoFile.getParentFile().mkdirs();
                }

                try {
                    // createNewFile returns false when the file already exists. That does not
                    // matter, because the -y flag below lets FFmpeg overwrite the output.
                    isFileCreated = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(TAG, "mkdirs:" + isFileCreated);
                AppLogger.log(TAG, "Selected Video Path:" + convertedVideoFile.getAbsolutePath());
                // The list order sets the play order: the initial frame clip first, then the
                // converted clip.
                String filePath = writeConcatListFile(new String[]{initialVideoFile.getAbsolutePath(), convertedVideoFile.getAbsolutePath()});
                FfmpegArgs mFfmpegArgs = new FfmpegArgs();
                // -y allows overwriting and -i points at the concat list file. The remaining
                // options come from FfmpegArgs, and the output path must stay last.
                ffmpegArgs = new String[]{"-y", mFfmpegArgs.getMergeOption1(), mFfmpegArgs.getMergeOption2(),
                        mFfmpegArgs.getMergeOption3(), mFfmpegArgs.getMergeOption4(), "-i", filePath,
                        mFfmpegArgs.getMergeOption5(), mFfmpegArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()};

                runMergeFfmpeg(ffmpegArgs);
            } catch (Exception ex) {
                ex.printStackTrace();
                toggleVideoProgress(false);
            }
        }else{
            toggleVideoProgress(false);
        }
    }

    // Writes the ffmpeg concat list file and returns its path, or "/" if it could not be written.
    private String writeConcatListFile(String[] inputs) {
        File result;
        BufferedWriter writer = null;
        try {
            // A new temporary file is created in the default temp directory on every call.
            result = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(result)));
            for (String input : inputs) {
                // Wraps each path in single quotes and replaces every quote inside it with the
                // sequence that closes, escapes and reopens the quote. For example, /v/O'Neil.mp4
                // is written as file '/v/O'\''Neil.mp4'.
                writer.write("file '" + input.replace("'", "'\\''") + "'\n");
                AppLogger.log(TAG, "Writing to list file: file '" + input + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "/";
        } finally {
            // The writer is closed in finally, so the file is flushed and released even when a
            // write fails.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLogger.log(TAG, "Wrote list file to " + result.getAbsolutePath());
        return result.getAbsolutePath();
    }

    /**
     * Returns a fresh copy of the bundled audio asset in the private folder for this record,
     * replacing any earlier copy. A copy failure is rethrown as a RuntimeException.
     */
    private File getAudioFile(){
        String mAudioFile = "Doctor_Day_Audio.mp3";
        File mAudio;
        String audioPath = VideoJoinerUtils.getPrivateFilePath(getActivity(), doctorData.name + doctorData.doctor_id);
        mAudio = new File(audioPath, mAudioFile);
        boolean isFileCreated = false;
        if (!Objects.requireNonNull(mAudio.getParentFile()).exists()) {
            isFileCreated = mAudio.getParentFile().mkdirs();
        }
        // Deleting first means the check below always sees a missing file, so the asset is copied
        // again on every call.
        if (mAudio.exists()) {
            isFileCreated = mAudio.delete();
        }

        AppLogger.log(TAG, "mkdirs:" + isFileCreated);
        if (!mAudio.exists()) {
            try (InputStream inputStream = getAssets().open(mAudioFile);
                 FileOutputStream outputStream = new FileOutputStream(mAudio)) {
                copyStream(inputStream, outputStream);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return mAudio;
    }

    /**
     * Renders the preview, saves it as a PNG, and starts the FFmpeg run that turns it into
     * initialVideoFile. Old image and video files are deleted first so a previous run's output is
     * never picked up.
     */
    private void createInitialVideo(){
        String imagePath = VideoJoinerUtils.getPrivateFilePath(getActivity(), doctorData.name + doctorData.doctor_id);

        boolean isFileCreated = false;
        initialImageFile = new File(imagePath, "InitialImage" + ".png");
        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            isFileCreated = initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists()) {
            isFileCreated = initialImageFile.delete();
        }

        String videoPath = VideoJoinerUtils.getPrivateFilePath(getActivity(), doctorData.name + doctorData.doctor_id);

        initialVideoFile = new File(videoPath, "InitialVideo" + ".mp4");
        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            isFileCreated = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            isFileCreated = initialVideoFile.delete();
        }
        AppLogger.log(TAG, "mkdirs:" + isFileCreated);

        if (initialLayout != null) {
            // A height of zero or less means the layout has not been measured yet, so it is
            // measured and laid out at the origin before drawing. Otherwise its current bounds are
            // reused.
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(),
                        initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(),
                        initialLayout.getMeasuredHeight());
                initialLayout.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(),
                        initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(),
                        initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(canvas);
            }
        }

        // The rendered bitmap is fitted onto an exact 1080x1350 canvas to match the -s 1080x1350
        // output size below. A 720x900 render scales by 1.5 to fill it exactly.
        Bitmap scaledBitmap = scaleBitmapCenter(initialBitmap, 1080, 1350);
        saveBitmapPng(scaledBitmap, initialImageFile);
        // Only the source render is recycled here; the scaled copy returned by scaleBitmapCenter
        // is a separate bitmap.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs mFfmpegArgs = new FfmpegArgs();

        // The PNG is the first input and the audio copy the second; getAudioFile recopies the
        // asset while this array is built. The output size is fixed at 1080x1350, and the output
        // path comes last.
        ffmpegArgs = new String[]{"-y", mFfmpegArgs.getInitialOption1(), mFfmpegArgs.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(), "-i", getAudioFile().getAbsolutePath(),
                mFfmpegArgs.getInitialOption1(), mFfmpegArgs.getInitialOption2(),
                mFfmpegArgs.getInitialOption3(), mFfmpegArgs.getInitialOption4(),
                mFfmpegArgs.getInitialOption5(), mFfmpegArgs.getInitialOption6(),
                mFfmpegArgs.getInitialOption7(), mFfmpegArgs.getInitialOption8(),
                mFfmpegArgs.getInitialOption9(), mFfmpegArgs.getInitialOption10(),
                mFfmpegArgs.getInitialOption11(), mFfmpegArgs.getInitialOption12(),
                mFfmpegArgs.getInitialOption13(), mFfmpegArgs.getInitialOption14(),
                mFfmpegArgs.getInitialOption15(), mFfmpegArgs.getInitialOption16(),
                mFfmpegArgs.getInitialOption17(), mFfmpegArgs.getInitialOption18(),
                "-s", "1080x1350", initialVideoFile.getAbsolutePath()};

        runInitialVideoFfmpeg(ffmpegArgs);
    }

    /**
     * Fits a bitmap inside newWidth x newHeight while keeping its aspect ratio, centred on a new
     * transparent canvas. A null bitmap gives null, and a non-positive target size returns the
     * input unchanged.
     */
    public static Bitmap scaleBitmapCenter(Bitmap bitmap, int newWidth, int newHeight) {
        if (newHeight > 0 && newWidth > 0 && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            float scaleWidth = ((float) newWidth) / width;
            float scaleHeight = ((float) newHeight) / height;

            //scaleWidth 已等比的方式构建
            int w = (int) Math.floor(width * scaleWidth);
            // Example for 800x2000 into 1080x1350: the width scale 1.35 gives 1080x2700. That is
            // too tall, so the height scale 0.675 is used instead, giving 540x1350.
            int h = (int) Math.floor(height * scaleWidth);

            //如果新高宽超过目标高宽，以scaleHeight缩放比例来等比缩小高宽
            if (w > newWidth || h > newHeight) {
                w = (int) Math.floor(width * scaleHeight);
                h = (int) Math.floor(height * scaleHeight);
            }

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

            Bitmap newBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(newBitmap);

            //填充颜色
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            // Chooses the centring axis. A 1000x1000 source scales to 1080x1080, whose ratio 1.0
            // is at least 0.8, so it is drawn at top (1350-1080)/2 = 135. In the 540x1350 case the
            // ratio 0.4 is smaller, so it is drawn at left (1080-540)/2 = 270.
            if ((float) w / h >= (float) newWidth / newHeight) {
                //按照宽度等比缩放，垂直居中
                float newLeft = 0;
                float newTop = (newHeight - h) / 2.0F;
                canvas.drawBitmap(scaledBitmap, newLeft, newTop, null);
            } else {
                //按照高度等比缩放，水平居中
                float newLeft = (newWidth - w) / 2.0F;
                float newTop = 0;
                canvas.drawBitmap(scaledBitmap, newLeft, newTop, null);
            }

            //返回等比缩放后的图片
            return newBitmap;
        } else if (bitmap == null) {
            return null;
        } else {
            return bitmap;
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch, so one of its two buttons must
     * close it; both callers pass dismiss lambdas.
     */
    private void showAlertDialog(String title, String message, String positiveBtnText, DialogInterface.OnClickListener positiveBtnClick, String negativeBtnText, DialogInterface.OnClickListener negativeBtnClick){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setMessage(message);
        alertDialog.setPositiveButton(positiveBtnText, positiveBtnClick);
        alertDialog.setNegativeButton(negativeBtnText, negativeBtnClick);
        alertDialog.create().show();
    }
    /**
     * Builds the dialog only when none exists. If another toggle built it first, that dialog and
     * its message are shown instead.
     */
    private void toggleDownloadProgress(boolean isShow) {
        if (isShow) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textView = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder mSpannedBuilder = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The bold-italic span covers characters 51 to 134 of the resource string.
                        // The string must be at least 134 characters long; otherwise setSpan
                        // throws, the catch below only prints it, and the dialog is not shown.
                        mSpannedBuilder.setSpan(
                                new StyleSpan(Typeface.BOLD_ITALIC),
                                51,
                                134,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        );
                        textView.setText(mSpannedBuilder);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        } else {
            // Cancelling dismisses the dialog. Nulling the field makes the next show of any toggle
            // build a new dialog with its own message.
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }
    /**
     * Same lifecycle as toggleDownloadProgress, but with the plain video message and a circle
     * spinner.
     */
    private void toggleVideoProgress(boolean isShow) {
        if (isShow) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textView = window.findViewById(R.id.txt_message);
                        textView.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * The continue button goes to openVideoView and the retry button to retryVideoCountUpdate.
     */
    private void showUpdateFailDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getActivity(),
                getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail),
                getString(R.string.str_continue),
                getString(R.string.str_retry),
                this::openVideoView,
                this::retryVideoCountUpdate);
    }

    /**
     * Same lifecycle as the other toggles. It is shown and hidden by the start and finish
     * callbacks of the count request.
     */
    private void toggleCountProgress(boolean isShow) {
        if (isShow) {
            try {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);

                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView textView = window.findViewById(R.id.txt_message);
                        textView.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        } else {
            try {
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the record id, a fixed count value of "99" and, when present, the consent value to the
     * count-update endpoint. The parameter keys come from FfmpegArgs.
     */
    private void updateVideoCount() {
        FfmpegArgs mFfmpegArgs = new FfmpegArgs();

        RequestParams params = new RequestParams();
        int mCount = 99;
        String videoCount = String.valueOf(mCount);


        params.put(mFfmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(mFfmpegArgs.videoIdKey(), videoCount);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(mFfmpegArgs.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();

        AppLogger.log(TAG, "updateVideoCount url:" + url);
        AppLogger.log(TAG, "updateVideoCount params:" + params.toString());
        // Pending requests tied to this activity are cancelled before a new client replaces the
        // field.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        // Disables the no-response workaround and uses the standard HTTP and HTTPS ports.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);

        httpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(TAG, "error:" + error.getMessage());
                toggleCountProgress(false);
                showUpdateFailDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the count dialog is hidden
                // either way, even when onFailure already hid it.
                toggleCountProgress(false);
            }

            @Override
            public void onStart() {
                super.onStart();
                toggleCountProgress(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = null;
                try {
                    // The charset name comes from a string resource. An unsupported name leaves
                    // result null, which leads to the failure dialog.
                    result = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (result != null) {
                    if (result.length() > 0) {
                        AppLogger.log(TAG, "updateVideoCount response:" + result);
                        Type model = new TypeToken<LogoutData>() {
                        }.getType();
                        LogoutData logoutData = VideoJoinerUtils.parseJson(result, model);

                        if (logoutData != null) {
                            // statuscode 8 shows the server message and logs out. statuscode 1
                            // opens the merged video, skipping the analytics that openVideoView
                            // sends. Any other code, an unparsable body or an empty body shows the
                            // failure dialog.
                            if ((logoutData.statuscode == 8)) {
                                if (logoutData.msg != null) {
                                    VideoJoinerUtils.showToast(
                                            getActivity(), logoutData.msg);
                                }
                                logout();
                            }else if (logoutData.statuscode == 1) {
                                Intent intent = new Intent(getActivity(), VideoViewActivity.class);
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
     * Clears the saved login and flag, then starts LoginActivity in a cleared task, so back cannot
     * return to this screen.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getActivity(), "isLogin", false);
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Streams file_url into mediaFile. A failure or a non-200 status deletes the partial file and
     * shows an alert. A 200 with the file present replaces the download dialog with the video
     * dialog and continues to createInitialVideo.
     */
    public void downloadVideo(String file_url, final File mediaFile) {
        AppLogger.log(TAG, "file_url:"+file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivity())) {
            VideoJoinerUtils.showToast(getActivity(), getString(R.string.no_internet));
            toggleDownloadProgress(false);
            return;
        }
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);


        httpClient.get(file_url, new FileAsyncHttpResponseHandler(mediaFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, File file) {
                AppLogger.log(TAG, "FAILURE " + statusCode);
                t.printStackTrace();
                toggleDownloadProgress(false);
                boolean delete = mediaFile.delete();
                AppLogger.log(TAG, "mediaFile.delete():" + delete);
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                        getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(TAG, "SUCCESS " + statusCode);
                if (statusCode == 200) {
                    if (file.exists()) {
                        // Hiding first nulls the shared dialog, so toggleVideoProgress builds a
                        // new one with the video message instead of reshowing the download one.
                        toggleDownloadProgress(false);
                        toggleVideoProgress(true);
                        createInitialVideo();
                    } else {
                        toggleDownloadProgress(false);
                        boolean delete = mediaFile.delete();
                        AppLogger.log(TAG, "mediaFile.delete():" + delete);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                                getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                } else {
                    toggleDownloadProgress(false);
                    boolean delete = mediaFile.delete();
                    AppLogger.log(TAG, "mediaFile.delete():" + delete);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg),
                            getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Lists only the top level of the assets folder, so names in subfolders are not found. An
     * IOException counts as not found.
     */
    public boolean assetExists(String file_name) {
        try {
            String[] files = getResources().getAssets().list("");
            return Arrays.asList(files).contains(file_name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void startConvertedVideo() {
        String mMiddleVideo = "Convert_Doctor_Day.mp4";
        // The file name is a stored prefix plus a fixed name. For example, a prefix of "a_" gives
        // "a_Convert_Doctor_Day.mp4"; with no stored prefix the fixed name is used alone.
        mMiddleVideo = VideoJoinerUtils.getAppStringPref(getActivity(), AppConstants.DOWNLOAD_PREFIX_KEY, "")+ mMiddleVideo;
        String videoPath = VideoJoinerUtils.getPrivateFilePath(getActivity(), "DownloadS");
        convertedVideoFile = new File(videoPath, mMiddleVideo);
        if (!Objects.requireNonNull(convertedVideoFile.getParentFile()).exists()) {
            boolean isFileCreated = convertedVideoFile.getParentFile().mkdirs();
            AppLogger.log(TAG, "mkdirs:" + isFileCreated);
        }

        // Lookup order: an existing file in the private folder is reused without checking its
        // contents; otherwise a bundled asset of that name is copied; otherwise the file is
        // downloaded from the video base URL.
        if (!convertedVideoFile.exists()) {
            AppLogger.log(TAG, "midlleVideoFile exists:" + assetExists(mMiddleVideo));
            if (assetExists(mMiddleVideo)) {
                try (InputStream inputStream = getAssets().open(mMiddleVideo);
                     FileOutputStream outputStream = new FileOutputStream(convertedVideoFile)) {
                    copyStream(inputStream, outputStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The partial copy is removed so the existence check above does not reuse a
                    // broken file next time.
                    convertedVideoFile.delete();
                    toggleDownloadProgress(false);
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                    return;
                }
                toggleDownloadProgress(false);
                toggleVideoProgress(true);
                createInitialVideo();
            } else {
                downloadVideo(ApiUrls.getVideoBaseUrl() + mMiddleVideo, convertedVideoFile);
            }
        } else {
            toggleDownloadProgress(false);
            toggleVideoProgress(true);
            createInitialVideo();
        }
    }

    /**
     * Compresses into memory first, then writes the whole byte array to filePath; PNG is lossless,
     * so the quality value has no effect. On any exception the passed bitmap is recycled and must
     * not be used afterwards.
     */
    public void saveBitmapPng(Bitmap bitmap, File filePath) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            if (!filePath.exists()) {
                boolean deleteFile = filePath.delete();
                AppLogger.log(TAG, "delete::" + deleteFile);
            }
            boolean isFileCreated = filePath.createNewFile();
            AppLogger.log(TAG, "secondFileNewFile::" + isFileCreated);
            FileOutputStream fos = new FileOutputStream(filePath);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Returns this activity; it serves as the Context for helpers, dialogs, intents and HTTP
     * requests throughout the class.
     */
    public AppCompatActivity getActivity() {
        return this;
    }
}
