/*
 * Builds a personalised blood-pressure video for a doctor from a poster preview. The screen shows
 * a language-specific frame image with the profile bitmap and the doctor's name and speciality
 * laid over it. Tapping create runs a fixed chain: prepareVideoFile finds the source video (cached
 * file, bundled asset or download), buildInitialMedia renders the preview into a PNG, and FFmpeg
 * turns that PNG plus a start audio into an initial clip. startMerge then concatenates that clip
 * with the source video, and updateVideoCount posts to the server before VideoViewActivity opens.
 * The chain shares the file fields, which are filled in that order, one progress-dialog slot and
 * one HTTP client.
 */
package com.zenrario.videojoiner.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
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
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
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
import com.zenrario.videojoiner.utils.AppLogger;
import com.zenrario.videojoiner.utils.AppConstants;
import com.zenrario.videojoiner.utils.VideoJoinerUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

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
 * Needs a serializable "doctorData" extra with a non-empty name; onCreate finishes the activity
 * otherwise, so every later method may read doctorData without a null check.
 */
public class BloodPressureFrameActivity extends AppCompatActivity
{
    /**
     * Tag passed to every AppLogger call; it is the runtime simple class name.
     */
    private final String logTag = getClass().getSimpleName();
    /**
     * One listener serves both the back arrow and the create button; onButtonClick tells them
     * apart by view id.
     */
    View.OnClickListener buttonListener = v -> onButtonClick(v);
    /**
     * Single dialog slot shared by setDownloadDialog, setPreparingDialog and setUpdatingDialog. A
     * show call only builds a dialog when the slot is null, so whichever helper filled it fixes
     * the message. To switch message, the current one must be hidden first, as in
     * setDownloadDialog(false) followed by setPreparingDialog(true).
     */
    private Dialog progressDialog;
    /**
     * At most one client is kept; each new request cancels the pending requests of the previous
     * client before replacing it.
     */
    private AsyncHttpClient httpClient;
    private TextView doctorNameView;
    private ImageView frameView, foregroundView;
    private LinearLayout initialView;
    /**
     * Filled along the pipeline: sourceVideo in prepareVideoFile, initialImage and initialVideo in
     * buildInitialMedia, mergedVideo in startMerge.
     */
    private File sourceVideo, initialVideo, mergedVideo, initialImage;
    /**
     * Snapshot of the preview layout; it is recycled and cleared as soon as its PNG has been
     * written.
     */
    private Bitmap initialBitmap;
    private DoctorData doctorData;
    private String[] ffmpegArgs;
    /**
     * Empty unless the "video_language" extra is given; empty selects the English poster, language
     * number "1" and the asset name "Convert_Blood_Pressure_.mp4".
     */
    private String videoLanguage = "";

    /**
     * FFmpeg completion callback for the image-plus-audio clip. On success the preparing dialog
     * stays up and the merge starts. On cancel or failure the dialog closes and only a log line
     * records why.
     */
    private void onInitialCommandDone(long executionId, int returnCode)
    {
        if (returnCode == Config.RETURN_CODE_SUCCESS)
        {
            AppLogger.log(logTag, "Initial Video Path:" + initialVideo.getAbsolutePath());
            startMerge();
        }
        else if (returnCode == Config.RETURN_CODE_CANCEL)
        {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingDialog(false);
        }
        else
        {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialog(false);
        }
    }

