/*
 * Runs the activity under Robolectric, with ShadowCamera as the device camera, and checks what
 * each public entry point leaves in its CameraFrameGrabber. It covers preview size and camera id
 * per option, and each NV21 frame converted to RGB in the next of five ring slots. It also covers
 * tracking results handed to that slot once, and release stopping the camera, dropping late frames
 * and waiting for a frame still in its callback. Tests read package-private grabber fields, and
 * one swaps a ring slot by reflection.
 */
package com.rennoro.magicface;

import static com.rennoro.magicface.MagicFaceExample.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MagicFaceActivityTest {

	/** Opening a camera id that the device lacks fails, as it does on a device. */
	@Implements(Camera.class)
	public static class ShadowDeviceCamera extends ShadowCamera {
		/**
		 * Robolectric counts the cameras added with addCameraInfo, so with only id 0 added, id 1
		 * throws; an id in range goes on to the stock shadow, which records the opened id.
		 */
		@Implementation
		protected static Camera open(int cameraId) {
			if (cameraId >= Camera.getNumberOfCameras())
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}
	}

	private MagicFaceActivity activity;

	@Before
	public void startActivity() {
		activity = Robolectric.buildActivity(MagicFaceActivity.class).setup().get();
	}

	/**
	 * Registers ids 0 and 1 first, so both the rear and the frontal choice find a camera.
	 */
	private CameraFrameGrabber startCapture(int option, boolean useFrontal) {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
		activity.rennoroMagicFaceInitializeVideoCapture(option, useFrontal);
		return activity.mCameraFrameGrabber;
	}

	private static void deliver(CameraFrameGrabber grabber, byte[] nv21) {
		shadowOf(grabber.mCamera).invokePreviewCallback(nv21);
	}

	/** The RGB that frame() converts to: grey 16 around, (240, 29, 100) in the rectangle. */
	private static byte[] rgb(int width, int height, int left, int top, int right, int bottom) {
		// Three bytes per pixel in row order; right and bottom are exclusive, as in frame().
		byte[] rgb = new byte[width * height * 3];
		for (int i = 0; i < width * height; i++) {
			int x = i % width, y = i / width;
			boolean inside = x >= left && x < right && y >= top && y < bottom;
			rgb[3 * i] = (byte) (inside ? 240 : 16);
			rgb[3 * i + 1] = (byte) (inside ? 29 : 16);
			rgb[3 * i + 2] = (byte) (inside ? 100 : 16);
		}
		return rgb;
	}

	@Test
	public void onCreateLogsThroughTrace() {
		assertTrue(ShadowLog.getLogsForTag(MagicFaceActivity.class.getName()).stream()
				.anyMatch(log -> log.msg.equals("onCreate called!")));
	}

	@Test
	public void captureOpensTheAskedCameraAtTheOptionsSize() {
		// Each row is option, expected camera id, width, height; false asks for id 0, true for id
		// 1.
		int[][] cases = {{0, 0, 320, 240}, {1, 1, 640, 480}, {2, 0, 1280, 720}};
		for (int[] c : cases) {
			CameraFrameGrabber grabber = startCapture(c[0], c[1] == 1);
			assertEquals(c[1], ShadowCamera.getLastOpenedCameraId());
			assertEquals(c[2], grabber.getCameraPreviewWidth());
			assertEquals(c[3], grabber.getCameraPreviewHeight());
		}
	}

	@Test
	@Config(shadows = ShadowDeviceCamera.class)
	public void captureReturnsQuietlyWithNoCameraOrTheAskedOneMissing() {
		activity.rennoroMagicFaceInitializeVideoCapture(1, false);
		assertEquals(0, activity.mCameraFrameGrabber.getCameraPreviewWidth());
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Only id 0 exists, so opening frontal id 1 throws in the shadow; the call still returns
		// and leaves mCamera null.
		activity.rennoroMagicFaceInitializeVideoCapture(1, true);
		assertNull(activity.mCameraFrameGrabber.mCamera);
		assertEquals(0, activity.mCameraFrameGrabber.getCameraPreviewWidth());
		// With no frame ever delivered, there is no current slot to track.
		activity.rennoroMagicFaceTextureVideo(1, 1);
		assertNull(activity.mCameraFrameGrabber.getCurrentFaceData());
	}

	@Test
	public void eachFrameIsConvertedIntoTheNextRingSlot() {
		CameraFrameGrabber grabber = startCapture(0, false);
		assertNull(grabber.getCurrentFaceData());
		deliver(grabber, frame(320, 240, 100, 60, 140, 100));
		// One frame moves the ring index to 1; five frames in all bring it back to 0, so the ring
		// has five slots.
		assertEquals(1, grabber.curByteBuffer);
		assertEquals(1, grabber.mFrameNbr);
		FaceData faceData = grabber.getCurrentFaceData();
		byte[] slot = new byte[320 * 240 * 3];
		faceData.getPtrByteBufferFrame().get(slot);
		assertArrayEquals(rgb(320, 240, 100, 60, 140, 100), slot);
		// Reading the flag also clears it, as FaceDataTest shows.
		assertTrue(faceData.getNewFrameAvailable());
		for (int i = 0; i < 4; i++)
			deliver(grabber, frame(320, 240, 0, 0, 0, 0));
		assertEquals(0, grabber.curByteBuffer);
		assertEquals(5, grabber.mFrameNbr);
	}

	@Test
	public void textureVideoHandsTrackingResultsToTheFrame() {
		activity.rennoroMagicFaceTextureVideo(1, 1);
		CameraFrameGrabber grabber = startCapture(0, false);
		deliver(grabber, frame(320, 240, 100, 60, 140, 100));
		activity.rennoroMagicFaceTextureVideo(1, 1);
		FaceData faceData = grabber.getCurrentFaceData();
		assertEquals(1, faceData.getNbrFaceDetected());
		assertEquals(4, faceData.getFaceFeatureSize());
		// The four features are the rectangle's corners with right and bottom one pixel in: x 100
		// and 139, y 60 and 99.
		float[] corners = {100, 60, 139, 60, 139, 99, 100, 99};
		assertArrayEquals(corners, Arrays.copyOf(faceData.getFaceFeatures2D(), 8), 0);
		assertEquals(2, faceData.getNbrTriangles());
		assertArrayEquals(new int[] {0, 1, 2, 0, 2, 3}, Arrays.copyOf(faceData.getTriangles(), 6));
		float[] pose = faceData.getCurrentPose().clone();
		// 119.5 is (100 + 139) / 2; the pose is cloned so it can be compared after later calls.
		assertEquals(119.5f, pose[3], 0);

		// The frame is tracked once: a blank slot is not tracked again on the next call.
		faceData.put(new byte[320 * 240 * 3]);
		// put writes bytes without setting the new-frame flag, so this call leaves the slot as it
		// was.
		activity.rennoroMagicFaceTextureVideo(1, 1);
		assertEquals(1, faceData.getNbrFaceDetected());

		// Blank frames round the ring back to this slot: no face, the earlier pose and features stay.
		for (int i = 0; i < 5; i++) {
			deliver(grabber, frame(320, 240, 0, 0, 0, 0));
			activity.rennoroMagicFaceTextureVideo(1, 1);
		}
		// Five deliveries bring the ring back to this FaceData, whose blank frame was tracked with
		// no face.
		assertSame(faceData, grabber.getCurrentFaceData());
		assertEquals(0, faceData.getNbrFaceDetected());
		assertArrayEquals(pose, faceData.getCurrentPose(), 0);
		assertArrayEquals(corners, Arrays.copyOf(faceData.getFaceFeatures2D(), 8), 0);
	}

	@Test
	public void grabVideoFrameGivesTheCurrentSlotsBytes() {
		assertNull(activity.rennoroGrabVideoFrame());
		CameraFrameGrabber grabber = startCapture(0, false);
		deliver(grabber, frame(320, 240, 100, 60, 140, 100));
		assertArrayEquals(rgb(320, 240, 100, 60, 140, 100), activity.rennoroGrabVideoFrame());
		// Reading as an array leaves the buffer rewound to 0, so the next read starts at the first
		// pixel.
		assertEquals(0, grabber.grabVideoFrameAsByteBuffer().position());
	}

	@Test
	public void surfaceChangedRestartsThePreviewWithTheSameBuffer() {
		CameraFrameGrabber grabber = startCapture(0, false);
		grabber.surfaceChanged(5);
		ShadowCamera camera = shadowOf(grabber.mCamera);
		assertTrue(camera.isPreviewing());
		List<byte[]> buffers = camera.getAddedCallbackBuffers();
		// The last buffer handed to the camera is the grabber's own buffer1, not a new array.
		assertSame(grabber.buffer1, buffers.get(buffers.size() - 1));
		deliver(grabber, frame(320, 240, 100, 60, 140, 100));
		assertArrayEquals(rgb(320, 240, 100, 60, 140, 100), grabber.grabVideoFrameAsByteArray());
	}

	@Test
	public void releaseStopsTheCameraAndIgnoresLaterFrames() {
		activity.rennoroMagicFaceReleaseVideoCapture();
		CameraFrameGrabber grabber = startCapture(0, false);
		Camera camera = grabber.mCamera;
		activity.rennoroMagicFaceReleaseVideoCapture();
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(0, grabber.getCameraPreviewWidth());
		assertEquals(0, grabber.getCameraPreviewHeight());
		// A frame reaching the callback after release is dropped, so the count stays 0; the third
		// release shows a repeat call is harmless.
		grabber.bufPreviewCallback.onPreviewFrame(frame(320, 240, 0, 0, 0, 0), camera);
		assertEquals(0, grabber.mFrameNbr);
		activity.rennoroMagicFaceReleaseVideoCapture();
	}

	@Test
	public void releaseWaitsForAFrameInFlight() throws Exception {
		CameraFrameGrabber grabber = startCapture(0, false);
		Camera camera = grabber.mCamera;
		// Slot 1 is the one the first frame after capture fills, so swapping it makes that frame
		// pause inside the callback.
		Field field = CameraFrameGrabber.class.getDeclaredField("mFaceData");
		field.setAccessible(true);
		FaceData[] slots = (FaceData[]) field.get(grabber);
		CountDownLatch inside = new CountDownLatch(1), released = new CountDownLatch(1);
		boolean[] releasedInFlight = new boolean[1];
		FaceData slot = new FaceData() {
			@Override
			public void setNewFrameAvailable(boolean available) {
				inside.countDown();
				try {
					// The wait ends when release returns or after 300 ms; a release that waits for
					// the callback returns only after the timeout, so the timeout keeps the
					// threads from blocking each other for good.
					released.await(300, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				// Records whether the camera was freed while the callback was still running.
				releasedInFlight[0] = shadowOf(camera).isReleased();
			}
		};
		slot.setPtrByteBufferYUV(slots[1].getPtrByteBufferFrame());
		slots[1] = slot;
		Thread callback = new Thread(() -> grabber.bufPreviewCallback.onPreviewFrame(frame(320, 240, 0, 0, 0, 0), camera));
		callback.start();
		inside.await();
		activity.rennoroMagicFaceReleaseVideoCapture();
		released.countDown();
		callback.join();
		// False shows release held off until the callback left; the camera is still released
		// afterwards.
		assertFalse(releasedInFlight[0]);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void trackerReleaseForgetsTheResult() {
		MagicFaceApi.rennoroMagicFaceInitialize(null, null, null, 320, 240, 3, 0.5, 0, 0);
		CameraFrameGrabber grabber = startCapture(0, false);
		deliver(grabber, frame(320, 240, 100, 60, 140, 100));
		activity.rennoroMagicFaceTextureVideo(1, 1);
		assertEquals(1, MagicFaceApi.rennoroMagicFaceGetFaceData(0)[0], 0);
		MagicFaceApi api = new MagicFaceApi();
		// The result is read statically, so a fresh instance's release still resets it to a single
		// 0 count and leaves orientation at portrait.
		api.release();
		assertArrayEquals(new float[] {0}, MagicFaceApi.rennoroMagicFaceGetFaceData(0), 0);
		assertEquals(MagicFaceApi.sOrientationPortrait, api.getOrientation());
	}
}
