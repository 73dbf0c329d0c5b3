// Stand-in for uCrop's UCrop (com.yalantis:ucrop needs the old support library, so it is not usable here):
// builds the crop request; UCropActivity (also a stand-in) crops without UI and returns the result.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {
    public static final int REQUEST_CROP = 69;
    public static final int RESULT_ERROR = 96;

    /**
     * Extra keys in this stub begin with "ucrop.", unlike uCrop, whose keys begin with
     * "com.yalantis.ucrop.", so only code that reads results through getOutput and getError gets
     * the same answers as with the library.
     */
    static final String EXTRA_INPUT_URI = "ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "ucrop.OutputUri";
    static final String EXTRA_ERROR = "ucrop.Error";
    static final String EXTRA_COMPRESSION_QUALITY = "ucrop.CompressionQuality";
    static final String EXTRA_ASPECT_RATIO_X = "ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "ucrop.AspectRatioY";
    static final String EXTRA_MAX_SIZE_X = "ucrop.MaxSizeX";
    static final String EXTRA_MAX_SIZE_Y = "ucrop.MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    /** Starts UCropActivity; the activity gets onActivityResult(REQUEST_CROP, RESULT_OK or RESULT_ERROR, data). */
    public void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, UCropActivity.class).putExtras(extras), REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Throwable getError(Intent result) {
        return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
    }

    public static class Options {
        final Bundle bundle = new Bundle();

        public void setCompressionQuality(int quality) {
            bundle.putInt(EXTRA_COMPRESSION_QUALITY, quality);
        }

        // Colours of the crop screen: kept, though this stand-in shows no screen.
        public void setToolbarColor(int color) {
            bundle.putInt("ucrop.ToolbarColor", color);
        }

        public void setStatusBarColor(int color) {
            bundle.putInt("ucrop.StatusBarColor", color);
        }

        public void setActiveControlsWidgetColor(int color) {
            bundle.putInt("ucrop.ActiveControlsWidgetColor", color);
        }

        public void setToolbarWidgetColor(int color) {
            bundle.putInt("ucrop.ToolbarWidgetColor", color);
        }

        public void setRootViewBackgroundColor(int color) {
            bundle.putInt("ucrop.RootViewBackgroundColor", color);
        }

        public void withAspectRatio(float x, float y) {
            bundle.putFloat(EXTRA_ASPECT_RATIO_X, x);
            bundle.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        }

        public void withMaxResultSize(int width, int height) {
            bundle.putInt(EXTRA_MAX_SIZE_X, width);
            bundle.putInt(EXTRA_MAX_SIZE_Y, height);
        }
    }
}
