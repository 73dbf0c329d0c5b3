/*
 * Builds a personalised video from the doctor's profile picture and details. The screen shows an
 * 870x1080 frame with a round profile picture and the doctor's name, specialty and city, and the
 * user can change the text size. The create button gets the language-specific base video in this
 * order: from a private cache, from the app's assets, or by download. captureInitialImage then
 * saves the frame view as a PNG, and mergeVideo overlays it on the video with FFmpeg in the
 * background. A successful run posts a share-count update and then opens VideoViewActivity. The
 * download, preparing and update dialogs share one progressDialog field, and httpClient holds the
 * single current request.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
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

public class WorldBicycleMonthFrameActivity extends AppCompatActivity {
    /**
     * Tag used for every AppLogger call in this activity.
     */
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Doctor details passed in the intent. onCreate finishes the activity unless this is present
     * with a non-empty name, so later code reads its fields without null checks.
     */
    private DoctorData doctorData;
    /**
     * One dialog instance shared by toggleDownloadDialog, togglePreparingDialog and
     * toggleUpdateDialog. Each hide path sets it to null, so the next show builds a new dialog
     * with its own message and spinner. If a dialog still exists when a different toggle shows,
     * that toggle reuses it with the earlier message.
     */
    private Dialog progressDialog;
    /**
     * The current loopj client. It is replaced for each download or count update after the
     * previous one's requests are cancelled, and it is cancelled again in onDestroy.
     */
    private AsyncHttpClient httpClient;
    /**
     * PNG snapshot of the frame view, written by captureInitialImage and used as FFmpeg's second
     * input.
     */
    private File initialImageFile;
    /**
     * Base video for the chosen language, copied from assets or downloaded into the private
     * DownloadS folder.
     */
    private File selectedVideoFile;
    /**
     * Merged result. It is set by mergeVideo and read when VideoViewActivity is launched.
     */
    private File outputVideoFile;
    private Bitmap initialBitmap;
    /**
     * Starts empty, so updateVideoCount falls through to its default id when no language extra was
     * passed.
     */
    private String videoLanguage = "";
    /**
     * Full physical screen height in pixels. It is multiplied by fontScale to get the info text
     * size.
     */
    int screenHeight;

    private ImageView frameImage;
    private ImageView frameBackImage;
    private ImageView foregroundImage;
    private LinearLayout initialLayout;
    private FrameLayout initialFrame;


    private Bitmap logoBitmap;
    /**
     * Multiplier turning screenHeight into a text size in sp. For example, on a 2340 px tall
     * screen, 2340 * 0.007 gives about 16.4 sp, and each font button step of 0.0001 changes that
     * by about 0.23 sp.
     */
    private float fontScale = 0.007f;
    /**
     * Created inside the layout listener in setupLayout, so it exists only after the frame's first
     * layout pass.
     */
    private TextView infoText;

    /**
     * Single listener shared by the back button and the three action buttons. handleClick tells
     * them apart by view id.
     */
    View.OnClickListener clickListener = view -> handleClick(view);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_bicycle_month_frame);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The doctor data arrives as a Serializable extra. It is logged as JSON here only for
        // tracing.
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorDataIntent-" + new Gson().toJson(doctorData));
        }
        // Without a doctor or a name there is nothing to draw on the frame, so the screen closes
        // before any view setup.
        if (doctorData == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }

        // The language string decides both the base video file name and the language id sent with
        // the count update.
        if (getIntent() != null && getIntent().hasExtra("video_language"))
            videoLanguage = getIntent().getStringExtra("video_language");

        ImageView ivBack = findViewById(R.id.iv_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(clickListener);

        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.title_page_preview));

        Button btn_decrease_font = findViewById(R.id.btn_decrease_font);
        btn_decrease_font.setOnClickListener(clickListener);

        Button btn_increase_font = findViewById(R.id.btn_increase_font);
        btn_increase_font.setOnClickListener(clickListener);

        Button btn_create_video = findViewById(R.id.btn_create_video);
        btn_create_video.setOnClickListener(clickListener);


        foregroundImage = findViewById(R.id.img_main_fg_initial);
        frameImage = findViewById(R.id.img_frm_initial);
        frameBackImage = findViewById(R.id.img_frm_initial_back);

        initialLayout = findViewById(R.id.view_initial);
        initialFrame = findViewById(R.id.frm_view_initial);

        try {
            // Crops the profile bitmap held by the application object into a circle. Any exception
            // here leaves logoBitmap null, and the layout listener then skips setting the image.
            logoBitmap = toCircleBitmap(((Globals) (getActivity().getApplicationContext())).getProfileBitmap());

            foregroundImage.setImageBitmap(logoBitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sizing and text placement depend on measured view sizes, so they are done in setupLayout
        // after the content view is inflated.
        setupLayout();
    }

    @Override
    protected void onDestroy() {
        if (httpClient != null) {
            // Cancels any download or count update still tied to this context, so its callbacks do
            // not touch a destroyed activity.
            httpClient.cancelRequests(getActivity(), true);
        }
        super.onDestroy();
    }

    private void logout() {
        // Clears the saved login and the isLogin flag before going to LoginActivity. The three
        // flags start a new task and clear the old one, so the user cannot navigate back into this
        // screen.
        VideoJoinerUtils.saveLoginData(getActivity(), null);
        VideoJoinerUtils.saveBooleanPref(getActivity(), "isLogin", false);
        Intent i = new Intent(getActivity(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void handleClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back)
            onBackPressed();
        else if (id == R.id.btn_create_video) {
            // The download dialog is shown before createVideo because every path through
            // createVideo either dismisses it or keeps it up during the download.
            toggleDownloadDialog(true);
            createVideo();
        } else if (id == R.id.btn_increase_font)
            increaseFontSize();
        else if (id == R.id.btn_decrease_font)
            decreaseFontSize();
    }

    /**
     * Increase the font size by 0.0001
     */
    private void increaseFontSize() {
        fontScale += 0.0001f;
        // setTextSize with one argument takes sp, so the new size is screenHeight * fontScale sp.
        infoText.setTextSize((screenHeight * fontScale));
    }

    /**
     * Decrease the font size by 0.0001
     */
    private void decreaseFontSize() {
        fontScale -= 0.0001f;
        infoText.setTextSize((screenHeight * fontScale));
    }

    private void setupLayout() {
        // Resources.getSystem() gives the whole display's metrics, not this window's, so the
        // values include system bars.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        int deviceWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Keeps the 870:1080 aspect of the frame artwork. For example, a 1080 px wide screen gives
        // 1080 * 1080 / 870 = 1340.69, truncated to 1340 px.
        int deviceHeight = (int) ((deviceWidth * 1080) / (870f));

        initialLayout.setLayoutParams(new FrameLayout.LayoutParams(deviceWidth, deviceHeight));
        initialFrame.setLayoutParams(new LinearLayout.LayoutParams(deviceWidth, deviceHeight));
        frameImage.setLayoutParams(new FrameLayout.LayoutParams(deviceWidth, deviceHeight));
        frameBackImage.setLayoutParams(new FrameLayout.LayoutParams(deviceWidth, deviceHeight));

        // Child positions need the frame's real laid-out size, which is known only after layout.
        // The listener waits for that pass.
        frameImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the positioning below runs only on the first layout.
                // Otherwise each later layout would add another TextView.
                frameImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int frameHeight = frameImage.getHeight();
                int frameWidth = frameImage.getWidth();

                // Position of the profile image, scaled from the 870x1080 frame
                float distanceX = (590 * frameWidth) / (870f);
                float distanceY = (209 * frameHeight) / (1080f);
                foregroundImage.setX(distanceX);
                foregroundImage.setY(distanceY);

                // The picture is a square whose side is 303/870 of the frame width, about 376 px
                // on a 1080 px frame.
                float imageWidth = ((303 * frameWidth) / (870f));
                foregroundImage.setLayoutParams(new FrameLayout.LayoutParams((int) (imageWidth), (int) (imageWidth)));

                if (logoBitmap != null)
                    foregroundImage.setImageBitmap(logoBitmap);

                // Bounds of the doctor info text, scaled from the 870x1080 frame
                float infoStartX = ((134 * frameWidth) / (870f));
                float infoEndX = ((325 * frameWidth) / (870f));
                float infoStartY = ((285 * frameHeight) / (1080f));
                float infoEndY = ((188 * frameHeight) / (1080f));

                infoText = new TextView(getActivity());
                infoText.setTextColor(Color.parseColor("#FFFFFF"));
                infoText.setTypeface(VideoJoinerUtils.getRalewayBlackTypeface(getActivity()));
                // Negative extra spacing of 2 sp pulls the three lines slightly closer together.
                infoText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2, Resources.getSystem().getDisplayMetrics()), 1.0f);
                infoText.setTextSize((screenHeight * fontScale));
                // Width is the frame width minus both horizontal margins. The height is the scaled
                // 188-unit value, not a bottom coordinate.
                infoText.setLayoutParams(new FrameLayout.LayoutParams((int) (frameWidth - infoStartX - infoEndX), (int) (infoEndY)));
                infoText.setGravity(Gravity.CENTER_VERTICAL);
                initialFrame.addView(infoText);

                // Position is set after addView, as offsets from the frame's top-left corner.
                infoText.setX((infoStartX));
                infoText.setY((infoStartY));

                String docName = "";
                if (!TextUtils.isEmpty(doctorData.name)) {
                    // A name that already starts with "dr." in any case has those three characters
                    // removed and is trimmed, so the str_dr_name format does not add a second
                    // prefix.
                    if (doctorData.name.toLowerCase().startsWith("dr.")) {
                        docName = doctorData.name.substring(3).trim();
                        docName = String.format(getString(R.string.str_dr_name), docName);
                    } else
                        docName = String.format(getString(R.string.str_dr_name), doctorData.name);
                }

                String specialityName = "";
                if (!TextUtils.isEmpty(doctorData.speciality))
                    specialityName = doctorData.speciality;


                String docCity = "";
                if (!TextUtils.isEmpty(doctorData.city))
                    docCity = doctorData.city;

                // Joins the three parts on separate lines. Empty specialty or city values still
                // leave their line breaks, so the name stays on the first line.
                String text = String.format("%1$s\n%2$s\n%3$s", docName, specialityName, docCity);
                AppLogger.log(logTag, "text-" + text);

                SpannableString spanString = new SpannableString(text);

                // The name keeps its full size while the specialty and city lines are drawn at
                // 80%.
                RelativeSizeSpan nameSize = new RelativeSizeSpan(1f);
                RelativeSizeSpan cizySize = new RelativeSizeSpan(0.8f);
                RelativeSizeSpan spcllitySize = new RelativeSizeSpan(0.8f);

                // Span ranges come from indexOf, which finds the first occurrence. An empty part
                // gives a zero-length span at 0, and two parts with the same text both style the
                // first occurrence.
                spanString.setSpan(nameSize, text.indexOf(docName), text.indexOf(docName) + docName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(spcllitySize, text.indexOf(specialityName), text.indexOf(specialityName) + specialityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(cizySize, text.indexOf(docCity), text.indexOf(docCity) + docCity.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), text.indexOf(docName), text.indexOf(docName) + docName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), text.indexOf(docCity), text.indexOf(docCity) + docCity.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), text.indexOf(specialityName), text.indexOf(specialityName) + specialityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // StyleSpan receives only the typeface's style flags, not the Raleway face itself.
                // The face comes from setTypeface above, applied to the whole view.
                spanString.setSpan(new StyleSpan(VideoJoinerUtils.getRalewayBlackTypeface(getActivity()).getStyle()), text.indexOf(docName), text.indexOf(docName) + docName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new StyleSpan(VideoJoinerUtils.getRalewayRegularTypeface(getActivity()).getStyle()), text.indexOf(docCity), text.indexOf(docCity) + docCity.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new StyleSpan(VideoJoinerUtils.getRalewayRegularTypeface(getActivity()).getStyle()), text.indexOf(specialityName), text.indexOf(specialityName) + specialityName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                infoText.setText(spanString);
            }
        });
    }

    public Bitmap toCircleBitmap(Bitmap bitmap) {
        // Draws into a new ARGB_8888 bitmap of the same size so the area outside the circle can be
        // transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // Radius is half the width, centered in the bitmap. For a 200x300 source, the circle at
        // (100,150) with radius 100 leaves rows above 50 and below 250 transparent.
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the source pixels only where the circle was already painted, which crops
        // the picture to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Create video
     */
    public void createVideo() {
        // The file name is the saved download prefix plus the language. For example, with an empty
        // prefix and language "Hindi" it is World_Bicycle_Month_Hindi.mp4, and the same name is
        // used for the asset lookup and the download URL.
        String midVideoFileName = VideoJoinerUtils.getAppStringPref(getActivity(), AppConstants.DOWNLOAD_PREFIX_KEY, "") + "World_Bicycle_Month_"+ videoLanguage + ".mp4";
        String midlleVideoFilePath = VideoJoinerUtils.getPrivateFilePath(getActivity(), "DownloadS");
        selectedVideoFile = new File(midlleVideoFilePath, midVideoFileName);
        boolean mkdirs = false;
        if (!selectedVideoFile.getParentFile().exists()) {
            mkdirs = selectedVideoFile.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }

        // A copy already in the private folder is reused. Otherwise the app tries its bundled
        // asset and only then downloads the file.
        if (!selectedVideoFile.exists()) {
            AppLogger.log(logTag, "midlleVideoFile exists:" + isAssetAvailable(midVideoFileName));
            if (isAssetAvailable(midVideoFileName)) {
                // Both streams close automatically. On any copy error the partial file is deleted,
                // so the next attempt does not mistake it for a finished cache.
                try (InputStream in = getAssets().open(midVideoFileName);
                     FileOutputStream out = new FileOutputStream(selectedVideoFile)) {
                    copyStream(in, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    selectedVideoFile.delete();
                    toggleDownloadDialog(false);
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                    return;
                }
                // After the copy the flow switches from the download dialog to the preparing
                // dialog. The first toggle sets the shared field to null, so the second builds a
                // new dialog.
                toggleDownloadDialog(false);
                togglePreparingDialog(true);
                captureInitialImage();
            } else
                downloadVideo(ApiUrls.getVideoBaseUrl() + midVideoFileName, selectedVideoFile);
        } else {
            toggleDownloadDialog(false);
            togglePreparingDialog(true);
            captureInitialImage();
        }
    }


    public boolean isAssetAvailable(String file) {
        try {
            // Lists only the root of the assets folder, so an asset in a subfolder is never found.
            String[] files = getResources().getAssets().list("");
            return Arrays.asList(files).contains(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Capture initial screen bitmap
     */
    private void captureInitialImage() {
        // Each doctor gets a private folder named from name plus id. An old InitialImage.png there
        // is deleted before the new snapshot is written.
        String folderPath = VideoJoinerUtils.getPrivateFilePath(getActivity(), doctorData.name + doctorData.doctor_id);
        initialImageFile = new File(folderPath, "InitialImage" + ".png");
        boolean mkdirs = false;
        if (!initialImageFile.getParentFile().exists()) {
            mkdirs = initialImageFile.getParentFile().mkdirs();
        }

        if (initialImageFile.exists()) {
            mkdirs = initialImageFile.delete();
        }

        AppLogger.log(logTag, "mkdirs:" + mkdirs);

        View linearlayout = initialLayout;

        if (linearlayout != null) {
            // If the view has never been measured, it is measured and laid out at the origin
            // before drawing. Otherwise the bitmap uses the current measured size and laid-out
            // bounds.
            if (linearlayout.getMeasuredHeight() <= 0) {
                linearlayout.measure(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                initialBitmap = Bitmap.createBitmap(linearlayout.getMeasuredWidth(),
                        linearlayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);

                linearlayout.layout(0, 0, linearlayout.getMeasuredWidth(),
                        linearlayout.getMeasuredHeight());
                linearlayout.draw(c);
            } else {
                initialBitmap = Bitmap.createBitmap(linearlayout.getMeasuredWidth(),
                        linearlayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);

                linearlayout.layout(linearlayout.getLeft(), linearlayout.getTop(),
                        linearlayout.getRight(), linearlayout.getBottom());
                linearlayout.draw(c);
            }
        }

        // The snapshot is scaled into an 870x1080 canvas, the size overlaid at position 0:0 on the
        // video.
        saveBitmapAsPng(fitBitmap(initialBitmap, 870, 1080), initialImageFile);

        if (initialBitmap != null) {
            // The full-size snapshot is released right after saving, since only the PNG file is
            // needed for the merge.
            initialBitmap.recycle();
            initialBitmap = null;
        }
        // Called only after the PNG is written, so FFmpeg's second input is on disk when the
        // command starts.
        mergeVideo();
    }

    private void mergeVideo() {
        if (selectedVideoFile != null) {
            try {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                        Locale.getDefault()).format(new Date());
                // The timestamp down to seconds gives each merge its own file name, such as
                // Merge_yyyyMMdd_HHmmss.mp4, in the doctor's storage folder.
                String outputFileName = "Merge" + "_" + timeStamp;

                String folderPath = VideoJoinerUtils.getStoragePath(getActivity(), doctorData.name+doctorData.doctor_id);
                outputVideoFile = new File(folderPath, outputFileName + ".mp4");
                boolean mkdirs = false;
                if (!outputVideoFile.getParentFile().exists()) {
                    mkdirs = outputVideoFile.getParentFile().mkdirs();
                }

                try {
                    // Creates an empty output file. The "-y" flag passed to FFmpeg lets it
                    // overwrite that file.
                    mkdirs = outputVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + selectedVideoFile.getAbsolutePath());

                FfmpegArgs ffmpegArgs = new FfmpegArgs();
                // Input 0 is the base video and input 1 is the PNG. The filter draws the image at
                // the top-left only while the timestamp is between 87 and 95 seconds. The commas
                // are escaped so FFmpeg does not read them as filter separators.
                executeFFmpeg(new String[]{"-y",
                        "-i", selectedVideoFile.getAbsolutePath(),
                        "-i", initialImageFile.getAbsolutePath(),
                        ffmpegArgs.getFilterOption(),
                        "[0:v][1:v]overlay=0:0:enable=between(t\\,87\\,95)", ffmpegArgs.getOutputOptionKey(), ffmpegArgs.getOutputOptionValue(),
                        outputVideoFile.getAbsolutePath()
                });
            } catch (Exception e) {
                // A failure while building the command only closes the preparing dialog. No
                // message is shown.
                e.printStackTrace();
                togglePreparingDialog(false);
            }
        } else {
            togglePreparingDialog(false);
        }
    }

    /**
     * Scales a bitmap to fit inside a width x height canvas, keeping its aspect ratio. It returns
     * the input unchanged when it is null or the target size is zero or negative.
     */
    public static Bitmap fitBitmap(Bitmap unscaledBitmap, int width, int height) {
        if (height <= 0 || width <= 0 || unscaledBitmap == null)
            return unscaledBitmap;
        int sWidth = unscaledBitmap.getWidth();
        int sHeight = unscaledBitmap.getHeight();
        float widthScaleRatio = width / (float) sWidth;
        float heightScaleRatio = height / (float) sHeight;
        // Width scaling is tried first. For a 1000x1000 source and an 870x1080 target, the ratio
        // 0.87 gives 870x870, which fits.
        int finalWidth = (int) Math.floor(((float) sWidth) * widthScaleRatio);
        int finalHeight = (int) Math.floor(((float) sHeight) * widthScaleRatio);
        // If width scaling overflows the height, height scaling is used. For a 500x1000 source,
        // width scaling gives 870x1740, so height scaling with ratio 1.08 gives 540x1080.
        if (finalWidth > width || finalHeight > height) {
            finalWidth = (int) Math.floor(((float) sWidth) * heightScaleRatio);
            finalHeight = (int) Math.floor(((float) sHeight) * heightScaleRatio);
        }
        Bitmap preparedBitmap = Bitmap.createScaledBitmap(unscaledBitmap, finalWidth, finalHeight, true);
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0F, 0F, (float) canvas.getWidth(), (float) canvas.getHeight(), paint);
        // Starts centered on both axes, then keeps centering only along the axis with spare room.
        // The 870x870 image lands at (0, 105), and the 540x1080 image at (165, 0).
        float centerX = (width - finalWidth) / 2f;
        float centerY = (height - finalHeight) / 2f;
        float imageRatio = finalWidth / (float) finalHeight;
        float boxRatio = width / (float) height;
        if (imageRatio >= boxRatio)
            centerX = 0.f;
        if (imageRatio < boxRatio)
            centerY = 0.f;
        canvas.drawBitmap(preparedBitmap, centerX, centerY, null);
        return outputBitmap;
    }


    /**
     * Compresses the bitmap to PNG in memory first, then writes the bytes to the file in one go.
     * Any exception is only logged, and the bitmap is recycled.
     */
    public void saveBitmapAsPng(Bitmap bitmap, File pictureFile) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            boolean delete;
            if (!pictureFile.exists()) {
                delete = pictureFile.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }

            boolean secondFileNewFile = pictureFile.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            // try-with-resources closes the file stream even if the write fails.
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                fos.write(byteArrayOutputStream.toByteArray());
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (bitmap != null)
                bitmap.recycle();
        }
    }

    /**
     * Asynchronously execute given FFmpeg command.
     *
     * @param commands FFmpeg command.
     */
    @SuppressLint("DefaultLocale")
    private void executeFFmpeg(String[] commands) {
        /*
         * TO LISTEN LOG CALLBACKS SET A FFMPEG LOG CALLBACK FUNCTION
         */
        Config.enableLogCallback(log -> {
            String logMessage = log.getText();
            AppLogger.log("mobile-ffmpeg", logMessage);
        });

        /*
         * TO LISTEN STATISTICS CALLBACKS SET A FFMPEG STATISTICS CALLBACK FUNCTION
         */
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        /*
         * ASYNCHRONOUSLY EXECUTE FFMPEG COMMAND
         */
        long executionId = FFmpeg.executeAsync(commands, (executionIdTmp, returnCode) -> onExecutionComplete(executionIdTmp, returnCode)
        );
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * On FFmpeg execution completed.
     *
     * @param executionIdTmp executionId.
     * @param returnCode     return code.
     */
    private void onExecutionComplete(long executionIdTmp, final int returnCode) {
        // Any non-success return closes the preparing dialog. Only success moves on to the count
        // update.
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            togglePreparingDialog(false);
            // The count update needs the network. Without it, the Continue/Retry dialog lets the
            // user play the video anyway or try the update again.
            if (VideoJoinerUtils.isNetworkAvailable(getActivity())) {
                // Delete Initial image
                if (initialImageFile != null) {
                    if (initialImageFile.exists()) {
                        // The snapshot is no longer needed after a successful merge, so it is
                        // passed to VideoJoinerUtils.removeFromDownloads.
                        VideoJoinerUtils.removeFromDownloads(getActivity(), initialImageFile.getAbsoluteFile());
                    }
                }
                updateVideoCount();
            } else {
                showUpdateFailedDialog();
            }
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            togglePreparingDialog(false);
        } else {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            togglePreparingDialog(false);
        }
    }

    /**
     * Builds a two-button alert that the user must close with a button, because
     * setCancelable(false) blocks back-press and outside touches.
     */
    private void showAlertDialog(String title, String Msg, String strPosetiveBtn, DialogInterface.OnClickListener onClickListenerPTV, String strNegetiveBtn, DialogInterface.OnClickListener onClickListenerNTV) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setCancelable(false);

        builder.setMessage(Msg);
        builder.setPositiveButton(strPosetiveBtn, onClickListenerPTV);
        builder.setNegativeButton(strNegetiveBtn, onClickListenerNTV);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void toggleDownloadDialog(boolean showProgress) {
        try {
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window progressDialogWindow = progressDialog.getWindow();

                    if (progressDialogWindow != null) {
                        progressDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView progressText = progressDialogWindow.findViewById(R.id.txt_message);
                        SpannableStringBuilder spannableMessage = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        // Bold italic is applied to a fixed character range, 51 to 134, of the
                        // message resource, so the resource text in every locale must be at least
                        // 134 characters long. A shorter text throws here, the catch below
                        // swallows it, and the dialog is not shown.
                        spannableMessage.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 51, 134, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        progressText.setText(spannableMessage);
                        ProgressBar ringprogress = progressDialogWindow.findViewById(R.id.custom_progress);
                        ringprogress.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                if (progressDialog != null) {
                    // cancel dismisses the dialog, and the field is then cleared so the next show
                    // in any toggle builds a new dialog.
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void togglePreparingDialog(boolean showProgress) {
        try {
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window progressDialogWindow = progressDialog.getWindow();

                    if (progressDialogWindow != null) {
                        progressDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView progressText = progressDialogWindow.findViewById(R.id.txt_message);
                        // Same dialog layout as the download dialog, with a plain message and a
                        // circle spinner instead of the download spinner.
                        progressText.setText(getString(R.string.preparing_video_msg));
                        ProgressBar ringprogress = progressDialogWindow.findViewById(R.id.custom_progress);
                        ringprogress.setIndeterminateDrawable(new CircleProgressDrawable());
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

    public void downloadVideo(final String mediaUrl, final File mediaFile) {
        AppLogger.log(logTag, "file_url:" + mediaUrl);
        // With no connection the download is not attempted. The dialog shown by handleClick is
        // closed and a toast explains why.
        if (!VideoJoinerUtils.isNetworkAvailable(getActivity())) {
            VideoJoinerUtils.showToast(getActivity(), getString(R.string.no_internet));
            toggleDownloadDialog(false);
        } else {
            if (httpClient != null) {
                httpClient.cancelRequests(getActivity(), true);
            }
            // Per the loopj constructor, false leaves its NoHttpResponse workaround off, and 80
            // and 443 are the HTTP and HTTPS ports.
            httpClient = new AsyncHttpClient(false, 80, 443);
            VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);
            // The response body is streamed straight into mediaFile, the same path createVideo
            // checks as its cache.
            httpClient.get(getActivity(), mediaUrl, new FileAsyncHttpResponseHandler(mediaFile) {
                @Override
                public void onCancel() {
                    // A cancelled download leaves a partial file, so it is deleted to keep the
                    // cache check in createVideo correct.
                    mediaFile.delete();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    AppLogger.log(logTag, "FAILURE " + statusCode);
                    throwable.printStackTrace();
                    // The file is removed on failure for the same reason, then an alert reports
                    // the download error.
                    boolean delete = mediaFile.delete();
                    AppLogger.log(logTag, "mediaFile.delete():" + delete);
                    toggleDownloadDialog(false);
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> {
                        dialog.dismiss();
                    });
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    AppLogger.log(logTag, "SUCCESS " + statusCode);
                    // Only status 200 with a file on disk continues to the snapshot. Any other
                    // success status, such as 206, is handled like a failure and the file is
                    // deleted.
                    if (statusCode == 200) {
                        if (file.exists()) {
                            toggleDownloadDialog(false);
                            togglePreparingDialog(true);
                            captureInitialImage();
                        } else {
                            boolean delete = mediaFile.delete();
                            AppLogger.log(logTag, "mediaFile.delete():" + delete);
                            toggleDownloadDialog(false);
                            showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> {
                                dialog.dismiss();
                            });
                        }
                    } else {
                        boolean delete = mediaFile.delete();
                        AppLogger.log(logTag, "mediaFile.delete():" + delete);
                        toggleDownloadDialog(false);
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> {
                            dialog.dismiss();
                        });
                    }
                }
            });
        }
    }



    private void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        // Copies in 1 KB chunks until read returns -1 at end of stream. Short reads are handled by
        // writing only bytes_read bytes.
        byte[] buffer = new byte[1024];
        int bytes_read;
        while (true) {
            bytes_read = inStream.read(buffer);
            if (bytes_read == -1)
                break;
            outStream.write(buffer, 0, bytes_read);
        }
    }

    /**
     * Returns this activity, so the many context arguments in this class read the same way.
     */
    public AppCompatActivity getActivity() {
        return this;
    }

    /**
     * Dialog to display upload fail warning
     */
    private void showUpdateFailedDialog() {
        // Continue opens the merged video without updating the count. Retry posts the count update
        // again.
        VideoJoinerUtils.showTwoButtonAlert(getActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> onContinueClicked(), () -> onRetryClicked());
    }


    private void onContinueClicked() {
        try {
            // Analytics events are sent only outside debug builds. Any analytics error is logged
            // so the video still opens.
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BloodPressure" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Play video
        Intent playVideoIntent = new Intent(getActivity(), VideoViewActivity.class);
        playVideoIntent.putExtra("doctorData", doctorData);
        // outputVideoFile is set by mergeVideo, which has run before this dialog can appear.
        playVideoIntent.putExtra("videoPath", outputVideoFile.getAbsolutePath());
        playVideoIntent.putExtra("isHome", true);
        startActivity(playVideoIntent);
    }

    private void onRetryClicked() {
        try {
            if (!AppLogger.isDebug) {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BloodPressure" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivity())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLogger.log(logTag, "updateVideoCount");
        // Retrying repeats the whole request. updateVideoCount cancels any earlier request first.
        updateVideoCount();
    }

    /**
     * Toggle update dialog
     *
     * @param showProgress true to show the dialog, false to dismiss it
     */
    private void toggleUpdateDialog(boolean showProgress) {
        try {
            if (showProgress) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window progressDialogWindow = progressDialog.getWindow();

                    if (progressDialogWindow != null) {
                        progressDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        TextView progressText = progressDialogWindow.findViewById(R.id.txt_message);
                        progressText.setText(getString(R.string.please_wait_update_count));
                        ProgressBar ringprogress = progressDialogWindow.findViewById(R.id.custom_progress);
                        ringprogress.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Unlike the other two toggles, the field is cleared only inside this null check.
                // The result is the same, because it is already null otherwise.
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
     * Update video share count
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs = new FfmpegArgs();
        RequestParams requestParams = new RequestParams();
        String selectedLanguageId;
        // Maps the language name to the video id the server expects, ignoring case. For example,
        // "tamil" gives "93", and any unlisted value, including the empty default, gives "87".
        if (videoLanguage.equalsIgnoreCase("Marathi"))
            selectedLanguageId = String.valueOf(98);
        else if (videoLanguage.equalsIgnoreCase("Assamese"))
            selectedLanguageId = String.valueOf(97);
        else if (videoLanguage.equalsIgnoreCase("Telugu"))
            selectedLanguageId = String.valueOf(96);
        else if (videoLanguage.equalsIgnoreCase("Kannada"))
            selectedLanguageId = String.valueOf(95);
        else if (videoLanguage.equalsIgnoreCase("Malayalam"))
            selectedLanguageId = String.valueOf(94);
        else if (videoLanguage.equalsIgnoreCase("Tamil"))
            selectedLanguageId = String.valueOf(93);
        else if (videoLanguage.equalsIgnoreCase("Odia"))
            selectedLanguageId = String.valueOf(92);
        else if (videoLanguage.equalsIgnoreCase("Bengali"))
            selectedLanguageId = String.valueOf(91);
        else if (videoLanguage.equalsIgnoreCase("Punjabi"))
            selectedLanguageId = String.valueOf(90);
        else if (videoLanguage.equalsIgnoreCase("Gujarati"))
            selectedLanguageId = String.valueOf(89);
        else if (videoLanguage.equalsIgnoreCase("Hindi"))
            selectedLanguageId = String.valueOf(88);
        else
            selectedLanguageId = String.valueOf(87);
        requestParams.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        requestParams.put(ffmpegArgs.videoIdKey(), selectedLanguageId);
        // Consent is sent only when the doctor data has a non-empty value, so the request leaves
        // out the key otherwise.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            requestParams.put(ffmpegArgs.consentKey(), doctorData.consent);
        }
        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + requestParams.toString());
        // Cancels any request still running before a new client is built, so only one request at a
        // time can reach its callbacks.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);
        httpClient.post(getActivity(), url, requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                // Closes the update dialog and offers Continue/Retry. onFinish also closes the
                // dialog, which is harmless because toggleUpdateDialog ignores a null dialog.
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
                // onStart shows the update dialog and onFinish closes it, so the dialog spans the
                // whole request.
                toggleUpdateDialog(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = null;
                try {
                    // The charset name comes from a string resource. If that name is unsupported,
                    // responseString stays null and the failure dialog is shown.
                    responseString = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (responseString == null || responseString.length() <= 0)
                    showUpdateFailedDialog();
                else {
                    AppLogger.log(logTag, "updateVideoCount response:" + responseString);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(responseString, type);
                    // Status code 8 makes the app show the server's message, if any, and log out.
                    // Status 1 opens the merged video. Any other code, or JSON that cannot be
                    // parsed, shows the Continue/Retry dialog.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null)
                            VideoJoinerUtils.showToast(getActivity(), logoutData.msg);
                        logout();
                    } else if (logoutData != null && logoutData.statuscode == 1) {
                        Intent playVideoIntent = new Intent(getActivity(), VideoViewActivity.class);
                        playVideoIntent.putExtra("doctorData", doctorData);
                        playVideoIntent.putExtra("videoPath", outputVideoFile.getAbsolutePath());
                        playVideoIntent.putExtra("isHome", true);
                        startActivity(playVideoIntent);
                    } else
                        showUpdateFailedDialog();
                }
            }
        });
    }


}
