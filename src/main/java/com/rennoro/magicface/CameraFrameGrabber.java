/*
 * Opens an Android camera and streams NV21 preview frames through one reusable callback buffer.
 * Native code converts each frame into the next slot of a five-slot ring of direct RGB ByteBuffers
 * held in FaceData objects. startPreview must run first: it opens the camera, sizes the ring from
 * the camera's reported preview size, queues the buffer and starts the stream. The preview
 * callback and stopPreview share the object's lock and the mIsStopping flag, so releasing the
 * camera cannot interleave with a conversion.
 */
package com.rennoro.magicface;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CameraFrameGrabber {

	private SurfaceTexture mSurfaceTexture;
	protected Camera mCamera;

	private static final String LOGTAG = CameraFrameGrabber.class.getName();
	private int mCameraWidth = 0;
	private int mCameraHeight = 0;
	
	private FaceData[] mFaceData;
	boolean m3DFeatures = false;
	public void Set3DFeatures(boolean mode){
		m3DFeatures = mode;
	}
	
	byte[] buffer1 = null;
	byte[] buffer2 = null;
	byte[] buffer3 = null;
	public int mFrameNbr = 0;
	boolean mNewFrameAvailable = false;
	private int mIdxOrientation = 1;
	public void setDeviceOrientation(int idxOrientation){
		mIdxOrientation = idxOrientation;
	}
	private boolean mIsStopping = false;
	
	public CameraFrameGrabber(){
		 mIsStopping = false;
	}
	
	/**
	 * Opens camera index 1 when useFrontal is set and index 0 otherwise; any exception is logged
	 * and becomes a null return, which makes startPreview stop silently.
	 */
	public static Camera getCameraInstance(boolean useFrontal) {
		Trace.d(LOGTAG, "Opening Camera");
		Camera c = null;
		try {
			int cameraIndex = 0;
			if(useFrontal)
				cameraIndex = 1;
			c = Camera.open(cameraIndex);
			Trace.i(LOGTAG, "Camera opened");
		} catch (Exception e) {
			Trace.e(LOGTAG, "failed to open Camera");
		}
		return c;
	}

	public void startPreview(int width, int height, boolean useFrontal) {
		Trace.d(LOGTAG, "Enter surfaceCreated function!");
		
		mIsStopping = false;

		int numCameras = Camera.getNumberOfCameras();
		if (numCameras < 1)
			return;

		// If a camera is already open, release it first
		if(mCamera != null){

			// The held camera is released first because Camera.open throws while the device is
			// still in use.
			mCamera.release();
			mCamera = null;
		}

		// Create the camera object
		
		mCamera = getCameraInstance(useFrontal);
		if (mCamera == null)
			return;

		// Set the preview size and the pixel format for the preview
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setPreviewSize(width, height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		try {
			mCamera.setParameters(parameters);
		} catch (Exception e) {
			Trace.i(LOGTAG, "Exception when setting camera parameters : "
					+ e.toString());
			return;
		}

		// Re-reading the parameters makes mCameraWidth and mCameraHeight come from the camera's
		// own state; the RGB slots and every conversion use these values.
		parameters = mCamera.getParameters();
		Trace.d(LOGTAG,
				"Camera Parameters: "
						+ parameters.getPreviewSize().width);
		Trace.d(LOGTAG,
				"Camera Parameters: "
						+ parameters.getPreviewSize().height);


		int format = parameters.getPreviewFormat();
		int bitsperpixel = ImageFormat.getBitsPerPixel(format);

		Trace.d(LOGTAG, "Camera Parameters: " + bitsperpixel);		
		mCameraWidth = parameters.getPreviewSize().width;
		mCameraHeight = parameters.getPreviewSize().height;
		
		mFaceData = new FaceData[maxByteBuffer] ;
		
		// Each slot holds width × height × 3 bytes, one per R, G and B, so 640×480 gives 921600
		// bytes.
		for (int i = 0; i < maxByteBuffer; i++){
			mFaceData[i] = new FaceData();
			ByteBuffer bb = ByteBuffer.allocateDirect(mCameraWidth * mCameraHeight * 3);
			bb.order(ByteOrder.nativeOrder());
			mFaceData[i].setPtrByteBufferYUV(bb);
		}

		try {
			if (mSurfaceTexture != null)
				mSurfaceTexture.release();
			// Texture name 0 lets preview start without a caller texture; surfaceChanged replaces
			// it.
			mSurfaceTexture = new SurfaceTexture(0);
			mCamera.setPreviewTexture(mSurfaceTexture);

			// NV21 reports 12 bits per pixel, so 640×480 gives 640*480*12/8 + 1 = 460801 bytes.
			// Only this buffer is queued, so the next frame arrives only after the callback hands
			// it back.
			buffer1 = new byte[width * height * bitsperpixel / 8 + 1];
			mCamera.addCallbackBuffer(buffer1);
			try {
				mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
			} catch (Exception e) {
				Trace.e(LOGTAG,
						"Exception when calling setPreviewCallbackWithBuffers : "
								+ e.toString());
				return;
			}

			mCamera.startPreview();

			Trace.d(LOGTAG, "setPreviewCallbackWithBuffers Done");

		} catch (IOException e) {
			Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
		}
	}

	/**
	 * Expects startPreview to have opened the camera and allocated buffer1; it rebinds the stream
	 * to the given texture name and re-queues that buffer, keeping the RGB ring.
	 */
	public void surfaceChanged(int surfaceTexture) {
		Trace.d(LOGTAG, "Enter surfaceChanged function!");
		try {
			mCamera.stopPreview();

		} catch (Exception e) {
			// ignore: tried to stop a non-existent preview
		}

		try {
			if (mSurfaceTexture != null)
				mSurfaceTexture.release();
			mSurfaceTexture = new SurfaceTexture(surfaceTexture);
			mCamera.setPreviewTexture(mSurfaceTexture);
			Camera.Parameters parameters = mCamera.getParameters();
			int format = parameters.getPreviewFormat();
			int bitsperpixel = ImageFormat.getBitsPerPixel(format);
			Trace.d(LOGTAG,
					"Camera Parameters: "
							+ parameters.getPreviewSize().width);
			Trace.d(LOGTAG,
					"Camera Parameters: "
							+ parameters.getPreviewSize().height);
			Trace.d(LOGTAG, "Camera Parameters: " + bitsperpixel);
			
			mCamera.addCallbackBuffer(buffer1);
			try {
				mCamera.setPreviewCallbackWithBuffer(bufPreviewCallback);
			} catch (Exception e) {
				Trace.d(LOGTAG,
								"Exception when calling setPreviewCallbackWithBuffers : "
										+ e.toString());
				return;
			}

			mCamera.startPreview();
			
		} catch (IOException e) {
			Trace.d(LOGTAG, "Error setting camera preview: " + e.getMessage());
		}
		 mIsStopping = false;
	}


	
	public void releasePreview(){
		Trace.d(LOGTAG, "Enter releasePreview function!");
		
		stopPreview();
		
	}

	public void surfaceDestroyed(SurfaceHolder holder) {

		
		return;
	}

	protected int curByteBuffer = 0;
	protected int maxByteBuffer = 5;
	protected boolean mRGB_Mode = false;
	
	// Converts each preview frame into the next slot of the ring of RGB buffers
	Camera.PreviewCallback bufPreviewCallback = new Camera.PreviewCallback() {
		
		// Writes into the slot after curByteBuffer, wrapping at maxByteBuffer: with five slots and
		// curByteBuffer 4, the frame goes to slot 0. curByteBuffer moves only after conversion
		// ends, so readers see the last complete slot.
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Holds the grabber's lock, as stopPreview does, so the camera is not released while a
			// frame is converted and its buffer handed back.
			synchronized (CameraFrameGrabber.this) {
				if (mIsStopping)
					return;
				
				mFrameNbr++;
				int idxNewData = (curByteBuffer+1) % maxByteBuffer;
				MagicFaceApi.rennoroMagicFaceConvertYUVtoRGB(data, mFaceData[idxNewData].getPtrByteBufferFrame(), mCameraWidth, mCameraHeight);
				mFaceData[idxNewData].setNewFrameAvailable(true);
				curByteBuffer = idxNewData;
				mNewFrameAvailable = true;
				// Returning the buffer lets the next frame arrive; it is skipped once stopping has
				// begun.
				if (!mIsStopping)
					camera.addCallbackBuffer(data);
			}
		}
	};

	/**
	 * Afterwards mCamera is null, so the size getters return 0, which MagicFaceActivity uses to
	 * skip drawing.
	 */
	public synchronized void stopPreview(){

		if(mCamera != null){
			// Set under the lock, so a callback already in flight finishes first and later ones
			// return before touching the buffers.
			mIsStopping = true;
			
			Trace.d(LOGTAG, "Enter stopPreview!");
			mCamera.stopPreview();
			Trace.d(LOGTAG, "Enter setPreviewCallbackWithBuffer!");
			mCamera.setPreviewCallbackWithBuffer(null);
			Trace.d(LOGTAG, "Enter release!");

			mCamera.release();
			mCamera = null;
			if (mSurfaceTexture != null)
				mSurfaceTexture.release();
			mSurfaceTexture = null;
			Trace.d(LOGTAG, "Exit!");
		}

	}

	public int getCameraPreviewWidth() {
		int cameraWidth = 0;
		if(mCamera != null){
			cameraWidth = mCameraWidth;
		}
		return cameraWidth;
	}

	public int getCameraPreviewHeight() {
		int cameraHeight = 0;
		if(mCamera != null){
			cameraHeight = mCameraHeight;
		}
		return cameraHeight;
	}
	
	
	/**
	 * After the first frame this returns the newest slot on every call; whether that slot is
	 * unprocessed is told by the slot's own flag. Before any frame it returns null.
	 */
	public FaceData getCurrentFaceData() {

		FaceData result = null;
		try {
			if(mNewFrameAvailable){
				result = mFaceData[curByteBuffer];
			}else
				mNewFrameAvailable = false;
			
			return result;
		} catch (Exception e){
			return null;
		}
	}

	public ByteBuffer grabVideoFrameAsByteBuffer() {

		ByteBuffer result = null;
		try {
			if(mNewFrameAvailable){
				result = mFaceData[curByteBuffer].getPtrByteBufferFrame();
			}else
				mNewFrameAvailable = false;

			return result;
			
		} catch (Exception e){
			return null;
		}
	}
	
	/**
	 * Copies the newest slot's full capacity; reading moves the position, so it is rewound for the
	 * texture upload. Any exception, such as calling before startPreview, yields null.
	 */
	public byte[] grabVideoFrameAsByteArray() {
		
		byte[] result = null;
		try {

			ByteBuffer frame = mFaceData[curByteBuffer].getPtrByteBufferFrame();
			result = new byte[frame.capacity()];
			frame.get(result);
			frame.position(0);
			return result;

		} catch (Exception e){
			return null;
		}
	}

}
