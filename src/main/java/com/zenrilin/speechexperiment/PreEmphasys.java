package com.zenrilin.speechexperiment;

public class PreEmphasys {
	
	//x(n) - 0.95*x(n-1)
	 public static short[] PreEmphasys(short[] speech) {

		// The first output sample stays zero, and each result is truncated toward zero and held
		// inside the short range.
		short pre_em[] = new short[speech.length];
		for (int i = 1; i < speech.length; i++) {
			pre_em[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, speech[i] - (0.95 * speech[i - 1])));
		}
		return pre_em;

	}

}
