/*
 * Exercises IonAnalyzeLib end to end. AnalyzeWaveFile turns a WAV file into a 1024×256 spectrogram
 * bitmap, reports progress and keeps a first {frequency, cycle} pair. AnalyzeFleqBitmap and
 * GetCutOffFreqAndBandWidth read values back from fractional regions of a bitmap, and errno
 * records why a file was rejected. Inputs are generated in memory and written to a temporary
 * folder by write.
 */
package com.example.ionanalyzelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IonAnalyzeLibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// An 8 s, 44.1 kHz, 16-bit mono 4 kHz tone whose loudness swings 4 times a second.
	@Test
	public void analyzeWaveFileDrawsAllSlicesAndFindsToneAndCycle() throws IOException {
		// 352800 samples is 8 s at 44100 Hz; the envelope 0.6 ± 0.4 keeps the amplitude between
		// 2400 and 12000, inside the 16-bit range.
		short[] pcm = new short[352800];
		for (int i = 0; i < pcm.length; i++) {
			double t = i / 44100.0;
			pcm[i] = (short)(12000 * (0.6 + 0.4 * Math.sin(2 * Math.PI * 4 * t)) * Math.sin(2 * Math.PI * 4000 * t));
		}
		ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// A 44-byte PCM header: RIFF size is 36 plus the data, and fmt is 16 bytes giving format
		// 1, one channel, 44100 Hz, 88200 bytes a second and 2-byte blocks of 16 bits.
		wav.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes())
			.putInt(16).putShort((short)1).putShort((short)1).putInt(44100).putInt(88200)
			.putShort((short)2).putShort((short)16).put("data".getBytes()).putInt(pcm.length * 2);
		for (short s : pcm) wav.putShort(s);

		IonAnalyzeLib lib = new IonAnalyzeLib(RuntimeEnvironment.getApplication());
		List<Double> progress = new ArrayList<>();
		lib.setAnalyzeProgressLister(progress::add);
		Bitmap bm = lib.AnalyzeWaveFile(write(wav.array()), 1024, 4, 8);

		assertNotNull(bm);
		assertEquals(1024, bm.getWidth());
		assertEquals(256, bm.getHeight());
		for (int slice = 0; slice < 80; slice++) {
			// 1024 px over 80 slices is 12.8 px each, so adding 6 probes near a slice's middle; an
			// all-transparent column there means that slice was not drawn.
			int x = slice * 1024 / 80 + 6;
			boolean drawn = false;
			for (int y = 0; y < 256; y++) drawn |= Color.alpha(bm.getPixel(x, y)) != 0;
			assertTrue("slice " + slice + " drawn", drawn);
		}
		// One progress call per slice, the last exactly 1.0.
		assertEquals(80, progress.size());
		assertEquals(1.0, progress.get(79), 0.0);
		float[] first = lib.getFirstAnalyzevalue();
		// The tolerance allows one bitmap row; 3962 is 46 rows of 86.13 Hz, the row nearest 4000
		// Hz.
		assertEquals(3962, first[0], 86.13);
		assertEquals(4, first[1], 0.25);
	}

	@Test
	public void analyzeWaveFileReportsHeaderErrors() throws IOException, InterruptedException {
		IonAnalyzeLib lib = new IonAnalyzeLib();
		// A missing file gives -1, and text not starting with RIFF gives -3.
		assertNull(lib.AnalyzeWaveFile(new File(tmp.getRoot(), "none.wav").getPath(), 1024, 4, 8));
		assertEquals(-1, lib.errno);

		assertNull(lib.AnalyzeWaveFile(write("RIFX not a wave file".getBytes()), 1024, 4, 8));
		assertEquals(-3, lib.errno);

		// A RIFF file whose chunks run out without a data chunk.
		ByteBuffer noData = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size of 4 covers only "WAVE", so the JUNK chunk already lies past it.
		noData.put("RIFF".getBytes()).putInt(4).put("WAVEJUNK".getBytes()).putInt(12).putInt(0).putInt(0).putInt(0);
		assertNull(lib.AnalyzeWaveFile(write(noData.array()), 1024, 4, 8));
		assertEquals(-4, lib.errno);
		// A file that ends after its fmt chunk, before the RIFF size is reached; run on a thread
		// so that a read loop that never ends fails the test.
		ByteBuffer cut = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
		// The header claims 1000 bytes, but the file stops at 36, the end of the fmt chunk, so
		// reads reach end of file before the declared size.
		cut.put("RIFF".getBytes()).putInt(1000).put("WAVEfmt ".getBytes())
			.putInt(16).putShort((short)1).putShort((short)1).putInt(44100).putInt(88200).putShort((short)2).putShort((short)16);
		String cutPath = write(cut.array());
		Thread analyze = new Thread(() -> lib.AnalyzeWaveFile(cutPath, 1024, 4, 8));
		// A daemon thread cannot keep the JVM running if the analysis hangs and the assertion
		// fails.
		analyze.setDaemon(true);
		analyze.start();
		analyze.join(60000);
		assertFalse("analysis ended", analyze.isAlive());
		assertEquals(-4, lib.errno);
	}

	// A black bitmap but for row 200, whose hue repeats every 32 px.
	@Test
	public void analyzeFleqBitmapFindsRowAndRepeat() {
		Bitmap bm = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.BLACK);
		for (int x = 0; x < 1024; x++) {
			float hue = (float)(120 + 100 * Math.sin(2 * Math.PI * x / 32));
			bm.setPixel(x, 200, Color.HSVToColor(new float[]{hue, 1.0f, 1.0f}));
		}
		IonAnalyzeLib lib = new IonAnalyzeLib();

		// Row 200 is 55 rows above the bottom row 255, at 86.13 Hz a row. The 32 px hue period
		// must read as 4, just as the wave test's 4-per-second swing does on a 1024 px, 8 s
		// bitmap, which is 128 px a second.
		assertArrayEquals(new float[]{(255 - 200) * 86.13f, 4}, lib.AnalyzeFleqBitmap(bm, 0, 0, 1, 1), 0.01f);
		// Either order; a narrow region at the right edge is widened to 128 px and kept inside.
		assertArrayEquals(new float[]{(255 - 200) * 86.13f, 4}, lib.AnalyzeFleqBitmap(bm, 1, 1, 0.9f, 0.5f), 0.01f);
		// A fraction out of 0..1 leaves it uninitialised.
		assertEquals(-1, new CAnalyzeFreqAndCycle(bm, 0, 0, 1.5f, 1).execute());
		// Out-of-range fractions give {0, 0} from the library call rather than null.
		assertArrayEquals(new float[]{0, 0}, lib.AnalyzeFleqBitmap(bm, 0, -0.1f, 1, 1), 0.0f);
	}

	@Test
	public void cutOffFreqAndBandWidth() {
		IonAnalyzeLib lib = new IonAnalyzeLib();
		// 11024.64 is 128 rows of 86.13 Hz.
		assertArrayEquals(new float[]{11024.64f, 1.5f}, lib.GetCutOffFreqAndBandWidth(0, 0.25f, 1, 0.75f, 44100, 16, 1), 0.01f);
		// Swapping the y corners gives the same pair.
		assertArrayEquals(new float[]{11024.64f, 1.5f}, lib.GetCutOffFreqAndBandWidth(0, 0.75f, 1, 0.25f, 44100, 16, 1), 0.01f);
		// A y of 1.2 lies outside 0..1, so both values are 0.
		assertArrayEquals(new float[]{0, 0}, lib.GetCutOffFreqAndBandWidth(0, 0.25f, 1, 1.2f, 44100, 16, 1), 0.0f);
	}

	private String write(byte[] data) throws IOException {
		// newFile picks a fresh name on each call, so several files in one test don't collide.
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f.getPath();
	}
}
