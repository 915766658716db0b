/*
 * Holds one ring slot: a frame buffer plus the tracking results parsed for it. setFaceData unpacks
 * the tracker's flat float array into pose, feature and triangle fields. The frame flag is a
 * test-and-clear handshake between the camera callback and the per-frame renderer.
 */
package com.rennoro.magicface;

import java.nio.ByteBuffer;

public class FaceData {
	private float[] mFacePose = new float[6];
	private float[] mFaceFeatures2D = new float[200];
	
	private int mFaceFeatureSize;
	private int mNbrFaceDetected;
	private int mNbrTriangles;
	private int[] mTriangles = new int[300];
	
	private ByteBuffer mFrame;
	
	private boolean mNewFrameAvailable;
	
	public float[] mRawResults;
	
	FaceData(){
		mRawResults  = new float[1];
		mRawResults[0]  = 0;
		mNewFrameAvailable = false;
	}
	
	public float[] getCurrentPose() {
		return mFacePose;
	}
	
	public void setCurrentPose( float[] facePose) {
		// Copies into the fixed six-element array; a longer input throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(facePose, 0, mFacePose, 0, facePose.length);
	}
	
	public float[] getFaceFeatures2D() {
		return mFaceFeatures2D;
	}

	public void setFaceFeatures2D(float[] faceFeatures2D) {
		System.arraycopy(faceFeatures2D, 0, mFaceFeatures2D, 0, faceFeatures2D.length);
	}
	
	public int getFaceFeatureSize() {
		return mFaceFeatureSize;
	}

	public void setFaceFeatureSize(int faceFeatureSize) {
		mFaceFeatureSize = faceFeatureSize;
	}

	public int getNbrFaceDetected() {
		return mNbrFaceDetected;
	}

	public void setNbrFaceDetected(int nbrFaceDetected) {
		mNbrFaceDetected = nbrFaceDetected;
	}
	
	public int getNbrTriangles() {
		return mNbrTriangles;
	}

	public void setNbrTriangles(int nbrTriangles) {
		mNbrTriangles = nbrTriangles;
	}

	public int[] getTriangles() {
		return mTriangles;
	}

	/**
	 * Keeps the caller's array itself, unlike the pose and feature setters, which copy.
	 */
	public void setTriangles(int [] triangles) {
		mTriangles = triangles;
	}
	
	public ByteBuffer getPtrByteBufferFrame() {
		return mFrame;
	}
	
	public void setPtrByteBufferYUV(ByteBuffer frame) {
		mFrame = frame;
	}
	
	public void put(byte[] data) {
		mFrame.put(data);
		mFrame.position(0);
	}
	
	/**
	 * Returns true once per frame flagged by the callback, so each frame is tracked at most once.
	 */
	public boolean getNewFrameAvailable() {
		boolean result = false;
		if (mNewFrameAvailable){
			mNewFrameAvailable = false;
			result = true;
		}
		return result;
	}
	
	public void setNewFrameAvailable(boolean newFrameAvailable){
		mNewFrameAvailable = newFrameAvailable;
	}
	
	public float[] getRawResults(){
		return mRawResults;
	}
	
	/**
	 * Layout: [0] face count, [1..6] pose, [7] feature count n, then 2n floats (3n if is3D),
	 * triangle count t, then 3t indices. With n = 2 in 2D, features are results[8..11], t is
	 * results[12] and indices start at 13. With no face, only the count and raw copy change.
	 */
	void setFaceData(float[] results, boolean is3D){
		
		//Backup original Results
		mRawResults = new float[results.length];
		System.arraycopy(results, 0, mRawResults, 0, results.length);
		
		mNbrFaceDetected = (int) results[0];
		if (mNbrFaceDetected < 1)
			return;
		
		int k = 1;
		for (int i = 0 ; i < 6 ; i++)
			mFacePose[i] = results[i + k];	
	
		k += 6;
		mFaceFeatureSize = (int) results[k];
		
		
		if ((mNbrFaceDetected > 0) && (mFaceFeatureSize >0)){
			int featureSize = 2* mFaceFeatureSize;
			if (is3D)
				featureSize = 3* mFaceFeatureSize;
		
			if (( mFaceFeatures2D == null) || (mFaceFeatures2D.length < featureSize))
				mFaceFeatures2D = new float[featureSize];
						
			k++;
			for (int i = 0 ; i < featureSize ; i++)
				mFaceFeatures2D[i] = results[i + k];	
		
			k += featureSize;
			mNbrTriangles = (int) results[k];
			
			if ((mTriangles == null) || (mTriangles.length < mNbrTriangles * 3))
				mTriangles= new int[mNbrTriangles * 3];
			k++;
			for (int i = 0 ; i < mNbrTriangles * 3; i++)
				mTriangles[i] = (int) results[i + k];
		}
	}
}
