/*
 * Robolectric tests that drive MainActivity through its buttons. The record helper feeds a chosen
 * signal to a shadow microphone between two Record clicks, and idleUntil runs the main looper
 * while the app's work completes. Each test then checks the samples shown in mSoundView, the PCM
 * files written and the pixels drawn. The fields hold the activity of the current test; microphone
 * is set by the source provider when the app opens its recorder.
 */
package com.zenrilin.speechexperiment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	ShadowLooper mainLooper;
	AudioRecord microphone;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so its views exist before
		// any click.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		mainLooper = shadowOf(Looper.getMainLooper());
	}

	/** Two seconds that the app skips, then 0.5 s of silence, a 1 s 1 kHz tone and 0.5 s of silence. */
	static short[] speech() {
		// At 16000 Hz this is 4 s of sound, and samples 40000 to 56000 hold the tone.
		short[] signal = new short[64000];
		for (int i = 40000; i < 56000; i++)
			signal[i] = (short) (3000 * Math.sin(2 * Math.PI * 1000 * i / 16000.0));
		return signal;
	}

	/** Feeds the signal to the microphone between a click on Record and one on Stop. */
	short[] record(short[] signal) throws Exception {
		AtomicInteger fed = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			microphone = audioRecord;
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
					// Each read hands out as much of the signal as remains, up to the requested
					// size.
					int count = Math.min(size, signal.length - fed.get());
					// Past the end, the microphone holds the last read until Stop.
					while (count == 0 && activity.isRecording)
						LockSupport.parkNanos(1000000);
					// The copy starts where the last read stopped; fed then moves on by the count,
					// and the idleUntil in record watches that value.
					System.arraycopy(signal, fed.get(), buffer, offset, count);
					fed.addAndGet(count);
					return count;
				}
			};
		});
		// The first click starts recording, which reads from the source set above.
		activity.recordingBtn.performClick();
		idleUntil(() -> fed.get() == signal.length);
		// The second click is Stop; waiting for Play to show makes sure the stop has been handled
		// before the samples are read.
		activity.recordingBtn.performClick();
		idleUntil(() -> activity.playBtn.getVisibility() == View.VISIBLE);
		return activity.mSoundView.mSoundSamples;
	}

	/** Runs the main looper's tasks one at a time until the condition holds; fails after ten seconds. */
	void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end);
			// With no task queued, a short sleep gives other threads time to post work instead of
			// spinning.
			if (mainLooper.isIdle())
				Thread.sleep(1);
			else
				mainLooper.runOneTask();
		}
	}

	static short[] readPcm(File file) throws Exception {
		// Two bytes make one sample, and DataInputStream reads each short big-endian, so the file
		// is expected in that byte order.
		short[] samples = new short[(int) (file.length() / 2)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			for (int i = 0; i < samples.length; i++)
				samples[i] = in.readShort();
		}
		return samples;
	}

	Bitmap drawSoundView() {
		Bitmap bitmap = Bitmap.createBitmap(activity.mSoundView.getWidth(), activity.mSoundView.getHeight(),
				Bitmap.Config.ARGB_8888);
		activity.mSoundView.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void startShowsTheReadyScreenWithOnlyRecordAndAShareMenu() {
		assertTrue(activity.mSoundView.readyRecording);
		assertEquals(View.VISIBLE, activity.recordingBtn.getVisibility());
		for (View hidden : new View[] { activity.trimmedBtn, activity.preemBtn, activity.specBtn, activity.playBtn })
			assertEquals(View.INVISIBLE, hidden.getVisibility());
		// RoboMenu gives onCreateOptionsMenu a menu that the test can then query.
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Share", menu.findItem(R.id.menu_sharing).getTitle().toString());
	}

	@Test
	public void recordShowsAndSavesTheSamplesAfterTheFirst32000() throws Exception {
		short[] signal = speech();
		short[] shown = record(signal);

		// The first 32000 samples, 2 s at 16000 Hz, are expected to be dropped.
		short[] kept = Arrays.copyOfRange(signal, 32000, signal.length);
		assertArrayEquals(kept, shown);
		assertArrayEquals(kept, readPcm(MainActivity.audioFile));
		assertFalse(activity.mSoundView.readyRecording);
		for (View control : new View[] { activity.trimmedBtn, activity.preemBtn, activity.specBtn, activity.playBtn })
			assertEquals(View.VISIBLE, control.getVisibility());
		// The recorder is expected to be left uninitialized once Stop is handled.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());

		// A last read of 100 samples: fewer than the view has columns, one column a sample. The
		// peak is negative and is drawn below the centre line.
		short[] brief = new short[32100];
		// 32050 minus the 32000 skipped puts the peak at sample 50, and so at column 50.
		brief[32050] = -1000;
		record(brief);
		Bitmap wave = drawSoundView();
		// 9/16 of the height lies below the centre and 7/16 above it, so only the lower point
		// should be grey.
		assertTrue(Color.red(wave.getPixel(50, wave.getHeight() * 9 / 16)) < 240);
		assertEquals(Color.WHITE, wave.getPixel(50, wave.getHeight() * 7 / 16));
	}

	@Test
	public void trimShowsTheSpeechAndOffShowsTheOriginalAgain() throws Exception {
		short[] original = record(speech());
		// Deleting the file first means the check below reads what this Trim click wrote.
		MainActivity.audioFilePreem.delete();

		activity.trimmedBtn.performClick();
		// The tone runs from 8000 to 24000: frames 42 to 159 of 160 samples are kept.
		assertArrayEquals(Arrays.copyOfRange(original, 42 * 160, 159 * 160), activity.mSoundView.mSoundSamples);
		// Both arrays are trimmed and written in turn, the pre-emphasised one last.
		assertArrayEquals(activity.mSoundSample.mSoundPreempTrimmed, readPcm(MainActivity.audioFilePreem));

		// A second click on Trim turns trimming off and is expected to show the very array that
		// was recorded.
		activity.trimmedBtn.performClick();
		assertSame(original, activity.mSoundView.mSoundSamples);

		// A recording with no speech is left as it is, and nothing is written.
		short[] silence = record(new short[48000]);
		MainActivity.audioFilePreem.delete();
		activity.trimmedBtn.performClick();
		assertSame(silence, activity.mSoundView.mSoundSamples);
		assertFalse(MainActivity.audioFilePreem.exists());
	}

	@Test
	public void preEmphasisShowsItsFormulaAloneAndTrimmed() throws Exception {
		short[] original = record(speech());
		// preem[0] stays 0 because the loop starts at 1, which matches the leading 0 that
		// RulesTest expects.
		short[] preem = new short[original.length];
		for (int n = 1; n < original.length; n++)
			preem[n] = (short) (original[n] - 0.95 * original[n - 1]);

		activity.preemBtn.performClick();
		assertArrayEquals(preem, activity.mSoundView.mSoundSamples);
		activity.trimmedBtn.performClick();
		// Trimming while pre-emphasis is on is expected to give trimWave of the pre-emphasised
		// samples, called with 480 and 160.
		assertArrayEquals(EndPointDetection.trimWave(preem, 480, 160), activity.mSoundView.mSoundSamples);
		activity.preemBtn.performClick();
		// Turning pre-emphasis off while trimmed is expected to show the trimmed original array
		// itself.
		assertSame(activity.mSoundSample.mSoundTrimmed, activity.mSoundView.mSoundSamples);
	}

	@Test
	public void spectrumDrawsTheSpectrogramUnderTheWaveform() throws Exception {
		record(speech());
		Bitmap wave = drawSoundView();
		// The 1 kHz bin of the spectrogram, 32 of 256 and so row 223 of 256 from the top, halfway
		// through the tone.
		int x = wave.getWidth() / 2, y = wave.getHeight() * 447 / 512;
		// Before Spectrum is turned on, that point is background white.
		assertEquals(Color.WHITE, wave.getPixel(x, y));

		activity.specBtn.performClick();
		assertTrue(activity.mSoundView.onFFT);
		// A red value below 128 means the spectrogram paints the tone's bin dark there.
		assertTrue(Color.red(drawSoundView().getPixel(x, y)) < 128);

		// Too short for one spectrogram frame: the waveform alone.
		record(new short[32100]);
		assertEquals(Color.WHITE, drawSoundView().getPixel(x, y));
	}

	/** Counts the speakers that the app releases. */
	@Implements(AudioTrack.class)
	public static class ReleasedTracks extends ShadowAudioTrack {
		/**
		 * The count is kept across the test, so the assertion below expects exactly one release.
		 */
		static int released;

		@Implementation
		protected void release() {
			// super.release() is not called; only the count changes.
			released++;
		}
	}

	@Test
	@Config(shadows = ReleasedTracks.class)
	public void playMovesThePlayLineWithTheSamplesPlayedThenHidesIt() throws Exception {
		short[] shown = record(speech());
		activity.playBtn.performClick();
		assertTrue(activity.mPlayLineView.is_playing);
		// mSoundSampleCount is expected to equal the length of the recording shown.
		assertEquals(shown.length, activity.mPlayLineView.mSoundSampleCount);

		List<Integer> positions = new ArrayList<>();
		Bitmap line = Bitmap.createBitmap(320, 10, Bitmap.Config.ARGB_8888);
		// Each distinct mPlayValue is recorded as the looper runs, which gives the positions the
		// play line moved through.
		idleUntil(() -> {
			int played = activity.mPlayLineView.mPlayValue;
			if (positions.isEmpty() || positions.get(positions.size() - 1) != played)
				positions.add(played);
			// 12800 is 40 % of the 32000 samples; at that moment the line is drawn into a bitmap
			// 320 pixels wide.
			if (played == 12800)
				activity.mPlayLineView.draw(new Canvas(line));
			return !activity.mPlayLineView.is_playing;
		});
		// AudioTrack's 1024-byte minimum gives steps of 256 samples, up to the whole file.
		assertEquals(shown.length / 256 + 1, positions.size());
		for (int i = 0; i < positions.size(); i++)
			assertEquals(256 * i, (int) positions.get(i));
		// 12800 of 32000 samples played puts the red line at 40 % of the width, x = 128, on one
		// or both of the pixels beside it.
		assertEquals(Color.RED, line.getPixel(127, 5) | line.getPixel(128, 5) | Color.BLACK);
		// Away from the line the bitmap stays fully transparent, with a pixel value of 0.
		assertEquals(0, line.getPixel(100, 5));
		assertFalse(activity.isPlaying);
		assertEquals(1, ReleasedTracks.released);
	}

	/** Robolectric's media scanner never completes a scan: this one completes it at once. */
	@Implements(MediaScannerConnection.class)
	public static class CompletingScanner {
		static String scanned;

		@Implementation
		protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
				MediaScannerConnection.OnScanCompletedListener callback) {
			scanned = paths[0];
			// The completion is reported at once with a null Uri, so the app's send step runs
			// without waiting.
			callback.onScanCompleted(paths[0], null);
		}
	}

	AlertDialog openShareDialog(String name) {
		// The Share menu item opens a dialog whose content view is the EditText for the file name.
		shadowOf(activity).clickMenuItem(R.id.menu_sharing);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		return dialog;
	}

	@Test
	@Config(shadows = CompletingScanner.class)
	public void shareSavesTheWaveformAsJpegAndSendsItAfterTheScan() throws Exception {
		record(speech());
		File jpg = new File("sdcard/audio/wave.jpg");
		File cancelled = new File("sdcard/audio/cancelled.jpg");
		// Deleting both files first means the existence checks reflect only this test.
		jpg.delete();
		cancelled.delete();

		openShareDialog("cancelled").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Any work posted by the click runs before the checks below.
		mainLooper.idle();
		assertFalse(cancelled.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Clicking OK with the name "wave" is expected to write sdcard/audio/wave.jpg.
		openShareDialog("wave").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mainLooper.idle();
		byte[] bytes = Files.readAllBytes(jpg.toPath());
		Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		assertEquals(activity.mSoundView.getWidth(), picture.getWidth());
		assertEquals(activity.mSoundView.getHeight(), picture.getHeight());
		// A white background with the waveform's grey lines up or down from the centre.
		int x = picture.getWidth() / 2, y = picture.getHeight() / 2;
		// The threshold is above 240 rather than 255 to allow for JPEG compression shifting the
		// white.
		assertTrue(Color.red(picture.getPixel(5, 5)) > 240);
		// The test accepts either point beside the centre, since the waveform may go up or down
		// there.
		assertTrue(Math.min(Color.red(picture.getPixel(x, y - 10)), Color.red(picture.getPixel(x, y + 10))) < 240);

		assertEquals(jpg.toString(), CompletingScanner.scanned);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpg", send.getType());
		assertEquals(Uri.fromFile(jpg), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void comingBackToTheScreenRedrawsTheWaveform() {
		// Clearing the flag first proves that the invalidation came from the pause and resume.
		shadowOf(activity.mSoundView).clearWasInvalidated();
		controller.pause().resume();
		assertTrue(shadowOf(activity.mSoundView).wasInvalidated());
	}
}
