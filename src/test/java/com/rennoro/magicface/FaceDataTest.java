/*
 * Checks FaceData's frame buffer and its one-shot new-frame flag, and how setFaceData unpacks the
 * tracker's flat float array. The array holds the face count, six pose values, the feature count
 * and features, then the triangle count and index triples. The boolean chooses two or three values
 * per feature.
 */
package com.rennoro.magicface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class FaceDataTest {

	@Test
	public void putRewindsAndTheFlagReadsTrueOncePerFrame() {
		FaceData faceData = new FaceData();
		faceData.setPtrByteBufferYUV(ByteBuffer.allocateDirect(3));
		faceData.put(new byte[] {1, 2, 3});
		assertEquals(0, faceData.getPtrByteBufferFrame().position());
		assertEquals(2, faceData.getPtrByteBufferFrame().get(1));
		assertFalse(faceData.getNewFrameAvailable());
		faceData.setNewFrameAvailable(true);
		// Each read clears the flag, so a second read gives false.
		assertTrue(faceData.getNewFrameAvailable());
		assertFalse(faceData.getNewFrameAvailable());
	}

	@Test
	public void setFaceDataReadsEachLayout() {
		FaceData faceData = new FaceData();
		// 1 face, pose 1 to 6, 2 features as 4 floats, then 1 triangle (0, 1, 1).
		float[] flat2D = {1, 1, 2, 3, 4, 5, 6, 2, 10, 11, 12, 13, 1, 0, 1, 1};
		faceData.setFaceData(flat2D, false);
		assertEquals(1, faceData.getNbrFaceDetected());
		assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, faceData.getCurrentPose(), 0);
		assertArrayEquals(new float[] {10, 11, 12, 13}, Arrays.copyOf(faceData.getFaceFeatures2D(), 4), 0);
		assertEquals(1, faceData.getNbrTriangles());
		assertArrayEquals(new int[] {0, 1, 1}, Arrays.copyOf(faceData.getTriangles(), 3));

		// With the 3D flag the same 2 features take 6 floats, so the triangle count moves to index
		// 14.
		float[] flat3D = {1, 0, 0, 0, 0, 0, 0, 2, 20, 21, 22, 23, 24, 25, 1, 1, 0, 1};
		faceData.setFaceData(flat3D, true);
		assertArrayEquals(new float[] {20, 21, 22, 23, 24, 25}, Arrays.copyOf(faceData.getFaceFeatures2D(), 6), 0);
		assertArrayEquals(new int[] {1, 0, 1}, Arrays.copyOf(faceData.getTriangles(), 3));

		// 100 features in 3D outgrow the initial 200 values; a smaller set later keeps the larger array.
		float[] many = new float[8 + 300 + 1];
		// Index 7 holds the feature count and index 307 the last of the 300 feature values; the
		// final 0 is the triangle count.
		many[0] = 1;
		many[7] = 100;
		many[8 + 299] = 7;
		faceData.setFaceData(many, true);
		assertEquals(7, faceData.getFaceFeatures2D()[299], 0);
		faceData.setFaceData(flat2D, false);
		assertEquals(300, faceData.getFaceFeatures2D().length);

		// A count below 1 keeps the earlier pose and features, but not the raw results.
		faceData.setFaceData(new float[] {0}, false);
		assertEquals(0, faceData.getNbrFaceDetected());
		assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, faceData.getCurrentPose(), 0);
		assertEquals(10, faceData.getFaceFeatures2D()[0], 0);
		assertArrayEquals(new float[] {0}, faceData.getRawResults(), 0);
	}
}
