/*
 * For each of three delivered frames, prints the face data, pose, features, triangles and first
 * grabbed pixel, then the preview size after release. frame() also builds the input for
 * MagicFaceActivityTest.
 */
package com.rennoro.magicface;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part: starts the activity, then calls its public methods as the C# scripts do each
 * frame, while the device's camera delivers a few frames with a coloured rectangle moving on them.
 */
@RunWith(RobolectricTestRunner.class)
public class MagicFaceExample {

	/**
	 * An NV21 frame: dark grey, with the rectangle [left, right) x [top, bottom) in a red colour
	 * (Y 100, V 228, U 128). Even bounds keep the rectangle's 2x2 chroma blocks whole.
	 */
	static byte[] frame(int width, int height, int left, int top, int right, int bottom) {
		// A Y plane of width * height bytes, then an interleaved VU plane half that size: 320x240
		// gives 115200.
		byte[] nv21 = new byte[width * height * 3 / 2];
		Arrays.fill(nv21, 0, width * height, (byte) 16);
		Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				nv21[y * width + x] = 100;
				// Each chroma row covers two image rows and pairs V then U per 2x2 block, so this
				// hits the V byte: (100, 60) at 320 wide is 76800 + 9600 + 100 = 86500.
				nv21[width * height + (y / 2) * width + (x / 2) * 2] = (byte) 228;
			}
		}
		return nv21;
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		MagicFaceActivity activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
		// Only id 1 is registered, as the frontal camera that the capture below asks for.
		Camera.CameraInfo frontal = new Camera.CameraInfo();
		frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, frontal);

		activity.rennoroMagicFaceInitializeVideoCapture(1, true);
		CameraFrameGrabber grabber = activity.mCameraFrameGrabber;
		int width = grabber.getCameraPreviewWidth();
		int height = grabber.getCameraPreviewHeight();
		System.out.println("preview size: " + width + "x" + height);

		for (int i = 0; i < 3; i++) {
			// The 100x80 rectangle shifts 20 pixels right per frame, from [100, 200) to [140,
			// 240), keeping its bounds even.
			shadowOf(grabber.mCamera).invokePreviewCallback(frame(width, height, 100 + 20 * i, 60, 200 + 20 * i, 140));
			activity.rennoroMagicFaceTextureVideo(1, 1);
			FaceData faceData = grabber.getCurrentFaceData();
			System.out.println("frame " + grabber.mFrameNbr + ": face data " + faceData
					+ ", faces " + faceData.getNbrFaceDetected()
					+ ", pose " + Arrays.toString(faceData.getCurrentPose())
					+ ", features " + Arrays.toString(Arrays.copyOf(faceData.getFaceFeatures2D(), 2 * faceData.getFaceFeatureSize()))
					+ ", triangles " + Arrays.toString(Arrays.copyOf(faceData.getTriangles(), 3 * faceData.getNbrTriangles())));
			byte[] grabbed = activity.rennoroGrabVideoFrame();
			// & 0xff shows the signed bytes as 0 to 255; the first pixel lies outside the
			// rectangle.
			System.out.println("grabbed frame: " + grabbed.length + " bytes, first pixel RGB "
					+ (grabbed[0] & 0xff) + "," + (grabbed[1] & 0xff) + "," + (grabbed[2] & 0xff));
		}

		activity.rennoroMagicFaceReleaseVideoCapture();
		System.out.println("released: preview size " + grabber.getCameraPreviewWidth() + "x" + grabber.getCameraPreviewHeight());
	}
}
