/*
 * Static helpers for an Android app that read and write shared preferences, show dialogs and
 * toasts, check the network, set up HTTP clients, delete app files and format durations. Three
 * preference stores are in use: a fixed-name file for the plain Boolean and String helpers, a file
 * named after the package for the App-prefixed helpers, and the default preferences, which hold
 * the login record as JSON under "loginData". getUserId and getAuthToken parse that record on each
 * call, and configureHttpClient sends the token as a header. The only mutable state is one static
 * progress dialog, which showProgressDialog replaces and dismissProgressDialog or
 * dismissAndShowToast closes.
 */
package com.zenrario.videojoiner.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.api.config.ApiUrls;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pnikosis.materialishprogress.ProgressWheel;

import com.zenrario.tazloc.R;
import com.zenrario.videojoiner.Globals;
import com.zenrario.videojoiner.listeners.CancelListener;
import com.zenrario.videojoiner.listeners.OkListener;
import com.zenrario.videojoiner.model.LoginData;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;

/**
 * Every member is static, and the progress dialog reference is the only state kept between calls.
 */
public class VideoJoinerUtils {
    private static final String TAG = "Utils";
    // Marker for an unknown duration; formatted as zero
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * The progress dialog currently tracked; showProgressDialog sets it, and dismissProgressDialog
     * clears it only after dismissing a dialog that was showing.
     */
    private static Dialog progressDialog;

    /**
     * Gives an empty string when no login record is stored, it has no user details, or the uid is
     * null; each check reads and parses the stored JSON again.
     */
    public static String getUserId(Context context) {
        return getLoginData(context) == null || getLoginData(context).userDetails == null || getLoginData(context).userDetails.uid == null ? "" : getLoginData(context).userDetails.uid;
    }

