/*
 * Application subclass that holds state for the whole app across screens: a profile bitmap and two
 * activity references, kept in plain fields set through the setters. It also asks the media
 * scanner to recheck the path of a file that has been removed.
 */
package com.zenrario.videojoiner;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import com.zenrario.videojoiner.utils.AppLogger;

import java.io.File;

public class Globals extends Application {
    private static final String TAG = "Globals";
    private Bitmap profileBitmap;
    private Activity callback;
    private Activity currentActivity;

    public void setProfileBitmap(Bitmap profileBitmap) {
        this.profileBitmap = profileBitmap;
    }

    public Bitmap getProfileBitmap() {
        return profileBitmap;
    }

    public void setCallback(Activity callback) {
        this.callback = callback;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    // A merged video was deleted: let the media store forget it.
    public void onFileRemoved(File file) {
        AppLogger.log(TAG, "File removed:" + file.getAbsolutePath());
        // Passing null MIME types lets the scanner infer the type from the file. The null callback
        // means no completion is reported.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
    }
}
