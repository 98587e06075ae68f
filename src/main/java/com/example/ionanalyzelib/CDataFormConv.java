/*
 * Converts between byte arrays, hex text and little-endian integers. The helpers share no state.
 * The packers put the lowest byte first, the same order WaveDataToDoubleL reads back.
 */
package com.example.ionanalyzelib;

import android.util.Log;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CDataFormConv {
	public CDataFormConv(){}
	
	/*
	 * バイトデータ（リトルエンディアン）を１６進数表現に変換する
	 * 引数：
	 * 	byte[] bytes :Byte Data
	 * 出力：
	 *  String : Hex=String 
	 */
	public String bytesToHexStringL(byte[] bytes) {
		// Walks the bytes from last to first, so {0x34, 0x12} gives "1234"; an empty array gives
		// "".
		int i,inLeng;
		inLeng = bytes.length-1;
	    StringBuilder sb = new StringBuilder(2*bytes.length);
	    for (i=inLeng;i>=0;i--) {
	      sb.append(String.format("%02x", bytes[i] & 0xff));
	    }
	    return String.valueOf(sb);
	}

	/*
	 * バイトデータ（ビッグエンディアン）を１６進数表現に変換する
	 * 引数：
	 * 	byte[] bytes :Byte Data
	 * 出力：
	 *  String : Hex=String 
	 */
	public String bytesToHexStringB(byte[] bytes) {
		int i,inLeng;
		inLeng = bytes.length;
	    StringBuilder sb = new StringBuilder(2*bytes.length);
	    // Keeps the byte order, so {0x12, 0x34} gives "1234".
	    for (i=0;i<inLeng;i++) {
	      sb.append(String.format("%02x", bytes[i] & 0xff));
	    }
	    return String.valueOf(sb);
	}

	public int StringToInt(String String_data) {
		int k = -1;
		try{
			// The text length picks the width and the sign: "ff" gives -1, "7f" gives 127, "8000"
			// gives -32768 and "ffffffff" gives -1. Other lengths and unparsable text give 0.
			if (String_data.length()==2){
				byte tmp = (byte)Long.parseLong(String_data, 16);	
				k = tmp;
			}else if(String_data.length()==4){
				short tmp = (short)Long.parseLong(String_data, 16);	
				k = tmp;
			}else if(String_data.length()==8){
				k = (int)Long.parseLong(String_data, 16);
			}else{
				k = 0;
			}

		}catch(Exception e){
			Log.d("TYPE", "ERORR CHANGE TYPE INT" + String_data + "=" + Integer.toString(k) + e);
			k = 0;
		}
		return k;
	}
	
	public long StringToLong(String String_data) {
		long k = 0;
		try{
			k = Long.parseLong(String_data, 16);
		} catch (NumberFormatException e) {
			// Sixteen hex digits with the top bit set overflow parseLong. BigInteger keeps the low
			// 64 bits, so "ffffffffffffffff" gives -1.
			// Other bad text gives 0.
			try{
				BigInteger b = new BigInteger(String_data, 16);
			    k = b.longValue();
			}catch(Exception e2){
				Log.d("TYPE", "ERORR CHANGE TYPE LONG " + String_data + "=" + Long.toString(k) + e2);
			}
		}catch(Exception e){
        	Log.d("TYPE", "ERORR CHANGE TYPE LONG " + String_data + "=" + Long.toString(k) + e);
        }
		return k;
	}
	
	public double WaveDataToDoubleL(byte[] InData){
		int i;
		
		ByteBuffer buffer = ByteBuffer.allocate(InData.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(InData);
		buffer.flip();
	     
    	// Only the first two bytes are read, as a signed 16-bit value, so {0x00, 0x80} gives
    	// -32768. With fewer than two bytes, getShort throws.
    	i = buffer.getShort();

    	return i;
	}

	public byte[] intToBytesL(int iData){
		byte[] oData = new byte[4];
		
		// The lowest byte comes first, so 0x12345678 becomes 78 56 34 12.
		oData[0] = (byte)iData;
		oData[1] = (byte)(iData>>8);
		oData[2] = (byte)(iData>>16);
		oData[3] = (byte)(iData>>24);

		return oData;
	}
	
	public byte[] intToBytesL(int[] iData){
		int i;
		byte[] oData = new byte[iData.length*4];
		
		for(i=0;i<iData.length;i++){
			// Each value takes four consecutive bytes in the same order, so the output is four
			// times as long as the input.
			oData[i*4+0] = (byte)iData[i];
			oData[i*4+1] = (byte)(iData[i]>>8);
			oData[i*4+2] = (byte)(iData[i]>>16);
			oData[i*4+3] = (byte)(iData[i]>>24);
		}
		
		return oData;
	}

	public byte[] shortToBytesL(short iData){
		byte[] oData = new byte[2];
		
		oData[0] = (byte)iData;		
		oData[1] = (byte)(iData>>8);		
		return oData;
	}

	public byte[] shortToBytesL(short[] iData){
		int i,inLeng;
		inLeng = iData.length;

		byte[] oData = new byte[iData.length*2];
		
		for(i=0;i<inLeng;i++){
			// Each value takes two bytes, low byte first, so 0x1234 becomes 34 12.
			oData[i*2+0] = (byte)iData[i];		
			oData[i*2+1] = (byte)(iData[i]>>8);		
		}		
		return oData;
	}		
}
