/*
 * Builds a personalised video for one doctor: a preview frame shows the profile image and a
 * name-and-speciality caption, and that frame is captured and joined in front of a template clip.
 * A tap on the create button runs a fixed chain of steps. The template is taken from the on-disk
 * cache, copied from assets or downloaded. The frame is snapshotted to an 870x1080 PNG and encoded
 * with a bundled audio track into an initial video. The two clips are concatenated by a second
 * FFmpeg run, a count update is posted, and the result is opened in VideoViewActivity. The file
 * fields, the progressDialog field and the httpClient field are shared across the asynchronous
 * callbacks, so each step reads what the previous one stored.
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
import android.text.style.RelativeSizeSpan;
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
import java.io.Writer;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Screen that hosts the preview frame and runs the whole generate-and-upload sequence; it must be
 * started with a Serializable "doctorData" extra whose name is non-empty.
 */
public class BPFrameActivity extends AppCompatActivity {
    private final String TAG = getClass().getSimpleName();
    private DoctorData doctorData;
    private File templateVideoFile;
    private File mergedVideoFile;
    /**
     * Per-doctor working files, rebuilt by createInitialVideo on every run: the frame snapshot PNG
     * and the video encoded from it, which mergeVideos later reads.
     */
    private File initialImageFile,initialVideoFile;
    /**
     * Holds the raw layout capture only between drawing and resizing; it is recycled and cleared
     * straight after the resized copy is saved.
     */
    private Bitmap snapshotBitmap;
    private ImageView mainForeground,initialImage;
    private LinearLayout initialLayout;
    private FrameLayout initialFrame;
    private TextView overlayText;
    private AsyncHttpClient httpClient;
    /**
     * Last FFmpeg argument list built; overwritten by the initial-video step and then by the merge
     * step.
     */
    private String[] ffmpegArgs;
    /**
     * One dialog slot shared by setProgressVisible, setPreparingVideoVisible and
     * setUpdateCountVisible; whichever creates it first decides its message and spinner until it
     * is hidden and nulled.
     */
    private Dialog progressDialog;
    /**
     * Caption size factor multiplied by screenHeight to give a size in sp, for example 2400 px *
     * 0.0085 = 20.4; the font buttons step it by 0.0001, which is about 0.24 sp on that screen.
     */
    private float fontScale=0.0085f;
    private Bitmap backgroundBitmap;
    /**
     * Full physical screen height in pixels, set in setupLayout and used only for caption sizing.
     */
    int screenHeight;

    /**
     * Routes every button click to the activity's private onClick so a single switch on view id
     * handles them all.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BPFrameActivity.this.onClick(view);
        }
    };

    /**
     * Returns a fresh copy of the bundled MP3 in the doctor's private folder. Any existing copy is
     * deleted first, so the asset is re-copied on every call.
     */
    private File getAudioFile() {
        // The folder key is the doctor's name joined directly to the doctor id, so each doctor
        // gets a separate working folder.
        String rootPath= VideoJoinerUtils.getPrivateFilePath(getActivity(),doctorData.name+doctorData.doctor_id);
        File file = new File(rootPath, "WP_Ghar_Ghar_Audio.mp3");
        boolean res=false;
        if (!file.getParentFile().exists()){
            res=file.getParentFile().mkdirs();
        }
        // After this delete the exists check below is normally true again, which forces the asset
        // copy to run.
        if (file.exists()){
            res=file.delete();
        }
        AppLogger.log(TAG,"mkdirs:"+res);
        if (!file.exists()){
            // try-with-resources closes both streams, because copyStream itself never closes them.
            try (InputStream in=getAssets().open("WP_Ghar_Ghar_Audio.mp3");
                 OutputStream out=new FileOutputStream(file))
            {

                copyStream(in,out);

            }
            catch (Exception e) {
                // A copy failure escapes as an unchecked exception through createInitialVideo to
                // its caller, so no FFmpeg command is started.
                throw new RuntimeException(e);
            }
        }

        return file;
    }

