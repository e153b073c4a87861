/*
 * Stand-in for the native LAME libraries the app loads and does not ship: liblamemp3 (behind
 * com.cyvonex.appschool.lame.LameUtils) and libmp3lame (behind com.lanvatia.lame.Lames).
 * A JNI shim over the system's LAME (Debian's libmp3lame): the build compiles this file twice,
 * once per library name, so each Java class drives its own encoder, as it would its own library.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

static void lame_open(jint inSampleRate, jint inChannel, jint outSampleRate, jint outBitrate, jint quality)
{
    if (lame != NULL) {
        lame_close(lame);
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, inChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

static jint lame_encode(JNIEnv *env, jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
    if (lame == NULL) {
        return -1;
    }
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_buffer(lame, l, r, samples, (unsigned char *) out, size);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

static jint lame_flush(JNIEnv *env, jbyteArray mp3buf)
{
    if (lame == NULL) {
        return -1;
    }
    jsize size = (*env)->GetArrayLength(env, mp3buf);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int n = lame_encode_flush(lame, (unsigned char *) out, size);
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return n;
}

/* com.cyvonex.appschool.lame.LameUtils: static natives, no close */
JNIEXPORT void JNICALL Java_com_cyvonex_appschool_lame_LameUtils_init(JNIEnv *env, jclass cls,
        jint inSampleRate, jint inChannel, jint outSampleRate, jint outBitrate, jint quality)
{
    lame_open(inSampleRate, inChannel, outSampleRate, outBitrate, quality);
}

JNIEXPORT jint JNICALL Java_com_cyvonex_appschool_lame_LameUtils_encode(JNIEnv *env, jclass cls,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
    return lame_encode(env, left, right, samples, mp3buf);
}

JNIEXPORT jint JNICALL Java_com_cyvonex_appschool_lame_LameUtils_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf)
{
    return lame_flush(env, mp3buf);
}

/* com.lanvatia.lame.Lames: instance natives, with close */
JNIEXPORT void JNICALL Java_com_lanvatia_lame_Lames_init(JNIEnv *env, jobject self,
        jint inSampleRate, jint inChannel, jint outSampleRate, jint outBitrate, jint quality)
{
    lame_open(inSampleRate, inChannel, outSampleRate, outBitrate, quality);
}

JNIEXPORT jint JNICALL Java_com_lanvatia_lame_Lames_encode(JNIEnv *env, jobject self,
        jshortArray left, jshortArray right, jint samples, jbyteArray mp3buf)
{
    return lame_encode(env, left, right, samples, mp3buf);
}

JNIEXPORT jint JNICALL Java_com_lanvatia_lame_Lames_flush(JNIEnv *env, jobject self, jbyteArray mp3buf)
{
    return lame_flush(env, mp3buf);
}

JNIEXPORT void JNICALL Java_com_lanvatia_lame_Lames_close(JNIEnv *env, jobject self)
{
    if (lame != NULL) {
        lame_close(lame);
        lame = NULL;
    }
}
