/*
 * Runs the library on a WAV file named by system properties: AnalyzeWaveFile builds the
 * spectrogram, which is saved as a PNG. The first pair is then printed, followed by the region's
 * frequency and cycle and its cut-off and band.
 */
package com.example.ionanalyzelib.example;

import android.graphics.Bitmap;

import com.example.ionanalyzelib.IonAnalyzeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * What an app does with the library, Robolectric's runner playing the app:
 * mvn -q test -Dtest=AnalyzeWaveExample -Dwav=FILE.wav -Dpng=OUT.png [-Dregion=x1,y1,x2,y2]
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyzeWaveExample {
	@Test
	public void run() throws Exception {
		// The region is four comma-separated fractions that default to the whole bitmap; fewer
		// than four parts throws ArrayIndexOutOfBoundsException.
		String[] r = System.getProperty("region", "0,0,1,1").split(",");
		float x1 = Float.parseFloat(r[0]), y1 = Float.parseFloat(r[1]), x2 = Float.parseFloat(r[2]), y2 = Float.parseFloat(r[3]);

		IonAnalyzeLib lib = new IonAnalyzeLib(RuntimeEnvironment.getApplication());
		lib.setAnalyzeProgressLister(p -> System.out.printf("progress %.2f%n", p));
		Bitmap bm = lib.AnalyzeWaveFile(System.getProperty("wav"), 1024, 4, 8);
		// A null bitmap means the file was rejected, and errno holds the reason code.
		if (bm == null) {
			System.out.println("errno " + lib.errno);
			return;
		}
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
			// PNG is lossless, so the quality argument 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("first {frequency, cycle}: " + Arrays.toString(lib.getFirstAnalyzevalue()));
		System.out.println("region {frequency, cycle}: " + Arrays.toString(lib.AnalyzeFleqBitmap(bm, x1, y1, x2, y2)));
		// The last three arguments are fixed values, the same as in the tests, not read from the
		// file.
		System.out.println("region {cut-off, band}: " + Arrays.toString(lib.GetCutOffFreqAndBandWidth(x1, y1, x2, y2, 44100, 16, 1)));
	}
}
