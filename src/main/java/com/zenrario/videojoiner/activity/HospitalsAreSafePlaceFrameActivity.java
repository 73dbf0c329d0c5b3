/*
 * Builds a personalised video for one doctor. It shows a preview frame with the doctor's photo and
 * name, renders that frame to an 870x1080 PNG, turns the PNG into a short clip with a bundled
 * audio track, and joins that clip in front of a stock video. The stock video comes from a cached
 * file, the app's assets or a network download, and each route then runs prepareInitialVideo. That
 * step's ffmpeg callback starts mergeVideos, whose callback reports the finished video to the
 * server through updateVideoCount. A single progressDialog field is shared by the three progress
 * helpers, so one dialog must be closed, which clears the field, before the next can show its own
 * message.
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

/**
 * Holds the preview views, the working files of one build and the shared HTTP client. Fields are
 * filled in as the steps run, so later steps read what earlier ones set: downloadedVideoFile by
 * prepareVideoDownload, initialVideoFile and initialImageFile by prepareInitialVideo, and
 * mergedVideoFile by mergeVideos.
 */
public class HospitalsAreSafePlaceFrameActivity extends AppCompatActivity {

    private final String tag = getClass().getSimpleName();
    /**
     * Full display height in pixels, set in setupLayout. Text size is fontScale times this value,
     * so it must be set before either font button changes the label.
     */
    int screenHeight;
    private ImageView  mainForegroundView;
    private TextView drNameView;
    private DoctorData doctorData;
    private AsyncHttpClient httpClient;
    /**
     * Profile image taken from the application object. It stays null if that lookup throws, and
     * setupLayout then leaves the foreground view without a new image.
     */
    private Bitmap backgroundBitmap;
    private FrameLayout initialFrame;
    private Bitmap initialBitmap;
    private String videoLanguage = "";
    private LinearLayout initialLayout;
    private Dialog progressDialog;
    /**
     * Stock video path chosen by prepareVideoDownload. While it is null, mergeVideos only closes
     * the progress dialog.
     */
    private File downloadedVideoFile;
    private File initialVideoFile;
    private File initialImageFile;
    private File mergedVideoFile;
    private ImageView initialImageView;
    /**
     * Holds whichever ffmpeg command, initial or merge, was built last.
     */
    private String[] ffmpegArgs;
    /**
     * Fraction of the screen height used as the text size in sp. On a 2000-pixel-high screen,
     * 0.0095 gives 19 sp, and each font button step of 0.0001 moves the size by 0.2 sp.
     */
    private float fontScale = 0.0095f;
    /**
     * One listener is shared by all four buttons; onButtonClick dispatches on the view id.
     */
    View.OnClickListener clickListener = v -> onButtonClick(v);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospitals_are_safe_place_frame);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        // The doctor record arrives as a Serializable extra. Without it, or with an empty name,
        // the activity closes at once, because every file path and the name label are built from
        // it.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(tag, "doctorData-" + new Gson().toJson(doctorData));
        }
        if (doctorData == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }
        // The language stays empty when no extra is given. It then yields the file name
        // Convert_Hospitals_Are_Safe_Place_.mp4 and the fallback video id in updateVideoCount.
        if (getIntent() != null && getIntent().hasExtra("video_language")) {
            videoLanguage = getIntent().getStringExtra("video_language");
        }
        ImageView btnBack = findViewById(R.id.iv_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(clickListener);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_page_preview));
        Button btDownload = findViewById(R.id.btn_create_video);
        btDownload.setOnClickListener(clickListener);
        Button btDecreaseFont = findViewById(R.id.btn_decrease_font);
        btDecreaseFont.setOnClickListener(clickListener);
        Button btIncreaseFont = findViewById(R.id.btn_increase_font);
        btIncreaseFont.setOnClickListener(clickListener);
        mainForegroundView = findViewById(R.id.img_main_fg);
        initialImageView = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        initialFrame = findViewById(R.id.frm_view_initial);
        // A failure to get the profile bitmap is only logged, so the screen still opens without
        // the photo.
        try {
            backgroundBitmap = ((Globals) asActivity().getApplicationContext()).getProfileBitmap();
            mainForegroundView.setImageBitmap(backgroundBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sizes are set at once, but the overlay positions wait for the first layout pass inside
        // setupLayout.
        setupLayout();
    }

    /**
     * Fetches the stock video into middleVideoFile. On success it moves straight to building the
     * initial clip. On any failure it removes the partial file and shows an alert whose two
     * buttons both only dismiss it, so the user retries with the create button.
     */
    public void downloadVideo(String file_url, File middleVideoFile) {
        AppLogger.log(tag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(asActivity())) {
            VideoJoinerUtils.showToast(asActivity(), getString(R.string.no_internet));
            setDownloadProgress(false);
        } else {
            // Any request still running from this activity is cancelled before the client is
            // replaced, so only one download or count update is live at a time.
            if (httpClient != null) {
                httpClient.cancelRequests(asActivity(), true);
            }
            // The arguments are the library's SSL-check flag and the HTTP and HTTPS ports.
            httpClient = new AsyncHttpClient(false, 80, 443);
            VideoJoinerUtils.configureHttpClient(asActivity(), httpClient);
            httpClient.get(file_url, new FileAsyncHttpResponseHandler(middleVideoFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, File file) {
                    AppLogger.log(HospitalsAreSafePlaceFrameActivity.this.tag, "FAILURE " + statusCode);
                    e.printStackTrace();
                    setDownloadProgress(false);
                    if (middleVideoFile.exists()) {
                        boolean deleted = middleVideoFile.delete();
                        AppLogger.log(HospitalsAreSafePlaceFrameActivity.this.tag, "delete " + deleted);
                    }
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, id) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, id) -> dialog.dismiss());
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    AppLogger.log(HospitalsAreSafePlaceFrameActivity.this.tag, "SUCCESS " + statusCode);
                    // A success callback still counts only status 200 with an existing file. A 200
                    // without the file, or any other status, ends in the same cleanup and alert as
                    // onFailure.
                    if (statusCode == 200) {
                        if (file.exists()) {
                            setDownloadProgress(false);
                            setPreparingProgress(true);
                            prepareInitialVideo();
                            return;
                        }
                        setDownloadProgress(false);
                        if (middleVideoFile.exists()) {
                            boolean deleted = middleVideoFile.delete();
                            AppLogger.log(HospitalsAreSafePlaceFrameActivity.this.tag, "delete " + deleted);
                        }
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, id) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, id) -> dialog.dismiss());
                        return;
                    }
                    setDownloadProgress(false);
                    if (middleVideoFile.exists()) {
                        boolean deleted = middleVideoFile.delete();
                        AppLogger.log(HospitalsAreSafePlaceFrameActivity.this.tag, "delete " + deleted);
                    }
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, id) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, id) -> dialog.dismiss());
                }
            });
        }
    }

    /**
     * The create button first shows the download dialog. prepareVideoDownload then decides whether
     * a download is needed at all and swaps the dialog when it is not.
     */
    private void onButtonClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {
            setDownloadProgress(true);
            prepareVideoDownload();
        } else if (id == R.id.btn_decrease_font) {
            decreaseFont();
        } else if (id == R.id.btn_increase_font) {
            increaseFont();
        }
    }

    /**
     * Sizes the preview to the screen width at the 870x1080 design ratio. Once the view has been
     * measured, it places the photo and the name label at fixed design coordinates scaled to the
     * real size.
     */
    private void setupLayout() {
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // The frame is 870x1080; keep that ratio at the screen width
        int imgWid = (screenWidth * 1080);
        // Example: a 1080-pixel-wide screen gives 1080*1080/870 = 1340.69, truncated to 1340
        // pixels high, for the outer layout, the frame and the frame image.
        int newHeight = (int) (imgWid / 870f);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(screenWidth, newHeight);
        initialLayout.setLayoutParams(layoutParams);
        initialFrame.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, newHeight));

        FrameLayout.LayoutParams initialImgLayoutPrm = new FrameLayout.LayoutParams(screenWidth, newHeight);
        initialImageView.setLayoutParams(initialImgLayoutPrm);

        // Real widths are only known after layout, so the overlay positions are computed in a
        // global layout listener, not directly here.
        initialImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the body run once. Without this, each later
                // layout pass would add another name TextView to the frame.
                initialImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int imgHeight = initialImageView.getHeight();
                int imgWidth = initialImageView.getWidth();
                //calculate x=(234*maxWidth)/870
                mainForegroundView.setX((imgWidth * 234) / 870f);
                //calculate y=(344*maxHeight)/1080
                mainForegroundView.setY((imgHeight * 344) / 1080f);
                //calculate side=(402*maxWidth)/870
                int fgSide = (int) ((imgWidth * 402) / 870f);
                // With the 1080x1340 view from above, the photo sits at x 290.5 and y 426.8 and is
                // 499 pixels square (402*1080/870 = 499.03, truncated).
                FrameLayout.LayoutParams loayoutPrm = new FrameLayout.LayoutParams(fgSide, fgSide);
                mainForegroundView.setLayoutParams(loayoutPrm);
                if (backgroundBitmap != null) {
                    mainForegroundView.setImageBitmap(backgroundBitmap);
                }

                //Create doctor name TextView
                float nameX = (imgWidth * 108) / 870f;
                // For the same view, the name box starts at x 134.1 and y 1002.5 and is 690 by 99
                // pixels. The text is centred inside that fixed box.
                float nameY = (imgHeight * 808) / 1080f;
                int nameWidth = (int) ((imgWidth * 556) / 870f);
                int nameHeight = (int) ((imgHeight * 80) / 1080f);
                drNameView = new TextView(asActivity());
                drNameView.setTextColor(Color.parseColor("#FFFFFF"));
                drNameView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(asActivity()));
                // Line spacing is reduced by 2 sp so wrapped name lines sit closer together; the
                // multiplier of 1 keeps the font's own spacing.
                drNameView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2, Resources.getSystem().getDisplayMetrics()), 1);
                // setTextSize with one argument takes sp, so the label scales with the whole
                // display height, not with the measured view.
                drNameView.setTextSize(fontScale * screenHeight);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(nameWidth, nameHeight);
                drNameView.setLayoutParams(layoutParams);
                drNameView.setGravity(Gravity.CENTER);
                initialFrame.addView(drNameView);
                // The position is set after the view is added, because the FrameLayout params here
                // carry only the size.
                drNameView.setX(nameX);
                drNameView.setY(nameY);
                //Extract Name
                String startName = "";

                // A leading "dr." in any letter case is removed and the rest trimmed before
                // formatting. "Dr. X Y" and "dr.X Y" both become "X Y" inside the str_dr_name
                // pattern; a name without that prefix is used as given.
                if (!TextUtils.isEmpty(doctorData.name)) {
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        String nameString = doctorData.name.substring(3).trim();
                        startName = String.format(getString(R.string.str_dr_name), nameString);
                    } else {
                        startName = String.format(getString(R.string.str_dr_name), doctorData.name);
                    }
                } else {
                    startName = "";
                }

                drNameView.setText(startName);
            }
        });
    }

    /**
     * Encodes the bitmap as PNG into memory first, then writes the bytes to the file. On any
     * exception the passed bitmap is recycled, so a caller must not use it after a failed save.
     */
    public void saveBitmap(Bitmap imgbitmap, File file) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value of 100 does not change the output.
            imgbitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            if (!file.exists()) {
                boolean deleted = file.delete();
                AppLogger.log(tag, "delete::" + deleted);
            }
            // createNewFile returns false when the file already exists; the stream below writes
            // the bytes from the start of the file either way.
            boolean created = file.createNewFile();
            AppLogger.log(tag, "secondFileNewFile::" + created);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes.toByteArray());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (imgbitmap != null)
                imgbitmap.recycle();
        }
    }

    // Scales the bitmap to fit inside the given size and centres it on a transparent canvas
    public static Bitmap fitBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        // Returns the input untouched when either target size is not positive or the bitmap is
        // null; otherwise it always returns a new ARGB bitmap of exactly the target size.
        if (targetHeight > 0 && targetWidth > 0 && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float widthRatio = targetWidth / (float) width;
            float heightRatio = targetHeight / (float) height;
            // The fit to the target width is tried first. If that overflows the height, both sides
            // are rescaled by the height ratio instead. Example: 435x2160 into 870x1080 first
            // scales to 870x4320, which is too tall, so it becomes 217x1080.
            int scaledWidth = (int) Math.floor(width * widthRatio);
            int scaledHeight = (int) Math.floor(widthRatio * height);
            if (scaledWidth > targetWidth || scaledHeight > targetHeight) {
                scaledWidth = (int) Math.floor(width * heightRatio);
                scaledHeight = (int) Math.floor(height * heightRatio);
            }
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), paint);
            float scaledRatio = (float) scaledWidth / scaledHeight;
            float targetRatio = (float) targetWidth / targetHeight;
            // The short side is centred. The 217x1080 result lands at left (870-217)/2 = 326.5 and
            // top 0, while a wide 1740x1080 source scales to 870x540 and lands at left 0 and top
            // 270.
            float left = scaledRatio >= targetRatio ? 0f : (targetWidth - scaledWidth) / 2f;
            float top = !(scaledRatio < targetRatio) ? (targetHeight - scaledHeight) / 2f : 0f;
            canvas.drawBitmap(scaledBitmap, left, top, null);
            return result;
        }
        return bitmap;
    }

    /**
     * Needs drNameView, which exists only after setupLayout's first layout pass. The change
     * applies at once to the on-screen label, and so to the next frame rendered by
     * prepareInitialVideo.
     */
    private void increaseFont() {
        float incr = 0.0001f;
        fontScale = fontScale + incr;
        drNameView.setTextSize(fontScale * screenHeight);
    }

    private void decreaseFont() {
        float decr = 0.0001f;
        fontScale = fontScale - decr;
        drNameView.setTextSize(fontScale * screenHeight);
    }

    /**
     * Copies the bundled MP3 afresh into the doctor's private folder on each call, deleting any
     * earlier copy first, and returns that file as the ffmpeg audio input.
     */
    private File prepareAudioFile() {
        String rootPath = VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        File audioFile = new File(rootPath, "Hospitals_Are_Safe_Place_Audio.mp3");
        boolean success = false;
        if (!Objects.requireNonNull(audioFile.getParentFile()).exists()) {
            success = audioFile.getParentFile().mkdirs();
        }
        if (audioFile.exists()) {
            success = audioFile.delete();
        }
        AppLogger.log(tag, "mkdirs:" + success);
        if (!audioFile.exists()) {
            try (InputStream is = getAssets().open("Hospitals_Are_Safe_Place_Audio.mp3");
                 FileOutputStream fos = new FileOutputStream(audioFile)) {
                copyStream(is, fos);
            } catch (Exception e) {
                // A copy failure is rethrown unchecked; prepareInitialVideo, which calls this
                // while building its command, does not catch it.
                throw new RuntimeException(e);
            }
        }
        return audioFile;
    }

    /**
     * Picks the stock video source in this order: an already saved file, a bundled asset of the
     * same name, then a download from the video base URL. The first two go straight on to
     * prepareInitialVideo.
     */
    public void prepareVideoDownload() {
        String fileName = VideoJoinerUtils.getAppStringPref(asActivity(), AppConstants.DOWNLOAD_PREFIX_HOSPITALS_KEY, "");
        // Example: an empty stored prefix and the language Hindi give
        // Convert_Hospitals_Are_Safe_Place_Hindi.mp4, used as the local file name, the asset name
        // and the URL suffix.
        fileName += "Convert_Hospitals_Are_Safe_Place_" + videoLanguage + ".mp4";
        String downloadPath = VideoJoinerUtils.getPrivateFilePath(asActivity(), "DownloadS");
        File middleVideoFile = new File(downloadPath, fileName);
        boolean success = false;
        if (!Objects.requireNonNull(middleVideoFile.getParentFile()).exists()) {
            success = middleVideoFile.getParentFile().mkdirs();
            AppLogger.log(tag, "mkdirs:" + success);
        }
        // Set before the source is known, so mergeVideos later joins whichever file ends up at
        // this path, whether it was copied, downloaded or already present.
        downloadedVideoFile = middleVideoFile;
        if (!middleVideoFile.exists()) {
            AppLogger.log(tag, "midlleVideoFile exists:" + isAssetPresent(fileName));
            // Only the root of the assets folder is searched; see isAssetPresent.
            if (isAssetPresent(fileName)) {
                try (InputStream is = getAssets().open(fileName);
                     FileOutputStream fos = new FileOutputStream(middleVideoFile)) {
                    copyStream(is, fos);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The partial copy is removed so that the exists check above does not treat it
                    // as a finished file on the next attempt.
                    middleVideoFile.delete();
                    setDownloadProgress(false);
                    VideoJoinerUtils.showToast(asActivity(), getString(R.string.something_went_wrong));
                    return;
                }
                setDownloadProgress(false);
                setPreparingProgress(true);
                prepareInitialVideo();
                return;
            }
            downloadVideo(ApiUrls.getVideoBaseUrl() + fileName, middleVideoFile);
            return;
        }
        // Cached file: the download dialog is closed before the preparing dialog is shown, because
        // the shared dialog keeps its first message until the field is cleared.
        setDownloadProgress(false);
        setPreparingProgress(true);
        prepareInitialVideo();
    }

    /**
     * Clears the previous frame image and clip, renders initialLayout to a bitmap, fits it onto an
     * 870x1080 PNG, and starts ffmpeg to combine that still image with the bundled audio into
     * InitialVideo.mp4 in the doctor's folder.
     */
    private void prepareInitialVideo() {
        String imgName = "InitialImage";
        String rootPath = VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(rootPath, imgName + ".png");
        boolean success = false;
        if (!Objects.requireNonNull(initialImageFile.getParentFile()).exists()) {
            success = initialImageFile.getParentFile().mkdirs();
        }
        // Any earlier image and clip in the folder are deleted so this run writes both fresh.
        if (initialImageFile.exists()) {
            success = initialImageFile.delete();
        }

        String videoName = "InitialVideo";
        rootPath = VideoJoinerUtils.getPrivateFilePath(asActivity(), doctorData.name + doctorData.doctor_id);
        initialVideoFile = new File(rootPath, videoName + ".mp4");
        if (!Objects.requireNonNull(initialVideoFile.getParentFile()).exists()) {
            success = initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()) {
            success = initialVideoFile.delete();
        }
        AppLogger.log(tag, "mkdirs:" + success);
        if (initialLayout != null) {
            // A layout that was never measured has a height of 0, so it is measured and laid out
            // at the origin before drawing. Otherwise it is drawn again at its current bounds.
            if (initialLayout.getMeasuredHeight() <= 0) {
                initialLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight());
                initialLayout.draw(c);
            } else {
                initialBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(c);
            }
        }

        // With fixed positive sizes and a bitmap present, fitBitmap returns a new bitmap, which
        // saveBitmap may recycle; initialBitmap itself is released just after.
        saveBitmap(fitBitmap(initialBitmap, 870, 1080), initialImageFile);
        if (initialBitmap != null) {
            initialBitmap.recycle();
            initialBitmap = null;
        }

        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        // The image path, the audio path, the output path and the size 870x1080 are the fixed
        // parts; the other options come from FfmpegArgs. The -y flag lets ffmpeg overwrite the
        // output without prompting, and prepareAudioFile runs while this array is built.
        String[] cmd = new String[]{
                "-y",
                ffmpegArgs.getInitialOption1(),
                ffmpegArgs.getInitialOption2(),
                "-i",
                initialImageFile.getAbsolutePath(),
                "-i",
                prepareAudioFile().getAbsolutePath(),
                ffmpegArgs.getInitialOption1(),
                ffmpegArgs.getInitialOption2(),
                ffmpegArgs.getInitialOption3(),
                ffmpegArgs.getInitialOption4(),
                ffmpegArgs.getInitialOption5(),
                ffmpegArgs.getInitialOption6(),
                ffmpegArgs.getInitialOption7(),
                ffmpegArgs.getInitialOption8(),
                ffmpegArgs.getInitialOption9(),
                ffmpegArgs.getInitialOption10(),
                ffmpegArgs.getInitialOption11(),
                ffmpegArgs.getInitialOption12(),
                ffmpegArgs.getInitialOption13(),
                ffmpegArgs.getInitialOption14(),
                ffmpegArgs.getInitialOption15(),
                ffmpegArgs.getInitialOption16(),
                ffmpegArgs.getInitialOption17(),
                ffmpegArgs.getInitialOption18(),
                "-s",
                "870x1080",
                initialVideoFile.getAbsolutePath()
        };
        this.ffmpegArgs = cmd;
        executeInitialVideo(cmd);

    }

    /**
     * Runs the command asynchronously, and the result arrives in onInitialVideoResult. The log and
     * statistics callbacks are static Config settings, so they are set again before each run.
     */
    @SuppressLint("DefaultLocale")
    private void executeInitialVideo(String[] command) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> onInitialVideoResult(executionId1, returnCode));
        AppLogger.log(tag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Only a success return goes on to the merge. Cancel and failure both just close the preparing
     * dialog, and no video is produced.
     */
    private void onInitialVideoResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(tag, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideos();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingProgress(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", Integer.valueOf(returnCode)));
            setPreparingProgress(false);
        }
    }

    /**
     * Joins the initial clip and the stock video, in that order, into a timestamped file under
     * this doctor's storage path, using an ffmpeg concat list file.
     */
    private void mergeVideos() {
        if (downloadedVideoFile != null) {
            try {
                // The name has one-second resolution, so two merges within the same second share a
                // name, and -y then lets the second overwrite the first.
                String fileName = "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String mergePath = VideoJoinerUtils.getStoragePath(asActivity(), doctorData.name + doctorData.doctor_id);
                mergedVideoFile = new File(mergePath, fileName + ".mp4");
                boolean success = false;
                if (!Objects.requireNonNull(mergedVideoFile.getParentFile()).exists()) {
                    success = mergedVideoFile.getParentFile().mkdirs();
                }
                try {
                    // The empty output file is created before ffmpeg runs; a failure here is only
                    // logged and the command still runs.
                    success = mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(tag, "mkdirs:" + success);
                AppLogger.log(tag, "Selected Video Path:" + downloadedVideoFile.getAbsolutePath());
                String[] videoPaths = new String[]{initialVideoFile.getAbsolutePath(), downloadedVideoFile.getAbsolutePath()};
                // On a write error this returns "/", and the command is still built with it;
                // ffmpeg's result for that run arrives in onMergeResult.
                String listFilePath = writeConcatList(videoPaths);
                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                String[] concatenateVideoCommand = new String[]{
                        "-y",
                        ffmpegArgs.getMergeOption1(),
                        ffmpegArgs.getMergeOption2(),
                        ffmpegArgs.getMergeOption3(),
                        ffmpegArgs.getMergeOption4(),
                        "-i",
                        listFilePath,
                        ffmpegArgs.getMergeOption5(),
                        ffmpegArgs.getMergeOption6(),
                        mergedVideoFile.getAbsolutePath()
                };
                this.ffmpegArgs = concatenateVideoCommand;
                executeMerge(concatenateVideoCommand);
            } catch (Exception e) {
                e.printStackTrace();
                setPreparingProgress(false);
            }
            return;
        }
        // Without a stock video path there is nothing to join, so only the dialog is closed.
        setPreparingProgress(false);
    }

    /**
     * Same callback setup as executeInitialVideo; the result goes to onMergeResult.
     */
    @SuppressLint("DefaultLocale")
    private void executeMerge(String[] command) {
        Config.enableLogCallback(log -> AppLogger.log("mobile-ffmpeg", log.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));
        long executionId = FFmpeg.executeAsync(command, (executionId1, returnCode) -> onMergeResult(executionId1, returnCode));
        AppLogger.log(tag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * After a successful merge, the intermediate image and clip are passed to removeFromDownloads
     * and the server count is updated. The preparing dialog is closed first so
     * setUpdateCountProgress can create its own. With no network, the Continue/Retry dialog
     * appears instead.
     */
    private void onMergeResult(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            setPreparingProgress(false);
            if (VideoJoinerUtils.isNetworkAvailable(asActivity())) {
                if (initialVideoFile != null && initialVideoFile.exists())
                    VideoJoinerUtils.removeFromDownloads(asActivity(), initialVideoFile.getAbsoluteFile());
                if (initialImageFile != null && initialImageFile.exists())
                    VideoJoinerUtils.removeFromDownloads(asActivity(), initialImageFile.getAbsoluteFile());
                updateVideoCount();
            } else {
                showUpdateFailure();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(tag, "Async command execution cancelled by user.");
            setPreparingProgress(false);
        } else {
            AppLogger.log(tag, String.format("Async command execution failed with returnCode=%d.", Integer.valueOf(returnCode)));
            setPreparingProgress(false);
        }
    }

    /**
     * Clears the stored login data and the isLogin flag, then starts LoginActivity with flags that
     * clear the task, so back navigation cannot return to this screen.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(asActivity(), null);
        VideoJoinerUtils.saveBooleanPref(asActivity(), "isLogin", false);
        Intent logoutI = new Intent(asActivity(), LoginActivity.class);
        logoutI.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(logoutI);
        finish();
    }

    /**
     * Posts the doctor id, a language-specific video id and, when present, the consent value. A
     * reply with statuscode 8 leads to logout and 1 opens the player with the merged file; any
     * other reply, an empty body or a failed request shows the Continue/Retry dialog.
     */
    private void updateVideoCount() {
        String videoId;
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams params = new RequestParams();
        // Matching ignores letter case; any language not listed, including the empty default,
        // takes the final branch.
        if (videoLanguage.equalsIgnoreCase("Marathi")) {
            videoId = String.valueOf(126);

        } else if (videoLanguage.equalsIgnoreCase("Assamese")) {
            videoId = String.valueOf(125);

        } else if (videoLanguage.equalsIgnoreCase("Telugu")) {
            videoId = String.valueOf(124);

        } else if (videoLanguage.equalsIgnoreCase("Kannada")) {
            videoId = String.valueOf(123);

        } else if (videoLanguage.equalsIgnoreCase("Malayalam")) {
            videoId = String.valueOf(122);
        } else if (videoLanguage.equalsIgnoreCase("Tamil")) {
            videoId = String.valueOf(121);

        } else if (videoLanguage.equalsIgnoreCase("Odia")) {
            videoId = String.valueOf(120);

        } else if (videoLanguage.equalsIgnoreCase("Bengali")) {
            videoId = String.valueOf(119);

        } else if (videoLanguage.equalsIgnoreCase("Punjabi")) {
            videoId = String.valueOf(118);

        } else if (videoLanguage.equalsIgnoreCase("Gujarati")) {
            videoId = String.valueOf(117);

        } else if (videoLanguage.equalsIgnoreCase("Hindi")) {
            videoId = String.valueOf(116);

        } else {
            videoId = String.valueOf(115);
        }
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), videoId);
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }
        String UPDATE_URL = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(tag, "updateVideoCount url:" + UPDATE_URL);
        AppLogger.log(tag, "updateVideoCount params:" + params.toString());
        // As in downloadVideo, requests from this activity are cancelled before the client is
        // replaced.
        if (httpClient != null)
            httpClient.cancelRequests(asActivity(), true);
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(asActivity(), httpClient);
        httpClient.post(asActivity(), UPDATE_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                AppLogger.log(tag, "error:" + throwable.getMessage());
                setUpdateCountProgress(false);
                showUpdateFailure();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateCountProgress(false);
            }

            @Override
            public void onStart() {
                super.onStart();
                setUpdateCountProgress(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response = null;
                try {
                    // The charset name comes from a string resource. An unknown name leaves
                    // response null, which is handled like an empty reply.
                    response = new String(bytes, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (response == null || response.length() <= 0) {
                    showUpdateFailure();
                    return;
                }
                AppLogger.log(tag, "updateVideoCount response:" + response);
                Type type = new TypeToken<LogoutData>() {
                }.getType();
                LogoutData logoutData = VideoJoinerUtils.parseJson(response, type);
                // Statuscode 8 shows the server message when there is one, then logs out.
                if (logoutData != null && logoutData.statuscode == 8) {
                    if (logoutData.msg != null)
                        VideoJoinerUtils.showToast(asActivity(), logoutData.msg);
                    logout();
                } else if (logoutData != null && logoutData.statuscode == 1) {
                    // The player receives the doctor record, the merged file path and isHome set
                    // to true; this activity is not finished.
                    Intent intent = new Intent(asActivity(), VideoViewActivity.class);
                    intent.putExtra("doctorData", doctorData);
                    intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                    intent.putExtra("isHome", true);
                    startActivity(intent);
                } else {
                    showUpdateFailure();
                }
            }
        });
    }

    /**
     * Shows or closes the shared progress dialog with the count-update message. If a dialog
     * already exists, its text is kept, so another helper must have closed it first. Exceptions
     * are only logged.
     */
    private void setUpdateCountProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window win = progressDialog.getWindow();
                    if (win != null) {
                        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtView = win.findViewById(R.id.txt_message);
                        txtView.setText(getString(R.string.please_wait_update_count));
                        ProgressBar pb = win.findViewById(R.id.custom_progress);
                        pb.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (progressDialog != null) {
                // Closing sets the field to null, so the next show call builds a new dialog with
                // its own message.
                progressDialog.cancel();
                progressDialog.hide();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Continue opens the player with the merged video even though the count was not updated; Retry
     * posts the update again through retryVideoCountUpdate.
     */
    private void showUpdateFailure() {
        VideoJoinerUtils.showTwoButtonAlert(asActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> openVideoView(), () -> retryVideoCountUpdate());
    }

    /**
     * Needs mergedVideoFile, which is set only in mergeVideos, so this is reached only after a
     * merge has started.
     */
    private void openVideoView() {
        Intent intent = new Intent(asActivity(), VideoViewActivity.class);
        intent.putExtra("doctorData", doctorData);
        intent.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
        intent.putExtra("isHome", true);
        startActivity(intent);
    }

    private void retryVideoCountUpdate() {
        AppLogger.log(tag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Lists only the top level of the assets folder, so a file inside a subfolder is not found; a
     * listing error yields false.
     */
    public boolean isAssetPresent(String fileName) {
        boolean present = false;
        try {
            present = Arrays.asList(getResources().getAssets().list("")).contains(fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return present;
    }

    /**
     * Follows the same shared-dialog rule as the other progress helpers, but with the download
     * message and the download animation. Unlike them, closing also clears the field when it was
     * already null.
     */
    private void setDownloadProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window win = progressDialog.getWindow();
                    if (win != null) {
                        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtView = win.findViewById(R.id.txt_message);
                        SpannableStringBuilder str = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // The message resource must be at least 134 characters long, or setSpan
                        // throws and the catch below logs the exception.
                        str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtView.setText(str);
                        ProgressBar pb = win.findViewById(R.id.custom_progress);
                        pb.setIndeterminateDrawable(new DownloadProgressDrawable());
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
     * Shows the preparing message with the circle animation. It stays up from the end of any
     * download route until an ffmpeg step or the merge setup ends.
     */
    private void setPreparingProgress(boolean show) {
        try {
            if (show) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(asActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window win = progressDialog.getWindow();
                    if (win != null) {
                        win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView txtView = win.findViewById(R.id.txt_message);
                        txtView.setText(getString(R.string.preparing_video_msg));
                        ProgressBar pb = win.findViewById(R.id.custom_progress);
                        pb.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog.hide();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns this activity; it is used wherever a Context or an Activity is passed.
     */
    public AppCompatActivity asActivity() {
        return this;
    }

    /**
     * Builds a two-button alert that cannot be cancelled, so it closes only through one of its
     * buttons; in this file both listeners just dismiss it.
     */
    private void showAlertDialog(String title, String msg, String firstBtnText, DialogInterface.OnClickListener firstBtnClickListener, String secondBtnText, DialogInterface.OnClickListener secondBtnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asActivity());
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(msg);
        builder.setPositiveButton(firstBtnText, firstBtnClickListener);
        builder.setNegativeButton(secondBtnText, secondBtnClickListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It does not close either stream; the callers do
     * that with try-with-resources.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int bytesRead = is.read(buffer);
            if (bytesRead != -1) {
                os.write(buffer, 0, bytesRead);
            } else {
                return;
            }
        }
    }

    // Writes an ffmpeg concat list file and returns its path, or "/" when it cannot be written
    private String writeConcatList(String[] videoPaths) {
        // Creates the list in the default temporary directory, one line per path in the given
        // order, which is the order in which the concat step joins them.
        File tempFile = null;
        BufferedWriter writer = null;
        try {
            tempFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile)));
            // Example: the path a'b.mp4 is written as file 'a'\''b.mp4', which closes the quote,
            // adds an escaped quote and opens the quote again.
            for (String videoPath : videoPaths) {
                // Single quotes inside a quoted path are escaped as the concat list syntax requires
                writer.write("file '" + videoPath.replace("'", "'\\''") + "'\n");
                AppLogger.log(tag, "Writing to list file: file '" + videoPath + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            return "/";
        } catch (Throwable throwable) {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    closeError.printStackTrace();
                }
            }
            throw throwable;
        }
        // Closing on the normal path also flushes the buffered lines, so the file is complete
        // before ffmpeg reads it.
        try {
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppLogger.log(tag, "Wrote list file to " + tempFile.getAbsolutePath());
        return tempFile.getAbsolutePath();
    }
}
