/*
 * Returns the samples as doubles, each scaled by a Hamming window that spans the whole array.
 */
package com.zenrilin.speechexperiment;

public class Windowing {
	public static double[] HammingWindow(short[] data) {
		double []out=new double[data.length];
		//hamming window : w(n)=0.54-0.46cos((2*PI*n)/(N-1))
		for(int i=0;i<data.length;i++){
			out[i]=data[i]*(0.54-0.46*Math.cos((2*Math.PI)/(data.length-1)*i));
		}
		return out;
	}
}
