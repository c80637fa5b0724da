/*
 * Records 16 kHz mono 16-bit audio from the microphone, shows it in SoundView, and plays it back
 * with a moving line in PlayLineView. The record toggle starts RecordTask, which streams samples
 * to audioFile on a background thread. When isRecording is cleared, the task joins the kept
 * buffers and hands them to SoundSample, and the trim and pre-emphasis toggles then pick which of
 * SoundSample's four arrays SoundView draws. PlayTask streams a PCM file to an AudioTrack and
 * reports the played sample count. The options menu saves the drawn waveform as a JPEG and opens a
 * share chooser.
 */
package com.zenrilin.speechexperiment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity implements
        CompoundButton.OnCheckedChangeListener {
	ToggleButton recordingBtn;
	ToggleButton trimmedBtn;
	ToggleButton preemBtn;
	ToggleButton specBtn;

	Button playBtn;

	SoundView mSoundView;
	PlayLineView mPlayLineView;
	/**
	 * Created in makeAudioFile; RecordTask writes audioFile, and PlayTask reads one of the two
	 * depending on SoundView's trim flag.
	 */
	public static File audioFile;
	public static File audioFilePreem;

	/**
	 * Read by RecordTask's loop on its background thread; setting it false from the record toggle
	 * ends recording.
	 */
	Boolean isRecording = false;
	private PlayTask player;
	/**
	 * Set true in PlayTask.onPreExecute and false in onPostExecute; the playback loop stops once
	 * it is false.
	 */
	Boolean isPlaying = false;
    Boolean appStarted =false;

	/**
	 * Parallel lists filled by RecordTask: each kept read buffer and how many of its samples are
	 * valid, since a read can fill less than the whole buffer.
	 */
	ArrayList<short[]> mSoundData = new ArrayList<short[]>();
	ArrayList<Integer> mSoundDataCount = new ArrayList<Integer>();
	SoundSample mSoundSample = new SoundSample();




	/**
	 * Hides or shows the trim, pre-emphasis, spectrum and play controls together. They are hidden
	 * at start and during recording, and shown once a recording is loaded.
	 */
	void btnViewWhenRecording(int inputVal) {
		trimmedBtn.setVisibility(inputVal);
		preemBtn.setVisibility(inputVal);
		specBtn.setVisibility(inputVal);
		playBtn.setVisibility(inputVal);

	}

	/**
	 * Both files sit under the relative path sdcard/audio/, whose directories are created first;
	 * constructing a File object does not create the file on disk.
	 */
	void makeAudioFile() {
		File sdcard = new File("sdcard/audio/");
		sdcard.mkdirs();
		try {
			audioFile = new File("sdcard/audio/recording.pcm");
			audioFilePreem =  new File("sdcard/audio/recording_trimmed.pcm");
		} catch (Exception e) {
			Log.i("i", e.getMessage());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Every toggle shares this listener, so the view id decides the action, and SoundView is
		// redrawn after any change.
		ToggleButton tb = (ToggleButton) buttonView;
		switch (tb.getId()) {
		case R.id.toggleButton1:
			// Checking starts a new RecordTask; unchecking only clears isRecording, and the
			// running task then finishes on its own.
			if (tb.isChecked()) {
				btnViewWhenRecording(View.INVISIBLE);
				mSoundView.readyRecording = true;
				isRecording = true;
				record = new RecordTask();
				record.execute();
			} else {
				isRecording = false;
			}
			break;
		case R.id.trimButton:
			if(isChecked){
				mSoundView.onTrimmed = true;
				// Trimming is recomputed from the original recording each time the toggle is
				// checked, then the pre-emphasis toggle decides which trimmed array is shown.
				mSoundSample.setSoundTrimmed(mSoundSample.mSoundOriginal,mSoundView.WINDOWSIZE,mSoundView.SHIFTSIZE);
				mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.TrimmedSound,preemBtn.isChecked() ? SoundSample.PreemSound : SoundSample.OriginalSound);
				Log.d("speechlength",mSoundView.mSoundSamples.length+"");
			}else{
				mSoundView.onTrimmed = false;
				mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.NoTrimmedSound,preemBtn.isChecked() ? SoundSample.PreemSound : SoundSample.OriginalSound);
				Log.d("speechlength",mSoundView.mSoundSamples.length+"");
			}
			break;
		case R.id.preemButton:
			if(isChecked){
				mSoundView.onPreem = true;
				// The trim toggle's current state decides between the trimmed and the full array
				// for the chosen emphasis.
				if(trimmedBtn.isChecked()){
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.TrimmedSound,SoundSample.PreemSound);
				}else{
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.NoTrimmedSound,SoundSample.PreemSound);
				}
			}else{
				mSoundView.onPreem = false;
				if(trimmedBtn.isChecked()){
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.TrimmedSound,SoundSample.OriginalSound);
				}else{
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.NoTrimmedSound,SoundSample.OriginalSound);
				}
			}
			break;
		case R.id.specButton:
			if(isChecked){
				mSoundView.onFFT = true;
			}else{
				mSoundView.onFFT = false;
			}
			break;
		default:
			break;
		}
		mSoundView.invalidate();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech);

		mPlayLineView = (PlayLineView)findViewById(R.id.playview);
		mSoundView = (SoundView) findViewById(R.id.soundview);

		toggleBtnInitialize();

		playBtn = (Button) findViewById(R.id.playButton);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shown sample count becomes the divisor PlayLineView uses to place its line.
				mPlayLineView.is_playing = true;
				mPlayLineView.mSoundSampleCount = mSoundView.mSoundSamples.length;
				player = new PlayTask();
				player.execute();
			}
		});

		btnViewWhenRecording(View.INVISIBLE);
		makeAudioFile();


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sharing:
            AlertDialog.Builder alert = new AlertDialog.Builder(
                    MainActivity.this);
            alert.setTitle("저장할 파일이름");

            final EditText name = new EditText(MainActivity.this);
            alert.setView(name);
            alert.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String value = name.getText().toString();
                            // The entered name becomes the file sdcard/audio/<name>.jpg.
                            saveCapture("sdcard/audio/" + value + ".jpg");
                        }
                    });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Canceled.
                        }
                    });

            alert.show();


			break;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
        // first resume after launch
        if(!appStarted){
            appStarted = true;
        }else{ // resumed from background: redraw
            mSoundView.invalidate();
        }
		super.onResume();
	}

	/**
	 * Renders SoundView at its current size into an ARGB bitmap and writes it as a JPEG at quality
	 * 100. Only after the media scanner has indexed the file does it send the image through a
	 * share chooser. File errors are printed, and nothing is shared in that case.
	 */
	public void saveCapture(String folderPath) {
		Bitmap bitmap = Bitmap.createBitmap(mSoundView.getWidth(),
				mSoundView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		mSoundView.draw(canvas);

		FileOutputStream out = null;
		try {

			final File file = new File(folderPath);
			out = new FileOutputStream(file);
			if (out != null) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();

				// Sharing waits for the scan callback, so the file is indexed before another app
				// is asked to open it.
				MediaScannerConnection.scanFile(MainActivity.this,
						new String[] { file.toString() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {

							@Override
							public void onScanCompleted(String path, Uri uri) {

								Intent shareIntent = new Intent();
								shareIntent.setAction(Intent.ACTION_SEND);
								shareIntent.setType("image/jpg");
								shareIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(file));
								startActivity(Intent.createChooser(shareIntent,
										"공유"));

							}
						});

			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Must run after setContentView, because it looks up the toggles by id and registers this
	 * activity as their listener.
	 */
	void toggleBtnInitialize() {
		recordingBtn = (ToggleButton) findViewById(R.id.toggleButton1);
		trimmedBtn = (ToggleButton) findViewById(R.id.trimButton);
		preemBtn = (ToggleButton) findViewById(R.id.preemButton);
		specBtn = (ToggleButton) findViewById(R.id.specButton);

		recordingBtn.setOnCheckedChangeListener(this);
		trimmedBtn.setOnCheckedChangeListener(this);
		preemBtn.setOnCheckedChangeListener(this);
		specBtn.setOnCheckedChangeListener(this);
	}
	
	class PlayTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// These playback settings match the 16 kHz mono 16-bit format that RecordTask writes.
			int frequency = 16000;
			int channelconfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int audioencoding = AudioFormat.ENCODING_PCM_16BIT;
			int counter = 0;
			int bufferSize = AudioTrack.getMinBufferSize(frequency,
					channelconfiguration, audioencoding);

			// getMinBufferSize returns bytes, so a quarter of that many shorts is half the minimum
			// buffer size in bytes.
			short[] buffer = new short[bufferSize / 4];
			DataInputStream dis = null;
			AudioTrack at = null;

			try {
				File file;
				// Plays the trimmed file when SoundView shows trimmed sound, and the full
				// recording otherwise.
				if(mSoundView.onTrimmed){
					file = audioFilePreem;
				}else{
					file = audioFile;
				}
				dis = new DataInputStream(new BufferedInputStream(
						new FileInputStream(file)));

				at = new AudioTrack( // 오디오 출력관련 객체( 스피커 )
						AudioManager.STREAM_MUSIC, // 스트림 타입
						frequency, // 음원 sample rate ( hz )
						channelconfiguration, // channel 설정 정보( mono / stereo )
						audioencoding, // Sample Format ( 8bit / 16bit )
						bufferSize, // buffer size
						AudioTrack.MODE_STREAM);
				at.play();
				// Reads shorts until the chunk is full or the file runs out, then writes only the
				// i samples actually read; counter holds the total samples played so far.
				while (isPlaying && dis.available() > 0) {
					int i = 0;
					while (dis.available() > 0 && i < buffer.length) {
						buffer[i] = dis.readShort();
						i++;
					}

					counter+=i;

					// The running total reaches PlayLineView as mPlayValue on the UI thread.
					publishProgress(counter);

					at.write(buffer, 0, i);
				}

				at.stop();
				dis.close();

			} catch (Exception e) {
			} finally {
				// Releasing in finally frees the AudioTrack even when reading fails.
				if (at != null)
					at.release();
				try {
					if (dis != null)
						dis.close();
				} catch (IOException e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isPlaying = false;
            mPlayLineView.is_playing = false;
            mPlayLineView.invalidate();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before doInBackground starts, so the playback loop's condition
			// already holds.
			isPlaying = true;
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... xPosition) {

			mPlayLineView.mPlayValue = xPosition[0];
            mPlayLineView.invalidate();
		}

	}

	private RecordTask record;

	// 소리옴겨적기
	public class RecordTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Uses a buffer whose length in shorts is getMinBufferSize's value, appending each kept
		 * read to audioFile and to mSoundData until isRecording goes false.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			DataOutputStream dos = null;
			AudioRecord audioRecord = null;
			try {
				// 소리 데이터
				dos = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(audioFile)));

				int samples_read = 0;
				int minBufferSize = AudioRecord.getMinBufferSize(16000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT);

				audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, 16000,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

				audioRecord.startRecording();

				int dataCount = 0;
				long curSoundCount = 0; //녹음된 소리 전체 길이 확인용

				// Drops the previous recording's buffers before new ones are added.
				mSoundData.clear();
				mSoundDataCount.clear();



				while (isRecording) {
					// Each read needs a new array because mSoundData keeps a reference to every
					// stored buffer; reusing one array would overwrite earlier audio.
					short[] buffer = new short[minBufferSize];

					samples_read = audioRecord.read(buffer, 0, buffer.length);
					// curSoundCount includes the current read, so buffers are dropped while the
					// total stays at or below 32000 samples, two seconds at 16 kHz. The buffer
					// that crosses that mark is the first one kept.
					curSoundCount = curSoundCount + samples_read;

					if (curSoundCount > 32000) { //샘플의 길이가 32000보다 커졌을 때 write 시작
						Log.d("bufferdata", samples_read + ":" + curSoundCount);

						for (int i = 0; i < samples_read; i++) {
                            dos.writeShort(buffer[i]);
                        }

						// The first progress update switches SoundView from ready mode to
						// recording mode.
						publishProgress(dataCount++);


						mSoundData.add(buffer);
						mSoundDataCount.add(samples_read);
					}

				} // while-end
				audioRecord.stop();
				dos.close();
			} catch (Exception e) {
			} finally {
				if (audioRecord != null)
					audioRecord.release();
				try {
					if (dos != null)
						dos.close();
				} catch (IOException e) {
				}
			} // try-catch-end

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			// Sums the valid counts, then copies only that many samples from each stored buffer;
			// e.g. reads of 1600 and 1200 samples give a 2800-sample array.
			int sSize = 0;
			int bufSize;
			int index = 0;
			int i, j;

			for (i = 0; i < mSoundDataCount.size(); i++) {
				sSize += mSoundDataCount.get(i);
			}
			short[] sound = new short[sSize];

			for (i = 0; i < mSoundData.size(); i++) {
				short[] buffer = mSoundData.get(i);

				bufSize = mSoundDataCount.get(i);
				for (j = 0; j < bufSize; j++) {
					sound[index++] = buffer[j];
				}
			}

			// setSoundOriginal also builds the pre-emphasised copy, which the toggle checks below
			// rely on.
			mSoundSample.setSoundOriginal(sound);
			SoundView.isRecording = false;
			mSoundView.mSoundSamples = mSoundSample.mSoundOriginal;
			mSoundView.readyRecording = false;
			btnViewWhenRecording(View.VISIBLE);
			// Re-applies toggle states set before recording; the pre-emphasis check runs second,
			// so its choice replaces the trimmed-only one.
			if(trimmedBtn.isChecked()){
				mSoundSample.setSoundTrimmed(mSoundSample.mSoundOriginal,mSoundView.WINDOWSIZE,mSoundView.SHIFTSIZE);
				mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.TrimmedSound,SoundSample.OriginalSound);
			}

			if(preemBtn.isChecked()){
				if(trimmedBtn.isChecked()){
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.TrimmedSound,SoundSample.PreemSound);
				}else{
					mSoundView.mSoundSamples = mSoundSample.setSound(SoundSample.NoTrimmedSound,SoundSample.PreemSound);
				}
			}
			mSoundView.invalidate();
			super.onPostExecute(result);
		}



		int data_sum = 0;

		@Override
		protected void onProgressUpdate(Integer... xPosition) {
			// SoundView.isRecording is static, so this flag is shared by every SoundView.
			SoundView.isRecording = true;
			mSoundView.readyRecording = false;
			mSoundView.invalidate();
		}
	}

}
