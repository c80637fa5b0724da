package com.zenrilin.speechexperiment;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Energy {
	/**
	 * Gives one natural-log energy per Hamming-windowed frame. Frames start only while i <
	 * audio.length - win_len, so 1000 samples with win_len 256 and shift 128 give 6 frames.
	 * Input no longer than win_len gives an empty list. A silent frame gives negative infinity.
	 */
	public static ArrayList<Double> getAllFrameEnergy(short[] audio,
			int win_len, int win_shift) {
		ArrayList<Double> data_energy = new ArrayList<Double>();
		int i, j;
		double energy;
		double[] hammingData = new double[win_len];
		// calculate energy
		for (i = 0; i < audio.length - win_len; i = i + win_shift) {
			energy = 0;
			for (j = 0; j < win_len; j++) {
				double x = 2 * Math.PI / (win_len - 1) * j;
				hammingData[j] = audio[i + j]
						* (0.54 - 0.46 * (Math.cos(x)));
				energy += hammingData[j] * hammingData[j];
			}
			data_energy.add(Math.log(energy));
		}
		return data_energy;
	}

	public static void saveEnergy2File(short[] data) {
		int i;
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File("sdcard/speech/energy.txt"))));
			for (i = 0; i < data.length; i++) {
				output.writeBytes(String.valueOf(data[i]));
				output.writeBytes(",");
			}
			output.close();
		} catch (IOException e) {
			Log.d("speech", "werror");
		}
	}
}
