// Stand-in for an Android-SpinKit style sprite (SpinKit is not served by Maven Central): a turning arc that
// grows and shrinks, for ProgressBar.setIndeterminateDrawable.
package app.ui.widget.progress.spinner.style;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

public class DownloadProgressDrawable extends SpinnerDrawable {
    private static final long PERIOD_MS = 1400;
    private final RectF oval = new RectF();

    public DownloadProgressDrawable() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float size = Math.min(b.width(), b.height());
        float stroke = size / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(b.exactCenterX() - size / 2f + stroke, b.exactCenterY() - size / 2f + stroke,
                b.exactCenterX() + size / 2f - stroke, b.exactCenterY() + size / 2f - stroke);
        float phase = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS; // 0..1
        float sweep = 30f + 240f * (float) Math.abs(Math.sin(Math.PI * phase));
        canvas.drawArc(oval, 360f * phase * 2 - 90f, sweep, false, paint);
    }
}