    /**
     * FFmpeg completion callback for the concat step. On success it closes the dialog, logs
     * analytics, passes the two intermediate files to removeFromDownloads and posts the count
     * update. When offline it shows the Continue/Retry alert instead.
     */
    private void onMergeCommandDone(long executionId, int returnCode)
    {
        if (returnCode == Config.RETURN_CODE_SUCCESS)
        {
            setPreparingDialog(false);
            try
            {
                // Analytics are sent only in non-debug builds.
                if (!AppLogger.isDebug)
                {
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                    Bundle bundle = new Bundle();
                    // Case-insensitive language-to-number table; for example "tamil" gives "7" and
                    // any unlisted value, including empty, gives "1". updateVideoCount repeats the
                    // same table for the server request.
                    String videoLanguageNo = videoLanguage.equalsIgnoreCase("Marathi") ? String.valueOf(12) : videoLanguage.equalsIgnoreCase("Assamese") ? String.valueOf(11) : videoLanguage.equalsIgnoreCase("Telugu") ? String.valueOf(10) : videoLanguage.equalsIgnoreCase("Kannada") ? String.valueOf(9) : videoLanguage.equalsIgnoreCase("Malayalam") ? String.valueOf(8) : videoLanguage.equalsIgnoreCase("Tamil") ? String.valueOf(7) : videoLanguage.equalsIgnoreCase("Odia") ? String.valueOf(6) : videoLanguage.equalsIgnoreCase("Bengali") ? String.valueOf(5) : videoLanguage.equalsIgnoreCase("Punjabi") ? String.valueOf(4) : videoLanguage.equalsIgnoreCase("Gujarati") ? String.valueOf(3) : videoLanguage.equalsIgnoreCase("Hindi") ? String.valueOf(2) : String.valueOf(1);
                    // ITEM_ID carries the doctor id, ITEM_NAME the language number and
                    // CONTENT_TYPE the user id.
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, videoLanguageNo);
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The merged video is kept on every path; only the count update depends on the network
            // check.
            if (VideoJoinerUtils.isNetworkAvailable(getActivityContext()))
            {
                // The exists checks skip files that are already gone, so a repeat run does not
                // pass missing files to removeFromDownloads.
                if (initialVideo != null && initialVideo.exists())
                {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialVideo.getAbsoluteFile());
                }
                if (initialImage != null && initialImage.exists())
                {
                    VideoJoinerUtils.removeFromDownloads(getActivityContext(), initialImage.getAbsoluteFile());
                }
                updateVideoCount();
            }
            else
            {
                showUpdateError();
            }
        }
        else if (returnCode == Config.RETURN_CODE_CANCEL)
        {
            AppLogger.log(logTag, "Async command execution cancelled by user.");
            setPreparingDialog(false);
        }
        else
        {
            AppLogger.log(logTag, String.format("Async command execution failed with returnCode=%d.", returnCode));
            setPreparingDialog(false);
        }
    }

