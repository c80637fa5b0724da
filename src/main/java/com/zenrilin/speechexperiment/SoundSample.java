/*
 * Holds one recording in four forms, full or trimmed and each original or pre-emphasised, and
 * returns the one selected. setSoundOriginal must run before setSoundTrimmed, because trimming the
 * pre-emphasised form reads mSoundPreemp.
 */
package com.zenrilin.speechexperiment;

public class SoundSample {
    short[] mSoundOriginal;
    short[] mSoundPreemp;
    short[] mSoundTrimmed;
    short[] mSoundPreempTrimmed;
    short[] mSoundSample;

    public static final int NoTrimmedSound = 10;
    public static final int TrimmedSound = 20;
    public static final int OriginalSound = 1;
    public static final int PreemSound = 2;


    /**
     * Any trimmedState other than NoTrimmedSound picks a trimmed array, and any preemState other
     * than OriginalSound picks a pre-emphasised one; the choice is also kept in mSoundSample.
     */
    public short[] setSound(int trimmedState, int preemState) {
        if(trimmedState == NoTrimmedSound ){
            if(preemState == OriginalSound)
                mSoundSample = mSoundOriginal;
            else
                mSoundSample = mSoundPreemp;
        }else{
            if(preemState == OriginalSound)
                mSoundSample = mSoundTrimmed;
            else
                mSoundSample = mSoundPreempTrimmed;
        }

        return mSoundSample;


    }

    public void setSoundOriginal(short[] input) {
        mSoundOriginal = input;
        mSoundPreemp = PreEmphasys.PreEmphasys(mSoundOriginal);

    }

    /**
     * Only the plain trim uses input; the pre-emphasised trim always reads the stored
     * mSoundPreemp.
     */
    public void setSoundTrimmed( short[] input, int windowSize, int shiftSize){
        mSoundTrimmed = EndPointDetection.trimWave(input,windowSize,shiftSize);
        mSoundPreempTrimmed = EndPointDetection.trimWave(mSoundPreemp,windowSize, shiftSize);
    }
}
