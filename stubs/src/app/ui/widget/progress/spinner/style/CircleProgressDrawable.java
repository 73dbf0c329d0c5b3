// Stand-in for an Android-SpinKit style sprite (SpinKit is not served by Maven Central): twelve dots on a circle
// whose brightness runs round, for ProgressBar.setIndeterminateDrawable.
package app.ui.widget.progress.spinner.style;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

public class CircleProgressDrawable extends SpinnerDrawable {
    private static final int DOTS = 12;
    private static final long PERIOD_MS = 1200;

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        float dot = radius / 7f;
        float phase = (SystemClock.uptimeMillis() % PERIOD_MS) / (float) PERIOD_MS; // 0..1
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            float behind = ((phase * DOTS - i) % DOTS + DOTS) % DOTS; // dots behind the leading one
            float light = Math.max(0f, 1f - behind / (DOTS / 2f));
            paint.setAlpha((int) (alpha * (0.2f + 0.8f * light)));
            canvas.drawCircle(b.exactCenterX() + (float) Math.sin(angle) * (radius - dot),
                    b.exactCenterY() - (float) Math.cos(angle) * (radius - dot), dot * (0.5f + 0.5f * light), paint);
        }
    }
}