    /**
     * Create shows the download dialog first. Every path through prepareVideoFile and
     * downloadVideo calls setDownloadDialog(false), so the dialog never stays up once the source
     * video is resolved.
     */
    private void onButtonClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_create_video:
                setDownloadDialog(true);
                prepareVideoFile();
                break;
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Continue branch of the update-error alert: logs a "BloodPressure"+continue event and opens
     * the player without a successful count update. Relies on mergedVideo, which startMerge sets
     * before any merge can succeed.
     */
    private void openPreview()
    {
        try
        {
            if (!AppLogger.isDebug)
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BloodPressure" + getString(R.string.str_continue));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Same extras as the success branch in updateVideoCount, so the player cannot tell the two
        // paths apart.
        Intent i = new Intent(getActivityContext(), VideoViewActivity.class);
        i.putExtra("doctorData", doctorData);
        i.putExtra("videoPath", mergedVideo.getAbsolutePath());
        i.putExtra("isHome", true);
        startActivity(i);
    }

    /**
     * Retry branch of the update-error alert: logs a retry event, then posts again without
     * checking the network first.
     */
    private void retryCountUpdate()
    {
        try
        {
            if (!AppLogger.isDebug)
            {
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivityContext());
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(doctorData.doctor_id));
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "BloodPressure" + getString(R.string.str_retry));
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, String.valueOf(VideoJoinerUtils.getUserId(getActivityContext())));
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        AppLogger.log(logTag, "updateVideoCount");
        updateVideoCount();
    }

    /**
     * Writes a concat list holding the initial clip and the source video, then runs FFmpeg into a
     * new timestamped file in the per-doctor storage folder (name + doctor id). A null sourceVideo
     * or any exception closes the preparing dialog and ends the chain.
     */
    private void startMerge()
    {
        if (sourceVideo != null)
        {
            try
            {
                // The pattern has one-second resolution, so each run produces a name such as
                // Merge_<date>_<time>.mp4.
                String Date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String path = VideoJoinerUtils.getStoragePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
                mergedVideo = new File(path, "Merge_" + Date + ".mp4");
                boolean mkdirs = false;
                if (!mergedVideo.getParentFile().exists())
                {
                    mkdirs = mergedVideo.getParentFile().mkdirs();
                }
                try
                {
                    // Reuses mkdirs for the createNewFile result; it is only logged, and the flow
                    // continues whether or not the file was created.
                    mkdirs = mergedVideo.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                AppLogger.log(logTag, "mkdirs:" + mkdirs);
                AppLogger.log(logTag, "Selected Video Path:" + sourceVideo.getAbsolutePath());
                // Order matters: the concat output plays the initial clip first, then the source
                // video.
                String listFilePath = writeListFile(
                        new String[]
                                {
                                        initialVideo.getAbsolutePath(), sourceVideo.getAbsolutePath()
                                });
                FfmpegArgs argSource = new FfmpegArgs();
                // "-y" lets FFmpeg overwrite the empty file just created; the list file is the
                // single "-i" input and the last argument is the output path.
                ffmpegArgs = new String[]{"-y", argSource.getMergeOption1(), argSource.getMergeOption2(), argSource.getMergeOption3(), argSource.getMergeOption4(), "-i", listFilePath, argSource.getMergeOption5(), argSource.getMergeOption6(), mergedVideo.getAbsolutePath()};
                runMergeCommand(ffmpegArgs);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                setPreparingDialog(false);
            }
        }
        else
        {
            setPreparingDialog(false);
        }

    }

    /**
     * Scales a bitmap to fit inside dstWidth×dstHeight while keeping its aspect ratio, then
     * centres it on a transparent canvas of exactly that size. Example: a 500×1000 source into
     * 870×1080 is first scaled by 1.74 to 870×1740. That is too tall, so it is rescaled by 1.08 to
     * 540×1080 and drawn at x=165, y=0.
     */
    public static Bitmap fitBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight)
    {
        // A null bitmap or a non-positive target is returned unchanged and never scaled.
        if (dstHeight <= 0 || dstWidth <= 0 || unscaledBitmap == null)
        {
            return unscaledBitmap;
        }
        int srcRectWidth = unscaledBitmap.getWidth();
        int srcRectHeight = unscaledBitmap.getHeight();

        // Per-axis scale factors; the width factor is tried first and the height factor is the
        // fallback.
        float excessWidth = (float) dstWidth / (float) srcRectWidth;
        float excessHeight = (float) dstHeight / (float) srcRectHeight;

        int destWidth = (int) Math.floor(excessWidth * srcRectWidth);

        int destHeight = (int) Math.floor(excessWidth * srcRectHeight);
        // If fitting the width makes the height overflow, fitting the height is used instead,
        // which always keeps both sides within the box.
        if (destWidth > dstWidth || destHeight > dstHeight)
        {
            destWidth = (int) Math.floor(excessHeight * srcRectWidth);
            destHeight = (int) Math.floor(excessHeight * srcRectHeight);
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(unscaledBitmap, destWidth, destHeight, true);
        // A new ARGB_8888 bitmap starts fully transparent, and the transparent fill below keeps it
        // so; the margins around the image stay see-through.
        Bitmap newBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        float bitmapRatio = (float) destWidth / (float) destHeight;
        float canvasRatio = (float) dstWidth / (float) dstHeight;

        // A ratio at least as wide as the canvas means the width was filled, so only a vertical
        // offset is needed; otherwise the height was filled and the image is centred horizontally.
        if (bitmapRatio >= canvasRatio)
        {
            canvas.drawBitmap(scaledBitmap, 0, (float) ((dstHeight - destHeight) / 2.0), null);
        }
        else if (bitmapRatio < canvasRatio)
        {
            canvas.drawBitmap(scaledBitmap, (float) ((dstWidth - destWidth) / 2.0), 0, null);
        }
        return newBitmap;
    }

    /**
     * Non-cancelable two-button alert; the download-failure callers pass dismiss-only listeners
     * for both buttons.
     */
    private void showAlert(String title, String message, String btnText1, DialogInterface.OnClickListener listener1, String btnText2, DialogInterface.OnClickListener listener2)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivityContext());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(btnText1, listener1);
        alertDialogBuilder.setNegativeButton(btnText2, listener2);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows or hides the shared dialog with the download message and DownloadProgressDrawable.
     * Hiding always clears the slot, even when it was already null, so the next show of any kind
     * builds a fresh dialog.
     */
    private void setDownloadDialog(boolean show)
    {
        try
        {
            if (show)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window mWindow = progressDialog.getWindow();
                    if (mWindow != null)
                    {
                        mWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtMsg = mWindow.findViewById(R.id.txt_message);
                        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(getString(R.string.preparing_video_download_msg));
                        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD_ITALIC); // Span to make text bold italic
                        // Bold-italic covers the fixed character offsets 51 to 134 of the message
                        // string, so the styled part follows those offsets in whatever text the
                        // resource holds.
                        ssBuilder.setSpan(boldSpan, 51, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        txtMsg.setText(ssBuilder);
                        ProgressBar progressBar = mWindow.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new DownloadProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                }
                progressDialog = null;
            }
        }
        catch (Exception e)
        {
            // Dialog failures are only printed so they never break the video flow.
            try
            {
                e.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Same slot handling as setDownloadDialog, with the preparing message and a circle spinner;
     * visible while both FFmpeg steps run.
     */
    private void setPreparingDialog(boolean show)
    {
        try
        {
            if (show)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window mWindow = progressDialog.getWindow();
                    if (mWindow != null)
                    {
                        mWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtMsg = mWindow.findViewById(R.id.txt_message);
                        txtMsg.setText(getString(R.string.preparing_video_msg));
                        ProgressBar progressBar = mWindow.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Non-blocking alert: Continue opens the player with the merged video, Retry posts the count
     * update again.
     */
    private void showUpdateError()
    {
        VideoJoinerUtils.showTwoButtonAlert(getActivityContext(), getString(R.string.title_video_count_update_fail), getString(R.string.msg_video_count_update_fail), getString(R.string.str_continue), getString(R.string.str_retry), () -> openPreview(), () -> retryCountUpdate());
    }

    /**
     * Updating-count variant of the shared dialog; the HTTP handler in updateVideoCount shows it
     * in onStart and hides it in onFinish and onFailure.
     */
    private void setUpdatingDialog(boolean show)
    {
        try
        {
            if (show)
            {
                if (progressDialog == null)
                {
                    progressDialog = new Dialog(getActivityContext());
                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    progressDialog.setContentView(R.layout.custom_dialog_progress);
                    progressDialog.setCancelable(false);
                    Window mWindow = progressDialog.getWindow();
                    if (mWindow != null)
                    {
                        mWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView txtMsg = mWindow.findViewById(R.id.txt_message);
                        txtMsg.setText(getString(R.string.please_wait_update_count));
                        ProgressBar progressBar = mWindow.findViewById(R.id.custom_progress);
                        progressBar.setIndeterminateDrawable(new CircleProgressDrawable());
                    }
                }
                if (!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
            else
            {
                if (progressDialog != null)
                {
                    progressDialog.cancel();
                    progressDialog.hide();
                    progressDialog = null;
                }
            }
        }
        catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Posts the doctor id, the language number and, only when non-empty, the consent value, using
     * key names from FfmpegArgs. A response code of 8 logs the user out, 1 opens the player, and
     * anything else, including unparsable or empty bodies and transport failures, shows the
     * Continue/Retry alert.
     */
    private void updateVideoCount()
    {

        FfmpegArgs argSource = new FfmpegArgs();
        RequestParams params = new RequestParams();
        // This local shadows the field and holds the numeric code, for example "Hindi" becomes
        // "2"; the table matches the analytics one in onMergeCommandDone.
        String videoLanguage = this.videoLanguage.equalsIgnoreCase("Marathi") ? String.valueOf(12) : this.videoLanguage.equalsIgnoreCase("Assamese") ? String.valueOf(11) : this.videoLanguage.equalsIgnoreCase("Telugu") ? String.valueOf(10) : this.videoLanguage.equalsIgnoreCase("Kannada") ? String.valueOf(9) : this.videoLanguage.equalsIgnoreCase("Malayalam") ? String.valueOf(8) : this.videoLanguage.equalsIgnoreCase("Tamil") ? String.valueOf(7) : this.videoLanguage.equalsIgnoreCase("Odia") ? String.valueOf(6) : this.videoLanguage.equalsIgnoreCase("Bengali") ? String.valueOf(5) : this.videoLanguage.equalsIgnoreCase("Punjabi") ? String.valueOf(4) : this.videoLanguage.equalsIgnoreCase("Gujarati") ? String.valueOf(3) : this.videoLanguage.equalsIgnoreCase("Hindi") ? String.valueOf(2) : String.valueOf(1);
        params.put(argSource.doctorIdKey(), doctorData.doctor_id);
        params.put(argSource.videoIdKey(), videoLanguage);
        if (!TextUtils.isEmpty(doctorData.consent))
        {
            params.put(argSource.consentKey(), doctorData.consent);
        }

        String url = ApiUrls.getBaseUrl() + ApiUrls.getUpdateVideoCountPath();
        AppLogger.log(logTag, "updateVideoCount url:" + url);
        AppLogger.log(logTag, "updateVideoCount params:" + params.toString());
        if (httpClient != null)
        {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        // Port 80 for http and 443 for https; the false flag keeps the library's default SSL
        // handling.
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.post(getActivityContext(), url, params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onFailure(int statusCode, Header[] headerArray, byte[] bytes, Throwable error)
            {
                AppLogger.log(logTag, "error:" + error.getMessage());
                setUpdatingDialog(false);
                showUpdateError();
            }

            @Override
            public void onFinish()
            {
                // The library calls onFinish after onSuccess or onFailure, so the updating dialog
                // closes on every outcome.
                super.onFinish();
                setUpdatingDialog(false);
            }

            @Override
            public void onStart()
            {
                super.onStart();
                setUpdatingDialog(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headerArray, byte[] bytes)
            {
                String response = null;
                try
                {
                    // The charset name comes from a string resource; an unsupported name leaves
                    // response null, which leads to the error alert.
                    response = new String(
                            bytes,
                            getString(R.string.lbl_utf8));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
                if (response != null && response.length() > 0)
                {
                    AppLogger.log(logTag, "updateVideoCount response:" + response);
                    // The anonymous TypeToken subclass keeps the full LogoutData type for
                    // parseJson.
                    Type type = new TypeToken<LogoutData>()
                    {
                    }.getType();
                    LogoutData res = VideoJoinerUtils.parseJson(response, type);
                    // A null res, for example after a parse failure, skips both status branches
                    // and falls through to showUpdateError.
                    if (res != null && res.statuscode == 8)
                    {
                        if (res.msg != null)
                        {
                            VideoJoinerUtils.showToast(getActivityContext(), res.msg);
                        }
                        logout();
                    }
                    else if (res != null && res.statuscode == 1)
                    {
                        Intent i = new Intent(getActivityContext(), VideoViewActivity.class);
                        i.putExtra("doctorData", doctorData);
                        i.putExtra("videoPath", mergedVideo.getAbsolutePath());
                        i.putExtra("isHome", true);
                        startActivity(i);

                    }
                    else
                    {
                        showUpdateError();
                    }
                }
                else
                {
                    showUpdateError();
                }
            }
        });
    }

    /**
     * Sizes the poster to the full screen width with a 720:900 ratio, then places the overlays
     * once layout is known. Example: a 1080 px wide screen gives a 1350 px tall frame. The
     * foreground then sits at x=262.5 and y=537 as a 562 px square, and the name sits at y=1237.5.
     */
    private void setupPoster()
    {
        // Calculating view sizes
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();

        int screenWidth = dm.widthPixels;
        // Resources.getSystem() gives whole-display metrics, not the window, so the width is the
        // screen's pixel width.
        float frameHeight = ((float) screenWidth * 900 / 720);

        frameView.setLayoutParams(new FrameLayout.LayoutParams(
                screenWidth, (int) frameHeight));

        // view will be laid out only after framework layout process completes
        frameView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        // Removing the listener first makes this run once; otherwise each later
                        // layout pass would reposition and re-span the views again.
                        frameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        int resolvedFrameViewHeight = frameView.getHeight();
                        int resolvedFrameViewWidth = frameView.getWidth();

                        // Offsets are fractions of the 720×900 design grid applied to the real
                        // view size, so the overlay keeps its place on any screen.
                        foregroundView.setX((float) (resolvedFrameViewWidth * 175.0 / 720.0));
                        foregroundView.setY((float) (resolvedFrameViewHeight * 358.0 / 900.0));
                        int fgWidth = (int) ((float) resolvedFrameViewWidth * 375 / 720);
                        int fgHeight = fgWidth;

                        foregroundView.setLayoutParams(new FrameLayout.LayoutParams(fgWidth, fgHeight));
                        doctorNameView.setY((float) (resolvedFrameViewHeight * 825 / 900.0));
                        String doctorName;
                        // A name starting with "dr." in any case loses those three characters and
                        // surrounding whitespace before being formatted through str_dr_name.
                        if (doctorData.name.toLowerCase().startsWith("dr."))
                        {
                            doctorName = doctorData.name.substring(3).trim();
                            doctorName = String.format(getString(R.string.str_dr_name), doctorName);
                        }
                        else
                        {
                            doctorName = String.format(getString(R.string.str_dr_name), doctorData.name);
                        }
                        String fullBody = doctorName;
                        if (!TextUtils.isEmpty(doctorData.speciality))
                        {
                            // The speciality goes on a second line; the colour span below covers
                            // only the name part, so the speciality keeps the view's default
                            // colour.
                            fullBody = doctorName + "\n" + doctorData.speciality;
                        }

                        Spannable spannable = new SpannableString(fullBody);
                        // Text color
                        spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#e84c0a")), 0, doctorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        doctorNameView.setText(spannable);
                        doctorNameView.setTypeface(VideoJoinerUtils.getMontserratBoldTypeface(getActivityContext()));
                    }
                });
    }

    /**
     * Validates the doctor extra, reads the optional language, wires the two buttons, picks the
     * poster, loads the profile bitmap and starts poster layout. The early returns stop before any
     * view setup, so no other method runs on a finished instance.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_pressure_gauge_frame);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        if (getIntent() != null && getIntent().hasExtra("doctorData"))
        {
            doctorData = (DoctorData) getIntent().getSerializableExtra("doctorData");
            AppLogger.log(logTag, "doctorData-" + new Gson().toJson(doctorData));
        }

        if (doctorData == null)
        {
            finish();
            return;
        }
        if (TextUtils.isEmpty(doctorData.name))
        {
            finish();
            return;
        }
        if (getIntent() != null && getIntent().hasExtra("video_language"))
        {
            videoLanguage = getIntent().getStringExtra("video_language");
        }

        ImageView back = findViewById(R.id.iv_back);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(buttonListener);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.title_page_preview));
        Button btnCreateVideo = findViewById(R.id.btn_create_video);
        btnCreateVideo.setOnClickListener(buttonListener);
        foregroundView = findViewById(R.id.img_main_fg);
        frameView = findViewById(R.id.img_frm);
        initialView = findViewById(R.id.view_initial);
        doctorNameView = findViewById(R.id.tv_doctor_name);
        // Case-insensitive choice of poster drawable; any unlisted or empty language falls back to
        // the English poster.
        if (videoLanguage.equalsIgnoreCase("Marathi"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_marathi);
        }
        else if (videoLanguage.equalsIgnoreCase("Assamese"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_assame);
        }
        else if (videoLanguage.equalsIgnoreCase("Telugu"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_telagu);
        }
        else if (videoLanguage.equalsIgnoreCase("Kannada"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_kannada);
        }
        else if (videoLanguage.equalsIgnoreCase("Malayalam"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_malayalam);
        }
        else if (videoLanguage.equalsIgnoreCase("Tamil"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_tamil);
        }
        else if (videoLanguage.equalsIgnoreCase("Odia"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_odia);
        }
        else if (videoLanguage.equalsIgnoreCase("Bengali"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_bengali);
        }
        else if (videoLanguage.equalsIgnoreCase("Punjabi"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_punjabi);
        }
        else if (videoLanguage.equalsIgnoreCase("Gujarati"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_gujarati);
        }
        else if (videoLanguage.equalsIgnoreCase("Hindi"))
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_hindi);
        }
        else
        {
            frameView.setImageResource(R.drawable.blood_pressure_poster_final_english);
        }

        try
        {
            // The application object must be Globals; a failed cast or lookup only leaves the
            // foreground image empty.
            Globals appData = (Globals) this.getActivityContext().getApplicationContext();
            Bitmap imageChosen = appData.getProfileBitmap();
            foregroundView.setImageBitmap(imageChosen);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        setupPoster();


    }

    /**
     * Downloads file_url straight into file and continues the chain only on HTTP 200 with the file
     * present. Offline or failure closes the download dialog and stops; failure also deletes the
     * partial file so a later prepareVideoFile does not treat it as cached.
     */
    public void downloadVideo(String file_url, File file)
    {
        AppLogger.log(logTag, "file_url:" + file_url);
        if (!VideoJoinerUtils.isNetworkAvailable(getActivityContext()))
        {
            VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.no_internet));
            setDownloadDialog(false);
            return;
        }
        if (httpClient != null)
        {
            httpClient.cancelRequests(getActivityContext(), true);
        }
        httpClient = new AsyncHttpClient(false, 80, 443);
        VideoJoinerUtils.configureHttpClient(getActivityContext(), httpClient);
        httpClient.get(file_url, new FileAsyncHttpResponseHandler(file)
        {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
            {
                // handle failure response here
                AppLogger.log(logTag, "FAILURE " + statusCode);
                throwable.printStackTrace();
                setDownloadDialog(false);
                file.delete();
                showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file)
            {
                AppLogger.log(logTag, "SUCCESS " + statusCode);
                if (statusCode == HttpStatus.SC_OK)
                {
                    if (file.exists())
                    {
                        setDownloadDialog(false);
                        setPreparingDialog(true);
                        buildInitialMedia();
                    }
                    else
                    {
                        setDownloadDialog(false);
                        showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                    }
                }
                else
                {
                    setDownloadDialog(false);
                    showAlert(getString(R.string.download_alert), getString(R.string.download_error_msg), getString(R.string.btn_ok), (dialog, which) -> dialog.dismiss(), getString(R.string.btn_cancel), (dialog, which) -> dialog.dismiss());
                }
            }
        });
    }

    /**
     * Lists only the root of the assets folder, so path must be a bare file name; anything in a
     * subfolder reports false, as does a listing error.
     */
    public boolean assetExists(String path)
    {
        try
        {
            String baseDir = "";
            String[] files = getResources().getAssets().list(baseDir);
            return Arrays.asList(files).contains(path);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves the source clip named from the download-prefix preference,
     * "Convert_Blood_Pressure_", the language and ".mp4". With an empty prefix and "Hindi" that
     * gives Convert_Blood_Pressure_Hindi.mp4 under the "DownloadS" private folder. It looks in
     * order for a cached file, then a bundled asset of that name, then a download from the video
     * base URL. A cached file is reused, so each name is fetched or copied once.
     */
    public void prepareVideoFile()
    {
        String finalVideoPath = VideoJoinerUtils.getAppStringPref(getActivityContext(), AppConstants.DOWNLOAD_PREFIX_KEY, "") + "Convert_Blood_Pressure_" + videoLanguage + ".mp4";
        String path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), "DownloadS");
        sourceVideo = new File(path, finalVideoPath);
        boolean mkdirs = false;
        if (!sourceVideo.getParentFile().exists())
        {
            mkdirs = sourceVideo.getParentFile().mkdirs();
            AppLogger.log(logTag, "mkdirs:" + mkdirs);
        }
        if (!sourceVideo.exists())
        {
            AppLogger.log(logTag, "midlleVideoFile exists:" + assetExists(finalVideoPath));
            if (assetExists(finalVideoPath))
            {
                // try-with-resources closes both streams before the dialogs change; on failure the
                // partial copy is deleted so it is not mistaken for a cached file later.
                try (InputStream in = getAssets().open(finalVideoPath);
                     OutputStream out = new FileOutputStream(sourceVideo))
                {
                    copyStream(in, out);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    sourceVideo.delete();
                    setDownloadDialog(false);
                    VideoJoinerUtils.showToast(getActivityContext(), getString(R.string.something_went_wrong));
                    return;
                }
                setDownloadDialog(false);
                setPreparingDialog(true);
                buildInitialMedia();
            }
            else
            {
                downloadVideo(ApiUrls.getVideoBaseUrl() + finalVideoPath, sourceVideo);
            }
        }
        else
        {
            setDownloadDialog(false);
            setPreparingDialog(true);
            buildInitialMedia();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; it closes neither stream, which stays with the
     * caller.
     */
    private void copyStream(InputStream input, OutputStream output)
            throws IOException
    {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    @SuppressLint("DefaultLocale")
    private void runInitialCommand(String[] args)
    {
        // These callbacks are set on the static Config, so they apply to every FFmpeg execution,
        // not just this one.
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        // executeAsync returns at once with an execution id that is only logged; the result
        // arrives later through onInitialCommandDone.
        long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) ->
                onInitialCommandDone(executionId1, returnCode)
        );
        AppLogger.log(logTag, "execFFmpegInitalVideo executionId-" + executionId);
    }

    /**
     * Same setup as runInitialCommand, but the completion goes to onMergeCommandDone.
     */
    @SuppressLint("DefaultLocale")
    private void runMergeCommand(String[] args)
    {
        Config.enableLogCallback(message -> AppLogger.log("mobile-ffmpeg", message.getText()));
        Config.enableStatisticsCallback(statistics -> AppLogger.log("mobile-ffmpeg", String.format("frame: %d, time: %d", statistics.getVideoFrameNumber(), statistics.getTime())));

        long executionId = FFmpeg.executeAsync(args, (executionId1, returnCode) ->
                onMergeCommandDone(executionId1, returnCode)
        );
        AppLogger.log(logTag, "execFFmpegMergeVideo executionId-" + executionId);
    }

    /**
     * Writes an FFmpeg concat-demuxer list to a new temp file, one "file '<path>'" line per path
     * in the given order, and returns its path. Any IOException returns "/" in place of a path.
     */
    private String writeListFile(String[] paths)
    {
        File listFile = null;
        try
        {
            listFile = File.createTempFile("ffmpeg-list", ".txt");
            Writer listFileWriter = null;
            try
            {
                listFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(listFile)));
                for (String path : paths)
                {
                    // Single quotes are closed, escaped and reopened, so a path a'b is written as
                    // 'a'\''b'.
                    listFileWriter.write("file '" + path.replace("'", "'\\''") + "'\n");
                    AppLogger.log(logTag, "Writing to list file: file '" + path + "'");
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
                return "/";
            }
            finally
            {
                // The writer is closed in finally so the list is flushed to disk before FFmpeg
                // reads it.
                if (listFileWriter != null)
                {
                    try
                    {
                        listFileWriter.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "/";
        }
        AppLogger.log(logTag, "Wrote list file to " + listFile.getAbsolutePath());

        return listFile.getAbsolutePath();
    }

    /**
     * Copies the bundled Start_Audio.mp3 into the per-doctor private folder, deleting any earlier
     * copy first so each run gets a fresh file. A copy failure is rethrown unchecked, and
     * buildInitialMedia does not catch it.
     */
    private File extractStartAudio()
    {
        File startAudioFile = null;
        String startAudio = "Start_Audio.mp3";
        String path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        startAudioFile = new File(path, startAudio);
        boolean mkdirs = false;
        if (!startAudioFile.getParentFile().exists())
        {
            mkdirs = startAudioFile.getParentFile().mkdirs();
        }
        if (startAudioFile.exists())
        {
            mkdirs = startAudioFile.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);
        if (!startAudioFile.exists())
        {
            AssetManager assetManager = getAssets();
            try (InputStream in = assetManager.open(startAudio);
                 OutputStream out = new FileOutputStream(startAudioFile))
            {
                copyStream(in, out);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
        return startAudioFile;

    }

    /**
     * Deletes any previous InitialImage.png and InitialVideo.mp4 in the per-doctor folder, then
     * snapshots initialView into a bitmap. The snapshot is fitted to 870×1080 and saved as the
     * PNG, and FFmpeg turns image plus start audio into the initial clip that startMerge later
     * concatenates.
     */
    private void buildInitialMedia()
    {
        String path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialImage = new File(path, "InitialImage" + ".png");
        boolean mkdirs = false;
        if (!initialImage.getParentFile().exists())
        {
            mkdirs = initialImage.getParentFile().mkdirs();
        }
        if (initialImage.exists())
        {
            mkdirs = initialImage.delete();
        }
        path = VideoJoinerUtils.getPrivateFilePath(getActivityContext(), doctorData.name + doctorData.doctor_id);
        initialVideo = new File(path, "InitialVideo" + ".mp4");
        if (!initialVideo.getParentFile().exists())
        {
            mkdirs = initialVideo.getParentFile().mkdirs();
        }
        if (initialVideo.exists())
        {
            mkdirs = initialVideo.delete();
        }
        AppLogger.log(logTag, "mkdirs:" + mkdirs);
        int height;
        int width;
        if (initialView != null)
        {
            // A view that has not been measured yet is measured and laid out at the origin before
            // drawing; an already measured view is redrawn at its current bounds.
            if (initialView.getMeasuredHeight() <= 0)
            {
                initialView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                height = initialView.getMeasuredHeight();
                width = initialView.getMeasuredWidth();
                initialBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(0, 0, width, height);
                initialView.draw(c);
            }
            else
            {
                height = initialView.getMeasuredHeight();
                width = initialView.getMeasuredWidth();
                initialBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(initialBitmap);
                initialView.layout(initialView.getLeft(), initialView.getTop(), initialView.getRight(), initialView.getBottom());
                initialView.draw(c);
            }
        }

        Bitmap usedBitmap;
        // 870×1080 matches the "-s" size given to FFmpeg below, so the image is not stretched a
        // second time.
        usedBitmap = fitBitmap(initialBitmap, 870, 1080);
        saveBitmapPng(usedBitmap, initialImage);

        // fitBitmap draws into a new bitmap, so the source snapshot can be recycled once the PNG
        // is written.
        if (initialBitmap != null)
        {
            initialBitmap.recycle();
            initialBitmap = null;
        }


        FfmpegArgs argSource = new FfmpegArgs();
        // Options 1 and 2 appear before the image input and again after the audio input. In
        // FFmpeg's argument order they act once as image-input options and once among the output
        // options. extractStartAudio runs while this array is built, so the audio file is fresh
        // for each run.
        ffmpegArgs = new String[]{
                "-y",
                argSource.getInitialOption1(),
                argSource.getInitialOption2(),
                "-i",
                initialImage.getAbsolutePath(),
                "-i",
                extractStartAudio().getAbsolutePath(),
                argSource.getInitialOption1(),
                argSource.getInitialOption2(),
                argSource.getInitialOption3(),
                argSource.getInitialOption4(),
                argSource.getInitialOption5(),
                argSource.getInitialOption6(),
                argSource.getInitialOption7(),
                argSource.getInitialOption8(),
                argSource.getInitialOption9(),
                argSource.getInitialOption10(),
                argSource.getInitialOption11(),
                argSource.getInitialOption12(),
                argSource.getInitialOption13(),
                argSource.getInitialOption14(),
                argSource.getInitialOption15(),
                argSource.getInitialOption16(),
                argSource.getInitialOption17(),
                argSource.getInitialOption18(),
                "-s",
                "870x1080",
                initialVideo.getAbsolutePath()
        };
        runInitialCommand(ffmpegArgs);
    }

    /**
     * Clears the stored login and the "isLogin" flag, then restarts at LoginActivity with a
     * cleared task so back navigation cannot return here.
     */
    private void logout()
    {
        VideoJoinerUtils.saveLoginData(getActivityContext(), null);
        VideoJoinerUtils.saveBooleanPref(getActivityContext(), "isLogin", false);
        Intent i = new Intent(getActivityContext(), LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * Returns the activity itself, so anonymous handlers and lambdas can pass it as a Context
     * without a qualified this.
     */
    public AppCompatActivity getActivityContext()
    {
        return BloodPressureFrameActivity.this;
    }

    /**
     * Encodes the bitmap to PNG in memory, then writes the bytes to file; the quality argument has
     * no effect for lossless PNG. On any exception the bitmap is recycled and the error is only
     * printed.
     */
    public void saveBitmapPng(Bitmap bm, File file)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
            if (!file.exists())
            {
                boolean delete = file.delete();
                AppLogger.log(logTag, "delete::" + delete);
            }
            boolean secondFileNewFile = file.createNewFile();
            AppLogger.log(logTag, "secondFileNewFile::" + secondFileNewFile);
            FileOutputStream fo = new FileOutputStream(file);
            fo.write(baos.toByteArray());
            fo.flush();
            fo.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (bm != null)
            {
                bm.recycle();
            }
        }
    }
}
