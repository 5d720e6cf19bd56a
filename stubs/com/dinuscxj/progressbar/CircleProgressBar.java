// Stand-in for the circle progress bar view, which no registry here serves: a small working view
// that draws its progress as an arc with the percentage in the middle.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleProgressBar(Context context, AttributeSet attrs) {
        // no default style: a determinate bar from 0 to 100
        super(context, attrs, 0);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12);
        arcPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(36);
        textPaint.setColor(Color.DKGRAY);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth();
        canvas.drawArc(inset, inset, getWidth() - inset, getHeight() - inset, -90,
                360f * getProgress() / getMax(), false, arcPaint);
        canvas.drawText(100 * getProgress() / getMax() + "%", getWidth() / 2f, getHeight() / 2f + 12, textPaint);
    }
}
