/*
 * Builds a personalised exercise video: it renders a preview frame with the profile image and
 * formatted doctor name on an 870x1080 template, turns that frame plus a bundled audio track into
 * a short intro clip with FFmpeg, and joins it in front of a stretching video. The stretching
 * video comes from a local cache, the app assets or a download. A button click starts an
 * asynchronous chain: createVideo gets the source video, prepareInitialMedia renders and encodes
 * the intro, and the FFmpeg result callbacks lead to mergeVideos and then updateVideoCount. The
 * server's reply to updateVideoCount decides whether VideoViewActivity opens, a retry alert
 * appears or the user is logged out. The three progress helpers share progressDialog, and
 * httpClient is replaced for each request after its earlier requests are cancelled. The intent
 * must carry doctor data with a non-empty name, or the activity closes at once.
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

/**
 * Holds all pipeline state in fields, because the FFmpeg and HTTP callbacks pick up where the
 * previous step left off.
 */
public class StretchingInElderlyFrameActivity extends AppCompatActivity {

    /**
     * Tag for AppLogger, taken from the runtime class name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Required input from the launching intent; name + doctor_id also names the per-doctor folders
     * for the intermediate and merged files.
     */
    private DoctorData doctorData;

    /**
     * Intro frame (PNG) and intro clip (MP4), recreated on each run in the per-doctor private
     * folder and removed after a successful merge when the network is available.
     */
    private File initialImageFile, initialVideoFile;
    /**
     * downloadedVideoFile is the cached stretching video in the DownloadS folder; mergedVideoFile
     * is the final output handed to VideoViewActivity.
     */
    private File downloadedVideoFile, mergedVideoFile;

    /**
     * Snapshot of initialViewLayout, recycled and cleared right after its fitted copy is saved.
     */
    private Bitmap initialBitmap;

    /**
     * Argument array of the latest FFmpeg run, set first to the intro command and then to the
     * merge command.
     */
    private String[] ffmpegCommand;

    /**
     * One dialog shared by setDownloadProgress, setPreparingProgress and setUpdateProgress;
     * whichever helper creates it sets the message, and the others reuse it while the field is
     * non-null.
     */
    private Dialog progressDialog;

    /**
     * Current HTTP client; each new request cancels this client's requests and then builds a fresh
     * one.
     */
    private AsyncHttpClient httpClient;

    /**
     * initialViewLayout is the view drawn into the intro bitmap; initialFrameLayout hosts the name
     * text on top of the template.
     */
    private LinearLayout initialViewLayout;
    private FrameLayout initialFrameLayout;

    /**
     * imgMainFg shows the profile bitmap; the laid-out size of imgFrmInitial drives every position
     * computed in setupLayout.
     */
    private ImageView imgMainFg, imgFrmInitial;
    /**
     * Created in the layout callback of setupLayout, so it stays null until the first layout pass
     * has run.
     */
    private TextView nameText;

    /**
     * Profile bitmap from the Application object; it stays null if that lookup fails.
     */
    private Bitmap backgroundBitmap;

    /**
     * Text size factor: size in sp = screen height in pixels × fontScale, e.g. 2000 × 0.0095 = 19
     * sp; each font button moves it by 0.0001, which is 0.2 sp on that screen.
     */
    private float fontScale = 0.0095f;

