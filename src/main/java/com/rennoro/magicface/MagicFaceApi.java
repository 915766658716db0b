/*
 * Declares the native face library's entry points: frame conversion, tracking, per-face result
 * fetch and release. The static block loads the library when the class is first used.
 */
package com.rennoro.magicface;

import java.nio.ByteBuffer;

public class MagicFaceApi {
	
	static {
		System.loadLibrary("rennoroMagicFace");
	}
	
    // native JNI methods
    public native static void rennoroMagicFaceInitialize(ByteBuffer traceBuffer, ByteBuffer xzModelBuff, ByteBuffer dataBuffer, 
    		int width, int height, int channels, double fillRate, int deviceId, int lastElement);
    
    public native static void rennoroMagicFaceRelease();
    
    /**
     * MagicFaceActivity calls this before rennoroMagicFaceGetFaceData(0), whose array
     * FaceData.setFaceData parses.
     */
    public native static int  rennoroMagicFaceTrackNonRigidFaces(ByteBuffer frame, int orientation, int maxFaceDetectable, int width, int height);
    
    public native static float[] rennoroMagicFaceGetFaceData(int idxFace);

    public native static int rennoroMagicFaceConvertYUVtoRGB(byte[] inYvuFrame, ByteBuffer outRgbFrame, int width, int height);
    
	private static final String LOGTAG = MagicFaceApi.class.getName();
	
	/**
	 * Orientation codes 0 to 3; instances start at portrait.
	 */
	static int sOrientationLandscape = 0;
	static int sOrientationPortrait = 1;
	static int sOrientationReverseLandscape = 2;
	static int sOrientationReversePortrait = 3;
	
	private int mOrientation = sOrientationPortrait;

	public int getOrientation() {
		return mOrientation;
	}	
	
	public void release(){
		rennoroMagicFaceRelease();
	}
}
