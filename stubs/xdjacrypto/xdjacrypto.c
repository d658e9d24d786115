/*
 * Stand-in for the native library xdjacrypto, which isn't available: each native method of
 * com.ralvalor.xdjacrypto.XdjaCrypto hands its arguments unchanged to the static method of the same
 * name and signature in com.ralvalor.xdjacrypto.XdjaCryptoStandIn (stubs/xdjacrypto/java), which does
 * the work on BouncyCastle.
 */
#include <jni.h>
#include <stdarg.h>

#define P "Lcom/ralvalor/xdjacrypto/"
#define PUB P "SM2PublicKey;"
#define PRIV P "SM2PrivateKey;"
#define SIG P "SM2Signature;"
#define FN(name) JNIEXPORT jint JNICALL Java_com_ralvalor_xdjacrypto_XdjaCrypto_##name

static jclass standIn;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass cls;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        return JNI_ERR;
    }
    cls = (*env)->FindClass(env, "com/ralvalor/xdjacrypto/XdjaCryptoStandIn");
    if (cls == NULL) {
        return JNI_ERR;
    }
    standIn = (*env)->NewGlobalRef(env, cls);
    return JNI_VERSION_1_8;
}

/* Calls the Java method; a missing one leaves NoSuchMethodError pending for the caller. */
static jint forward(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jint ret = 0;
    jmethodID method = (*env)->GetStaticMethodID(env, standIn, name, sig);
    if (method != NULL) {
        va_start(args, sig);
        ret = (*env)->CallStaticIntMethodV(env, standIn, method, args);
        va_end(args);
    }
    return ret;
}

FN(SM3Init)(JNIEnv *env, jobject self, jlongArray h)
{ return forward(env, "SM3Init", "([J)I", h); }

FN(SM3Update)(JNIEnv *env, jobject self, jlong h, jbyteArray in, jint len)
{ return forward(env, "SM3Update", "(J[BI)I", h, in, len); }

FN(SM3Final)(JNIEnv *env, jobject self, jlong h, jbyteArray out)
{ return forward(env, "SM3Final", "(J[B)I", h, out); }

FN(AES)(JNIEnv *env, jobject self, jbyteArray key, jint keyLen, jint mode, jbyteArray in, jint inLen,
        jbyteArray out, jbyteArray iv)
{ return forward(env, "AES", "([BII[BI[B[B)I", key, keyLen, mode, in, inLen, out, iv); }

FN(SM4)(JNIEnv *env, jobject self, jbyteArray key, jint flag, jbyteArray in, jint inLen, jbyteArray out,
        jbyteArray iv)
{ return forward(env, "SM4", "([BI[BI[B[B)I", key, flag, in, inLen, out, iv); }

FN(ParsePKCS12)(JNIEnv *env, jobject self, jbyteArray p12, jint p12Len, jstring password,
                jintArray certLen, jbyteArray cert, jintArray keyLen, jbyteArray key,
                jintArray caLen, jbyteArray ca, jintArray caCount)
{
    return forward(env, "ParsePKCS12", "([BILjava/lang/String;[I[B[I[B[I[B[I)I", p12, p12Len, password,
                   certLen, cert, keyLen, key, caLen, ca, caCount);
}

FN(PKCS1Padding)(JNIEnv *env, jobject self, jbyteArray in, jint inLen, jbyte padding, jint outMax,
                 jbyteArray out)
{ return forward(env, "PKCS1Padding", "([BIBI[B)I", in, inLen, padding, outMax, out); }

FN(PKCS1UnPadding)(JNIEnv *env, jobject self, jbyteArray in, jint inLen, jbyteArray out, jintArray outLen)
{ return forward(env, "PKCS1UnPadding", "([BI[B[I)I", in, inLen, out, outLen); }

FN(PKCS5Padding)(JNIEnv *env, jobject self, jbyte blockSize, jbyteArray data, jint dataLen, jint outMax,
                 jbyteArray out, jintArray outLen)
{ return forward(env, "PKCS5Padding", "(B[BII[B[I)I", blockSize, data, dataLen, outMax, out, outLen); }

FN(GetCertInfo)(JNIEnv *env, jobject self, jbyteArray cert, jint certLen, jobject info)
{ return forward(env, "GetCertInfo", "([BI" P "XCT_CERT_INFO;)I", cert, certLen, info); }

FN(SM2Signature)(JNIEnv *env, jobject self, jobject pub, jobject priv, jbyteArray msg, jint mlen, jobject sig)
{ return forward(env, "SM2Signature", "(" PUB PRIV "[BI" SIG ")I", pub, priv, msg, mlen, sig); }

FN(SM2Verify)(JNIEnv *env, jobject self, jobject pub, jbyteArray msg, jint mlen, jobject sig)
{ return forward(env, "SM2Verify", "(" PUB "[BI" SIG ")I", pub, msg, mlen, sig); }

FN(SM2PublicEncrypt)(JNIEnv *env, jobject self, jobject pub, jbyteArray from, jint flen, jbyteArray to,
                     jintArray tlen)
{ return forward(env, "SM2PublicEncrypt", "(" PUB "[BI[B[I)I", pub, from, flen, to, tlen); }

FN(SM2PublicEncryptGM)(JNIEnv *env, jobject self, jobject pub, jbyteArray from, jint flen, jbyteArray to,
                       jintArray tlen)
{ return forward(env, "SM2PublicEncryptGM", "(" PUB "[BI[B[I)I", pub, from, flen, to, tlen); }

FN(SM2PrivateDecrypt)(JNIEnv *env, jobject self, jobject priv, jbyteArray from, jint flen, jbyteArray to,
                      jintArray tlen)
{ return forward(env, "SM2PrivateDecrypt", "(" PRIV "[BI[B[I)I", priv, from, flen, to, tlen); }

FN(SM2PrivateDecryptGM)(JNIEnv *env, jobject self, jobject priv, jbyteArray from, jint flen, jbyteArray to,
                        jintArray tlen)
{ return forward(env, "SM2PrivateDecryptGM", "(" PRIV "[BI[B[I)I", priv, from, flen, to, tlen); }

FN(SM2ExchangeRandom)(JNIEnv *env, jobject self, jobject tpub, jobject tpriv)
{ return forward(env, "SM2ExchangeRandom", "(" PUB PRIV ")I", tpub, tpriv); }

FN(SM2ExchangeCale)(JNIEnv *env, jobject self, jobject mytpriv, jobject mytpub, jobject peertpub,
                    jobject mypub, jobject mypriv, jobject peerpub, jint keylen, jint role,
                    jbyteArray key, jobject hash)
{
    return forward(env, "SM2ExchangeCale", "(" PRIV PUB PUB PUB PRIV PUB "II[B" P "oct_string;)I",
                   mytpriv, mytpub, peertpub, mypub, mypriv, peerpub, keylen, role, key, hash);
}
