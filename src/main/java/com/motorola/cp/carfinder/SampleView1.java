/*
 * Draws a compass needle: an upward-pointing triangle with a short crossbar, centred in the view
 * or near a screen corner. Both constructors build the needle's geometry once, around the origin.
 * onDraw moves the origin to the compass centre and turns the canvas by degree_in_memory. Colours,
 * angle, window size and the full-screen flag are public or package fields, and onDraw reads them
 * on each draw.
 */
package com.motorola.cp.carfinder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SampleView1 extends View {
    private boolean mAnimate;
    public int compass_color;
    public int compass_color_1;
    public int compass_color_2;
    private long mNextTime = 0;
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private Paint mPaint2 = new Paint();
    private Path mPath2 = new Path();
    private Paint mPaint3 = new Paint();
    private Path mPath3 = new Path();
    private Paint mPaint4 = new Paint();
    private Path mPath4 = new Path();
    private Paint mPaint5 = new Paint();
    public float[] mValues = null;
    public float degree_in_memory = 0.0f;
    /**
     * The field is still 0 when a constructor body runs, so the paths are always built; a nonzero
     * value later only stops onDraw from drawing them.
     */
    public int to_draw = 0;
    boolean isFullScreen = false;
    /**
     * window_w and window_h are read only when not in full screen, where their halves give the
     * centre.
     */
    public int window_w;
    public int window_h;

    public SampleView1(Context context) {
        super(context);
        if (this.to_draw == 0) {
            // The triangle's base spans 60 units at y=-30 and its tip sits 165 units above the
            // origin, which onDraw places at the compass centre.
            this.mPath2.moveTo(-30.0f, -30.0f);
            this.mPath2.lineTo(0.0f, -165.0f);
            this.mPath2.lineTo(30.0f, -30.0f);
            this.mPath2.close();
            this.mPath3.moveTo(-30.0f, -30.0f);
            this.mPath3.lineTo(0.0f, -165.0f);
            this.mPath3.lineTo(30.0f, -30.0f);
            this.mPath3.close();
            // An open 54-unit horizontal segment at y=-27, stroked 4 wide in onDraw.
            this.mPath4.moveTo(-27.0f, -27.0f);
            this.mPath4.lineTo(27.0f, -27.0f);
        }
    }

    public SampleView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (this.to_draw == 0) {
            this.mPath2.moveTo(-30.0f, -30.0f);
            this.mPath2.lineTo(0.0f, -165.0f);
            this.mPath2.lineTo(30.0f, -30.0f);
            this.mPath2.close();
            this.mPath3.moveTo(-30.0f, -30.0f);
            this.mPath3.lineTo(0.0f, -165.0f);
            this.mPath3.lineTo(30.0f, -30.0f);
            this.mPath3.close();
            this.mPath4.moveTo(-27.0f, -27.0f);
            this.mPath4.lineTo(27.0f, -27.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paints are set up on every draw, so a new colour field shows on the next draw.
        Paint p2 = this.mPaint2;
        Paint p3 = this.mPaint3;
        Paint p4 = this.mPaint4;
        p2.setAntiAlias(true);
        p2.setColor(this.compass_color);
        p2.setStyle(Paint.Style.FILL);
        p3.setAntiAlias(true);
        p3.setColor(this.compass_color_1);
        p3.setStyle(Paint.Style.STROKE);
        p4.setAntiAlias(true);
        p4.setStyle(Paint.Style.STROKE);
        p4.setStrokeWidth(4.0f);
        p4.setColor(this.compass_color_2);
        int xx = canvas.getWidth();
        int yy = canvas.getHeight();
        int x0 = 0;
        int y0 = 0;
        // Compass centre: bottom-right corner in full screen, view centre otherwise
        if (this.isFullScreen) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, a 1280x720 landscape canvas gives centre (1160, 576); a 720x1280
                // portrait one gives (612, 1128).
                x0 = (xx * 29) / 32;
                y0 = (yy * 16) / 20;
            } else {
                x0 = (xx * 17) / 20;
                y0 = ((yy * 9) / 10) - 24;
            }
        } else {
            x0 = this.window_w / 2;
            y0 = this.window_h / 2;
        }
        // Translating first makes the rotation pivot on the compass centre.
        canvas.translate(x0, y0);
        if (this.to_draw == 0) {
            if (this.mValues != null) {
                // With a heading of 90 the tip points left. Until mValues is set, the needle stays
                // pointing up.
                canvas.rotate(-this.degree_in_memory);
            }
            // The fill goes last, so it covers the inner half of the outline stroke.
            canvas.drawPath(this.mPath4, p4);
            canvas.drawPath(this.mPath3, p3);
            canvas.drawPath(this.mPath2, p2);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        this.mAnimate = true;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.mAnimate = false;
        super.onDetachedFromWindow();
    }
}
