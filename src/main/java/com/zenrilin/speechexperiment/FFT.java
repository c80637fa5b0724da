/*
 * Turns 16-bit audio into per-frame magnitude spectra. getPSD cuts overlapping frames, windows
 * each one with Windowing.HammingWindow and passes it to an in-place iterative radix-2 FFT. The
 * largest magnitude seen is recorded in the shared static mMaxValue, which getPSD resets on each
 * call, so it is only valid after a getPSD call. saveFFT2File writes spectra as text.
 */
package com.zenrilin.speechexperiment;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FFT {
	public static double mMaxValue = 0;

	/**
	 * n must be a power of two no smaller than rawData.length; shorter input is zero-padded.
	 * Only the magnitudes of the first n / 2 bins are returned.
	 */
	public static double[] FFT(double[] rawData, int n, int scaleFactor) {
		

		// m is log2(n) when n is a power of two: n 512 has 22 leading zeros, so m is 9.
		final int m = 31 - Integer.numberOfLeadingZeros(n); // 计算蝶形级数

		int i, k, p, q, N, N2, step;
		double tempr, tempi;

		double[] real=new double[n];
		double[] img=new double[n];
		
		for (i = 0; i < n; i++) {
			real[i] = 0;
			img[i] = 0;
		}
		// 实部和虚部都取原始数据
		for (i = 0; i < rawData.length; i++) {
			real[i] = rawData[i];
			img[i] = rawData[i];
		}
		// 创建sin表和cos表
		final double cosTable[] = new double[n / 2];
		final double sinTable[] = new double[n / 2];
		for (i = 0; i < n / 2; i++)
		{
			cosTable[i] = Math.cos(2 * Math.PI * i / n);
			sinTable[i] = Math.sin(2 * Math.PI * i / n);
		}
		for (i = 0; i < n; i++) {
			// k is i with its low m bits reversed: for n 8, i 1 (001) gives k 4 (100). Swapping
			// only when k > i exchanges each pair once.
			k = Integer.reverse(i) >>> (32 - m);
			if (k > i) {
				// 交换元素i,k
				double temp = real[i];
				real[i] = real[k];
				real[k] = temp;
				temp = img[i];
				img[i] = img[k];
				img[k] = temp;
			}
		}
		// 计算FFT的各级蝶形单元
		for (N = 2; N <= n; N *= 2) {
			N2 = N / 2; // 每一蝶形单元块的N值
			// step maps a position within a block to the table, so the twiddle angle 2π·q/n equals
			// 2π·(i−p)/N.
			step = n / N;
			// 计算当前蝶形块内所有的蝶形因子
			for (p = 0; p < n; p += N) {
				// 计算块内的所有蝶形单元
				for (i = p, q = 0; i < p + N2; i++, q += step) {
					// Multiplies the lower input of the butterfly by e^(−j2πq/n) before the add
					// and subtract.
					tempr = real[i + N2] * cosTable[q] + img[i + N2]
							* sinTable[q];
					tempi = -real[i + N2] * sinTable[q] + img[i + N2]
							* cosTable[q];
					real[i + N2] = real[i] - tempr;
					img[i + N2] = img[i] - tempi;
					real[i] = real[i] + tempr;
					img[i] = img[i] + tempi;
				}
			}
			// Leaving after the last stage also keeps N from doubling past the int range when n is
			// 2^30.
			if (N == n) {
				break;
			}
		}
		double[] result = new double[n / 2];
		for (i = 0; i < n / 2; i++) {
			result[i] =  Math.sqrt(real[i]*real[i]+img[i]*img[i]);
		}
		return result;
	}

	public static double[][] getPSD(short[] audio, int FFTorder, int win_len,
			int win_shift) {
		
		
		mMaxValue = 0;
		int i, j, windownum;
		windownum = 0;
		// Counts frames with the same bound as the filling loop below, so data_psd has exactly one
		// row per frame.
		for (i = 0; i < audio.length - win_len; i = i + win_shift) {
			windownum++;
		}
		double[][] data_psd = new double[windownum][FFTorder / 2];
		short[] current_data = new short[win_len];
		double[] current_data_psd;

		int iteraor = 0;
		for (i = 0; i < audio.length - win_len; i = i + win_shift) {
			// 加窗
			for (j = 0; j < win_len; j++) {
				current_data[j] = audio[i + j];
			}
			current_data_psd = FFT(Windowing.HammingWindow(current_data),
					FFTorder, 1);
			// The row allocated above is replaced by the array FFT returns, which holds FFTorder /
			// 2 magnitudes.
			data_psd[iteraor] = current_data_psd;
			for (j = 0; j < current_data_psd.length; j++) {
				if (mMaxValue < current_data_psd[j])
					mMaxValue = current_data_psd[j];
			}
			iteraor++;
		}
		return data_psd;
	}

	void saveFFT2File(ArrayList<double[]> data) {
		
		int i, j;
		DataOutputStream output = null;
		try {
			output = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(new File("sdcard/speech/fft.txt"))));
			double[] temp;
			for (i = 0; i < data.size(); i++) {
				temp = data.get(i);
				for (j = 0; j < temp.length / 2; j++) {
					output.writeBytes(String.valueOf((int)(temp[j])));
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
