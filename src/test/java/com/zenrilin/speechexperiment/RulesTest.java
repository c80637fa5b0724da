/*
 * Robolectric tests of the frame rules. frames() builds signals from a pattern of loud and silent
 * frames to test trimWave. The other tests pin down how SoundSample chooses among its four arrays
 * and how many energies Energy returns.
 */
package com.zenrilin.speechexperiment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules that trimming, the four sound arrays and the frame energies follow. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** One 10-sample frame a character, loud for '#' and silent for '.', and one sample more. */
	static short[] frames(String pattern) {
		// The extra sample lets the last frame count: with L characters, the last frame starts at
		// 10*(L-1) and ends at 10*L, which is before the length of 10*L + 1.
		short[] samples = new short[pattern.length() * 10 + 1];
		for (int i = 0; i < pattern.length() * 10; i++)
			if (pattern.charAt(i / 10) == '#')
				samples[i] = 10000;
		return samples;
	}

	@Test
	public void trimWaveKeepsWhatLiesBetweenTheFirstAndLastRunsOfFiveLoudFrames() throws Exception {
		// audioFilePreem points to a temporary file for anything the trimming writes.
		MainActivity.audioFilePreem = folder.newFile();
		// Runs at 15-19 and 40-44; the run of four at 2-5 does not count. Ten frames go before the
		// first run's fifth frame, fourteen after the last run's first.
		short[] both = frames("..####.........#####....................#####.........................");
		// Frames 9 to 53 are kept, which is samples 90 to 539.
		assertArrayEquals(Arrays.copyOfRange(both, 9 * 10, 54 * 10), EndPointDetection.trimWave(both, 10, 10));

		short[] none = frames("..####....####....####....");
		// No run reaches five frames, so the same array is expected back.
		assertSame(none, EndPointDetection.trimWave(none, 10, 10));

		// Loud up to the end: only the start moves.
		short[] startOnly = frames("..............................########################################");
		// The run starts at frame 30, its fifth frame is 34, and ten frames before that is 24; the
		// end stays at frame 70.
		assertArrayEquals(Arrays.copyOfRange(startOnly, 24 * 10, 70 * 10), EndPointDetection.trimWave(startOnly, 10, 10));
	}

	@Test
	public void setSoundPicksOneOfFourArrays() {
		SoundSample sound = new SoundSample();
		sound.setSoundOriginal(new short[] { 100, 200 });
		sound.mSoundTrimmed = new short[1];
		sound.mSoundPreempTrimmed = new short[1];

		assertSame(sound.mSoundOriginal, sound.setSound(SoundSample.NoTrimmedSound, SoundSample.OriginalSound));
		assertSame(sound.mSoundPreemp, sound.setSound(SoundSample.NoTrimmedSound, SoundSample.PreemSound));
		assertSame(sound.mSoundTrimmed, sound.setSound(SoundSample.TrimmedSound, SoundSample.OriginalSound));
		assertSame(sound.mSoundPreempTrimmed, sound.setSound(SoundSample.TrimmedSound, SoundSample.PreemSound));
		// 200 - 0.95 * 100 = 105, and the first sample stays 0.
		assertArrayEquals(new short[] { 0, 105 }, sound.mSoundPreemp);
	}

	@Test
	public void energyGivesOneLogPerFrameThatStartsBeforeTheLastWindow() {
		short[] samples = new short[1000];
		Arrays.fill(samples, (short) 1);
		// Frames start every 128 samples. The one at 640 ends at 896, but the one at 768 would end
		// at 1024, past 1000, so there are 6.
		assertEquals(6, Energy.getAllFrameEnergy(samples, 256, 128).size());
		assertEquals(0, Energy.getAllFrameEnergy(new short[256], 256, 128).size());
		// There is one frame of zeros, starting at 0, and the log of zero energy is negative
		// infinity.
		assertEquals(Double.NEGATIVE_INFINITY, Energy.getAllFrameEnergy(new short[300], 256, 128).get(0), 0);
	}
}
