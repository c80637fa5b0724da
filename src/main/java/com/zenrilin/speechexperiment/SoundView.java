/*
 * Draws one of three screens chosen in onDraw from flags that other code sets: a centered prompt
 * while readyRecording is true, a circle of random size while the static isRecording is true, and
 * otherwise the waveform of mSoundSamples, drawn over a spectrogram when onFFT is true. The
 * waveform and spectrogram paths read mSoundSamples, so it must be assigned before readyRecording
 * and isRecording are both false. Time labels treat 16000 samples as one second.
 */
package com.zenrilin.speechexperiment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class SoundView extends View {

	public static boolean isRecording=false;
	public static boolean isPlaying=false;
	public boolean readyRecording=true;
	
	public boolean onPreem=false;
	public boolean onTrimmed=false;
	public boolean onFFT=false;
	int mWidth;
	int mHeight;
	
	short[] mSoundSamples=null;

	Paint mRecordingPaint;
	Paint mReadyPaint;
	Paint mWavePaint;
	/**
	 * Frame settings passed to FFT.getPSD; the spectrogram bitmap is FFTPOINT/2 bins tall, here
	 * 256.
	 */
	int FFTPOINT=512;
	int WINDOWSIZE=480;
	int SHIFTSIZE=160;
	
	public SoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paintSetup();
		mWidth=getWidth();
		mHeight=getHeight();
		
		
	}
	

	public SoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SoundView(Context context) {
		
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(readyRecording){
			drawReady(canvas);
		}else if(isRecording){
			drawRecording(canvas);
		}else{
			if(onFFT)
				drawSpectrogram(canvas);
			drawWave(canvas);
		}		
		super.onDraw(canvas);
	}

	void paintSetup(){
		mRecordingPaint=new Paint();
		mRecordingPaint.setColor(Color.BLUE);
		mRecordingPaint.setAntiAlias(true);
		mRecordingPaint.setStyle(Style.STROKE);
		mRecordingPaint.setStrokeWidth(5);
		
		mReadyPaint=new Paint();
		mReadyPaint.setColor(Color.GRAY);
		mReadyPaint.setAntiAlias(true);
		mReadyPaint.setTextSize(30);
		
		mWavePaint=new Paint();
		mWavePaint.setColor(Color.LTGRAY);
		mWavePaint.setAntiAlias(true);
		mWavePaint.setStrokeWidth(1);
	}
	private void drawRecording(Canvas canvas) {
		// A new random radius of up to 400 px on each redraw makes the circle pulse while
		// recording.
		double radius=Math.random();
		canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, (float)(radius*20*20), mRecordingPaint);
	}
	
	void drawWave(Canvas canvas){
		long mMax=0;
		// Samples per pixel column: 16000 samples on an 800 px canvas gives 20, so every 20th
		// sample is used, and fewer samples than columns use every sample.
		int eachSample=Math.max(1,mSoundSamples.length/canvas.getWidth());
		for(int i=0;i<mSoundSamples.length;i++){
			// The peak is taken only over the samples that get plotted, so the tallest drawn line
			// is exactly height/8.
			if(i%eachSample==0&&Math.abs(mSoundSamples[i])>Math.abs(mMax))
				mMax=Math.abs((long)mSoundSamples[i]);
		}
		int count=0;
		for(int i=0;i<mSoundSamples.length;i++){
			if(i%eachSample==0){
				// Each line starts at the vertical center, so on an 800 px tall canvas the peak
				// sample reaches 100 px above or below it.
				canvas.drawLine(count, canvas.getHeight()/2, count,(canvas.getHeight()/2)-(float)(mSoundSamples[i]*(canvas.getHeight()/8d))/(float)mMax, mWavePaint);
				count++;
			}
		}
		drawDefault(canvas, canvas.getWidth(),canvas.getHeight());
	}

	void drawDefault(Canvas canvas,float width,float height) {
		Paint zero = new Paint();
		zero.setTextSize(30);
		zero.setColor(Color.BLACK);
		canvas.drawText("0",10, 50 + height / 2, zero);
		canvas.drawText("sec",10, 80 + height / 2, zero);
		// 32000 samples print as 2.0 at the right edge.
		canvas.drawText(mSoundSamples.length / 16000f + "", 
				width -100, 50+ height / 2, zero);
		canvas.drawText("sec",width -100, 80+height / 2, zero);
	}

	void drawSpectrogram(Canvas canvas) {
		double[][] psd = FFT.getPSD(mSoundSamples,FFTPOINT ,WINDOWSIZE, SHIFTSIZE);
		// A sound too short for one frame has no spectrogram.
		if (psd.length == 0)
			return;
		Bitmap image = Bitmap.createBitmap(psd.length,FFTPOINT /2,
				Bitmap.Config.ARGB_8888);
		Canvas imagecanvas = new Canvas(image);
		Log.d("speech", psd.length + "");
		Paint dotPaint = new Paint();
		dotPaint.setStrokeWidth(1);
		for (int x = 0; x < psd.length; x++) {
			for (int y = 0; y < FFTPOINT /2; y++) {
				// A value equal to FFT.mMaxValue becomes 255 and, after inversion, black, while
				// zero stays white.
				int color = (int) (255 *psd[x][y]/FFT.mMaxValue);
				color = 255 - color;
				Log.d("speech", color + "");
				dotPaint.setColor(Color.rgb(color, color, color));
				// Rows are flipped so that bin 0 lies at the bottom of the image.
				imagecanvas.drawPoint(x, image.getHeight() - 1 - y,dotPaint);
			}
		}
		Matrix matrix=new Matrix();
		// Stretches the frames across the view's width and the bins over its height.
		matrix.postScale(canvas.getWidth()/(float)psd.length,canvas.getHeight()/(float)(FFTPOINT /2));
		Bitmap resized=Bitmap.createBitmap(image, 0,0, image.getWidth(), image.getHeight(), matrix,true);
		imagecanvas.setBitmap(resized);
		Paint yScale=new Paint();
		yScale.setTextSize(30);
		yScale.setColor(Color.BLACK);
		// The labels sit at 1/8, 1/4 and 1/2 of the height from the bottom, which matches 1k, 2k
		// and 4k if the top bin is 8 kHz, half of the 16000 rate used for the time label.
		imagecanvas.drawText("1k",50, resized.getHeight()-resized.getHeight()/8, yScale);
		imagecanvas.drawText("2k",50,resized.getHeight()-resized.getHeight()/4, yScale);
		imagecanvas.drawText("4k",50, resized.getHeight()-resized.getHeight()/2, yScale);
		canvas.drawBitmap(resized, 0, 0, new Paint());

	}

	void drawReady(Canvas canvas) {
		canvas.drawText("소리녹음버튼을 누른후 동그라미가 나타나면 말씀하세요", canvas.getWidth()/2-mReadyPaint.measureText("소리녹음버튼을 누른후 동그라미가 나타나면 말씀하세요")/2,canvas.getHeight()/2, mReadyPaint);
	}

}
