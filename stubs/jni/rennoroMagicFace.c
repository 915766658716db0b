/*
 * Stand-in for the native face tracker library rennoroMagicFace, which is not part of this
 * project. The NV21 to RGB conversion is real; the tracker is a plain stand-in that takes the
 * pixels standing out from the top-left pixel as one face.
 */
#include <jni.h>
#include <stdlib.h>

static float sResult[23];
static int sResultSize = 0;

static void forget(void) {
	sResultSize = 0;
}

JNIEXPORT void JNICALL Java_com_rennoro_magicface_MagicFaceApi_rennoroMagicFaceInitialize(JNIEnv *env, jclass cls,
		jobject traceBuffer, jobject xzModelBuff, jobject dataBuffer, jint width, jint height, jint channels,
		jdouble fillRate, jint deviceId, jint lastElement) {
	forget();
}

JNIEXPORT void JNICALL Java_com_rennoro_magicface_MagicFaceApi_rennoroMagicFaceRelease(JNIEnv *env, jclass cls) {
	forget();
}

static unsigned char clamp(float value) {
	if (value < 0)
		return 0;
	if (value > 255)
		return 255;
	return (unsigned char) (value + 0.5f);
}

/* NV21: a width x height Y plane, then one V,U pair for each 2x2 block. BT.601 full range. */
JNIEXPORT jint JNICALL Java_com_rennoro_magicface_MagicFaceApi_rennoroMagicFaceConvertYUVtoRGB(JNIEnv *env, jclass cls,
		jbyteArray inYvuFrame, jobject outRgbFrame, jint width, jint height) {
	unsigned char *rgb = (*env)->GetDirectBufferAddress(env, outRgbFrame);
	jbyte *yvu = (*env)->GetByteArrayElements(env, inYvuFrame, NULL);
	const unsigned char *vu = (const unsigned char *) yvu + width * height;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			float luma = (unsigned char) yvu[y * width + x];
			const unsigned char *pair = vu + (y / 2) * width + (x / 2) * 2;
			float v = pair[0] - 128.0f, u = pair[1] - 128.0f;
			*rgb++ = clamp(luma + 1.402f * v);
			*rgb++ = clamp(luma - 0.344136f * u - 0.714136f * v);
			*rgb++ = clamp(luma + 1.772f * u);
		}
	}
	(*env)->ReleaseByteArrayElements(env, inYvuFrame, yvu, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_rennoro_magicface_MagicFaceApi_rennoroMagicFaceTrackNonRigidFaces(JNIEnv *env, jclass cls,
		jobject frame, jint orientation, jint maxFaceDetectable, jint width, jint height) {
	const unsigned char *rgb = (*env)->GetDirectBufferAddress(env, frame);
	int minX = width, minY = height, maxX = -1, maxY = -1;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			const unsigned char *pixel = rgb + (y * width + x) * 3;
			for (int c = 0; c < 3; c++) {
				if (abs(pixel[c] - rgb[c]) > 48) {
					if (x < minX) minX = x;
					if (x > maxX) maxX = x;
					if (y < minY) minY = y;
					if (y > maxY) maxY = y;
					break;
				}
			}
		}
	}
	if (maxX < 0 || maxFaceDetectable < 1) {
		forget();
		return 0;
	}
	float result[23] = {1, 0, 0, 0, (minX + maxX) / 2.0f, (minY + maxY) / 2.0f, 0, 4,
			minX, minY, maxX, minY, maxX, maxY, minX, maxY,
			2, 0, 1, 2, 0, 2, 3};
	for (int i = 0; i < 23; i++)
		sResult[i] = result[i];
	sResultSize = 23;
	return 1;
}

JNIEXPORT jfloatArray JNICALL Java_com_rennoro_magicface_MagicFaceApi_rennoroMagicFaceGetFaceData(JNIEnv *env, jclass cls,
		jint idxFace) {
	static const float noFace[1] = {0};
	int face = idxFace == 0 && sResultSize > 0;
	jfloatArray data = (*env)->NewFloatArray(env, face ? sResultSize : 1);
	(*env)->SetFloatArrayRegion(env, data, 0, face ? sResultSize : 1, face ? sResult : noFace);
	return data;
}
