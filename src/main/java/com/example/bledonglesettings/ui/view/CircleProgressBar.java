/*
 * Custom view that draws a light grey ring and over it a blue arc whose sweep is the progress
 * share of a full turn, with an optional centred label from a ProgressFormatter. start() posts a
 * runnable that moves the arc's start angle by 6 degrees every 30 ms and reposts itself while
 * isRunning holds; stop() clears the flag and removes the pending post. setProgress and
 * setProgressFormatter only store the value and invalidate, so all drawing happens in onDraw.
 */
package com.example.bledonglesettings.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条: 灰色圆环上画进度弧(0..100), start()后弧一直转动, 直到stop()
 */
public class CircleProgressBar extends View {
    private static final int MAX = 100;
    private static final int FRAME_DELAY = 30;
    private static final int FRAME_DEGREE = 6;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private int progress = 0;
    private float startDegree = -90;
    private boolean isRunning = false;
    /**
     * Default label is the integer percentage, e.g. progress 37 of max 100 gives "37%"; the
     * division truncates.
     */
    private ProgressFormatter progressFormatter = new ProgressFormatter() {
        @Override
        public CharSequence format(int progress, int max) {
            return progress * 100 / max + "%";
        }
    };

    private final Runnable turnArc = new Runnable() {
        @Override
        public void run() {
            if (isRunning) {
                // From -90 the angle reaches 0 after 15 frames; after that the modulo wraps 354 +
                // 6 back to 0, so it stays within 0..354.
                startDegree = (startDegree + FRAME_DEGREE) % 360;
                invalidate();
                // Reposting only while the flag holds makes the loop end by itself once stop()
                // clears it.
                postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4 dp in pixels; ring and arc share the width so the arc lies exactly over the ring.
        float strokeWidth = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, e.g. 150 draws a full circle and -5 draws no arc.
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    /**
     * @param progressFormatter null draws no text in the centre
     */
    public void setProgressFormatter(ProgressFormatter progressFormatter) {
        this.progressFormatter = progressFormatter;
        invalidate();
    }

    public void start() {
        // The guard keeps a second start() from posting another runnable, which would double the
        // turning speed.
        if (!isRunning) {
            isRunning = true;
            post(turnArc);
        }
    }

    public void stop() {
        isRunning = false;
        // Clearing the flag alone would let one already queued frame run; removing the callback
        // drops it.
        removeCallbacks(turnArc);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Strokes are centred on the path, so insetting by half the stroke keeps the whole ring
        // inside the padded area.
        float inset = ringPaint.getStrokeWidth() / 2;
        arcBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(arcBounds, ringPaint);
        canvas.drawArc(arcBounds, startDegree, 360f * progress / MAX, false, arcPaint);
        if (progressFormatter != null) {
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // below the centre by half the glyph height, centring the text vertically.
            float baseline = arcBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(progressFormatter.format(progress, MAX).toString(), arcBounds.centerX(), baseline, textPaint);
        }
    }

    public interface ProgressFormatter {
        CharSequence format(int progress, int max);
    }
}