    /**
     * Captures the preview frame, saves it as an 870x1080 PNG and starts the asynchronous FFmpeg
     * run that turns it plus the audio file into initialVideoFile. The rest of the chain continues
     * in onInitialVideoExecuted.
     */
    private void createInitialVideo() {
        String rootPath= VideoJoinerUtils.getPrivateFilePath(getActivity(),doctorData.name+doctorData.doctor_id);
         // Old outputs are deleted before new ones are written, so a stale image or video from an
         // earlier run cannot be picked up if this run fails.
         initialImageFile =  new File(rootPath, "InitialImage" + ".png");
        boolean res = false;

        if (!initialImageFile.getParentFile().exists()){
            res=initialImageFile.getParentFile().mkdirs();
        }
        if (initialImageFile.exists()){
            res=initialImageFile.delete();
        }

        String rootPathInitialVideo= VideoJoinerUtils.getPrivateFilePath(getActivity(),doctorData.name+doctorData.doctor_id);
        initialVideoFile =  new File(rootPathInitialVideo, "InitialVideo" + ".mp4");
        // Both files live in the same per-doctor folder, so the second mkdirs normally does
        // nothing; the flag is only used for the log line.
        boolean resIntialVideo=res;
        if (!initialVideoFile.getParentFile().exists()){
            resIntialVideo= initialVideoFile.getParentFile().mkdirs();
        }
        if (initialVideoFile.exists()){
            resIntialVideo= initialVideoFile.delete();
        }
        AppLogger.log(TAG,"mkdirs:"+resIntialVideo);


        if (initialLayout != null) {

            // Measure the layout
            if (initialLayout.getMeasuredHeight() <= 0) {
                // The view has no size yet, so it is measured and laid out at the origin, giving
                // the canvas real dimensions before drawing.
                initialLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                snapshotBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(snapshotBitmap);
                initialLayout.layout(0, 0, initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight());
                initialLayout.draw(c);
            } else {
                // Already laid out on screen, so the current bounds are kept and the view is drawn
                // as displayed.
                snapshotBitmap = Bitmap.createBitmap(initialLayout.getMeasuredWidth(), initialLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(snapshotBitmap);
                initialLayout.layout(initialLayout.getLeft(), initialLayout.getTop(), initialLayout.getRight(), initialLayout.getBottom());
                initialLayout.draw(c);
            }
        }

        // Fits the capture into an 870x1080 transparent canvas, matching the size passed to FFmpeg
        // below. When snapshotBitmap is null, resizeBitmap returns null, and saveBitmapToFile then
        // only logs the failure.
        Bitmap backgroundImage = resizeBitmap(snapshotBitmap,870,1080);
        saveBitmapToFile(backgroundImage,initialImageFile);
        // The resized copy is a separate bitmap already drawn, so the capture can be released
        // here.
        if (snapshotBitmap != null) {
            snapshotBitmap.recycle();
            snapshotBitmap = null;
        }

        FfmpegArgs ffmpegArgs=new FfmpegArgs();

        // "-y" lets FFmpeg overwrite the output, and "-s 870x1080" sets the output frame size to
        // match the PNG. The image is input 0 and the audio file is input 1; getAudioFile runs
        // while this array is being built.
        this.ffmpegArgs= new String[]{"-y",ffmpegArgs.getInitialOption1(),ffmpegArgs.getInitialOption2(),"-i",
                initialImageFile.getAbsolutePath(),
                "-i",getAudioFile().getAbsolutePath(),
                ffmpegArgs.getInitialOption1(),ffmpegArgs.getInitialOption2(),ffmpegArgs.getInitialOption3(),ffmpegArgs.getInitialOption4(),
                ffmpegArgs.getInitialOption5(),ffmpegArgs.getInitialOption6(),ffmpegArgs.getInitialOption7(),ffmpegArgs.getInitialOption8(),
                ffmpegArgs.getInitialOption9(),ffmpegArgs.getInitialOption10(),ffmpegArgs.getInitialOption11(),ffmpegArgs.getInitialOption12(),
                ffmpegArgs.getInitialOption13(),ffmpegArgs.getInitialOption14(),ffmpegArgs.getInitialOption15(),ffmpegArgs.getInitialOption16(),
                ffmpegArgs.getInitialOption17(),ffmpegArgs.getInitialOption18(),
                "-s","870x1080",initialVideoFile.getAbsolutePath()};

        // Returns at once; the result arrives later through onInitialVideoExecuted.
        executeInitialVideo(this.ffmpegArgs);
    }

    /**
     * Clears the saved login and the isLogin flag, then opens LoginActivity.
     */
    private void logout() {
        VideoJoinerUtils.saveLoginData(getActivity(),null);
        VideoJoinerUtils.saveBooleanPref(getActivity(), "isLogin",false);
        Intent iLogout=new Intent(getActivity(),LoginActivity.class);
        // Together these flags start LoginActivity in a new, emptied task, so Back cannot return
        // to this screen.
        iLogout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(iLogout);
        finish();
    }

    /**
     * Grows the caption by one step and applies it at once. overlayText exists only after the
     * global layout callback in setupLayout has run.
     */
    private void increaseFont() {
        fontScale += 0.0001f;
        this.overlayText.setTextSize(screenHeight * fontScale);
    }

    /**
     * First FFmpeg completion handler. Success moves on to the merge; cancel and error only close
     * the preparing dialog, leaving the temporary files in place.
     */
    private void onInitialVideoExecuted(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            AppLogger.log(TAG, "Initial Video Path:" + initialVideoFile.getAbsolutePath());
            mergeVideos();
        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(TAG, "Async command execution cancelled by user.");
            setPreparingVideoVisible(false);
        } else {
            AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingVideoVisible(false);
        }
    }

