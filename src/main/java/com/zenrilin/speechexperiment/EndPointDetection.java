/*
 * Cuts low-energy audio from both ends of a 16-bit sample buffer. trimWave gets one log energy per
 * frame from Energy.getAllFrameEnergy and finds where a run of loud frames starts and ends. When
 * that narrows the range, it copies the kept frames and writes them through saveTrimmedPCM to
 * MainActivity.audioFilePreem.
 */
package com.zenrilin.speechexperiment;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EndPointDetection {

	static protected void saveTrimmedPCM(short[] data) {
		int i;
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(MainActivity.audioFilePreem)));
			// DataOutputStream writes each sample high byte first.
			for (i = 0; i < data.length; i++)
				output.writeShort(data[i]);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static short[] trimWave(short[] usefule, int FrameLen, int Shift) {
		int i, small, big;
		double evalue = 0;
		int small2;
		
		ArrayList<Double> data_energy;
		data_energy = Energy.getAllFrameEnergy(usefule, FrameLen, Shift);

		small = 0;
		big = data_energy.size();
		small2 = 0;
		// An onset needs five frames in a row above 15, and the fifth one sets small. For example,
		// with loud frames 30 to 60 out of 100, frame 34 completes the run and small becomes 24.
		for (i = 0; i < data_energy.size(); i++) {
			evalue = data_energy.get(i);
			if (evalue > 15.0) {
				if (small2 > 3) {
					// start 10 frames before the detected onset
					small = Math.max(0, i - 10);
					break;
				}
				small2++;
			} else {
				small2 = 0;
			}

		}
		if (i == data_energy.size())
			small = 0;

		if (small2 < 4) {
			small = 0;
		}
		small2 = 0;
		// Mirror scan from the end: in the same example, frame 56 completes the run, and since 56
		// < 85, big becomes 56 + 14 = 70.
		for (i = data_energy.size() - 1; i >= 0; i--) {
			evalue = data_energy.get(i);
			if (evalue > 15.0) {
				if (small2 > 3) {
					big = i;
					if (i < data_energy.size() - 15) {
						big = Math.min(data_energy.size(), big + 14);
					} else {
						big = data_energy.size();
					}
					break;
				}
				small2++;
			} else {
				small2 = 0;
			}
		}
		if (i == -1)
			big = data_energy.size();

		if (small2 < 4) {
			big = data_energy.size();
		}
		if (small != 0 || big != data_energy.size()) {
			Log.d("evalue", evalue + "");
			// Frame f begins at sample f × Shift, so the example keeps (70 − 24) × Shift samples.
			short[] data_endpoint = new short[(big - small) * Shift];
			int q = 0;
			for (i = small * Shift, q = 0; i < big * Shift; i++, q++) {
				data_endpoint[q] = usefule[i];
			}
			saveTrimmedPCM(data_endpoint);
			usefule = data_endpoint;
		}
		return usefule;
	}
}
