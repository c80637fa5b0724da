/*
 * Draws a vertical red line over the waveform at the playback position while is_playing is set.
 * MainActivity sets the total sample count before playback, updates mPlayValue from PlayTask
 * progress, and clears is_playing when playback ends.
 */
package com.zenrilin.speechexperiment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class PlayLineView extends View {
    Paint mLinePaint;

    int mPlayValue = 0;
    int mSoundSampleCount = 0;
    boolean is_playing = false;

    public PlayLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor creates mLinePaint, which onDraw uses; it is the one called when the
     * view is inflated from a layout.
     */
    public PlayLineView(Context c, AttributeSet as) {
        super(c, as);
        mLinePaint = new Paint();
        mLinePaint.setColor(Color.RED);
        mLinePaint.setStrokeWidth(1);
    }

    public PlayLineView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(is_playing) {
            // Scales the played count to the canvas width; e.g. 8000 of 32000 samples on a
            // 1000-pixel canvas gives x = 250.
            float xpos = (float) (canvas.getWidth() * mPlayValue) / mSoundSampleCount;
            canvas.drawLine(xpos, 0, xpos, canvas.getHeight(), mLinePaint);
            Log.d("xpos", xpos + "");

        }
        super.onDraw(canvas);
    }
}