    /**
     * Second FFmpeg completion handler. On success it closes the dialog and either reports the
     * merge to the server or, when offline, offers to continue without reporting or to retry.
     */
    private void onMergeExecuted(long executionId, int returnCode) {
        if (returnCode == Config.RETURN_CODE_SUCCESS) {
            setPreparingVideoVisible(false);
            //UPDATE MERGE COUNT
            if (VideoJoinerUtils.isNetworkAvailable(getActivity())) {

                // Removal of the intermediate image and video is tried only on this networked
                // path; the offline branch keeps them.
                if (initialVideoFile != null && initialVideoFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivity(), initialVideoFile.getAbsoluteFile());
                }
                if (initialImageFile != null && initialImageFile.exists()) {
                    VideoJoinerUtils.removeFromDownloads(getActivity(), initialImageFile.getAbsoluteFile());
                }
                updateVideoCount();
            } else {
                // The offline dialog's Continue opens the merged video without posting, and Retry
                // goes through retryUpdateVideoCount.
                showUpdateFailedDialog();
            }


        } else if (returnCode == Config.RETURN_CODE_CANCEL) {
            AppLogger.log(TAG, "Async command execution cancelled by user.");
            setPreparingVideoVisible(false);
        } else {
            AppLogger.log(TAG, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingVideoVisible(false);
        }
    }

