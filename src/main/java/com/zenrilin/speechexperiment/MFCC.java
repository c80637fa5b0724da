/*
 * Turns 16-bit PCM samples into one 39-value feature row per frame. getMFCC39 is the entry point:
 * it takes per-frame energies from Energy, slides a Hamming-windowed frame over the samples, and
 * runs FFT, a mel filter bank and DCT2 on each frame. getFeature39 then appends energy, first
 * deltas and second deltas. mFrameNumber is only filled in once getMFCC39 runs.
 */
package com.zenrilin.speechexperiment;

import java.util.ArrayList;
import java.util.Arrays;

public class MFCC {
    short[] mSoundSamples;
    int mFilterBankCount;
    int mNumberOfMfcc;
    int mWindowSize;
    int mFrameNumber;
    int mShiftSize;

    /**
     * windowFunction is not stored, and getMFCC39 applies the Hamming window in every case.
     * filterCount sets both the filter bank size and the number of cepstral values kept.
     */
    MFCC(short[] soundSamples,int samplingRate,int windowsize, int shiftsize, int fftpoint,int filterCount,int windowFunction){
        mSamplingRate = samplingRate;
        mNumberOfMfcc = filterCount;
        mFilterBankCount = filterCount;
        mFFTPoint = fftpoint;
        mWindowSize = windowsize;
        mShiftSize = shiftsize;
        mSoundSamples = soundSamples;
    }
    int mFFTPoint;

    int mSamplingRate;

    /**
     * Expects mfcc to have at least as many rows as frameEnergy and at least 12 columns, since
     * only columns 0 to 11 are copied.
     */
    double[][] getFeature39(double[][] mfcc,double[] frameEnergy){
        Delta d = new Delta();
        // First deltas use a regression window of 2 and second deltas a window of 1, for
        // coefficients and energy alike.
        d.setRegressionWindow(2);
        double[][] mfccD1 = d.performDelta2D(mfcc);
        d.setRegressionWindow(1);
        double[][] mfccD2 = d.performDelta2D(mfccD1);
        d.setRegressionWindow(1);
        double[] frameEnergyD1 = d.performDelta1D(frameEnergy);
        d.setRegressionWindow(1);
        double[] frameEnergyD2 = d.performDelta1D(frameEnergyD1);


        // Row layout: 0-11 coefficients, 12 energy, 13-24 their deltas, 25 energy delta, 26-37
        // delta-deltas, 38 energy delta-delta.
        double result[][]=new double[frameEnergy.length][39];
        for(int j =0;j<frameEnergy.length;j++) {
            //mfcc
            for (int i = 0; i < 12; i++) {
                result[j][i] = mfcc[j][i];
            }

            //energy
            result[j][12] = frameEnergy[j];

            //deltamfcc
            for (int i = 0; i < 12; i++) {
                result[j][i + 13] = mfccD1[j][i];
            }
            result[j][25] = frameEnergyD1[j];

            for (int i = 0; i < 12; i++) {
                //doublemfccdelta
                result[j][i + 26] = mfccD2[j][i];
            }
            result[j][38] = frameEnergyD2[j];

        }

        return result;
    }

    public double[][] getMFCC39(){
        double[][] mfccs;

        // The number of feature rows returned follows the length of this energy list.
        ArrayList<Double> frameEnergyArray = Energy.getAllFrameEnergy(mSoundSamples,mWindowSize,mShiftSize);
        mFrameNumber = frameEnergyArray.size();
        double[] frame;

        // Each FFT row holds mFFTPoint/2 values, e.g. 256 for a 512-point transform.
        double[][] fft = new double[mFrameNumber][mFFTPoint/2]; //after fft
        double[][] afterMel = new double[mFrameNumber][mNumberOfMfcc]; //after mel


        FilterBank mFilterBanks = new FilterBank(mFilterBankCount,mFFTPoint,mSamplingRate,FilterBank.MelFilterBank);

        int i =0;
        int counter =0;
        // A frame starts at i only while i < length - window, so 1000 samples with window 400 and
        // shift 160 give starts 0, 160, 320 and 480, four frames.
        while(i<mSoundSamples.length-mWindowSize) {
            frame = Windowing.HammingWindow(Arrays.copyOfRange(mSoundSamples, i, i + mWindowSize));
            fft[counter] = FFT.FFT(frame, mFFTPoint, 1);
            afterMel[counter] = mFilterBanks.Calculate_Mel(fft[counter]);
            counter++;

            i+= mShiftSize;
        }



        // DCT2 converts all mel rows at once after the loop, keeping mNumberOfMfcc values per
        // frame.
        mfccs = DCT2.DCT2(afterMel,mFilterBankCount,mNumberOfMfcc);


        double[] frameEnergy = new double[frameEnergyArray.size()];
        for(int j=0; j < frameEnergyArray.size();j++){
            frameEnergy[j] = frameEnergyArray.get(j);
        }
        return getFeature39(mfccs,frameEnergy);
    }


}
