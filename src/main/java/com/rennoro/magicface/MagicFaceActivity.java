/*
 * A Unity activity whose public methods drive the camera grabber. One call starts capture at a
 * chosen size. A per-frame call tracks faces on the newest RGB frame and uploads it into a
 * caller's GL texture. Other calls fetch a frame copy or release the camera.
 */
package com.rennoro.magicface;

import android.opengl.GLES20;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.ByteBuffer;

public class MagicFaceActivity extends UnityPlayerActivity {
	public CameraFrameGrabber mCameraFrameGrabber;
	
	private static final String LOGTAG = MagicFaceActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Trace.d(LOGTAG, "onCreate called!");
		
	}
	
	public void rennoroMagicFaceInitializeVideoCapture(int option, boolean useFrontal){
		Trace.d(LOGTAG, "Enter StartCameraAndInitialize function!");
		if (mCameraFrameGrabber == null)
			mCameraFrameGrabber = new CameraFrameGrabber();
		// Option 0 gives 320×240, option 2 gives 1280×720, and any other value 640×480.
		if (option == 0)
			mCameraFrameGrabber.startPreview(320, 240, useFrontal);
		else if (option == 2)
			mCameraFrameGrabber.startPreview(1280, 720, useFrontal);
		else{
			mCameraFrameGrabber.startPreview(640, 480, useFrontal);
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	public void rennoroMagicFaceReleaseVideoCapture(){
		if (mCameraFrameGrabber != null)
			mCameraFrameGrabber.releasePreview();
	}
	
	public byte[] rennoroGrabVideoFrame(){
		if (mCameraFrameGrabber == null)
			return null;
		return mCameraFrameGrabber.grabVideoFrameAsByteArray();
	}
	
	public void rennoroMagicFaceTextureVideo(int surfacePtr, int orientation){
		if (mCameraFrameGrabber == null)
			return;
		// Keeps feature parsing at two floats per point.
		mCameraFrameGrabber.Set3DFeatures(false);
 
		int w = mCameraFrameGrabber.getCameraPreviewWidth();
		int h = mCameraFrameGrabber.getCameraPreviewHeight();
		if ((w == 0) || (h == 0) || (mCameraFrameGrabber == null))
			return;

		mCameraFrameGrabber.setDeviceOrientation(orientation);
		
		ByteBuffer buffer = null;
		boolean newFrameAvailable = false;
		
		// Tracking runs only when the slot reports an unseen frame, but the upload runs every
		// call, re-sending the newest slot. glTexSubImage2D needs the bound texture already sized
		// at least w×h as RGB in the current GL context.
		FaceData faceData = mCameraFrameGrabber.getCurrentFaceData();
		if (faceData != null){
			buffer = faceData.getPtrByteBufferFrame();
			newFrameAvailable = faceData.getNewFrameAvailable();

			if (buffer != null){
				if (newFrameAvailable){
					MagicFaceApi.rennoroMagicFaceTrackNonRigidFaces(buffer, orientation, 1, w, h);
					faceData.setFaceData(MagicFaceApi.rennoroMagicFaceGetFaceData(0), mCameraFrameGrabber.m3DFeatures);
				}
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, surfacePtr);
				GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h, GLES20.GL_RGB,
						GLES20.GL_UNSIGNED_BYTE, buffer);
			}
		}
	}	
}
