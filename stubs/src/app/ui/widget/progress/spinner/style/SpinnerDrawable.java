// Stand-in for Android-SpinKit's sprite base (SpinKit is not served by Maven Central): a white, self-animating
// Drawable for ProgressBar.setIndeterminateDrawable; subclasses draw one frame from the time.
package app.ui.widget.progress.spinner.style;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public abstract class SpinnerDrawable extends Drawable implements Animatable, Runnable {
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int alpha = 255;
    private boolean running;

    protected SpinnerDrawable() {
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void start() {
        if (running) return;
        running = true;
        run();
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        invalidateSelf();
        if (running) scheduleSelf(this, SystemClock.uptimeMillis() + 16);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
