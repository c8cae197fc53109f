/*
 * 替身：CCBComm 本地库（厂商的 WinHTTP / USB Key 动态库），不是厂商库本身。
 * 把 com.symetor.wlpt.jni.CCBComm 调用的五个 native 方法原样转给 Java 类 stub.UKeyComm
 * 的同名静态方法，由它用模拟 USB Key 完成通讯。构建时由 Maven 调用 gcc 编译为 libCCBComm.so。
 */
#include <jni.h>
#include <stdarg.h>

static jbyteArray forward(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass cls = (*env)->FindClass(env, "stub/UKeyComm");
	if (cls == NULL) {
		return NULL;
	}
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
	if (mid == NULL) {
		return NULL;
	}
	va_list args;
	va_start(args, sig);
	jobject result = (*env)->CallStaticObjectMethodV(env, cls, mid, args);
	va_end(args);
	return (jbyteArray) result;
}

JNIEXPORT jbyteArray JNICALL Java_com_symetor_wlpt_jni_CCBComm_sendRequest(JNIEnv *env, jobject self,
		jbyteArray url, jint length, jint type)
{
	return forward(env, "sendRequest", "([BII)[B", url, length, type);
}

JNIEXPORT jbyteArray JNICALL Java_com_symetor_wlpt_jni_CCBComm_uploadFile(JNIEnv *env, jobject self,
		jbyteArray url, jint urlLength, jbyteArray fileName, jint fileNameLength)
{
	return forward(env, "uploadFile", "([BI[BI)[B", url, urlLength, fileName, fileNameLength);
}

JNIEXPORT jbyteArray JNICALL Java_com_symetor_wlpt_jni_CCBComm_downloadFile(JNIEnv *env, jobject self,
		jbyteArray url, jint urlLength, jbyteArray fileName, jint fileNameLength, jint startPos, jint downSize)
{
	return forward(env, "downloadFile", "([BI[BIII)[B", url, urlLength, fileName, fileNameLength, startPos, downSize);
}

JNIEXPORT jbyteArray JNICALL Java_com_symetor_wlpt_jni_CCBComm_getInvalidDate(JNIEnv *env, jobject self)
{
	return forward(env, "getInvalidDate", "()[B");
}

JNIEXPORT jbyteArray JNICALL Java_com_symetor_wlpt_jni_CCBComm_getCertNum(JNIEnv *env, jobject self)
{
	return forward(env, "getCertNum", "()[B");
}
