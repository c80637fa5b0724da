/*
 * Unit tests of the feature pipeline that need no Android host. They check the shape and
 * finiteness of MFCC39 against the frame energies, DCT2 on a constant row and Delta on ramps. They
 * also check the comma-separated dumps written under sdcard/speech, relative to the working
 * directory.
 */
package com.zenrilin.speechexperiment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Random;

public class MFCCTest {
	@Test
	public void mfcc39GivesThirtyNineFiniteFeaturesForEachEnergyFrame() {
		// A fixed seed makes the noise, and so the test, the same on every run.
		Random random = new Random(1);
		short[] sound = new short[8000];
		for (int i = 0; i < sound.length; i++)
			sound[i] = (short) (random.nextGaussian() * 1000);

		double[][] features = new MFCC(sound, 16000, 480, 160, 512, 20, 1).getMFCC39();
		ArrayList<Double> energy = Energy.getAllFrameEnergy(sound, 480, 160);
		assertEquals(energy.size(), features.length);
		for (int t = 0; t < features.length; t++) {
			assertEquals(39, features[t].length);
			// Column 12 is expected to equal the frame's energy exactly, with zero tolerance.
			assertEquals(energy.get(t), features[t][12], 0);
			for (double feature : features[t])
				assertTrue(Double.isFinite(feature));
		}
		// A sound exactly one 480-sample window long is expected to give no frames, just as Energy
		// gives none for an input the length of its window.
		assertEquals(0, new MFCC(new short[480], 16000, 480, 160, 512, 20, 1).getMFCC39().length);
	}

	@Test
	public void dct2OfAConstantRowIsItsSumAlone() {
		double[] row = { 1, 1, 1, 1 };
		ArrayList<double[]> rows = new ArrayList<>();
		rows.add(row);
		assertArrayEquals(new double[] { 4, 0, 0 }, DCT2.DCT2(rows, 4, 3)[0], 1e-12);
		assertArrayEquals(new double[] { 4, 0, 0 }, DCT2.DCT2(new double[][] { row }, 4, 3)[0], 1e-12);
	}

	@Test
	public void deltaIsTheRegressionSlopeWithTheEndFramesRepeated() {
		Delta delta = new Delta();
		double[] ramp = { 0, 1, 2, 3, 4, 5 };
		delta.setRegressionWindow(1);
		// At t = 0 with window 1, the left neighbour repeats frame 0: (1 - 0) / 2 = 0.5.
		assertArrayEquals(new double[] { 0.5, 1, 1, 1, 1, 0.5 }, delta.performDelta1D(ramp), 1e-12);
		delta.setRegressionWindow(2);
		// At t = 1 with window 2: (1*(2 - 0) + 2*(3 - 0)) / 10 = 0.8.
		assertArrayEquals(new double[] { 0.5, 0.8, 1, 1, 0.8, 0.5 }, delta.performDelta1D(ramp), 1e-12);

		// Each column is a coefficient along the frames.
		double[][] columns = delta.performDelta2D(new double[][] { { 0, 0 }, { 1, -2 }, { 2, -4 }, { 3, -6 }, { 4, -8 } });
		assertEquals(5, columns.length);
		assertArrayEquals(new double[] { 1, -2 }, columns[2], 1e-12);
		assertEquals(0, delta.performDelta2D(new double[0][]).length);
	}

	@Test
	public void dumpsWriteCommaSeparatedTextUnderSdcardSpeech() throws Exception {
		new File("sdcard/speech").mkdirs();
		Energy.saveEnergy2File(new short[] { 3, -1 });
		assertEquals("3,-1,", new String(Files.readAllBytes(Paths.get("sdcard/speech/energy.txt"))));

		ArrayList<double[]> spectra = new ArrayList<>();
		spectra.add(new double[] { 1.9, -2.7, 5, 6 });
		new FFT().saveFFT2File(spectra);
		// The expected text keeps only the first two of the four values, cut toward zero.
		assertEquals("1,-2,\n", new String(Files.readAllBytes(Paths.get("sdcard/speech/fft.txt"))));

		new DCT2().saveDCT2File(new double[][] { { 0.5, 1, 9 }, { 2, 3, 9 }, { 7, 7, 7 } }, 2, 2);
		// Only the first two rows and the first two columns are expected, printed as Java doubles.
		assertEquals("0.5,1.0,\n2.0,3.0,\n", new String(Files.readAllBytes(Paths.get("sdcard/speech/mfcc12.txt"))));
	}
}
