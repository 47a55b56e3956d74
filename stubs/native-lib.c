/*
 * Stand-in for the app's native-lib, the Caffe2 engine that runs the nets (not to be had): it keeps the
 * bytes of the two nets it is given and gives back its input unchanged, as 3*w*h floats.
 */
#include <jni.h>
#include <stdlib.h>

static jbyte *nets[2];
static jint net_lengths[2];

static void keep(JNIEnv *env, int i, jbyteArray bytes, jint length) {
    free(nets[i]);
    nets[i] = malloc(length > 0 ? length : 1);
    net_lengths[i] = length;
    (*env)->GetByteArrayRegion(env, bytes, 0, length, nets[i]);
}

JNIEXPORT void JNICALL Java_com_talnevio_pickphotoview_tensor_Caffe2ImageClassifier_initCaffe2(
        JNIEnv *env, jobject self, jbyteArray init, jbyteArray predict, jint init_length, jint predict_length) {
    keep(env, 0, init, init_length);
    keep(env, 1, predict, predict_length);
}

JNIEXPORT jfloatArray JNICALL Java_com_talnevio_pickphotoview_tensor_Caffe2ImageClassifier_classificationFromCaffe2(
        JNIEnv *env, jobject self, jobject pixels, jint w, jint h, jobject pixels2, jboolean run_hwc) {
    jsize n = 3 * w * h;
    jfloat *in = (*env)->GetDirectBufferAddress(env, pixels);
    if (in == NULL || (*env)->GetDirectBufferCapacity(env, pixels) < n || net_lengths[0] == 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"),
                         "no nets, or fewer than 3*w*h floats in the buffer");
        return NULL;
    }
    jfloatArray out = (*env)->NewFloatArray(env, n);
    if (out != NULL) {
        (*env)->SetFloatArrayRegion(env, out, 0, n, in);
    }
    return out;
}