    /**
     * Display height in pixels, set in setupLayout and reused by both font buttons.
     */
    int screenHeight;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stretching_in_elderly_frame);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // DoctorData arrives as a serializable extra and is logged as JSON for debugging.
        if (getIntent() != null) {
            if (getIntent().hasExtra("doctorData")) {
                doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
                AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
            }
        }

        // Later steps read doctorData.name and doctor_id without further checks, so with no data
        // or no name the activity closes before any view is set up.
        if(doctorData == null) {
            finish();
            return;
        }

        if(TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(onViewClickListener);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_page_preview));

        Button btnCreateVideo = findViewById(R.id.btn_create_video);
        btnCreateVideo.setOnClickListener(onViewClickListener);

        Button btnDecreaseFont = findViewById(R.id.btn_decrease_font);
        btnDecreaseFont.setOnClickListener(onViewClickListener);
        Button btnIncreaseFont = findViewById(R.id.btn_increase_font);
        btnIncreaseFont.setOnClickListener(onViewClickListener);

        imgMainFg = findViewById(R.id.img_main_fg);
        imgFrmInitial = findViewById(R.id.img_frm_initial);

        initialViewLayout = findViewById(R.id.view_initial);
        initialFrameLayout = findViewById(R.id.frm_view_initial);

        // The profile bitmap is read from the Application object; any failure, including a failed
        // cast, is only logged and leaves the image empty.
        try {
            backgroundBitmap = ((Globals) getActivityContext().getApplicationContext()).getProfileBitmap();
            imgMainFg.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sizes are set here, but the final positions wait for the layout callback that
        // setupLayout registers.
        setupLayout();
    }

    @Override
    protected void onDestroy() {
        // Cancels pending download or count-update requests started with this context,
        // interrupting any that are in flight.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        super.onDestroy();
    }

    /**
     * Renders the preview into an 870x1080 PNG, then starts FFmpeg to encode it with the bundled
     * audio into the intro clip; the result continues in onInitialVideoResult.
     */
    private void prepareInitialMedia() {
        String outputName;
        FfmpegArgs ffmpegArgs = new FfmpegArgs();

        outputName = "InitialImage";
        // Both intermediate files share a private folder keyed by name + doctor_id, and stale
        // copies are deleted so each run starts fresh.
        String outputFolder = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(outputFolder, outputName + ".png");
        boolean isMkdirs = false;
        if (!initialImageFile.getParentFile().exists()) {
            isMkdirs = initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists()) {
            isMkdirs = initialImageFile.delete();
        }

        outputName = "InitialVideo";
        String videoOutputFolder = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(videoOutputFolder, outputName + ".mp4");
        if (!initialVideoFile.getParentFile().exists()) {
            isMkdirs = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            isMkdirs = initialVideoFile.delete();
        }
        // isMkdirs holds only the result of the last mkdirs or delete call, so this log reflects
        // that final step.
        AppLogger.log(logTag, "mkdirs:" + isMkdirs);

        // A layout that was never measured is measured and laid out at the origin before drawing;
        // otherwise it is redrawn at its current bounds.
        if(initialViewLayout != null) {
            if(initialViewLayout.getMeasuredHeight() <= 0) {
                initialViewLayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialViewLayout.layout(0, 0, initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight());
                initialViewLayout.draw(canvas);
            } else {
                initialBitmap = Bitmap.createBitmap(initialViewLayout.getMeasuredWidth(), initialViewLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(initialBitmap);
                initialViewLayout.layout(initialViewLayout.getLeft(), initialViewLayout.getTop(), initialViewLayout.getRight(), initialViewLayout.getBottom());
                initialViewLayout.draw(canvas);
            }
        }

        // fitBitmap letterboxes the snapshot to exactly 870x1080, which matches the -s size passed
        // to FFmpeg below.
        saveBitmapToFile(fitBitmap(initialBitmap, 870, 1080), initialImageFile);

        // The fitted copy is already on disk, so the snapshot's pixel memory can be freed.
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        // Command order: -y to overwrite, two input options, the image and audio inputs, eighteen
        // FfmpegArgs output options (starting again with the first two), size 870x1080, then the
        // output path. getAudioFile copies the audio asset here and may throw a RuntimeException.
        ffmpegCommand = new String[]{"-y",
                ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(),
                "-i", initialImageFile.getAbsolutePath(), "-i", getAudioFile().getAbsolutePath(),
                ffmpegArgs.getInitialOption1(), ffmpegArgs.getInitialOption2(), ffmpegArgs.getInitialOption3(), ffmpegArgs.getInitialOption4(), ffmpegArgs.getInitialOption5(), ffmpegArgs.getInitialOption6(), ffmpegArgs.getInitialOption7(),
                ffmpegArgs.getInitialOption8(), ffmpegArgs.getInitialOption9(), ffmpegArgs.getInitialOption10(), ffmpegArgs.getInitialOption11(), ffmpegArgs.getInitialOption12(), ffmpegArgs.getInitialOption13(), ffmpegArgs.getInitialOption14(), ffmpegArgs.getInitialOption15(),
                ffmpegArgs.getInitialOption16(), ffmpegArgs.getInitialOption17(), ffmpegArgs.getInitialOption18(), "-s", "870x1080",
                initialVideoFile.getAbsolutePath()};

        runInitialVideoCommand(ffmpegCommand);
    }

    @SuppressLint("DefaultLocale")
    private void runInitialVideoCommand(String[] parameters) {
        // These log and statistics callbacks are set on the library-wide Config, so they apply to
        // every FFmpeg execution, not just this one.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        // executeAsync returns an execution id at once; the return code arrives later in
        // onInitialVideoResult.
        long executionId = FFmpeg.executeAsync(parameters, this::onInitialVideoResult);
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Only success moves on to merging; a cancel or a failure just closes the preparing dialog and
     * leaves the user on the preview.
     */
    private void onInitialVideoResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideos();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingProgress(false);
        }
    }

    // Sizes the preview to the 870x1080 frame and places the image and name text on it
    private void setupLayout() {
        // Uses the system display metrics, so every size below is in raw pixels of the whole
        // display.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Keeps the 870:1080 design ratio; e.g. a 1080 px wide screen gives (int)(1080 × 1080 /
        // 870) = 1340 px of height.
        int viewHeight = (int) (screenWidth * 1080 / 870F);
        LinearLayout.LayoutParams initialParams = new LinearLayout.LayoutParams(screenWidth, viewHeight);
        initialViewLayout.setLayoutParams(initialParams);

        LinearLayout.LayoutParams initialFrameParams = new LinearLayout.LayoutParams(screenWidth, viewHeight);
        initialFrameLayout.setLayoutParams(initialFrameParams);

        FrameLayout.LayoutParams imgFrmInitialParams = new FrameLayout.LayoutParams(screenWidth, viewHeight);
        imgFrmInitial.setLayoutParams(imgFrmInitialParams);

        // Real view sizes exist only after layout, so positions are computed in a one-time
        // listener that removes itself first.
        imgFrmInitial.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                imgFrmInitial.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int viewHeight = imgFrmInitial.getHeight();
                int viewWidth = imgFrmInitial.getWidth();
                // Design coordinates in the 870x1080 space: the name box is inset 90 on each side,
                // is 85 tall and starts at y = 742.
                int innerViewRightMargin = 90;
                int innerViewLeftMargin = 90;
                int innerViewHeight = 85;
                int innerViewTopMargin = 742;

                // Design coordinates are scaled to the actual view; the image sits at (220, 250),
                // so on a 1080 px wide view x = 1080 × 220 / 870 ≈ 273 px.
                imgMainFg.setX(viewWidth * 220 / 870F);
                imgMainFg.setY(viewHeight * 250 / 1080F);

                // Square image 430 design units wide, e.g. (int)(1080 × 430 / 870) = 533 px.
                int imageDimen = (int) (viewWidth * 430 / 870F);
                imgMainFg.setLayoutParams(new FrameLayout.LayoutParams(imageDimen, imageDimen));

                if(backgroundBitmap != null) {
                    imgMainFg.setImageBitmap(backgroundBitmap);
                }

                // The text box is 870 − 180 = 690 design units wide; on a 1080 px view its left
                // edge is ≈111.7 px and its width ≈856.6 px.
                float tvLeftMargin = viewWidth * innerViewLeftMargin / 870F;
                float tvWidth = viewWidth * (870 - (innerViewLeftMargin + innerViewRightMargin)) / 870F;

                float tvTopMargin = viewHeight * innerViewTopMargin / 1080F;
                float tvHeight = viewHeight * innerViewHeight / 1080F;

                nameText = new TextView(getActivityContext());
                nameText.setTextColor(Color.parseColor("#FFFFFF"));
                nameText.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext()));
                // A −2 sp line spacing tightens names that wrap onto two lines.
                nameText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2F, Resources.getSystem().getDisplayMetrics()), 1F);
                // setTextSize without a unit uses sp, so the size is screenHeight × fontScale sp.
                nameText.setTextSize(screenHeight * fontScale);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) tvWidth, (int) tvHeight);
                nameText.setLayoutParams(layoutParams);
                nameText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                initialFrameLayout.addView(nameText);
                nameText.setX(tvLeftMargin);
                nameText.setY(tvTopMargin);

                // A leading "dr." in any case is removed and the rest trimmed before formatting
                // with str_dr_name, so "Dr. Name" is inserted as "Name".
                String drName = "";
                if (!TextUtils.isEmpty(doctorData.name)) {
                    if(doctorData.name.toLowerCase().startsWith("dr.")) {
                        String name = doctorData.name.substring(3).trim();
                        drName = String.format(getString(R.string.str_dr_name), name);
                    } else {
                        drName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                }
                nameText.setText(drName);
            }
        });
    }

    /**
     * One listener shared by the back, create and both font buttons; onViewClick dispatches on the
     * view id.
     */
    View.OnClickListener onViewClickListener = view -> onViewClick(view);

    private void onViewClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            // The download dialog opens first; createVideo swaps it for the preparing dialog once
            // the source video is ready, or closes it on a failure it handles.
            setDownloadProgress(true);
            createVideo();
        } else if (id == R.id.btn_decrease_font) {
            decreaseFont();
        } else if (id == R.id.btn_increase_font) {
            increaseFont();
        }
    }

    /**
     * Depends on nameText from the layout callback; each press lowers the scale by 0.0001 and
     * applies screenHeight × fontScale again.
     */
    private void decreaseFont() {
        fontScale = fontScale - 0.0001f;
        nameText.setTextSize(screenHeight * fontScale);
    }

    /**
     * Mirror of decreaseFont, raising the scale by 0.0001 per press.
     */
    private void increaseFont() {
        fontScale = fontScale + 0.0001f;
        nameText.setTextSize(screenHeight * fontScale);
    }

    /**
     * Copies in 1 KB chunks until read returns −1; it neither flushes nor closes, so callers own
     * both streams.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            os.write(buffer, 0, length);
        }
    }

    /**
     * Checks only top-level asset names, by exact match; an IOException from the asset listing
     * yields false.
     */
    public boolean isAssetPresent(String filename) {
        try {
            String[] files = getResources().getAssets().list("");
            return Arrays.asList(Objects.requireNonNull(files)).contains(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Finds the source video in this order: a cached copy in DownloadS, a bundled asset copied
     * into that cache, or a download from the video base URL. The name is the stored prefix
     * preference (empty by default) plus a fixed suffix, so prefix "A" gives
     * "AConvert_Stretching_In_Elderly.mp4".
     */
    public void createVideo() {
        String videoFileName = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_STRETCHING_KEY, "");
        videoFileName = videoFileName + "Convert_Stretching_In_Elderly.mp4";
        String outputFolder = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        downloadedVideoFile = new File(outputFolder, videoFileName);

        boolean isMkdirs;
        if(!downloadedVideoFile.getParentFile().exists()) {
            isMkdirs = downloadedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + isMkdirs);
        }

        if (!downloadedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetPresent(videoFileName));
            if (isAssetPresent(videoFileName)) {
                // If the copy fails, the partial file is deleted so the next attempt does not
                // treat it as a cached video.
                try (InputStream videoInputStream = getAssets().open(videoFileName);
                     FileOutputStream videoOutputStream = new FileOutputStream(downloadedVideoFile)) {
                    copyStream(videoInputStream, videoOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadedVideoFile.delete();
                    setDownloadProgress(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }

                setDownloadProgress(false);
                setPreparingProgress(true);
                prepareInitialMedia();
            } else {
                // The download writes straight to the cache path, and downloadFile continues the
                // pipeline on success.
                String videoURL = ApiUrls.getVideoBaseUrl() + videoFileName;
                downloadFile(videoURL, downloadedVideoFile);
            }
        } else {
            // An existing cached file is reused without checking its contents.
            setDownloadProgress(false);
            setPreparingProgress(true);
            prepareInitialMedia();
        }
    }

    /**
     * Streams the URL into destination; only a 200 response with an existing file continues to
     * prepareInitialMedia. Failures and other status codes delete the file and show an alert whose
     * two buttons only dismiss it.
     */
    public void downloadFile(String file_url, File destination) {
        AppLogger.log(logTag, "file_url:" + file_url);

        // The offline check runs before any client is created; it closes the download dialog and
        // returns.
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            setDownloadProgress(false);
            return;
        }

        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // Ports 80 and 443 are the HTTP and HTTPS ports for this client.
        httpClient = new AsyncHttpClient(80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);

        httpClient.get(getActivityContext(), file_url, new FileAsyncHttpResponseHandler(destination) {
            @Override
            public void onCancel() {
                // A cancelled transfer can leave a partial file, which is removed so it is not
                // later taken as the cached video.
                destination.delete();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();

                setDownloadProgress(false);
                if (destination.exists()) {
                    boolean isDeleted = destination.delete();
                    AppLogger.log(logTag, "delete " + isDeleted);
                }

                showConfirmDialog(getString(R.string.download_alert),
                        getString(R.string.download_error_msg),
                        getString(R.string.btn_ok),
                        (dialogInterface, i) -> dialogInterface.dismiss(),
                        getString(R.string.btn_cancel),
                        (dialogInterface, i) -> dialogInterface.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File response) {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                if (statusCode == 200) {
                    if (response.exists()) {
                        setDownloadProgress(false);
                        setPreparingProgress(true);
                        prepareInitialMedia();
                    } else {
                        setDownloadProgress(false);
                        if (destination.exists()) {
                            boolean isDeleted = destination.delete();
                            AppLogger.log(logTag, "delete " + isDeleted);
                        }

                        showConfirmDialog(getString(R.string.download_alert),
                                getString(R.string.download_error_msg),
                                getString(R.string.btn_ok),
                                (dialogInterface, i) -> dialogInterface.dismiss(),
                                getString(R.string.btn_cancel),
                                (dialogInterface, i) -> dialogInterface.dismiss());
                    }
                } else {
                    setDownloadProgress(false);
                    if (destination.exists()) {
                        boolean isDeleted = destination.delete();
                        AppLogger.log(logTag, "delete " + isDeleted);
                    }

                    showConfirmDialog(getString(R.string.download_alert),
                            getString(R.string.download_error_msg),
                            getString(R.string.btn_ok),
                            (dialogInterface, i) -> dialogInterface.dismiss(),
                            getString(R.string.btn_cancel),
                            (dialogInterface, i) -> dialogInterface.dismiss());
                }
            }
        });
    }

    /**
     * Joins the intro clip and the source video into a timestamped MP4 in the per-doctor storage
     * folder, using FFmpeg's list-file input. Any exception before the command starts closes the
     * preparing dialog.
     */
    private void mergeVideos() {
        if(downloadedVideoFile != null) {
            try {
                String outputName;
                FfmpegArgs ffmpegArgs = new FfmpegArgs();

                // The yyyyMMdd_HHmmss pattern gives each run a new file name of the form
                // Merge_<timestamp>.mp4.
                String currentDate = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                outputName = "Merge_" + currentDate;
                String outputFolder = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(outputFolder, outputName + ".mp4");
                boolean isMkdirs = false;
                if (!mergedVideoFile.getParentFile().exists()) {
                    isMkdirs = mergedVideoFile.getParentFile().mkdirs();
                }
                // FFmpeg overwrites this empty placeholder because the command starts with -y.
                try {
                    isMkdirs = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                AppLogger.log(logTag, "mkdirs:" + isMkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + downloadedVideoFile.getAbsolutePath());

                // The intro is listed first, so the personalised clip plays before the stretching
                // video.
                String videoList = writeConcatListFile(new String[]{initialVideoFile.getAbsolutePath(), downloadedVideoFile.getAbsolutePath()});
                // FfmpegArgs supplies four options before the list-file input and two after it;
                // writeConcatListFile returns "/" if it could not write the list.
                ffmpegCommand = new String[]{"-y",
                        ffmpegArgs.getMergeOption1(), ffmpegArgs.getMergeOption2(), ffmpegArgs.getMergeOption3(), ffmpegArgs.getMergeOption4(),
                        "-i", videoList,
                        ffmpegArgs.getMergeOption5(), ffmpegArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()};

                runMergeCommand(ffmpegCommand);
            } catch (Exception e) {
                e.printStackTrace();
                setPreparingProgress(false);
            }
        } else {
            setPreparingProgress(false);
        }
    }

    @SuppressLint("DefaultLocale")
    private void runMergeCommand(String[] parameters) {
        // Same global callbacks as the intro run; the merge result goes to onMergeResult.
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        long executionId = FFmpeg.executeAsync(parameters, this::onMergeResult);
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * After a good merge, the count update needs the network; without it the update-failure alert
     * appears at once, offering Continue to the player or Retry.
     */
    private void onMergeResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            setPreparingProgress(false);

            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext())) {
                // The intermediate intro files are removed only on this online path, and
                // removeFromDownloads gets their absolute paths.
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImageFile.getAbsoluteFile());
                }

                updateVideoCount();
            } else {
                showUpdateFailure();
            }

        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingProgress(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingProgress(false);
        }
    }

    /**
     * Copies the bundled mp3 asset into the per-doctor private folder and returns that file; a
     * failed copy is rethrown as a RuntimeException, which prepareInitialMedia does not catch.
     */
    private File getAudioFile() {
        String outputName = "Stretching_In_Elderly_Audio.mp3";
        String privateDir = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        File outputFile = new File(privateDir, outputName);
        boolean isMkdirs = false;
        if (!outputFile.getParentFile().exists()) {
            isMkdirs = outputFile.getParentFile().mkdirs();
        }
        // Deleting first normally makes the existence check below pass, so the asset is copied
        // again on each call.
        if (outputFile.exists()) {
            isMkdirs = outputFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + isMkdirs);

        if (!outputFile.exists()) {
            try (InputStream audioInputStream = getAssets().open(outputName);
                 FileOutputStream audioOutputStream = new FileOutputStream(outputFile)) {
                copyStream(audioInputStream, audioOutputStream);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        return outputFile;
    }

    // Writes a temporary list file with one "file '<path>'" line per video; returns "/" on failure
    private String writeConcatListFile(String[] fileList) {
        BufferedWriter writer = null;
        String fileName = "/";
        try {
            // createTempFile picks a unique name in the default temporary directory, so list files
            // from different runs do not overwrite each other.
            File listFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            for (String path : fileList) {
                // Single quotes are escaped for the concat list by closing the quote, adding an
                // escaped quote and reopening, so a path /x'y is written as file '/x'\''y'.
                String line = "file '" + path.replace("'", "'\\''") + "'\n";
                writer.write(line);
                AppLogger.log(logTag, "Writing to list file: file '" + path + "'");
            }
            fileName = listFile.getAbsolutePath();
            AppLogger.log(logTag, "Wrote list file to " + fileName);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

    /**
     * Compresses to PNG in memory, then writes the bytes to outputFile; any exception is logged
     * and the given bitmap is recycled, so callers must not use it after a failure.
     */
    public void saveBitmapToFile(Bitmap bitmap, File outputFile) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            if (!outputFile.exists()) {
                boolean isDeleted = outputFile.delete();
                AppLogger.log(logTag, "delete::" + isDeleted);
            }
            boolean isCreated = outputFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + isCreated);

            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
                fileOutputStream.flush();
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Scales the image to fit within maxWidth×maxHeight, keeping its aspect ratio, and centres it
     * on a transparent bitmap of exactly that size.
     */
    public static Bitmap fitBitmap(Bitmap bitmapImage, int maxWidth, int maxHeight) {
        // Without a positive target size the bitmap is returned unchanged
        if (maxHeight > 0 && maxWidth > 0) {

            if (bitmapImage == null) {
                return bitmapImage;
            }

            int width = bitmapImage.getWidth();
            int height = bitmapImage.getHeight();

            // Tries the width-based scale first and switches to the height-based one if that
            // overflows. E.g. 1080x1920 into 870x1080: scaleW ≈ 0.806 gives a height of ≈1546,
            // which is over 1080, so scaleH = 0.5625 gives 607x1080.
            float scaleW = maxWidth / (float) width;
            float scaleH = maxHeight / (float) height;

            int newBoundsWidth = (int) Math.floor(width * scaleW);
            int newBoundsHeight = (int) Math.floor(height * scaleW);

            if (newBoundsWidth > maxWidth || newBoundsHeight > maxHeight) {
                newBoundsWidth = (int) Math.floor(width * scaleH);
                newBoundsHeight = (int) Math.floor(height * scaleH);
            }

            Bitmap newBitmap = Bitmap.createScaledBitmap(
                    bitmapImage, newBoundsWidth, newBoundsHeight, true);

            // Create a bitmap with the target bounds so the scaled image can be centered in it
            Bitmap boxBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

            // Draw the smaller version on to our bounding box, which will center the smaller bitmap
            Canvas combineCanvas = new Canvas(boxBitmap);

            Paint paint = new Paint();
            // The letterbox area around the scaled image stays fully transparent.
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            combineCanvas.drawRect(0F, 0F, combineCanvas.getWidth(), combineCanvas.getHeight(), paint);

            // Images wider than the box are centred vertically and narrower ones horizontally; for
            // 607x1080 in 870x1080, 0.562 < 0.806 gives offsetX = (870 − 607) / 2 = 131.5 and
            // offsetY = 0.
            float imageRatio = (float) newBoundsWidth / newBoundsHeight;
            float boxRatio = (float) maxWidth / maxHeight;

            float offsetX = imageRatio >= boxRatio ? 0 : (maxWidth - newBoundsWidth) / 2F;
            float offsetY = !(imageRatio < boxRatio) ? (maxHeight - newBoundsHeight) / 2F : 0;

            combineCanvas.drawBitmap(newBitmap, offsetX, offsetY, null);

            return boxBitmap;
        } else {
            return bitmapImage;
        }
    }

    /**
     * Returns this activity, which serves as the Context for views, dialogs, preferences and HTTP
     * requests.
     */
    public AppCompatActivity getActivityContext() {
        return this;
    }

    /**
     * The alert is not cancelable, so it closes only through one of its two buttons.
     */
    private void showConfirmDialog(String title, String message, String positiveBtnText, DialogInterface.OnClickListener positiveOnClickListener,
                                   String negativeBtnText, DialogInterface.OnClickListener negativeOnClickListener) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivityContext());
        mBuilder.setTitle(title);
        mBuilder.setCancelable(false);

        mBuilder.setMessage(message);
        mBuilder.setPositiveButton(positiveBtnText, positiveOnClickListener);

        mBuilder.setNegativeButton(negativeBtnText, negativeOnClickListener);

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Builds the shared dialog with the download message only when none exists; if another
     * helper's dialog is still open, it is reused with that helper's text.
     */
    private void setDownloadProgress(boolean isProgress) {
        try {
            if (isProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView tvMessage = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder str;
                        str = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The bold-italic span uses fixed offsets 51 to 134 of
                        // preparing_video_download_msg, so each translation of that string must be
                        // at least 134 characters long; an out-of-range span throws into the catch
                        // below.
                        str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        tvMessage.setText(str);
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new app.ui.widget.progress.spinner.style.DownloadProgressDrawable());
                    }
                }

                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // cancel dismisses the dialog, and the reference is dropped so the next call
                // builds a fresh dialog with its own message.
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
     * Same shared-dialog logic as setDownloadProgress, with the preparing message and a circle
     * spinner.
     */
    private void setPreparingProgress(boolean isProgress) {
        try {
            if (isProgress) {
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
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new app.ui.widget.progress.spinner.style.CircleProgressDrawable());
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
     * Opens the player on the merged file; mergedVideoFile is set in mergeVideos, which always
     * runs before a merge result can lead here.
     */
    private void openVideoView() {
        Intent intent = new Intent(getActivityContext(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    /**
     * Retry action of the update-failure alert; it logs, then sends the count update again.
     */
    private void logAndUpdateVideoCount() {
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Continue opens the player without a successful count update; Retry sends the POST again.
     */
    private void showUpdateFailure() {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail),
                getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue),
                getString(R.string.str_retry), () -> openVideoView(), () -> logAndUpdateVideoCount());
    }

    /**
     * Shows the shared dialog with the update message while the count request runs, driven by the
     * request's onStart and onFinish.
     */
    private void setUpdateProgress(boolean isProgress) {
        try {
            if (isProgress) {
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
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new app.ui.widget.progress.spinner.style.CircleProgressDrawable());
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
     * POSTs the doctor id, the fixed video id 102 and the optional consent to the update-count
     * endpoint; the parameter names come from FfmpegArgs.
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();

        RequestParams requestParams = new RequestParams();
        String videoId = String.valueOf(102);
        requestParams.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        requestParams.put(ffmpegArgs.videoIdKey(), videoId);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            requestParams.put(ffmpegArgs.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + requestParams.toString());

        // Cancels any earlier request before the client is replaced.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivityContext(), true);
        }

        httpClient = new AsyncHttpClient(80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                setUpdateProgress(true);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateProgress(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseStr = null;
                try {
                    // The charset name comes from a string resource; if decoding fails,
                    // responseStr stays null and the failure alert is shown.
                    responseStr = new String(response, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseStr != null && responseStr.length() > 0) {
                    AppLogger.log(logTag, "updateVideoCount response:" + responseStr);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(responseStr, type);

                    // statuscode 8 shows the server message and logs out, 1 opens the player, and
                    // anything else, including JSON that does not parse, shows the retry alert.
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
                        showUpdateFailure();
                    }
                } else {
                    showUpdateFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable
                    e) {
                AppLogger.log(logTag, "error:" + e.getMessage());
                // onFinish closes the dialog again later; the helper does nothing once the dialog
                // is null.
                setUpdateProgress(false);
                showUpdateFailure();
            }
        });
    }

    /**
     * Clears the saved login data and the isLogin flag, then starts LoginActivity in a new,
     * cleared task so no earlier screen stays on the back stack.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);

        Intent in = new Intent(getActivityContext(), LoginActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }
}
