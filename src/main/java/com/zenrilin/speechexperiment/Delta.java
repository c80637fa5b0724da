/*
 * Computes regression deltas of feature trajectories. performDelta2D copies each column into one
 * shared buffer, runs performDelta1D on it and writes the result back row by row, so both methods
 * use the window last set with setRegressionWindow.
 */
package com.zenrilin.speechexperiment;

/**
 * Regression deltas along the frames: d[t] = sum over n = 1..N of n * (c[t+n] - c[t-n]), divided
 * by 2 * sum of n*n, with N the regression window and frames beyond either end taken as the
 * first or last frame. The window is kept between calls.
 */
public class Delta {
	int mRegressionWindow;

	public void setRegressionWindow(int regressionWindow) {
		mRegressionWindow = regressionWindow;
	}

	/**
	 * Each column is one coefficient over the frames (rows); the result has the input's shape.
	 */
	public double[][] performDelta2D(double[][] data) {
		double[][] delta = new double[data.length][];
		double[] column = new double[data.length];
		for (int t = 0; t < data.length; t++)
			delta[t] = new double[data[t].length];
		// The length check keeps data[0] from being read when the input is empty, in which case an
		// empty array is returned.
		for (int j = 0; data.length > 0 && j < data[0].length; j++) {
			for (int t = 0; t < data.length; t++)
				column[t] = data[t][j];
			double[] columnDelta = performDelta1D(column);
			for (int t = 0; t < data.length; t++)
				delta[t][j] = columnDelta[t];
		}
		return delta;
	}

	public double[] performDelta1D(double[] data) {
		double[] delta = new double[data.length];
		double denominator = 0;
		for (int n = 1; n <= mRegressionWindow; n++)
			denominator += 2 * n * n;
		for (int t = 0; t < data.length; t++) {
			for (int n = 1; n <= mRegressionWindow; n++)
				delta[t] += n * (data[Math.min(t + n, data.length - 1)] - data[Math.max(t - n, 0)]);
			delta[t] /= denominator;
		}
		return delta;
	}
}
