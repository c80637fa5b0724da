/*
 * Builds triangular filters spaced evenly over 0 to 8000 Hz on a mel or linear scale, storing each
 * as its nonzero weights plus the first FFT bin they cover. It then applies them to a magnitude
 * spectrum to give the natural log of each filter's weighted sum. The constructor's type chooses
 * which Setup method fills mFilterValueList and its start array. Any other type leaves the list
 * empty, and each Calculate method then returns mSizeofBank zeros.
 */
package com.zenrilin.speechexperiment;

import java.util.ArrayList;

/**
 * 梅尔滤波器组类
 */
public class FilterBank {
	public static final int LinearFilterBank = 2;
	public static final int MelFilterBank = 1;

	int[] melstart;
	ArrayList<double[]> mFilterValueList = new ArrayList<double[]>();
	int mSizeofBank;
	int[] linearstart;

	/**
	 * Call the Calculate method that matches type, because the other start array is never filled
	 * and stays all zeros.
	 */
	FilterBank(int sizeofBank, int FFTOrder, int fs, int type) {
		mSizeofBank = sizeofBank;
		melstart = new int[sizeofBank];
		linearstart = new int[sizeofBank];
		if (type == MelFilterBank) {
			// 梅尔滤波器参数频率点
			Setup_Mel(FFTOrder, fs);
		}
		if (type == LinearFilterBank) {
			// 线性滤波器参数频率点
			Setup_Linear(FFTOrder, fs);
		}
	}

	/**
	 * 线性滤波器组计算
	 * 
	 * @param fft
	 *            傅里叶变换后的频谱
	 */
	double[] Calculate_Linear(double[] fft) {
		int i, j;
		double[] temp = new double[mSizeofBank];
		for (i = 0; i < mFilterValueList.size(); i++) {
			double[] templinearfilter = mFilterValueList.get(i);
			for (j = 0; j < templinearfilter.length; j++) {
				// fft is indexed by absolute bin, so it needs FFTOrder / 2 entries, which is the
				// length FFT.FFT returns for the same order.
				temp[i] += templinearfilter[j] * fft[j + linearstart[i]];
			}
			// A filter whose weighted sum is zero yields negative infinity here.
			temp[i] = Math.log(temp[i]);
		}
		return temp;
	}

	/**
	 * 梅尔滤波器组计算
	 * 
	 * @param fft
	 *            傅里叶变换后的频谱
	 */
	double[] Calculate_Mel(double[] fft) {
		int i, j;
		double[] temp = new double[mSizeofBank];
		for (i = 0; i < mFilterValueList.size(); i++) {
			double[] tempmelfilter = mFilterValueList.get(i);
			for (j = 0; j < tempmelfilter.length; j++) {
				temp[i] += tempmelfilter[j] * fft[j + melstart[i]];
			}
			temp[i] = Math.log(temp[i]);
		}
		return temp;
	}

	/**
	 * 设置线性滤波器组参数频率点
	 */
	void Setup_Linear(int FFTOrder, int fs) {
		// 线性滤波器参数频率点
		double[] linearfilter = new double[FFTOrder / 2];
		double max_linear = 8000;
		double min_linear = 0;
		// With 24 filters the step is 8000 / 25 = 320 Hz. Filter i rises over [320i, 320(i+1)) and
		// falls over [320(i+1), 320(i+2)), so neighbouring filters overlap by half.
		double linearstep = (max_linear - min_linear)
				/ (1 + mSizeofBank);
		double pointspace = (double) fs / FFTOrder;
		int i, j, k;
		mFilterValueList.clear();
		for (i = 0; i < mSizeofBank; i++) {
			int count = 0;
			// 初始化线性滤波器组的起始位置
			linearstart[i] = FFTOrder / 2;
			// 赋初始值0
			for (j = 0; j < linearfilter.length; j++) {
				linearfilter[j] = 0;
			}
			for (j = 0; j < FFTOrder / 2; j++) {
				double centerm = pointspace * j;
				if (centerm >= linearstep * i && centerm < linearstep * (1 + i)) {
					linearfilter[j] = (centerm - linearstep * i)
							/ (linearstep * (1 + i) - linearstep * i);
				}
				if (centerm >= linearstep * (1 + i)
						&& centerm < linearstep * (2 + i)) {
					linearfilter[j] = (centerm - linearstep * (2 + i))
							/ (linearstep * (1 + i) - linearstep * (2 + i));
				}
				if (linearfilter[j] != 0 && linearstart[i] > j) {
					linearstart[i] = j;
				}
				if (linearfilter[j] != 0)
					count++;

			}
			// The nonzero weights of one triangle are contiguous, so copying count values from
			// linearstart[i] keeps the whole filter. A filter that covers no bin stays empty, with
			// its start left at FFTOrder / 2.
			double[] templinearfilter = new double[count];
			for (k = 0; k < count; k++) {
				templinearfilter[k] = linearfilter[k + linearstart[i]];
			}
			mFilterValueList.add(templinearfilter);
		}
	}

	/**
	 * 设置梅尔滤波器组参数频率点
	 */
	void Setup_Mel(int FFTOrder, int fs) {
		// 梅尔滤波器参数频率点
		double[] melfilter = new double[FFTOrder / 2];
		// The mel scale reaches about 2840 at 8000 Hz; with 24 filters, melstep is about 113.6.
		double max_mel = 2595 * (Math.log10(1 + 8000 / 700f));
		double min_mel = 2595 * (Math.log10(1 + 0 / 700));
		double melstep = (max_mel - min_mel) / (1 + mSizeofBank);
		double pointspace = (double) fs / FFTOrder;
		int i, j, k;
		mFilterValueList.clear();
		for (i = 0; i < mSizeofBank; i++) {
			int count = 0;
			// 初始化梅尔滤波器组的起始位置
			melstart[i] = FFTOrder / 2;
			// 赋初始值0
			for (j = 0; j < melfilter.length; j++) {
				melfilter[j] = 0;
			}
			for (j = 0; j < FFTOrder / 2; j++) {
				// 先将频率线性置换算为梅尔频率
				double centerm = 2595 * (Math.log10(1 + (pointspace * j) / 700));
				if (centerm >= melstep * i && centerm < melstep * (1 + i)) {
					melfilter[j] = (centerm - melstep * i)
							/ (melstep * (1 + i) - melstep * i);
				}
				if (centerm >= melstep * (1 + i)
						&& centerm < melstep * (2 + i)) {
					melfilter[j] = (centerm - melstep * (2 + i))
							/ (melstep * (1 + i) - melstep * (2 + i));
				}
				if (melfilter[j] != 0 && melstart[i] > j) {
					melstart[i] = j;
				}
				if (melfilter[j] != 0)
					count++;

			}
			double[] tempmelfilter = new double[count];
			for (k = 0; k < count; k++) {
				tempmelfilter[k] = melfilter[k + melstart[i]];
			}
			mFilterValueList.add(tempmelfilter);
		}
	}
}