    /**
     * Loads a font from the app assets; any failure, such as a missing file, is printed and gives
     * null, so callers must handle a null typeface.
     */
    public static Typeface getMtcorsvaTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/MTCORSVA.TTF");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getRalewayBlackTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/RALEWAY-BLACK.TTF");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getRalewayRegularTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/RALEWAY-REGULAR.TTF");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only the focused view's window token can close the soft keyboard, so with no focused view
     * the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void dismissProgressDialog() {
        try {
            // A dialog that exists but is not showing keeps its reference; exceptions from dismiss
            // are printed and swallowed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each view becomes GONE, so it takes no layout space; a null element in the array throws.
     */
    public static void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the active network uses Wi-Fi or cellular transport; no manager, no active
     * network, another transport or any exception gives false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
            if (cm != null) {

                // getActiveNetwork exists only from API 23, so older versions check the legacy
                // NetworkInfo type instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    final NetworkInfo ni = cm.getActiveNetworkInfo();

                    if (ni != null) {
                        return ni.isConnected() && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_MOBILE);
                    }
                } else {
                    // From API 23 the transports of the active network decide, which says nothing
                    // about whether the internet is actually reachable.
                    final Network n = cm.getActiveNetwork();

                    if (n != null) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(n);


                        return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    }
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The application object must be a Globals; if the cast or the callback fails, the error is
     * only printed.
     */
    public static void notifyFileRemoved(Context context, File file) {
        try {
            ((Globals) context.getApplicationContext()).onFileRemoved(file);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to the fixed-name file that getBooleanPref and getStringPref read; apply() updates
     * memory at once and disk later, and a null context makes this a no-op.
     */
    public static void saveBooleanPref(Context context, String key, boolean value) {
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences("Tazloc Trio PE Pref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveStringPref(Context context, String key, String value) {
        if (context == null)
            return;
        SharedPreferences.Editor editor = context.getSharedPreferences("Tazloc Trio PE Pref", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * The whole record is stored as one JSON string, replacing any earlier record under the same
     * key.
     */
    public static void saveLoginData(Context context, LoginData loginData) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("loginData", new Gson().toJson(loginData));
        editor.apply();
    }


    /**
     * Writes to the package-named file read by getAppBooleanPref, so a key set here is not seen by
     * getBooleanPref; a null value fails on unboxing and, like other errors, is printed.
     */
    public static void saveAppBooleanPref(Context context, String key, Boolean value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void saveAppStringPref(Context context, String key, String value) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a full-screen, transparent alert with a title, a message and two buttons; each button
     * runs its listener when one is given, then closes the dialog. The context must be an Activity
     * because of the cast before show.
     */
    public static void showTwoButtonAlert(Context context, String title, String msg, String okBtnText, String cancelButText,
                                          final OkListener okListener, final CancelListener cancelListener) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color
                .TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setContentView(R.layout.alert_dialog_with_two_btn);
        TextView tvTitle = dialog.findViewById(R.id.tv_title);
        TextView tvNo = dialog.findViewById(R.id.tv_cancel);
        TextView tvMsg = dialog.findViewById(R.id.tv_msg);
        TextView tvOk = dialog.findViewById(R.id.tv_ok);

        // A null or empty title hides the title view, so no blank line sits above the message.
        if (TextUtils.isEmpty(title))
            tvTitle.setVisibility(View.GONE);
        else
            tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        tvMsg.setText(msg);
        // Back and outside taps are ignored, so the two buttons are the only way to close it.
        dialog.setCancelable(false);

        tvNo.setText(cancelButText);
        tvOk.setText(okBtnText);

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before dismiss, so it still sees the dialog open.
                if (cancelListener != null)
                    cancelListener.onCancel();
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (okListener != null)
                    okListener.onOk();
                dialog.dismiss();

            }
        });
        // Showing a dialog for a finishing activity can fail with a bad window token, so in that
        // case the dialog is built but never shown.
        if (!((Activity) context).isFinishing())
            dialog.show();
    }

    public static void showProgressDialog(Context context, boolean isVideoCompress) {
        // Closing the old dialog first keeps a single tracked progress dialog; one that was built
        // but not showing is just dropped.
        dismissProgressDialog();
        progressDialog = new Dialog(context);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Not cancelable, so the user cannot close it; callers must end it through
        // dismissProgressDialog or dismissAndShowToast.
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.layout_progress_dialog);
        TextView tvPrepare = progressDialog.findViewById(R.id.tv_video_prepare);
        // The preparation label is shown only during video compression.
        if (isVideoCompress) {
            VideoJoinerUtils.showViews(tvPrepare);
        } else {
            VideoJoinerUtils.hideViews(tvPrepare);
        }
        ProgressWheel progressWheel = progressDialog.findViewById(R.id.progress_wheel);
        progressWheel.spin();
        // Context.getColor exists from API 23; on older versions the wheel keeps the color from
        // its layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            progressWheel.setBarColor(context.getColor(R.color.colorAccent));
        }
        if (!((Activity) context).isFinishing())
            progressDialog.show();
    }

    /**
     * Shows a toast only when the context is an Activity that is not finishing; any other context
     * shows nothing. It hides the keyboard first and posts through runOnUiThread, so callers on
     * background threads are supported.
     */
    public static void showToast(final Context context, final String msg) {
        try {
            Activity activity = null;
            if (context instanceof Activity) {
                activity = (Activity) context;
                hideKeyboard(activity);
            }

            if (activity != null && !activity.isFinishing())
                activity.runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets a five-minute timeout (5 * 60 * 1000 = 300000 ms), follows redirects, adds Auth-Token
     * only when a stored token is non-empty, and always adds Request-Token; logging follows
     * AppLogger.isDebug.
     */
    public static void configureHttpClient(Activity activity, AsyncHttpClient client) {
        try {
            client.setTimeout(5 * 60 * 1000);
            client.setEnableRedirects(true);
            if (VideoJoinerUtils.getAuthToken(activity).length() > 0) {
                client.addHeader("Auth-Token", VideoJoinerUtils.getAuthToken(activity));
            }
            client.addHeader("Request-Token", ApiUrls.getRequestToken());

            if (AppLogger.isDebug)
                client.setLoggingEnabled(true);
            else
                client.setLoggingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the hidden app folder in app-specific external storage, deleting files directly and
     * subfolders through deleteRecursively, while keeping the folder itself; a null directory, as
     * when storage is unavailable, returns early.
     */
    public static void clearAppFolder(Context context) {
        try {
            File initialFolder = context.getExternalFilesDir("/.Tazloc Trio PE");
            if (initialFolder == null) {
                return;
            }
            AppLogger.log(TAG, "initialFolder:" + initialFolder.getAbsolutePath());


            // The result of mkdirs is only logged, not checked.
            if (!initialFolder.getParentFile().exists()) {
                AppLogger.log(TAG, "initialFolder.getParentFile().mkdirs():" + initialFolder.getParentFile().mkdirs());
            }

            if (initialFolder.exists() && initialFolder.isDirectory()) {
                String[] children = initialFolder.list();
                if (children != null) {
                    for (String child : children) {

                        File c = new File(initialFolder, child);
                        AppLogger.log(TAG, "initialFolder.childFile:" + c.getAbsolutePath());
                        if (!c.isDirectory()) {
                            AppLogger.log(TAG, "childFile.delete():" + c.delete());
                        } else {
                            deleteRecursively(c);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes children depth-first and then the item itself, because a directory must be empty
     * before its own delete can succeed. It stops at the first child that cannot be deleted and
     * returns false, leaving the remaining entries in place.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {

        if (fileOrDirectory.isDirectory()) {
            String[] childrenFileList = fileOrDirectory.list();
            if (childrenFileList != null) {
                for (String child : childrenFileList) {
                    AppLogger.log(TAG, "child: " + child);
                    boolean deleted = deleteRecursively(new File(fileOrDirectory, child));
                    AppLogger.log(TAG, "delete: " + deleted);
                    if (!deleted) {
                        return false;
                    }
                }
            }
        }

        return fileOrDirectory.delete();
    }

    /**
     * Deletes the file when present, then notifies the application either way, so the removal is
     * reported even if the file was already gone or its delete failed.
     */
    public static void removeFromDownloads(Context context, File file) {
        try {
            if (file.exists()) {
                AppLogger.log("removeFromDownload", "exists");
                if (file.delete()) {
                    AppLogger.log("removeFromDownload", " deleted from download folder");

                }

            } else {
                AppLogger.log("removeFromDownload", " file not exist to delete from download folder");
            }

            notifyFileRemoved(context, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty message only closes the dialog.
     */
    public static void dismissAndShowToast(Context context, String msg) {
        VideoJoinerUtils.dismissProgressDialog();
        if (!TextUtils.isEmpty(msg)) {
            VideoJoinerUtils.showToast(context, msg);
        }
    }

    /**
     * Uses the URL stored under account_privacy_policy in the package-named file and falls back to
     * a built-in address when none is stored or it is empty.
     */
    public static String getPrivacyPolicyUrl(Context context) {
        String url = VideoJoinerUtils.getAppStringPref(context, "account_privacy_policy", "");
        if (url == null || url.length() == 0) {
            return "https://www.app-vendor.example/privacy.html";
        } else {
            return url;
        }
    }

    /**
     * Same checks as getUserId; the empty result is what makes configureHttpClient leave out the
     * Auth-Token header.
     */
    public static String getAuthToken(Context context) {
        return VideoJoinerUtils.getLoginData(context) == null || getLoginData(context).userDetails == null || getLoginData(context).userDetails.auth_token == null ? "" : getLoginData(context).userDetails.auth_token;
    }

    /**
     * A null context or a missing key gives false.
     */
    public static Boolean getBooleanPref(Context context, String key) {
        if (context == null)
            return false;
        return context.getSharedPreferences("Tazloc Trio PE Pref", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static Typeface getRalewayBoldTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/Raleway-Bold.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getMontserratBoldTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-Bold.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null context or a missing key gives an empty string.
     */
    public static String getStringPref(Context context, String key) {
        if (context == null)
            return "";
        return context.getSharedPreferences("Tazloc Trio PE Pref", Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * From API 29 (Q) the folder is under the app-specific external directory; earlier it sits at
     * the root of shared external storage. Only a path string is built; nothing is created.
     */
    public static String getStoragePath(Context context, String filesDirName){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            return context.getExternalFilesDir("/Tazloc Trio PE") +
                    File.separator + filesDirName;
        }
        return Environment.getExternalStorageDirectory() + "/Tazloc Trio PE" +
                File.separator + filesDirName;
    }

    /**
     * The hidden folder used here is the same one clearAppFolder empties, so anything placed in it
     * can be wiped.
     */
    public static String getPrivateFilePath(Context context, String fileDirName){
        return context.getExternalFilesDir("/.Tazloc Trio PE") +
                File.separator + fileDirName;
    }

    public static Typeface getMontserratExtraBoldTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/Montserrat-ExtraBold.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getGothamUltraTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/gotham-ultra.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getGothamBoldTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/Gotham Bold.otf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Parses a server response; a body that is not the expected JSON (an error page) gives null. */
    public static <T> T parseJson(String json, Type type) {
        // T is unchecked, so a type that does not match T only fails where the caller uses the
        // value; Gson gives null for null or empty input.
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Gson gives null for a null string, so an absent record yields null; a malformed stored value
     * throws, because nothing here catches it.
     */
    public static LoginData getLoginData(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String loginData = sp.getString("loginData", null);
        return new Gson().fromJson(loginData, LoginData.class);
    }

    /**
     * Creates an empty file named ImagePicked_yyyyMMdd_HHmmss.jpg in the hidden Pictures folder,
     * creating the parent folder if needed. Two calls in the same second give the same name, and
     * createNewFile then returns false but the existing file is still returned. An IOException is
     * logged, and the File is returned even when nothing was created.
     */
    public static File createImageFile(Context context) {
        String image_path;
        File file;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = VideoJoinerUtils.getPrivateFilePath(context, "Pictures") + File.separator +  "ImagePicked_" + timeStamp + ".jpg";
        AppLogger.log(TAG, "getOutputImageFileUri imageFileName:" + imageFileName);
        file = new File(imageFileName);
        if (!file.getParentFile().exists()) {
            AppLogger.log(TAG, "getOutputImageFileUri success::" + file.getParentFile().mkdirs() + ">>" + file.getAbsolutePath() + "<< is success");
        } else {
            AppLogger.log(TAG, "getOutputImageFileUri exits::>>" + file.getAbsolutePath() + "<< is exits");
        }
        try {
            AppLogger.log(TAG, "getOutputImageFileUri create:" + file.createNewFile());
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.log(TAG, "getOutputImageFileUri IOException:" + e.getMessage());
        }
        image_path = file.getAbsolutePath();
        AppLogger.log(TAG, "getOutputImageFileUri image_path:" + image_path);
        return file;
    }

    public static Typeface getAltairTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/Altair-Regular-trial.ttf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Typeface getUniNeueHeavyTypeface(Context context) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/UniNeueHeavy.otf");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads the package-named file written by saveAppStringPref; unlike getStringPref it has no
     * null-context check.
     */
    public static String getAppStringPref(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * Returns the primitive, so the Boolean default must not be null.
     */
    public static boolean getAppBooleanPref(Context context, String key, Boolean defaultValue) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * Formats a millisecond duration as m:ss-style text, with hours only when non-zero; TIME_UNSET
     * counts as zero.
     */
    public static String formatDuration(StringBuilder stringBuilder, Formatter formatter, long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        // Adding 500 rounds to the nearest second: 59500 ms gives 60 s, shown as 01:00, while
        // 59499 ms gives 59 s, shown as 00:59.
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // Clearing the builder matters when the formatter writes into it, so the result holds only
        // this duration and not earlier output.
        stringBuilder.setLength(0);
        // For 3725400 ms, totalSeconds is 3725, which gives 1 hour, 2 minutes and 5 seconds and
        // the text 1:02:05; a total under one hour gives the mm:ss form, such as 02:05.
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }
}
