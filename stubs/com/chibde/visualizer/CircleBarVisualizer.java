// Stand-in for the circle bar visualizer view, which no registry here serves: a small working view
// that draws the waveform of an audio session as bars round a circle.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class CircleBarVisualizer extends View {
    private static final int BARS = 60;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private byte[] waveform;

    public CircleBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setPlayer(int audioSessionId) {
        Visualizer visualizer = new Visualizer(audioSessionId);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                waveform = bytes;
                postInvalidate();
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            }
        }, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) / 2;
        for (int i = 0; i < BARS; i++) {
            // 8-bit unsigned samples: 128 is silence
            float amplitude = waveform == null ? 0 : Math.abs((waveform[i * waveform.length / BARS] & 0xff) - 128) / 128f;
            float length = radius / 10 + amplitude * radius;
            double angle = 2 * Math.PI * i / BARS;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            canvas.drawLine(cx + cos * radius, cy + sin * radius, cx + cos * (radius + length), cy + sin * (radius + length), paint);
        }
    }
}
