/*
 * Picks out the strongest periodic pattern inside a chosen rectangle of a bitmap and turns its row
 * and FFT bin into a frequency and a cycle value. The constructor maps fractional corners to
 * pixels, picks an FFT length near the rectangle width, and slides the rectangle left if that
 * length would run past the right edge; only then is the object marked ready. execute reads each
 * row of the rectangle, maps each pixel's hue to a level, applies a Hamming window and a forward
 * real FFT, and searches all rows for the largest bin magnitude. GetFreq and GetCycle return 0
 * until execute has succeeded.
 */
package com.example.ionanalyzelib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CAnalyzeFreqAndCycle {
	private Bitmap  bmp;                //入力BitMap
		
	/**
	 * Pixel corners of the analysis rectangle, kept ordered so x1 <= x2 and y1 <= y2; rows y1 to
	 * y2-1 are analysed.
	 */
	private int     x1,y1,x2,y2;        //解析領域
	/**
	 * The FFT length, and also the number of pixels read from each row starting at x1.
	 */
	private int     analyzeWidth;       //解析領域サイズ
	private int     bmpWidth;           //BITMAP Width
	private int     bmpHeight;          //BITMAP Height
	
	private float   freq;
	private float   cycle;
	/**
	 * Set only when all four constructor fractions lie in 0..1; while it is false, execute returns
	 * -1 without doing anything.
	 */
	private boolean initialyzedFlag     = false;
	
	/**
	 * Rows this close to the bottom are never analysed, because y1 and y2 are clamped to bmpHeight
	 * minus this value.
	 */
	private int LOW_FREQ_MARGIN = 24;       //Y軸マージン(255X87)
	/**
	 * FFT bins below this index are skipped by the peak searches, so bins 0 to 3 can never be
	 * reported.
	 */
	private int LOW_CYCLE_MARGIN = 4;       //x軸マージン

	/**
	 * Colour stops used by convertRgbToLevel and getColorTableRange; each two consecutive rows
	 * form a segment that a pixel is matched against.
	 */
	int[][] RangeColor =               //カラーテーブル
		{   //R G B
			{0,0,255},   //Leband B=>255
			{0,255,255}, //Ceband G=>255
			{0,255,0},   //Meband R=>0
			{255,255,0}, //Deband B=>0
			{255,128,0}, //Yeband G=>128
			{255,0,0},   //Reband
			{255,0,255},
			{255,255,255}
        };

	//コンストラクタ
	public CAnalyzeFreqAndCycle(){}
	
	/**
	 * The corners are fractions of the bitmap's width and height. If any fraction is outside 0..1,
	 * the object stays uninitialised and execute returns -1.
	 */
	public CAnalyzeFreqAndCycle(Bitmap getbmp, float getx1, float gety1, float getx2, float gety2){
		int wkReturn = 0;
        Log.v("FreqAndCycleInput", "x1=>"+Float.toString(getx1)+":y1=>"+Float.toString(gety1)+":x2=>"+Float.toString(getx2)+":y2=>"+Float.toString(gety2));

        try {
			this.bmp = getbmp;
			this.bmpWidth = this.bmp.getWidth();
			this.bmpHeight = this.bmp.getHeight();
		}catch (Exception e){}
		
		//解析領域を設定する
		wkReturn = setAnalysisPosition(getx1, gety1, getx2, gety2); //解析領域を設定する
		if (wkReturn == 0){
			// Order matters: the FFT size is chosen from the x1 and x2 set just above, and
			// justifyAnalyzeArea then needs that size to shift x1.
			this.analyzeWidth = getFftSizeNearly(); //解析領域サイズの設定
            Log.v("AnalysisAreaSize","Size="+Integer.toString(this.analyzeWidth));
            justifyAnalyzeArea(); //解析領域位置を整える
			this.initialyzedFlag = true;    //初期化完了
		}
	}
	
	public int execute(){
		int i;
		int FftSize;
		int NumC;		
		int maxX, maxY;
		
		if (this.initialyzedFlag != true ) return -1;
        FftSize = this.analyzeWidth;
        // Each of the NumC rows becomes one FFT; if y1 equals y2, no row is processed and the peak
        // search returns bin 0 and row 0.
        NumC = this.y2-this.y1;
        DoubleFFT_1D fft = new DoubleFFT_1D(FftSize);
		int[] tmpRgb = new int[FftSize];                    //GetBmp格納バッファ
		double[][] tmpLevel = new double[NumC][FftSize];    //Fft処理バッファ
		int[] psa = new int[2];                             //周波数と周期のバッファ

		for (i=0;i<NumC;i++){
			tmpRgb = getBmpRgb(i);                              //Bitmap入力
			tmpLevel[i] = getNoiseLevel(tmpRgb);                //Levelに変換
			tmpLevel[i] = Hamming(tmpLevel[i]);                 //Hamming窓
			// realForward works in place and leaves real and imaginary parts interleaved, which
			// GetPeakValue reads back as pairs.
			fft.realForward(tmpLevel[i]);                       //FFT
		}
		psa = GetPeakValue(FftSize,NumC,tmpLevel);
		maxX = psa[0];
		maxY = psa[1];

		// Example: y1 = 100 and maxY = 5 give (255 - 105) * 86.13 = 12919.5.
		this.freq = (float)((255-(this.y1+maxY))*86.13);
		// maxX * 1024 is computed in integers before the divisions; maxX = 10 with FftSize = 512
		// gives 10240 / 8 / 2 / 256 = 2.5.
		this.cycle = (float)(maxX*1024/8.0/2.0/(FftSize/2));   //ＦＦＴ後の上下２分割・左右２等分による補正をする

        Log.v("FRCY","Frep => "+Float.toString(freq)+"  CYCL => "+Float.toString(cycle));
		
		return 0;
	}
	
	public float GetFreq(){
		return this.freq;	
	}
	
	public float GetCycle(){
		return this.cycle;
	}

    /**
     * Returns the midpoint of two frequencies derived from the vertical fractions, and the ratio
     * of the upper frequency to that midpoint; only iny1 and iny2 affect the result. A fraction
     * outside 0..1 returns {0, 0}. Example: iny1 = 0.25 and iny2 = 0.75 give f1 = 16536.96 and f2
     * = 5512.32, so the midpoint is 11024.64 and the ratio is 1.5.
     */
    public float[] CulcCutOffFreq(float inx1, float iny1,float inx2, float iny2, int sampleRate, int BitDepth, int Channel){
        float   resultCutOffFreq[] = new float[2];
        resultCutOffFreq[0] = 0;
        resultCutOffFreq[1] = 0;

        Log.v("OffFreq","x1="+Float.toString(inx1)+": y1="+Float.toString(iny1)+": x2="+Float.toString(inx2)+": y2="+Float.toString(iny2));
        if ((iny1<0)||(iny1>1.0))return resultCutOffFreq;
        if ((iny2<0)||(iny2>1.0))return resultCutOffFreq;

        // The swap ensures f1 >= f2, since a smaller fraction maps to a larger frequency.
        if (iny1 > iny2){
            float tmpIn = iny1;
            iny1 = iny2;
            iny2 = tmpIn;
            Log.v("OffFreq","iny1 = "+Float.toString(iny1)+": iny2 = "+Float.toString(iny2));
        }
        float f1 = (float)(22049.28*(1.0f-iny1));
        float f2 = (float)(22049.28*(1.0f-iny2));
        Log.v("OffFreq","f1 = "+Float.toString(f1)+": f2 = "+Float.toString(f2));

        resultCutOffFreq[0] = f2+(f1-f2)/2;
        resultCutOffFreq[1] = f1/resultCutOffFreq[0];
        Log.v("OffFreq","CutOffFreq="+Float.toString(resultCutOffFreq[0])+" : BandWidth="+Float.toString(resultCutOffFreq[1]));

        return resultCutOffFreq;
    }
	
	/**
	 * Converts fractions to pixels by truncation; for example, width 1024 and 0.3 give 307. If any
	 * fraction is outside 0..1, it returns -1 without touching any field.
	 */
	private int setAnalysisPosition(float getx1, float gety1, float getx2, float gety2){
		//引数チェック
		if ((getx1 < 0)||(getx1>1.0))return -1;
		if ((getx2 < 0)||(getx2>1.0))return -1;
		if ((gety1 < 0)||(gety1>1.0))return -1;
		if ((gety2 < 0)||(gety2>1.0))return -1;
		
		//X指定チェック
		if (getx1 <= getx2){
			this.x1 = (int)(this.bmpWidth*getx1);
			this.x2 = (int)(this.bmpWidth*getx2);
		}else{
			this.x1 = (int)(this.bmpWidth*getx2);
			this.x2 = (int)(this.bmpWidth*getx1);
		}
		
		//Y指定チェック
		if (gety1 <= gety2){
			this.y1 = (int)(this.bmpHeight*gety1);
			this.y2 = (int)(this.bmpHeight*gety2);
		}else{
			this.y1 = (int)(this.bmpHeight*gety2);
			this.y2 = (int)(this.bmpHeight*gety1);
		}
		
		//Hiキリ設定
		if (this.y1 > this.bmpHeight-LOW_FREQ_MARGIN)this.y1 = this.bmpHeight-LOW_FREQ_MARGIN;
		if (this.y2 > this.bmpHeight-LOW_FREQ_MARGIN)this.y2 = this.bmpHeight-LOW_FREQ_MARGIN;
		
		Log.v("SetPosition","LU["+Integer.toString(this.x1)+","+Integer.toString(this.y1)+"]"
				+" RD"+"["+Integer.toString(this.x2)+","+Integer.toString(this.y2)+"]");
		
		return 0;
	}
	
	/**
	 * Rounds the rectangle width up to the next of width/16, /8, /4, /2 or the full width; for
	 * example, width 1024 and a span of 300 give 512.
	 */
	private int getFftSize(){

		float wkWidth = (float)(x2-x1);
		if (wkWidth < bmpWidth/16){
			return bmpWidth/16;
		}else if(wkWidth < bmpWidth/8){
			return bmpWidth/8;
		}else if(wkWidth < bmpWidth/4){
			return bmpWidth/4;
		}else if(wkWidth < bmpWidth/2){
			return bmpWidth/2;
		}else{
			return bmpWidth;
		}
	}
	
	/**
	 * Chooses the candidate nearest the span, with each threshold at three quarters of a candidate
	 * size, all in integer division. With width 1024, a span of 500 is not above 768 but is above
	 * 384, so 512 is chosen; a span of 90 falls through to 1024/16 = 64.
	 */
	private int getFftSizeNearly(){
		int wkWidth = x2-x1;
		if (wkWidth > bmpWidth/4*3){
			return bmpWidth;
		}else if(wkWidth > bmpWidth/8*3){
			return bmpWidth/2;
		}else if(wkWidth > bmpWidth/16*3){
			return bmpWidth/4;
		}else if(wkWidth > bmpWidth/32*3){
			return bmpWidth/8;
		}else{
			return bmpWidth/16;
		}		
	}

    /**
     * 解析要領域の位置を補正する
     * x2がwidthをごえないようにする
     * x1,x2の位置を変更する
     */
	private void justifyAnalyzeArea(){
        // Example with width 1024: x1 = 700 and size 512 would read up to pixel 1211, so x1
        // becomes 512 and x2 becomes 1023. When no shift is needed, x2 keeps its earlier value;
        // only x1 is used when reading pixels.
        if ((this.x1+this.analyzeWidth)>bmpWidth){
            this.x1 = this.bmpWidth - this.analyzeWidth;
            this.x2 = this.x1+this.analyzeWidth-1;
        }

        Log.v("justify","x1 = "+Integer.toString(this.x1)+" x2 = "+Integer.toString(this.x2));
	}	
	
	/**
	 * Converts a row with the hue-based mapping; convertRgbToLevel is the table-based alternative.
	 */
	private double[] getNoiseLevel(int[] inRgb){
		double[] outLevel = new double[inRgb.length];
		for(int i=0;i<outLevel.length;i++){
            outLevel[i] = convertRgbToLevelHSV(inRgb[i]);
        }
		return outLevel;
	}
	
	/**
	 * Checks every consecutive pair of colour stops. When each channel lies within the pair's
	 * values in table order, it sets the level to (pair index + fraction) * 20; a later matching
	 * pair overrides an earlier one, and no match gives 0. Example: (0, 128, 255) matches only
	 * pair 0, with a fraction of 128/255 ≈ 0.502 from green, so the level is about 10.04.
	 */
	private double convertRgbToLevel(int inRgb){
		double cn = 0.0;
		int cr,cg,cb;
		
		cr = Color.red(inRgb);
		cg = Color.green(inRgb);
		cb = Color.blue(inRgb);

        for(int i=0;i<RangeColor.length-1;i++){
			if ((cr >= RangeColor[i][0])&&(cr <= RangeColor[i+1][0])){
				if ((cg >= RangeColor[i][1])&&(cg <= RangeColor[i+1][1])){
					if ((cb >= RangeColor[i][2])&&(cb <= RangeColor[i+1][2])){
						cn = ((double)i+getColorTableRange(i,inRgb))*20;					
					}	
				}
			}		
		}
		
		Log.v("convertRgb", "In:["+Integer.toString(Color.red(inRgb))+","+Integer.toString(Color.green(inRgb))+","+Integer.toString(Color.blue(inRgb))+"]"
				+" => Out:"+Double.toString(cn));
		return cn;
	}


    /***
     * Hで変換する方式
     */
    private double convertRgbToLevelHSV(int inRgb){
        double cn = 0.0;
        float[] cnHS;
        int cr,cg,cb;
        cnHS = new float[3];

        cr = Color.red(inRgb);
        cg = Color.green(inRgb);
        cb = Color.blue(inRgb);
        Color.RGBToHSV(cr, cg, cb, cnHS);
        // Black gives 0. Hues from 0 to 240 map linearly from 100 down to 0, so hue 120 gives 50.
        // Hues above 240 up to 300 are first shifted down by 360, so hue 270 becomes -90 and gives
        // 137.5; this range spans about 150 down to 125. Hues above 300 leave the level at 0.
        if ((cr==0)&&(cg==0)&&(cb==0)){
            cn = 0.0;
        }else if((cnHS[0]<=240)&&(cnHS[0] >= 0)){
            cn = -100.0/240.0*cnHS[0]+100;
        }else if((cnHS[0]>240)&&(cnHS[0] <= 300)){
            cnHS[0] = cnHS[0]-360;
            cn = -100.0/240.0*cnHS[0]+100;
        }
        return cn;
   }

	/**
	 * Returns how far the pixel lies from stop no toward stop no+1, measured on the first of red,
	 * green and blue whose stop values differ. Both rising and falling channels give 0 at stop no
	 * and 1 at stop no+1.
	 */
	private double getColorTableRange(int no, int inRgb){
		double outVal;
		if (RangeColor[no][0] != RangeColor[no+1][0]){
			if(RangeColor[no][0] < RangeColor[no+1][0]){
				outVal = (double)(Color.red(inRgb)-RangeColor[no][0])/(RangeColor[no+1][0]-RangeColor[no][0]);
			}else{
				outVal = (double)(RangeColor[no][0]-Color.red(inRgb))/(RangeColor[no][0]-RangeColor[no+1][0]);
			}
		}else if (RangeColor[no][1] != RangeColor[no+1][1]){
			if(RangeColor[no][1] < RangeColor[no+1][1]){
				outVal = (double)(Color.green(inRgb)-RangeColor[no][1])/(RangeColor[no+1][1]-RangeColor[no][1]);
			}else{
				outVal = (double)(RangeColor[no][1]-Color.green(inRgb))/(RangeColor[no][1]-RangeColor[no+1][1]);
			}			
		}else {
			if(RangeColor[no][2] < RangeColor[no+1][2]){
				outVal = (double)(Color.blue(inRgb)-RangeColor[no][2])/(RangeColor[no+1][2]-RangeColor[no][2]);
			}else{
				outVal = (double)(RangeColor[no][2]-Color.blue(inRgb))/(RangeColor[no][2]-RangeColor[no+1][2]);
			}			
		}
		Log.v("getColorRange","In: num="+Integer.toString(no)+"  Out: outVal="+Double.toString(outVal));
		
		return outVal;
	}

    /**
     * Reads analyzeWidth pixels from row y1 + rowLine starting at x1; justifyAnalyzeArea keeps x1
     * + analyzeWidth within the bitmap width.
     */
    private int[] getBmpRgb(int rowLine){
        int[] outData = new int[analyzeWidth];
        //BitMap ⇒ Pixel
        for(int i=0;i<analyzeWidth;i++){
            outData[i] = bmp.getPixel(x1+i, y1+rowLine);
        }
        return outData;
    }
	
	/**
	 * Returns a new windowed array whose weights run from 0.08 at both ends to about 1 in the
	 * middle.
	 */
	private double[] Hamming(double[] inData){
		 double[] outData = new double[inData.length];
		 for(int i=0; i<inData.length; i++){
			 double x = (2.0 * Math.PI) * ( (double)i / ((double)inData.length - 1.0) );
			 outData[i] = inData[i]*(0.54 - 0.46 * Math.cos(x));
		 }
		 return outData;
	}

	/**
	 * On ties, the earlier row and the lower bin are kept. Bins below LOW_CYCLE_MARGIN are never
	 * searched.
	 */
	private int[] GetPeakValue(int fftSize, int NumC, double[][] inData){
		int wkX, wkY;
		double wkMax = 0;
		int maxX = 0;
		int maxY = 0;
		int[] PSA = new int[2];
		
		for (wkY=0;wkY<NumC;wkY++){
			for (wkX=LOW_CYCLE_MARGIN;wkX<(fftSize/2);wkX++){

                // The real and imaginary parts of bin k sit at indices 2k and 2k+1 of the
                // transformed row. wkMax starts at 0, so an all-zero spectrum reports bin 0 and
                // row 0, a pair the search itself never produces.
                if (Math.sqrt(Math.pow(inData[wkY][wkX * 2], 2) + Math.pow(inData[wkY][wkX * 2 + 1], 2)) > wkMax) {
                    wkMax = Math.sqrt(Math.pow(inData[wkY][wkX * 2], 2) + Math.pow(inData[wkY][wkX * 2 + 1], 2));

                    maxX = wkX;
                    maxY = wkY;
                }
            }
		}
		PSA[0] = maxX;
		PSA[1] = maxY;
		Log.v("GetPeak","maxX="+Float.toString(PSA[0])+" : maxY="+Float.toString(PSA[1]));

		
		return PSA;
	}
	
	/**
	 * Scores bins and rows separately: each bin's magnitude is summed over all rows, and each
	 * row's over all searched bins. The largest sum on each axis is picked, the first one on ties.
	 * Unlike GetPeakValue, the reported bin and row need not belong to one strong cell.
	 */
	private int[] GetAccumPeakValue(int fftSize, int NumC, double[][] inData){
		int wkX, wkY;
		double maxX = 0;
		double maxY = 0;
		int[] PSA = new int[2];
		
		double[] acmY = new double[NumC];
		double[] acmX = new double[fftSize/2];
		double   wkTemp = 0;
		
		for (wkY=0;wkY<NumC;wkY++){
			for (wkX=LOW_CYCLE_MARGIN;wkX<(fftSize/2);wkX++){
				wkTemp = Math.sqrt(Math.pow(inData[wkY][wkX*2],2)+Math.pow(inData[wkY][wkX*2+1],2));
				acmX[wkX] += wkTemp;
				acmY[wkY] += wkTemp;
			}
		}
		for (wkX=LOW_CYCLE_MARGIN;wkX<(fftSize/2);wkX++){
			if (maxX < acmX[wkX]){
				maxX = acmX[wkX];
				PSA[0] = wkX;        //X軸最大値
			}
		}
		
		for (wkY=0;wkY<NumC;wkY++){
			if (maxY < acmY[wkY]){
				maxY = acmY[wkY];
				PSA[1] = wkY;       //Y軸最大値
			}
		}
		Log.v("GetPeakAccm","maxX="+Float.toString(PSA[0])+" : maxY="+Float.toString(PSA[1]));
		return PSA;
	}
	
	/**
	 * Writes one line per row, holding the magnitude of every bin from 0 to fftSize/2 - 1,
	 * truncated to an integer and followed by a comma. Any existing file is deleted first, so the
	 * seek to the end starts at 0. A SecurityException while creating the directory, a failure to
	 * open the file, or a write error ends the method early.
	 */
	private void outputCsvFile(int fftSize, int NumY,double[][] inData) throws IOException{
		RandomAccessFile raf;
		int wkX,wkY;
		String waveOutPath = "/sdcard/Android/data/com.example.sa.ion/files/SaIonCompass/AudioRecorder/";
		String fname = "fftresult.csv";
	
		File dir = new File(waveOutPath);
		try {
			if (!dir.exists()) {
				Log.d("Dir", "Not Exists");
				dir.mkdir();
				Log.d("Dir", "Make Dir Success");
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
			Log.d("Dir", "Make Dir Error");
			return;
		}

    	File outputFile = new File(waveOutPath+fname);
    	if(outputFile.exists()) {
    		outputFile.delete();
    	}    	
    
    	try{
    		raf = new RandomAccessFile(outputFile, "rw");
    		Log.d("File","File create success:"+waveOutPath+fname);
    	}catch (IOException e) {
    			e.printStackTrace();
    			Log.d("File","File create Error");
    			return;
    	}
    
    	try {
        	raf.seek(raf.length());
        	for(wkY=0;wkY<NumY;wkY++){
        		for(wkX=0;wkX<fftSize/2;wkX++){
            		//ファイルに書き込む
                	raf.writeBytes(Integer.toString((int)Math.sqrt(Math.pow(inData[wkY][wkX*2],2)+Math.pow(inData[wkY][wkX*2+1],2)))+",");    //文字列
       			}
            	raf.writeBytes(System.getProperty("line.separator"));    //文字列            	
        	}
        } catch (IOException e) {
        	raf.close();
        	return;
    	}
    	raf.close();
	}
}
