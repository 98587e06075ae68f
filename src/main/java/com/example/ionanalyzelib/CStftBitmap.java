/*
 * Runs a fixed number of overlapping FFT frames over a block of raw sample bytes and hands each
 * frame's spectrum to IonAnalyzeLib. setDataAnalyzBuffer must fill the byte block before
 * fftExecute runs. Each frame converts bytes to doubles at a growing offset, scales them, applies
 * a Hamming window, transforms them, passes the result through IonAnalyzeLib.fftCovDB and copies
 * the first half into spec. The returned spec holds only the last frame's values, because each
 * frame overwrites it after passing it to setAtokusei.
 */
package com.example.ionanalyzelib;

import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

public class CStftBitmap {
	private int     winSize;                    //窓長 = FFT SIZE = FFTデータサイズ
	private int     timeStep;                   //窓移動 
	private int     dataBit;                    //データBIT長
	private int     chNo;                       //CH数
	private int     timeLength;                 //表示時間
	private int     maxValue;                   //ＭＡＸレベル
	
	private int     shiftStep;
	private int     FFTSize;                    //FFT必要データサイズ
	private int[]   pixels;                     //画像のピクセル
	private byte[]  fftBytesBuf;                //基礎データワーク
	private double[]fftDoubleBuf;               //Double変換後データバッファ
	private int[]   spec;                       //FFTスペクトルデータ
    /**
     * The number of frames per fftExecute call; it also sets the size of the byte block.
     */
    private final int cycleNo = 137;            //FFT表示サイズ Height

    private final double    dB_Base;            //dB計算の係数
	
	CStftBitmap(int inTimeLength, int inWinSize, int inTimeStep, int inDataBit,int inChNo, int inMaxValue){
		this.winSize = inWinSize;
		this.dataBit = inDataBit;
		this.timeLength = inTimeLength;
		this.chNo      = inChNo;
		this.maxValue  = inMaxValue;

		// Example: winSize 1024 and inTimeStep 4 give shiftStep 256; with dataBit 2 and one
		// channel, FFTSize is (137 * 256 + 1024) * 2 = 72192 bytes.
		this.shiftStep = this.winSize/inTimeStep;
		this.FFTSize = (this.cycleNo*this.shiftStep+this.winSize)*this.dataBit*this.chNo;
		this.spec = new int[this.winSize/2];
		this.fftBytesBuf = new byte[this.FFTSize];                //1回あたりのFFTデータ量
		this.fftDoubleBuf = new double[this.winSize];
		this.pixels = new int[this.cycleNo*this.winSize/2];

		// Equals 32768 * winSize and is passed to IonAnalyzeLib.fftCovDB for every frame.
		this.dB_Base = Math.pow(2, 15)*winSize;

	}

	public int[] fftExecute(){
		int i;
		int j,specLength;
		int offsetTime = 0;
		// The sample gain; MixWave truncates it to an int, so maxValue 10000 gives 3.2768 and then
		// 3.
		double dBLsb = Math.pow(2,15)/this.maxValue;
		DoubleFFT_1D fft;
		
		// If the FFT cannot be built, spec is returned with its current contents.
		try {
            fft = new DoubleFFT_1D(this.winSize);
        }catch (Exception e){
			Log.d("FFT", "Error:" + e);
			return spec;
		}
        for (i = 0; i < this.cycleNo; i++) {
            bytesToDouble(offsetTime);      //データ変換
            // Each frame starts shiftStep further on than the previous one.
            offsetTime = offsetTime+this.shiftStep;
            MixWave((int) dBLsb);
            Hamming();
            fft.realForward(fftDoubleBuf);
            fftCovDB();
            specLength = spec.length;
            for (j = 0; j < specLength; j++) {                //RealData
                spec[j] = (int) fftDoubleBuf[j];
            }
            setAtokusei();
        }
		return spec;
	}
	
	public void setDataAnalyzBuffer(byte[] fftDataBuf,int offsetTime){
		int offsetDataSize = this.FFTSize-this.winSize*this.dataBit*this.chNo;   //FFT用データ量
		int offsetDataPoint=0;

        // The start is offsetTime times the block size minus one window; in the example above that
        // is 72192 - 2048 = 70144, so neighbouring blocks overlap by one window of bytes. The
        // source must hold start + FFTSize bytes, or arraycopy throws.
        if (offsetTime != 0) offsetDataPoint = offsetTime*offsetDataSize;
		System.arraycopy(fftDataBuf,offsetDataPoint,this.fftBytesBuf,0,this.fftBytesBuf.length);   //アレイコピー
	}
	
	private void setAtokusei(){
		IonAnalyzeLib.setAtokusei(spec);
	}	
	
	private void bytesToDouble(int offset){
		fftDoubleBuf = IonAnalyzeLib.bytesToDouble(fftBytesBuf, winSize, offset, dataBit, chNo);
	}

	private void fftCovDB(){
		IonAnalyzeLib.fftCovDB(fftDoubleBuf, dB_Base);
	}

    /**
     * Multiplies every sample in place by an integer gain.
     */
    private void MixWave(int mix){
        int i,valLength;
        valLength = fftDoubleBuf.length;
        for(i=0; i<valLength; i++){
            fftDoubleBuf[i] =  fftDoubleBuf[i]*mix;
        }
    }

	/**
	 * Applies a Hamming window in place, with weights from 0.08 at the ends to about 1 in the
	 * middle.
	 */
	private void Hamming(){
	    int i,inDataLength;
        inDataLength = fftDoubleBuf.length;
	     for(i=0; i<inDataLength; i++){
		     double x = (2.0 * Math.PI) * ( (double)i / ((double)inDataLength - 1.0) );
		     fftDoubleBuf[i] = fftDoubleBuf[i]*(0.54 - 0.46 * Math.cos(x));
	     }	
	}
	
	private class CPixelColor{
		private int levelLength;  //レベル分解能
		private int HtoR;
	    private int []  rgbColor = new int[3];   //RGB
	    CPixelColor(){
        }
	}	

}
