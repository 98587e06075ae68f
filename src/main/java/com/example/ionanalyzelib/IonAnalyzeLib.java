/*
 * Reads a RIFF/WAVE file and renders part of its audio as a spectrogram bitmap. It walks the
 * file's chunks, takes the channel count, sample rate and sample width from the fmt chunk, and
 * stops at the data chunk. AnalyzeWaveFile reads a block of PCM bytes, finds the peak sample and
 * sizes the FFT buffers with allcMemForFFT. It then calls FFT once per image strip; each call
 * windows and transforms pixWidth overlapping frames into dB levels, applies a frequency-dependent
 * correction and colors one pixel column per frame into the shared pixels array. The strips are
 * scaled and drawn side by side on a 1600x256 canvas, which is shrunk to 1024x256 and passed to
 * CAnalyzeFreqAndCycle for a frequency and cycle value. Header fields, buffers and pixels are
 * instance state filled in order by each call, so one instance serves one analysis at a time.
 */
package com.example.ionanalyzelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class IonAnalyzeLib {
	private final String TAG = "Time";

	private Context context; // 使用するアプリのID情報を格納するためのインスタンス
	private CDataFormConv DC;

	/**
	 * Latest chunk ID and size as read from the stream; DataRead replaces these arrays, so after a
	 * short read at end of file they can hold fewer than four bytes.
	 */
	public byte[] HChank = new byte[4];
	public byte[] HChankSize = new byte[4];
	private final byte[] HRiff = {'R','I','F','F'};
	private byte[] HFileSize = new byte[4];
	private final byte[] HWave = {'W','A','V','E'};
	private final byte[] HFmt = {'f','m','t',' '};
	private final byte[] HFomID = {1,0};
	private byte[] HChNo = new byte[2];
	private byte[] HSmpRate = new byte[4];
	private byte[] HDataSp = new byte[4];
	private byte[] HBlkSize = new byte[2];
	private byte[] HDepth =  new byte[2];
	private final byte[]  HData = {'d','a','t','a'};
	private byte[]  HDataSize = new byte[4];

	private int smpRate;
	/**
	 * Bytes per sample, not bits: the fmt chunk's bits-per-sample divided by 8, so 16-bit audio
	 * gives 2 and 8-bit gives 1.
	 */
	private int dataBit;
	private int chNo;
	private int fileSize;
	private int dataSize;
	/**
	 * Raw PCM bytes read once from the start of the data chunk; FFT copies its windows out of this
	 * buffer.
	 */
	private byte[] fftDataBuf;

	int ReadBufSize;

	/**
	 * Result of the last AnalyzeWaveFile call: 0 success, -1 file not opened, -3 first four bytes
	 * are not RIFF, -4 chunk walk ended without a data chunk, -5 exception while reading the
	 * header.
	 */
	public  int errno;

	int mudImageFlag=0;
	static int AtokuFlag=0;
	int InMinValue=0;
	int InMaxValue=140;
	/**
	 * MappingColor turns levels at or below InMinValue black and at or above InMaxValue white, and
	 * splits the rest into bands of InDataRange; 140/20 gives bands 0 to 6, each blending
	 * RangeColor[k] into RangeColor[k+1], so indices up to 7 are used.
	 */
	int InDataRange=20;
	// 強度の区切りごとの色（黒→青→水色→緑→黄→橙→赤→紫→白）
	int[][] RangeColor = {
		{0,0,255},
		{0,255,255},
		{0,255,0},
		{255,255,0},
		{255,128,0},
		{255,0,0},
		{255,0,255},
		{255,255,255}
	};
	Bitmap bm;
	/**
	 * Rows per strip, set to half the FFT size: one row per frequency bin that fftCovDBInt
	 * produces.
	 */
	int pixHeight;
	int pixWidth;
	int analyzePerSec;
	int[] pixels;


	byte[] fftBytesBuf;
	double[] fftDoubleBuf;
	int[]   fftIntBuf;
	int [] spec;
	int FFTSize;
	/**
	 * Hop between consecutive frames, in samples.
	 */
	int shiftStep;
	/**
	 * Opened by each AnalyzeWaveFile call and closed once the PCM block is read; DataRead reads
	 * only through InBuffer.
	 */
	FileInputStream inputStream;
	BufferedInputStream InBuffer;
	private AnalyzeProgressListener pListener=null;
	/**
	 * Frequency and cycle from the most recent AnalyzeWaveFile, in that order.
	 */
	float[] firstAnalyzeValue=new float[2];
	String MudFilePath;
	
	
	public interface AnalyzeProgressListener {
		/**
		 * Receives i/(strips-1) after each strip, so the last strip reports 1.0.
		 */
		void getProgress(double progress);
	}
	
	public void setAnalyzeProgressLister(AnalyzeProgressListener listener) {
		pListener =listener;
	}
	
	public IonAnalyzeLib() {
		DC = new CDataFormConv();
	}
	
	public IonAnalyzeLib(Context incontext) {
		context = incontext;
		DC = new CDataFormConv();
	}
	
	/**
	 * Returns the spectrogram, or null on error with the reason in errno; bch is the FFT size in
	 * samples, ovl divides it into the hop, and AnalyzeTimeSec times 10 is the strip count.
	 */
	public Bitmap AnalyzeWaveFile(String filepath,int bch,int ovl,int AnalyzeTimeSec) {
		errno=0;

		MudFilePath = filepath;

		//Bitmapサイズ設定
		pixHeight = bch/2;
		pixWidth  = 121;
		Log.d("7s", "="+Integer.toString(pixWidth)); 
		// Integer division: bch 1024 and ovl 4 give a hop of 256 and 4410/256 = 17 frames per
		// strip; an ovl larger than bch makes the hop zero and this divides by zero.
		pixWidth  = 4410/(bch/ovl);
		Log.d("8s", "="+Integer.toString(pixWidth));

		int BmpXPerSec = AnalyzeTimeSec*10;

		Bitmap bmpPerSec = Bitmap.createBitmap(pixWidth, pixHeight, Bitmap.Config.ARGB_8888);
		// Width of each strip on the canvas: AnalyzeTimeSec 8 gives 80 strips of 1600/80 = 20
		// pixels, and AnalyzeTimeSec 0 divides by zero.
		int BmpResize = 1600/BmpXPerSec;
		bm = Bitmap.createBitmap(1600, 256, Bitmap.Config.ARGB_8888);	//解析画像サイズ設定
		pixels = new int[pixWidth*(pixHeight)];
		Canvas cv = new Canvas(bm);

		// Checked only after the bitmaps exist, and returns with errno still 0.
		if(filepath==null) return null;
		try {
			inputStream = new FileInputStream(filepath);
			InBuffer = new BufferedInputStream(inputStream);
			ReadBufSize =0;
		}catch(Exception e) {
			errno = -1;
			return null;
		}

		/* RIFFファイルか */
		HChank=DataRead(4);

		// IDs are compared through their hex-string form; a file shorter than four bytes yields a
		// shorter array and fails here too.
		if(!DC.bytesToHexStringB(HChank).equals(DC.bytesToHexStringB(HRiff))){
			errno = -3;
			try{ InBuffer.close(); }catch(Exception e){}
			return  null;
		}
		int skippedSize;
		try{
			// The RIFF size, then the form type, which is read only to move past it so the next
			// read starts the first sub-chunk.
			HChankSize=DataRead(4);
			HChank = DataRead(4);
			
			/* ファイルサイズ設定 */
			fileSize = DC.StringToInt(DC.bytesToHexStringL(HChankSize));
			skippedSize = 0;
		}catch(Exception e){
			errno = -5;
			try{ InBuffer.close(); }catch(Exception e2){}
			return null;
		}
		try{
			/* １サンプルのbit数設定 */
			/* WAVデータサイズ設定 */
			while(skippedSize < fileSize+8) {
				HChank = DataRead(4);
				HChankSize=DataRead(4);
				if(DC.bytesToHexStringB(HChank).equals(DC.bytesToHexStringB(HFmt))) {
					// Only the low byte of the little-endian size is passed, so a 16-byte fmt
					// chunk reads 16 bytes, the minimum that fills every field.
					fmtChankDataRead(HChankSize[0]);
					smpRate = DC.StringToInt(DC.bytesToHexStringL(HSmpRate));
					dataBit = DC.StringToInt(DC.bytesToHexStringL(HDepth))/8;
					chNo = DC.StringToInt(DC.bytesToHexStringL(HChNo));

				}
				else if(DC.bytesToHexStringB(HChank).equals(DC.bytesToHexStringB(HData))) {
					// Only the size is kept and the payload is not read, so the stream stays on
					// the first PCM byte, where the read below begins.
					dataChankDataRead();
					dataSize = DC.StringToInt(DC.bytesToHexStringL(HDataSize));

					errno = 0;
					break;
				}
				else  {
					ChankDataRead();
					skippedSize = skippedSize + DC.StringToInt(DC.bytesToHexStringL(HChankSize)); 
				}
				// Reached only by iterations that did not break, so running out of chunks leaves
				// -4.
				errno = -4;
				// A short read means the file ended before a data chunk.
				if(HChankSize.length < 4) break;
			}
		}catch(Exception e){
			errno = -5;
		}
		
		/* Bitmap用PCMデータ取得 */
		int FFTDataBufSize = (((BmpXPerSec+10)*smpRate/10 + ovl + bch)*dataBit*chNo);
		Log.d("FFTDataBufSize", Integer.toString(FFTDataBufSize));
		if(FFTDataBufSize <= dataSize){
			fftDataBuf = DataRead(FFTDataBufSize);
		}else{
			fftDataBuf = DataRead(dataSize);
		}
		try{ InBuffer.close(); }catch(Exception e){}

		/* 入力波形最大値検索 */
		int ipMaxData=0;
		double InS;
		byte[] InS2byteData = new byte[2];
		// Every byte pair is read as a little-endian signed 16-bit value across all channels,
		// whatever the sample width; the largest magnitude becomes FFT's gain reference.
		int sampleCount =fftDataBuf.length/2;
		for(int i = 0; i < sampleCount; i++) {
			InS2byteData[0] = fftDataBuf[i * 2];
			InS2byteData[1] = fftDataBuf[i * 2 + 1];
			InS = bytesDataToDoubleL(InS2byteData);
			if(ipMaxData < Math.abs((int)InS)) {
				ipMaxData = Math.abs((int)InS);
			}
		}

		// Must follow the header walk, since the sizes depend on pixWidth, dataBit and chNo.
		allcMemForFFT(1, bch, ovl);
		Paint pit=new Paint();
		// Each pass fills pixels with one strip, copies it into bmpPerSec, stretches it to
		// BmpResize by 256 and draws it at x = BmpResize*i; an exception skips only that strip.
		for(int i=0; i < BmpXPerSec; i++) {
			try{
				FFT(1, bch, ovl, i, ipMaxData);
				if(pListener!=null) pListener.getProgress(((double)i)/(BmpXPerSec-1));
				
				bmpPerSec.setPixels(pixels,0,pixWidth,0,0,pixWidth,pixHeight);
				Bitmap rebm =Bitmap.createScaledBitmap(bmpPerSec,BmpResize,256,false);
		    
				pit.setFilterBitmap(true);
				cv.drawBitmap(rebm ,BmpResize*i,0,pit);
			}catch(Exception e){
				Log.d("Bmp", "Err:["+i+"]="+e);
			}
		}
		
		// Header errors are checked only here, after the drawing loop has run.
		if(errno != 0) {
			return null;
		}
		
		// Shrunk before analysis, so CAnalyzeFreqAndCycle and the caller both see the 1024x256
		// image.
		bm = Bitmap.createScaledBitmap(bm, 1024, 256, false);
	
		//解析情報（周波数、周期）
		CAnalyzeFreqAndCycle fqCy = new CAnalyzeFreqAndCycle(bm,0,0,1,1);
		fqCy.execute();
			
		float freq = fqCy.GetFreq();
		float cycle = fqCy.GetCycle();
	
		firstAnalyzeValue[0]=freq;
		firstAnalyzeValue[1]=cycle;
	
		return bm;
	}

	/**
	 * Runs the same frequency and cycle analysis on a caller's bitmap and region, returning a new
	 * {frequency, cycle} array.
	 */
	public float[] AnalyzeFleqBitmap(Bitmap srcBitmap,float x1,float y1,float x2,float y2){
		float[] res= new float[2];

		//解析情報（周波数、周期）
		CAnalyzeFreqAndCycle fqCy = new CAnalyzeFreqAndCycle(srcBitmap,x1,y1,x2,y2);
		fqCy.execute();

		res[0] = fqCy.GetFreq();
		res[1] = fqCy.GetCycle();
		return res;
	}
	
	/**
	 * Returns the field itself, so a later AnalyzeWaveFile overwrites what the caller holds.
	 */
	public float[] getFirstAnalyzevalue(){
		return firstAnalyzeValue;
	}


	/**
	 * Uses a fresh CAnalyzeFreqAndCycle and no instance state.
	 */
	public float[] GetCutOffFreqAndBandWidth(float minFq,float maxFq,float minCol,float maxCol,int analyzeLine,int p1,int p2){
		CAnalyzeFreqAndCycle canf = new CAnalyzeFreqAndCycle();

		return canf.CulcCutOffFreq(minFq,maxFq,minCol,maxCol,analyzeLine,p1,p2);
	}

	// ------ Private Functions ------

	private byte[] DataRead(int readSize) {
		byte[] ReadBuf = new byte[readSize];
		int n = 0;

		try{
			ReadBufSize=ReadBufSize+readSize;	//debug
			// Only the bytes read are returned, so the array is shorter at end of file or on an
			// error. ReadBufSize counts requested bytes, not bytes actually read.
			n = Math.max(InBuffer.read(ReadBuf,0,readSize), 0);
		}
		catch(Exception e) {
			Log.d("DataRead Err", "err");

		}
		
		return Arrays.copyOf(ReadBuf, n);
	}

	/**
	 * Reads the standard fmt layout: a 2-byte format ID, then channel count (2 bytes), sample rate
	 * (4), byte rate (4), block align (2) and bits per sample (2), at offsets 2, 4, 8, 12 and 14.
	 */
	private void fmtChankDataRead(byte fmtsize) {
		int curpos=2;	//IDを飛ばす
		byte[] buf = new byte[fmtsize];
		try{
			buf = DataRead(fmtsize);
			System.arraycopy(buf, curpos, HChNo, 0,HChNo.length);
			curpos = curpos + HChNo.length;
			System.arraycopy(buf, curpos, HSmpRate, 0,HSmpRate.length);
			curpos = curpos + HSmpRate.length;
			System.arraycopy(buf, curpos,HDataSp, 0,HDataSp.length);
			curpos = curpos + HDataSp.length;
			System.arraycopy(buf, curpos, HBlkSize, 0,HBlkSize.length);
			curpos = curpos + HBlkSize.length;
			System.arraycopy(buf, curpos,HDepth, 0,HDepth.length);
			curpos = curpos + HDepth.length;
		}
		catch(Exception e){
			// A buffer under 16 bytes makes arraycopy throw; the exception is swallowed and
			// uncopied fields keep their earlier contents.
			e.getStackTrace();
		}
	}

	private void dataChankDataRead() {
		System.arraycopy(HChankSize, 0,HDataSize, 0,HDataSize.length);
	}
	/**
	 * Skips an unknown chunk by reading its payload and dropping it.
	 */
	private void ChankDataRead() {
		DataRead(DC.StringToInt(DC.bytesToHexStringL(HChankSize)));
	}
	
	/**
	 * Sizes every FFT buffer from bitLength, the hop bitLength/timeShift and the parsed header,
	 * and sets analyzePerSec to pixWidth so each FFT call renders one strip.
	 */
	private void allcMemForFFT(int timeLength,int bitLength,int timeShift) {
		shiftStep = bitLength/timeShift;
		// Bytes needed for pixWidth frames of shiftStep samples plus one full window. For
		// bitLength 1024, timeShift 4 and 16-bit mono: shiftStep 256 and pixWidth 17, so
		// (17*256 + 1024)*2 = 10752.
		FFTSize = (pixWidth*shiftStep + bitLength)*dataBit*chNo ;

		spec = new int[bitLength/2];

		fftBytesBuf   = new byte[FFTSize];
		fftDoubleBuf  = new double[bitLength];
		fftIntBuf     = new int[bitLength];
		analyzePerSec=pixWidth;
		pixels = new int [analyzePerSec*pixHeight];
	}
	/**
	 * For strip fftTime, copies FFTSize bytes, then for each frame decodes bitLength samples one
	 * hop after the previous frame, scales, windows, transforms, converts to dB, corrects and
	 * writes pixel column i.
	 */
	private void FFT(int timeLength,int bitLength,int timeShift,int fftTime,int maxValue){
		DoubleFFT_1D fft;
		int offset=0;
		double dB_Base = Math.pow(2, 15)*(bitLength);
		// Gain bringing the peak up to 2^15, cast to int before use: peak 4000 gives 8.19 and then
		// 8, any peak above 16384 gives 1, and peak 0 gives infinity, which the cast turns into
		// Integer.MAX_VALUE.
		double mix = Math.pow(2, 15)/maxValue;

		int offsetDataPoint=0;
		int offsetDataSize=0;
		
		offset=0;
		// Stride between calls, in bytes: pixWidth frames of shiftStep. For FFTSize 10752,
		// bitLength 1024 and 16-bit mono, this is 10752 - 1024*2 = 8704, so call n starts at byte
		// n*8704 of fftDataBuf.
		offsetDataSize = FFTSize-bitLength*dataBit*chNo;
			// In the example the stride of 8704 bytes is 4352 mono 16-bit samples, 17 hops of 256,
			// so strips follow each other without gap or overlap.
			if(fftTime!=0) offsetDataPoint = fftTime*offsetDataSize;
			// Throws when offsetDataPoint + FFTSize runs past fftDataBuf, for example in a short
			// file; the caller catches this, logs it and leaves that column of the image undrawn.
			System.arraycopy(fftDataBuf,offsetDataPoint,fftBytesBuf,0,fftBytesBuf.length); 	
			try{
				 fft = new DoubleFFT_1D(bitLength);
			}catch(Exception e){
				Log.d("FFT", "Error:"+e);
				return;
			}
	
			for(int i=0; i<analyzePerSec; i++){
				// offset counts sample frames; bytesToInt turns it into a byte position.
				fftIntBuf = bytesToInt(fftBytesBuf,bitLength,offset,dataBit,chNo);
				offset += shiftStep;
				// For 16-bit data the product stays within 2^15 in magnitude, since no sample
				// exceeds the peak the gain was built from.
				fftIntBuf = MixWave(fftIntBuf, (int)mix);
				fftDoubleBuf = Hamming(fftIntBuf);
				
				// Works in place, leaving interleaved real and imaginary parts, so bin k sits at
				// indices 2k and 2k+1 for k from 1 up.
				fft.realForward(fftDoubleBuf);

				// Each pair becomes 20*log10(magnitude*0.12) truncated to int: magnitude 1,000,000
				// gives 20*log10(120000), about 101.6, so 101.
				spec = fftCovDBInt(fftDoubleBuf,dB_Base);

				spec = setAtokusei(spec);
				// 描画できない列は無視する
				try{
					SetPixels(spec,i);
				}catch(Exception e){
				}
			}

	}
	static double[] bytesToDouble(byte[] inData, int outSize, int offset, int dataBit, int chNo) {
		double[] outData = new double[outSize];
		byte[] shortData = new byte[2];
		int padding = 0;
		if(chNo==1){
				
			if(dataBit==2){ 
			for(int i = 0; i < outSize; i++) {
				padding = offset*2;
					shortData[0] = inData[padding+i * 2];
					shortData[1] = inData[padding+i * 2 + 1];
					outData[i] = bytesDataToDoubleL(shortData);
					
				}
				return outData;
			}else{
				for(int i = 0; i < outSize; i++) {
						outData[i] = inData[offset + i ];
						
					}
					return outData;
				}
			}else{ //stereo
			
				if(dataBit==2){ 
					for(int i = 0; i < outSize; i++) {
						padding = offset*2*2;
							shortData[0] = inData[padding+i * 2*2];
							shortData[1] = inData[padding+i * 2*2 + 1];
							outData[i] = bytesDataToDoubleL(shortData);
							
						}
						return outData;
					}else{
						for(int i = 0; i < outSize; i++) {
								outData[i] = inData[offset*2 + i * 2];
								
							}
							return outData;
						}
			
		}
		
	}
	private double[] bytesToDouble(int outSize, int offset, int dataBit, int chNo) {
		double[] outData = new double[outSize];
		byte[] shortData = new byte[2];
		int padding = 0;
		int i;

		if(chNo==1){
				
			if(dataBit==2){ 
			for(i = 0; i < outSize; i++) {
				padding = offset*2;
					shortData[0] = fftBytesBuf[padding+i * 2];
					shortData[1] = fftBytesBuf[padding+i * 2 + 1];
					outData[i] = bytesDataToDoubleL(shortData);
					
				}
				return outData;
			}else{
				for(i = 0; i < outSize; i++) {
						outData[i] = fftBytesBuf[offset + i ];
						
					}
					return outData;
				}
			}else{ //stereo
			
				if(dataBit==2){ //Stereo
					for(i = 0; i < outSize; i++) {
						padding = offset*2*2;
							shortData[0] = fftBytesBuf[padding+i * 2*2];
							shortData[1] = fftBytesBuf[padding+i * 2*2 + 1];
							outData[i] = bytesDataToDoubleL(shortData);
							
						}
						return outData;
					}else{
						for(i = 0; i < outSize; i++) {
								outData[i] = fftBytesBuf[offset*2 + i * 2];
								
							}
							return outData;
						}
			
		}
		
	}


	/**
	 * Decodes outSize samples starting offset frames in: 16-bit mono reads pairs at 2*offset,
	 * 16-bit stereo the first channel of each 4-byte frame, and 8-bit data takes bytes directly as
	 * signed values.
	 */
	private static int[] bytesToInt(byte[] inData,int outSize,int offset, int dataBit,int chNo) {
		int[] outData = new int[outSize];
		byte[] shortData = new byte[2];
		int padding = 0;
		if(chNo==1){
			if(dataBit==2){
				for(int i = 0; i < outSize; i++) {
					padding = offset*2;
					shortData[0] = inData[padding+i * 2];
					shortData[1] = inData[padding+i * 2 + 1];
					outData[i] = bytesDataToIntL(shortData);
					
				}
				return outData;
			}else{
				for(int i = 0; i < outSize; i++) {
					outData[i] = inData[offset + i ];
				}
				return outData;
			}
		}else
		{
			if(dataBit==2){
				for(int i = 0; i < outSize; i++) {
					padding = offset*2*2;
					shortData[0] = inData[padding+i * 2*2];
					shortData[1] = inData[padding+i * 2*2 + 1];
					outData[i] = bytesDataToIntL(shortData);
				}
				return outData;
			}else{
				for(int i = 0; i < outSize; i++) {
					outData[i] = inData[offset*2 + i * 2];
				}
				return outData;
			}
		}
	}

	private static double bytesDataToDoubleL(byte[] InData) {
		ByteBuffer buffer = ByteBuffer.allocate(InData.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN );
		buffer.put(InData);
		buffer.flip();//need flip
		short i = buffer.getShort();
		return i;
	}

	/**
	 * Reads the pair as a little-endian signed short: {0x34, 0x12} gives 4660 and {0x00, 0x80}
	 * gives -32768; flip lets getShort start at position 0.
	 */
	private static int bytesDataToIntL(byte[] InData) {
		ByteBuffer buffer = ByteBuffer.allocate(InData.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN );
		buffer.put(InData);
		buffer.flip();//need flip
		short i = buffer.getShort();
		return i;
	}

	private static double[]  Hamming(double[]  inData) {
		double[] outData = new double[inData.length];

		int i;
		for(i=0;i<inData.length;i++) {
			double x = i/(inData.length-1.0);
			outData[i] = inData[i] *(0.54 - 0.46 * Math.cos(2.0 * Math.PI * x));
		}
		return outData;
	}

	/**
	 * Weights sample i by 0.54 - 0.46*cos(2πx), x running 0 to 1 across the frame, so the ends get
	 * 0.08; returns a new array.
	 */
	private static double[]  Hamming(int[]  inData) {
		double[] outData = new double[inData.length];
		int i;
		for(i=0;i<inData.length;i++) {
			double x = i/(inData.length-1.0);
			outData[i] = inData[i] *(0.54 - 0.46 * Math.cos(2.0 * Math.PI * x));
		}
		return outData;
	}


	private double[] Logdb(double[] data) {
		int i;
		for(i=0;i<data.length;i++) {
			data[i] = 10* Math.log10(data[i]/32768);
		}
		return data;
	}
	private double[] shortTodb(double[] data) {
		int i;
		double max=0;
		for(i=0;i<data.length;i++) {
			data[i] = data[i] * 140/(32768);
			if (max < data[i]) { max=data[i];}
		}
		return data;
	}
	
	static double[] fftCovDB(double[] data,double base) {
		int i;
		for(i=0;i<data.length/2;i++) {
			data[i] = 20 * Math.log10((Math.sqrt(Math.pow(data[i*2],2) +Math.pow(data[i*2+1],2))*0.12));
		}

		return data;
	}
	private static int[] fftCovDBInt(double[] data,double base) {
		int i;
		int outData[]= new int[data.length/2];

		for(i=0;i<data.length/2;i++) {
			outData[i] = (int)(20 * Math.log10((Math.sqrt(Math.pow(data[i*2],2) +Math.pow(data[i*2+1],2))*0.12)));
		}

		return outData;
	}
	
	/**
	 * From bin 12 up, adds (int)(8*Y) to each positive level, Y being a quartic in X =
	 * log10(bin*86.13); at bin 12 X is about 3.014 and Y about 0.05, so the level is unchanged.
	 * Works in place.
	 */
	static int[] setAtokusei(int[] data) {
		double X;
		double Y;
		int i;
		for(i=12;i<data.length;i++) {
			X = Math.log10(i*(86.13));
			Y = -0.7025 * Math.pow(X,4) +8.836 * Math.pow(X,3) -51.669 * Math.pow(X,2) +155.17 *X -182.22;
			if(data[i]>0) data[i] = data[i]  +(int)(Y*8);
		}
		AtokuFlag=1;
		return data;
	}
	private double[] MixWave(double[] val,int mix) {
		int i;
		for(i=0;i<val.length;i++) {
			val[i] = val[i] * mix;
		}
		return val;
	}
	private int[] MixWave(int[] val,int mix) {
		int i;
		for(i=0;i<val.length;i++) {
			val[i] = val[i] * mix;
		}
		return val;
	}
	/**
	 * Writes level[i] to row pixHeight-1-i of column pos, so bin 0 lands on the bottom row (row
	 * 511 when pixHeight is 512); returns -1 without writing when level is longer than pixHeight.
	 */
	private int SetPixels(int[] level,int pos){
		int[] rgbCol =new int[3];
		if(level.length > pixHeight)  return -1;
		for(int i=0; i<pixHeight;i++){
			rgbCol = MappingColor(level[i]);
			pixels[pos + ((pixHeight - i-1)*pixWidth)] = Color.rgb(rgbCol[0],rgbCol[1],rgbCol[2]);
		}
		return 0;
	}
	
	
	

	private int[] MappingColorData(int level){
		int res[] = new int[3];
		return res;
	}



	private int ConvertTotalToRgb(int low,int high,int cell){
		int range=high-low;
		float h = (float)cell/range;
		int rgb = Color.HSVToColor(new float[]{h, 1.0f, 1.0f});
	    return rgb;
	}
	/**
	 * Level 75 gives band 3 and 15 into it, blending (255,255,0) toward (255,128,0): red stays
	 * 255, green 255 - 127*15/20 = 160, blue 0.
	 */
	private int[] MappingColor(int level){

		int[] rgbColor = new int[3];
		int tempLevel=0;
		int colIndex=0;
		int[] minRGB =new int[3];
		int[] maxRGB =new int[3];

		if(level <= InMinValue) {
			rgbColor[0] = 0;
			rgbColor[1] = 0;
			rgbColor[2] = 0;
			return  rgbColor;
		}
		if(level >= InMaxValue) {
			rgbColor[0] = 255;
			rgbColor[1] = 255;
			rgbColor[2] = 255;
			return  rgbColor;
		}
		colIndex = level / InDataRange;
		tempLevel = level - colIndex * InDataRange;
		minRGB = RangeColor[colIndex];
		maxRGB = RangeColor[colIndex +1];

		rgbColor[0] = GetMappingColor(tempLevel,minRGB[0],maxRGB[0]);
		rgbColor[1] = GetMappingColor(tempLevel,minRGB[1],maxRGB[1]);
		rgbColor[2] = GetMappingColor(tempLevel,minRGB[2],maxRGB[2]);

		return rgbColor;

	}

	/**
	 * Steps linearly from minCol toward maxCol by level/InDataRange in integer math; a level
	 * outside 0..InDataRange or a color outside 0..255 returns 255.
	 */
	private int GetMappingColor(int level,int minCol,int maxCol){
		if(level < 0 || level > InDataRange || minCol < 0 || minCol> 255 || maxCol < 0 || maxCol>255  ){
			return 255;
		}
		if(minCol == maxCol){
			return minCol;
		}else if(maxCol > minCol){
			return (maxCol - minCol) * level / InDataRange + minCol;
		}else{
			return minCol - (minCol-maxCol) * level / InDataRange ;
		}

	}

	private int[] GetMappigColorHSL(int[] level){
		int[] resRGB = new int[level.length];

		return resRGB;
	}
	
	private int GetMappingColorNoGrad(int level,int max){
		int OutRgb=0;
		int range = InDataRange;
		if(level > 0&& level < range){
			OutRgb = Color.rgb(RangeColor[0][0],RangeColor[0][1],RangeColor[0][2]);
		}else if(level >= range && level < range * 2){ 
			OutRgb = Color.rgb(RangeColor[1][0],RangeColor[1][1],RangeColor[1][2]);
		}else if(level >= range*2 && level < range * 3){
			OutRgb = Color.rgb(RangeColor[2][0],RangeColor[2][1],RangeColor[2][2]);
		}else if(level >= range*3 && level < range * 4){ 
			OutRgb = Color.rgb(RangeColor[3][0],RangeColor[3][1],RangeColor[3][2]);
		}else if(level >= range*4 && level < range * 5){
			OutRgb = Color.rgb(RangeColor[4][0],RangeColor[4][1],RangeColor[4][2]);
		}else if(level >= range*5 && level < range * 6){ 
			OutRgb = Color.rgb(RangeColor[5][0],RangeColor[5][1],RangeColor[5][2]);
		}else if(level >= range*6 && level < range *7){
			OutRgb = Color.rgb(RangeColor[6][0],RangeColor[6][1],RangeColor[6][2]);
		}else if(level >= range*7){ 
			OutRgb = Color.rgb(RangeColor[7][0],RangeColor[7][1],RangeColor[7][2]);
		}else{
			OutRgb = Color.rgb(0,0,0);
		}
	
		return OutRgb;
	}
	
	private int HueToRgb(int level){
		int col=0;
		int maxLevel=120;
		if(level > 0 && level <= maxLevel ){
			level = (int)((double)(maxLevel - level) / maxLevel * 300) - 60;
			if(level <= 0){
				level = level + 360;
			}
			col = Color.HSVToColor(new float[]{level, 1.0f, 1.0f});
		}else if(level <= 5){
			col = Color.rgb( 0, 0, 0);
		}else{
			col = Color.rgb( 255, 255, 255);
		}

		return col;
	}
}