    /**
     * Handles clicks by view id; ids that match no branch are ignored.
     */
    private void onClick(View view) {
        int id = view.getId();

        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.btn_create_video) {

            // Shows the download-style progress dialog before the template lookup, because that
            // step may need a network download.
            setProgressVisible(true);
            prepareTemplateVideo();
        } else if (id == R.id.btn_decrease_font) {
            decreaseFont();
        } else if (id == R.id.btn_increase_font) {
            increaseFont();
        }
    }

    /**
     * Opens the player for the merged file; mergedVideoFile must already be set by mergeVideos.
     */
    private void openVideoView() {
        Intent iNext=new Intent(getActivity(),VideoViewActivity.class);
        iNext.putExtra("doctorData",doctorData);
        iNext.putExtra("videoPath",mergedVideoFile.getAbsolutePath());
        iNext.putExtra("isHome",true);
        startActivity(iNext);
    }

    /**
     * Called by the Retry button of the update-failed dialog; it simply repeats the POST.
     */
    private void retryUpdateVideoCount() {
        AppLogger.log(TAG, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Joins initialVideoFile and templateVideoFile into a timestamp-named MP4 in the doctor's
     * storage folder using an FFmpeg concat list. Without a template file, it only closes the
     * dialog.
     */
    private void mergeVideos() {
        if (templateVideoFile != null) {


            try {
                // A second-resolution timestamp keeps file names apart across runs, so earlier
                // merged videos are not overwritten.
                String videoFileName = "Merge_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String rootPath= VideoJoinerUtils.getStoragePath(getActivity(),doctorData.name+doctorData.doctor_id);
                this.mergedVideoFile=new File(rootPath, videoFileName + ".mp4");
                boolean res=false;
                if (!mergedVideoFile.getParentFile().exists()) {
                    res = mergedVideoFile.getParentFile().mkdirs();
                }
                try {
                    // Creates an empty placeholder file; FFmpeg's "-y" allows it to write over it.
                    res=mergedVideoFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                AppLogger.log(TAG,"mkdirs:"+res);

                AppLogger.log(TAG, "Selected Video Path:" + this.templateVideoFile.getAbsolutePath());

                // The order sets playback order: the personalised clip plays first and the
                // template follows.
                String concatPathList = writeConcatList(new String[]{initialVideoFile.getAbsolutePath(),this.templateVideoFile.getAbsolutePath()});
                FfmpegArgs ffmpegArgs=new FfmpegArgs();
                this.ffmpegArgs= new String[]{"-y",ffmpegArgs.getMergeOption1(),ffmpegArgs.getMergeOption2(),ffmpegArgs.getMergeOption3(),ffmpegArgs.getMergeOption4(),
                        "-i",concatPathList,ffmpegArgs.getMergeOption5(),ffmpegArgs.getMergeOption6(),mergedVideoFile.getAbsolutePath()};
                executeMerge(this.ffmpegArgs);
            } catch (Exception e) {
                e.printStackTrace();
                setPreparingVideoVisible(false);
            }
        } else {
            setPreparingVideoVisible(false);
        }

    }

    /**
     * Writes an FFmpeg concat list file with one "file '<path>'" line per input and returns its
     * path. On an IOException it returns "/" instead, which is not a list file.
     */
    private String writeConcatList(String[] files) {
        Writer writer = null;
        try {
            // createTempFile picks a unique name in the default temporary directory, so repeated
            // runs never collide.
            final File listFile = File.createTempFile("ffmpeg-list", ".txt");
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
            // Example of the escaping below: a path /x/it's.mp4 is written as file
            // '/x/it'\''s.mp4'.
            for (String file : files) {
                // single quotes inside a quoted concat entry are written as '\''
                writer.write("file '" + file.replace("'", "'\\''") + "'\n");
                AppLogger.log(TAG,"Writing to list file: file '" + file + "'");
            }
            // The writer is closed before the path is returned so the data is flushed to disk
            // before FFmpeg reads it; the finally block closes it again, which BufferedWriter
            // allows.
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            AppLogger.log(TAG,"Wrote list file to " + listFile.getAbsolutePath());
            return listFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "/";
    }

    /**
     * Sets up the screen from the intent. It finishes immediately when no doctor data arrives or
     * the name is empty, since the caption and the working-folder names depend on the name.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bp_frame);

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (getIntent() != null && getIntent().hasExtra("doctorData")) {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(TAG, "doctorData-" + new Gson().toJson(doctorData));
        }
        if (doctorData == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name)) {
            finish();
            return;
        }
        ImageView imageBack = findViewById(R.id.iv_back);
        imageBack.setVisibility(View.VISIBLE);
        imageBack.setOnClickListener(clickListener);
        TextView textTitle = findViewById(R.id.tv_title);
        textTitle.setText(getString(R.string.title_page_preview));
        Button buttonGenerate = findViewById(R.id.btn_create_video);
        buttonGenerate.setOnClickListener(clickListener);  Button buttonDecreaseFont = findViewById(R.id.btn_decrease_font);
        buttonDecreaseFont.setOnClickListener(clickListener);  Button buttonIncreaseFont = findViewById(R.id.btn_increase_font);
        buttonIncreaseFont.setOnClickListener(clickListener);


        mainForeground = findViewById(R.id.img_main_fg);
        initialImage = findViewById(R.id.img_frm_initial);
        initialLayout = findViewById(R.id.view_initial);
        initialFrame = findViewById(R.id.frm_view_initial);
        // The profile image comes from the application object; if that cast or lookup fails, the
        // error is only logged and the frame shows no profile image.
        try {
            backgroundBitmap = ((Globals) getActivity().getApplicationContext()).getProfileBitmap();
            mainForeground.setImageBitmap(backgroundBitmap);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Runs last so the views it sizes have been found and the profile bitmap is already
        // loaded.
        setupLayout();
    }


    /**
     * Sizes the preview frame to the screen width at the 870:1080 ratio of the output video, then
     * places the profile image and caption once real sizes are known.
     */
    private void setupLayout() {
        // Resources.getSystem() gives whole-display metrics, independent of this activity's
        // window.
        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
        final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        // For example, a 1080 px wide screen gives 1080 * 1080 / 870 = 1340.69, truncated to 1340
        // px.
        int height = (int) (((width * 1080) / 870f));
        initialLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        initialFrame.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        initialImage.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        // Child positions depend on the laid-out image size, which is only known after a layout
        // pass, hence this listener.
        ViewTreeObserver vto = initialImage.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removed first so the body runs only once; otherwise adding overlayText would
                // cause another layout and another caption view.
                initialImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int height = initialImage.getHeight();
                int width = initialImage.getWidth();
                // Positions are fractions of an 870x1080 design: with an 870x1080 image the
                // profile picture sits at (209, 186); on a 1080 px wide image x becomes 1080 * 209
                // / 870 = 259.45.
                mainForeground.setX(((width * 209) / 870f));
                mainForeground.setY(((height * 186) / 1080f));
                // The profile picture is square; 454 of 870 design units gives 563 px on a 1080 px
                // wide frame.
                int size = (int) ((width * 454) / 870f);
                mainForeground.setLayoutParams(new FrameLayout.LayoutParams(size, size));
                if (backgroundBitmap != null)
                    mainForeground.setImageBitmap(backgroundBitmap);

                // In design units the caption box starts at x 40 and y 840 and is 790 wide and 85
                // high; despite their names, marginRight and marginBottom are used as the box
                // width and height.
                float marginLeft = ((width * 40) / 870f);
                float marginRight = ((width * 790) / 870f);
                float marignTop = ((height * 840) / 1080f);
                float marginBottom = ((height * 85) / 1080f);

                // The caption is created here rather than in the layout XML so that it can be
                // placed with the computed coordinates.
                overlayText = new TextView(getActivity());
                overlayText.setTextColor(Color.parseColor("#FFFFFF"));
                overlayText.setTypeface(VideoJoinerUtils.getRalewayBlackTypeface(getActivity()));
                overlayText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, -2.0f, Resources.getSystem().getDisplayMetrics()), 1.0f);
                // Without a unit, setTextSize reads the value as sp.
                overlayText.setTextSize(screenHeight * fontScale);
                overlayText.setLayoutParams(new FrameLayout.LayoutParams((int) (marginRight), (int) (marginBottom)));
                overlayText.setGravity(Gravity.CENTER);
                initialFrame.addView(overlayText);
                overlayText.setX(marginLeft);
                overlayText.setY(marignTop);
                //doctorPrefix

                String doctorPrefix, doctorNameFinal, doctorSpeciality;
                // doctorNameFinal ends up as the name without a leading "dr." so the formatted
                // prefix string does not double the title.
                doctorNameFinal = TextUtils.isEmpty(doctorData.name) ? "" : doctorData.name;
                doctorPrefix = "";

                if (!TextUtils.isEmpty(doctorNameFinal)) {
                    // The check ignores case; "Dr. Name" keeps substring(3) = " Name", and trim
                    // turns it into "Name".
                    if (doctorNameFinal.toLowerCase().startsWith("dr.")) {
                        doctorNameFinal = doctorData.name;
                        doctorNameFinal = doctorNameFinal.substring(3).trim();
                        doctorPrefix = String.format(getString(R.string.str_dr_name), doctorNameFinal);
                    } else {
                        doctorPrefix = String.format(getString(R.string.str_dr_name), doctorNameFinal);
                    }
                }
                doctorSpeciality = TextUtils.isEmpty(doctorData.speciality) ? "" : doctorData.speciality;
                String overLayDrName=doctorPrefix;
                String overLayDrSpeciality=doctorSpeciality;

                // Name line and speciality line are joined with a newline. With an empty
                // speciality the text ends right after the newline.
                String text = String.format("%1$s\n%2$s", doctorPrefix, doctorSpeciality);

                AppLogger.log(TAG, "text-" + text);
                final SpannableString ss = new SpannableString(text);
                RelativeSizeSpan relativeSizeSpanTitle = new RelativeSizeSpan(1.0f);
                RelativeSizeSpan relativeSizeSpanSpecialty = new RelativeSizeSpan(0.8f);
                // Span ranges come from indexOf on the combined text, so each span covers the
                // first place where its part occurs.
                ss.setSpan(relativeSizeSpanTitle, text.indexOf(overLayDrName), text.indexOf(overLayDrName) + overLayDrName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(relativeSizeSpanSpecialty, text.indexOf(overLayDrSpeciality), text.indexOf(overLayDrSpeciality) + overLayDrSpeciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), text.indexOf(overLayDrName), text.indexOf(overLayDrName) + overLayDrName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), text.indexOf(overLayDrSpeciality), text.indexOf(overLayDrSpeciality) + overLayDrSpeciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                // Only the typefaces' style bits (bold, italic) become spans; the actual font face
                // for the whole caption is the one set by setTypeface above.
                StyleSpan iss1 = new StyleSpan(VideoJoinerUtils.getRalewayBlackTypeface(getActivity()).getStyle());
                StyleSpan iss2 = new StyleSpan(VideoJoinerUtils.getRalewayRegularTypeface(getActivity()).getStyle());


                ss.setSpan(iss1, text.indexOf(overLayDrName), text.indexOf(overLayDrName) + overLayDrName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(iss2, text.indexOf(overLayDrSpeciality), text.indexOf(overLayDrSpeciality) + overLayDrSpeciality.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                overlayText.setText(ss);
            }
        });

    }

    /**
     * Copies everything from in to out in 1024-byte chunks. It neither flushes nor closes either
     * stream; callers do that.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException
    {
        final int BUFFER_SIZE=1024;

        byte[] buffer=new byte[BUFFER_SIZE];
        // Ends only when read returns -1 at end of stream; a read of zero bytes just writes
        // nothing and loops again.
        for (;;)
        {
            int count=in.read(buffer);
            if (count==-1)
                break;
            out.write(buffer, 0, count);
        }

    }

    /**
     * Shrinks the caption by one step, under the same overlayText precondition as increaseFont.
     */
    private void decreaseFont() {
        fontScale -= 0.0001f;
        this.overlayText.setTextSize(screenHeight * fontScale);
    }


    /**
     * Scales source to fit inside maxWidth x maxHeight keeping its aspect ratio, and centres it on
     * a transparent canvas of exactly that size.
     */
    public static Bitmap resizeBitmap(Bitmap source, int maxWidth, int maxHeight) {
        // A null source or any non-positive bound skips all work and returns source unchanged,
        // possibly null.
        if (maxHeight > 0 && maxWidth > 0 && source != null) {
            int width = source.getWidth();
            int height = source.getHeight();

            float ratioWidth = (float) maxWidth / (float) width;
            float ratioHeight = (float) maxHeight / (float) height;

            // Tries width-fit first: a 1000x1000 source into 870x1080 gives ratio 0.87, so
            // 870x870.
            int finalWidth = (int) Math.floor((ratioWidth * width));
            int finalHeight = (int) Math.floor((ratioWidth * height));

            // When width-fit overflows, height-fit is used: 500x1000 would be 870x1740, so ratio
            // 1.08 gives 540x1080.
            if (finalWidth > maxWidth || finalHeight > maxHeight) {
                finalWidth = (int) Math.floor(ratioHeight * width);
                finalHeight = (int) Math.floor(ratioHeight * height);

            }

            // The scaled bitmap may be larger or smaller than source; filter=true smooths the
            // result.
            Bitmap oneBitmap = Bitmap.createScaledBitmap(source, finalWidth, finalHeight, true);
            // ARGB_8888 keeps an alpha channel, so the padding bands stay transparent.
            Bitmap output = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setColor(Color.TRANSPARENT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

            // Padding goes on one axis only: a wider-than-target image is centred vertically
            // (870x870 gets top = (1080 - 870) / 2 = 105), and a narrower one horizontally
            // (540x1080 gets left = 165).
            float ratioBitmap2 = (float) finalWidth / (float) finalHeight;
            float ratioMax2 = (float) maxWidth / (float) maxHeight;
            float left = 0;
            float top = 0;
            if (ratioBitmap2 < ratioMax2) {
                left = (maxWidth - finalWidth) / 2f;
            } else {
                top = (maxHeight - finalHeight) / 2f;
            }

            canvas.drawBitmap(oneBitmap, left, top, null);
            return output;
        }
        // Reached only for the null or non-positive inputs above.
        return source;
    }


    /**
     * Makes sure the template clip is on disk, then continues to createInitialVideo. It reuses a
     * cached file first, then a bundled asset of the same name, and otherwise downloads it.
     */
    public void prepareTemplateVideo() {
        // The prefix stored in preferences selects which variant of the template is used, and the
        // same name is used for the cache, the asset lookup and the download URL.
        String fileName = VideoJoinerUtils.getAppStringPref(getActivity(), AppConstants.DOWNLOAD_PREFIX_KEY,"")+"Convert_BP_Ghar_Ghar_English.mp4";
        String rootPath= VideoJoinerUtils.getPrivateFilePath(getActivity(),"DownloadS");
        this.templateVideoFile=new File(rootPath, fileName);
        boolean res=false;
        if (!templateVideoFile.getParentFile().exists()){
            res=templateVideoFile.getParentFile().mkdirs();
            AppLogger.log(TAG,"mkdirs:"+res);
        }
        // File existence is the only cache test, so every failure path below deletes a partial
        // file to avoid a broken file being reused.
        if (!templateVideoFile.exists())
        {
            AppLogger.log(TAG,"midlleVideoFile exists:"+  isAssetPresent(fileName));
            // The asset lookup only searches the top level of the assets folder.
            if (isAssetPresent(fileName)){
                try (InputStream in=getAssets().open(fileName);
                     OutputStream out=new FileOutputStream(templateVideoFile)) {
                    copyStream(in,out);
                } catch(Exception e) {
                    e.printStackTrace();
                    // Removes a half-written copy so the next attempt starts over instead of
                    // treating it as cached.
                    templateVideoFile.delete();
                    setProgressVisible(false);
                    VideoJoinerUtils.showToast(getActivity(), getString(R.string.something_went_wrong));
                    return;
                }  setProgressVisible(false);
                // The download dialog is closed first because the dialogs share one field;
                // setPreparingVideoVisible then builds a new dialog with its own message and
                // spinner.
                setPreparingVideoVisible(true);
                createInitialVideo();
            }else {
                // The download continues asynchronously; createInitialVideo is then called from
                // its success handler.
                downloadVideo(ApiUrls.getVideoBaseUrl()+fileName,templateVideoFile);
            }

        }
        else
        {
            // Same ordering as above: close the first dialog, then open the preparing one.
            setProgressVisible(false);
            setPreparingVideoVisible(true);
            createInitialVideo();
        }
    }

    /**
     * Encodes bitmap as PNG in memory and writes the bytes to filename, replacing any previous
     * content. Errors are only logged, and the bitmap is recycled after a failure.
     */
    public void saveBitmapToFile(Bitmap bitmap,File filename) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (!filename.exists()) {
                boolean res = filename.delete();
                AppLogger.log(TAG, "delete::" + res);
            }
            boolean res = filename.createNewFile();
            AppLogger.log(TAG, "secondFileNewFile::" + res);
            // The stream is closed only on the success path; if write throws, control jumps to the
            // catch below.
            FileOutputStream fo = new FileOutputStream(filename);
            fo.write(stream.toByteArray());
            fo.flush();
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the bitmap is recycled, so the caller must not draw it again.
            if (bitmap != null) {
                bitmap.recycle();
            }


        }
    }

    /**
     * Fetches file_url straight into targetFile and continues with createInitialVideo when a 200
     * response leaves the file on disk. Every other outcome deletes the target and shows a
     * download error dialog.
     */
    public void downloadVideo(String file_url, final File targetFile)
    {
        AppLogger.log(TAG,"file_url:"+file_url);
        // Offline: only the progress dialog is closed and a toast is shown; nothing is written.
        if (!VideoJoinerUtils.isNetworkAvailable(getActivity())) {
            VideoJoinerUtils.showToast(getActivity(), getString(R.string.no_internet));
            setProgressVisible(false);
            return;
        }
        // Pending requests on the shared client are cancelled before it is replaced, so an older
        // request does not continue next to the new one.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        // false turns off the client's NoHttpResponseException workaround; 80 and 443 are its
        // plain HTTP and HTTPS ports.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);
        // The handler streams the response body into targetFile.
        httpClient.get(file_url, new FileAsyncHttpResponseHandler(targetFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                AppLogger.log(TAG, "FAILURE " + statusCode);
                throwable.printStackTrace();
                setProgressVisible(false);
                // Deleting the partial file keeps the existence-based cache check in
                // prepareTemplateVideo correct.
                if(targetFile.exists())
                {
                    boolean res=targetFile.delete();
                    AppLogger.log(TAG,"delete "+res);
                }
                showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                AppLogger.log(TAG, "SUCCESS " + statusCode);
                // Only status 200 counts; other success codes, such as 204 or 206, go to the error
                // branch below.
                if (statusCode == 200)
                {
                    // Same dialog swap as in prepareTemplateVideo before starting the frame
                    // capture.
                    if (file.exists()){
                        setProgressVisible(false);
                        setPreparingVideoVisible(true);
                        createInitialVideo();
                    }
                    else {
                        // A 200 response that left no file is treated like a failed download.
                        setProgressVisible(false);
                        if(targetFile.exists())
                        {
                            boolean res=targetFile.delete();
                            AppLogger.log(TAG,"delete "+res);
                        }
                        showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                    }
                } else {
                    // Non-200 success: the file is removed and the same error dialog is shown.
                    setProgressVisible(false);
                    if(targetFile.exists())
                    {
                        boolean res=targetFile.delete();
                        AppLogger.log(TAG,"delete "+res);
                    }
                    showAlertDialog(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows a two-button dialog with the given texts and listeners.
     */
    private void showAlertDialog(final String title, final String message, final String positiveBtn,DialogInterface.OnClickListener positiveListener, final String negativeBtn,DialogInterface.OnClickListener negitiveClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // Non-cancelable, so Back or an outside tap cannot dismiss it; one of the buttons must be
        // pressed.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(positiveBtn,positiveListener);
        builder.setNegativeButton(negativeBtn, negitiveClick);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows or hides the shared progress dialog. When it creates the dialog, it uses the download
     * message and download spinner.
     */
    private void setProgressVisible(boolean visible) {
        try {
            if (visible) {
                // An existing dialog is reused as it is, even one built by another method with a
                // different message.
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//this line prevent title text of dialog

                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        //set custom message
                        TextView text = window.findViewById(R.id.txt_message);
                        SpannableStringBuilder sBuilder = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        StyleSpan iss = new StyleSpan(Typeface.BOLD_ITALIC);
                        // Bold-italic covers characters 51 to 134 of that string resource; a
                        // shorter text makes setSpan throw, which the outer catch only logs.
                        sBuilder.setSpan(iss, 51, 134, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.setText(sBuilder);
                        //set custom ProgressDrawable
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                // Checking isShowing avoids calling show again on a dialog already on screen.
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } else {
                // Nulling the field after hiding means the next show builds a new dialog, which
                // lets each method use its own message.
                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            }
        } catch (
                Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same show-and-hide logic as setProgressVisible, but a dialog created here shows the
     * preparing-video message with a circle spinner.
     */
    private void setPreparingVideoVisible(boolean visible) {
        try {
            if (visible) {
                // Only a missing dialog gets this message, so callers close any earlier dialog
                // first.
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//this line prevent title text of dialog

                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        //set custom message
                        TextView text = window.findViewById(R.id.txt_message);
                        text.setText(getString(R.string.preparing_video_msg));

                        //set custom ProgressDrawable
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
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
                }
                progressDialog = null;
            }
        } catch (
                Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Offers two ways on after the count update fails: Continue opens the merged video without
     * reporting, and Retry posts the update again.
     */
    private void showUpdateFailedDialog() {
        VideoJoinerUtils.showTwoButtonAlert(getActivity(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> openVideoView(), () -> retryUpdateVideoCount());
    }

    /**
     * True when name is a file directly in the assets root; nested paths and listing errors give
     * false.
     */
    public boolean isAssetPresent(String name) {
        try {
            // list("") returns only the top-level entries, and the match is exact and
            // case-sensitive.
            return Arrays.asList(getResources().getAssets().list("")).contains(name);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same shared-dialog logic again, with the please-wait message used while the count update is
     * posted.
     */
    private void setUpdateCountVisible(boolean active) {
        try {
            if (active) {
                if (progressDialog == null) {
                    progressDialog = new Dialog(getActivity());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);//this line prevent title text of dialog

                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window window = progressDialog.getWindow();

                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        //set custom message
                        TextView text = window.findViewById(R.id.txt_message);
                        text.setText(getString(R.string.please_wait_update_count));

                        //set custom ProgressDrawable
                        ProgressBar progressBar = window.findViewById(R.id.custom_progress);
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
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Posts the doctor id, a fixed count value and optional consent to the update endpoint. Status
     * 1 opens the merged video, status 8 logs the user out, and every other outcome shows the
     * update-failed dialog.
     */
    private void updateVideoCount() {
        FfmpegArgs ffmpegArgs=new FfmpegArgs();
        RequestParams params = new RequestParams();
        // The value sent under videoIdKey is always the string "100".
        String mergeCount=String.valueOf(100);
        params.put(ffmpegArgs.doctorIdKey(), doctorData.doctor_id);
        params.put(ffmpegArgs.videoIdKey(), mergeCount);
        // The consent field is sent only when it is non-empty.
        if (!TextUtils.isEmpty(doctorData.consent)) {
            params.put(ffmpegArgs.consentKey(), doctorData.consent);
        }
        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(TAG, "updateVideoCount url:" + url);
        AppLogger.log(TAG, "updateVideoCount params:" + params.toString());
        // Shares httpClient with downloadVideo; any request still running on it is cancelled
        // first.
        if (httpClient != null) {
            httpClient.cancelRequests(getActivity(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivity(), httpClient);
        httpClient.post(getActivity(), url, params, new AsyncHttpResponseHandler() {

            // The wait dialog lives between onStart and onFinish, so it covers the whole request.
            @Override
            public void onStart() {
                super.onStart();
                setUpdateCountVisible(true);
            }

            // onFinish runs after onSuccess or onFailure, so this hide comes after those handlers,
            // including any update-failed dialog they opened.
            @Override
            public void onFinish() {
                super.onFinish();
                setUpdateCountVisible(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the charset named by the lbl_utf8 string resource; if that charset
                // is unsupported, strResponse stays null and the failure dialog is shown.
                String strResponse = null;
                try {
                    strResponse = new String(responseBody, getString(R.string.lbl_utf8));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (strResponse != null && strResponse.length() > 0) {
                    AppLogger.log(TAG, "updateVideoCount response:" + strResponse);
                    Type type = new TypeToken<LogoutData>() {
                    }.getType();
                    LogoutData logoutData = VideoJoinerUtils.parseJson(strResponse, type);


                    // Status 8 ends the session: the server message is shown when present, then
                    // logout clears the task.
                    if (logoutData != null && logoutData.statuscode == 8) {
                        if (logoutData.msg != null)
                            VideoJoinerUtils.showToast(getActivity(), logoutData.msg);
                        logout();
                    } else if (logoutData != null && logoutData.statuscode == 1) {
                        // Status 1 confirms the update; this opens the same player as
                        // openVideoView.
                        Intent iNext = new Intent(getActivity(), VideoViewActivity.class);
                        iNext.putExtra("doctorData", doctorData);
                        iNext.putExtra("videoPath", mergedVideoFile.getAbsolutePath());
                        iNext.putExtra("isHome", true);
                        startActivity(iNext);
                    } else {
                        // Unparseable JSON or any other status code is treated as a failed update.
                        showUpdateFailedDialog();
                    }
                } else {

                    showUpdateFailedDialog();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                AppLogger.log(TAG, "error:" + error.getMessage());
                // Hides the dialog here as well; onFinish hides it again, and the second call
                // finds no dialog and only resets the field to null.
                setUpdateCountVisible(false);
                showUpdateFailedDialog();

            }


        });
    }



    /**
     * Starts the frame-to-video encode in the background and routes its return code to
     * onInitialVideoExecuted.
     */
    @SuppressLint("DefaultLocale")
    private void executeInitialVideo(String[] args) {
        // Log and statistics callbacks are process-wide FFmpeg settings; setting them again here
        // replaces the earlier ones.
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg",
                String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        // The returned execution id is only logged; nothing in this screen cancels the run with
        // it.
        final long executionId = FFmpeg.executeAsync(args, (id, returnCode) -> onInitialVideoExecuted(id, returnCode));
        AppLogger.log(TAG, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Starts the concat run in the background and routes its return code to onMergeExecuted.
     */
    @SuppressLint("DefaultLocale")
    private void executeMerge(String[] args) {
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));

        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg",
                String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        // As with the first run, the id is only logged, and the callback continues the chain.
        final long executionId = FFmpeg.executeAsync(args, (id, returnCode) -> onMergeExecuted(id, returnCode));
        AppLogger.log(TAG, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Returns this activity; used as the Context for dialogs, intents, preferences and HTTP calls.
     */
    public AppCompatActivity getActivity(){
        return this;
    }
}
