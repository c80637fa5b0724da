/*
 * Applies an unscaled type-II discrete cosine transform to every row of a matrix of filter-bank
 * outputs and keeps only the first outputLen coefficients of each row. The list and array
 * overloads compute the same thing, and saveDCT2File writes a result as comma-separated text.
 */
package com.zenrilin.speechexperiment;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DCT2 {

	/**
	 * Each row must hold exactly filterlen values: fewer overruns temp[k], more overruns output[j].
	 * outputLen must not exceed filterlen. An empty list gives an empty result.
	 */
	public static double[][] DCT2(ArrayList<double[]> RawMFCCData, int filterlen, int outputLen) {
		int i,j,k;
		double[][] MFCCData = new double[RawMFCCData.size()][outputLen];
		// One scratch buffer serves every row, and each row recomputes output[j] from zero before
		// its leading values are copied out.
		double[] output = new double[filterlen];

		for (i = 0; i < RawMFCCData.size(); i++) {
			double[] temp = RawMFCCData.get(i);
			for (j = 0; j < temp.length; j++) {
				output[j] = 0;
				for (k = 0; k < filterlen; k++) {
					// With filterlen 4, j 1 and k 0 the angle is π/4 × 0.5 = π/8; when j is 0
					// every cosine is 1, so output[0] is the plain sum of the row.
					double x = Math.PI / filterlen * (k+0.5)*j;
					output[j] += temp[k] * Math.cos(x);
				}
			}
			for (j = 0; j < outputLen; j++) {
				MFCCData[i][j] = output[j];
			}
		}
		return MFCCData;
	}

	public static double[][] DCT2(double[][] RawMFCCData, int filterlen, int outputLen) {
		int i,j,k;
		double[][] MFCCData = new double[RawMFCCData.length][outputLen];
		double[] output = new double[filterlen];

		for (i = 0; i < RawMFCCData.length; i++) {
			for (j = 0; j < RawMFCCData[i].length; j++) {
				output[j] = 0;
				for (k = 0; k < filterlen; k++) {
					double x = Math.PI / filterlen * (k+0.5)*j;
					output[j] += RawMFCCData[i][k] * Math.cos(x);
				}
				
			}
			for (j = 0; j < outputLen; j++) {
				MFCCData[i][j] = output[j];
			}
		}
		return MFCCData;
	}
	
	/**
	 * Writes framenum rows of len values, each value followed by a comma and each row ending in a
	 * newline; a write failure is only logged.
	 */
	void saveDCT2File(double[][] data, int framenum, int len) {
		int i, j;
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File("sdcard/speech/mfcc12.txt"))));
			for (i = 0; i < framenum; i++) {
				for (j = 0; j < len; j++) {
					output.writeBytes(String.valueOf(data[i][j]));
					output.writeBytes(",");
				}
				output.writeBytes("\n");
			}
			output.close();
		} catch (IOException e) {
			Log.d("speech", "werror");
		}
	}
}
