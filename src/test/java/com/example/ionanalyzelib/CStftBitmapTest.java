/*
 * Checks that CStftBitmap's FFT puts a pure tone in the expected bin, and that the offsetTime
 * argument of setDataAnalyzBuffer picks which stretch of the buffer gets analysed. Tones are built
 * as little-endian 16-bit samples at 44100 Hz.
 */
package com.example.ionanalyzelib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class CStftBitmapTest {
	// 1024-sample windows stepped by 256, 16-bit mono, maxValue 8192.
	@Test
	public void fftExecutePeaksAtToneBin() {
		CStftBitmap stft = new CStftBitmap(8, 1024, 4, 2, 1, 8192);
		// The tone holds 137 steps of 256 samples plus one full 1024-sample window.
		stft.setDataAnalyzBuffer(tone(4000, 137 * 256 + 1024), 0);
		int[] spec = stft.fftExecute();
		assertEquals(512, spec.length);
		// 512 bins cover half the window, each about 44100/1024 = 43.07 Hz wide, so 4000 Hz lands
		// at 4000/43.07 ≈ 92.9, bin 93.
		assertEquals(93, peak(spec));
	}

	// offsetTime 1 takes its data from offsetDataSize = 137*256*2 bytes on, where the frames of
	// offsetTime 0 end.
	@Test
	public void setDataAnalyzBufferTakesOffsetTime() {
		int offsetDataSize = 137 * 256 * 2;
		byte[] buf = new byte[offsetDataSize + (137 * 256 + 1024) * 2];
		byte[] second = tone(2000, 137 * 256 + 1024);
		System.arraycopy(tone(4000, offsetDataSize / 2), 0, buf, 0, offsetDataSize);
		System.arraycopy(second, 0, buf, offsetDataSize, second.length);
		CStftBitmap stft = new CStftBitmap(8, 1024, 4, 2, 1, 8192);
		stft.setDataAnalyzBuffer(buf, 1);
		// 2000/43.07 ≈ 46.4 gives bin 46; a peak near 93 would mean the 4000 Hz stretch at offset
		// 0 was read.
		assertEquals(46, peak(stft.fftExecute()));
	}

	private static byte[] tone(double freq, int samples) {
		ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < samples; i++) b.putShort((short)(6000 * Math.sin(2 * Math.PI * freq * i / 44100)));
		return b.array();
	}

	private static int peak(int[] spec) {
		int max = 0;
		// A bin replaces the maximum only when strictly larger, so ties keep the lower bin.
		for (int i = 1; i < spec.length; i++) if (spec[i] > spec[max]) max = i;
		return max;
	}
}
