/*
 * Stands in for the vendor's native library libssudp (P2P link, voice codec, video decoder, account
 * service, GL drawing). Every native method the app declares is forwarded, receiver dropped, to the
 * static Java method of the same name and descriptor in package libssudp (test source root
 * stubs/ssudp/java), class of the same simple name; its result is returned. The class is looked up on
 * every call, so it comes from the class loader of the calling app class. An exception thrown by the
 * Java side stays pending and reaches the caller.
 */
#include <jni.h>

#define P(...) __VA_ARGS__

/* RT return type, CT Call<CT>StaticMethod, APP app class (package_Class), LIB class in libssudp */
#define FWD(RT, CT, APP, LIB, NAME, SIG, PARAMS, ARGS) \
    JNIEXPORT RT JNICALL Java_www_glinkwin_com_glink_##APP##_##NAME(JNIEnv *env, jobject self P PARAMS) { \
        jclass cls_ = (*env)->FindClass(env, "libssudp/" #LIB); \
        jmethodID mid_ = cls_ ? (*env)->GetStaticMethodID(env, cls_, #NAME, SIG) : NULL; \
        (void)self; \
        return mid_ ? (RT)(*env)->CallStatic##CT##Method(env, cls_, mid_ P ARGS) : (RT)0; \
    }

#define CLIENT(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, ssudp_SSUDPClient, SSUDPClient, NAME, SIG, PARAMS, ARGS)
#define VOIP(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, ssudp_SSUDPVoip, SSUDPVoip, NAME, SIG, PARAMS, ARGS)
#define FFMPEG(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, decoder_FFmpeg, FFmpeg, NAME, SIG, PARAMS, ARGS)
#define USR(RT, CT, NAME, SIG, PARAMS, ARGS) FWD(RT, CT, usrmgr_UsrMgr, UsrMgr, NAME, SIG, PARAMS, ARGS)
#define GL2(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, ssudp_SSUDP2DGLES, SSUDP2DGLES, NAME, SIG, PARAMS, ARGS)
#define GL3(NAME, SIG, PARAMS, ARGS) FWD(jint, Int, ssudp_SSUDP3DGLES, SSUDP3DGLES, NAME, SIG, PARAMS, ARGS)

/* ssudp.SSUDPClient */
CLIENT(ssudpClientReConfig, "(I[B[B)I", (, jint o, jbyteArray k, jbyteArray v), (, o, k, v))
CLIENT(ssudpNewClient, "(Lwww/glinkwin/com/glink/ssudp/ClientConfig;)I", (, jobject cfg), (, cfg))
CLIENT(ssudpSetRoute, "(IIII)I", (, jint o, jint ip, jint gw, jint mask), (, o, ip, gw, mask))
CLIENT(ssudpConnect, "(I)I", (, jint o), (, o))
CLIENT(ssudpDisconnect, "(I)I", (, jint l), (, l))
CLIENT(ssudpGetEvent, "(I[BII)I", (, jint o, jbyteArray b, jint n, jint w), (, o, b, n, w))
CLIENT(ssudpGetLinkMode, "(I)I", (, jint l), (, l))
CLIENT(ssudpGetLinkSts, "(I)I", (, jint o), (, o))
CLIENT(ssudpGetLoginDate, "(I)I", (, jint o), (, o))
CLIENT(ssudpUdpRecv, "(I[BII)I", (, jint o, jbyteArray b, jint n, jint w), (, o, b, n, w))
CLIENT(ssudpSend, "(I[BII)I", (, jint l, jbyteArray b, jint n, jint f), (, l, b, n, f))
CLIENT(ssudpRecv, "(I[BIII)I", (, jint l, jbyteArray b, jint off, jint n, jint lo), (, l, b, off, n, lo))
CLIENT(ssudpConnectReset, "(I)I", (, jint o), (, o))
CLIENT(ssudpClose, "(I)I", (, jint o), (, o))
CLIENT(ssudpHelp, "()I", (), ())
CLIENT(ssudpDiscoverInit, "()I", (), ())
CLIENT(ssudpDiscoverFree, "(I)I", (, jint s), (, s))
CLIENT(ssudpDiscoverTimeout, "(II)I", (, jint s, jint sec), (, s, sec))
CLIENT(ssudpDiscoverScan, "(IIII)I", (, jint s, jint port, jint mask, jint addr), (, s, port, mask, addr))
CLIENT(ssudpDiscoverResult, "(I[B[B[B)I", (, jint s, jbyteArray cid, jbyteArray name, jbyteArray addr),
       (, s, cid, name, addr))

/* ssudp.SSUDPVoip */
VOIP(ssudpVoipNewEncoder, "(I)I", (, jint t), (, t))
VOIP(ssudpVoipNewDecoder, "(I)I", (, jint t), (, t))
VOIP(ssudpVoipFreeCodec, "(I)I", (, jint c), (, c))
VOIP(ssudpVoipSend, "(II[SII)I", (, jint c, jint l, jshortArray p, jint n, jint f), (, c, l, p, n, f))
VOIP(ssudpVoipAecSend, "(II[SIII)I", (, jint c, jint l, jshortArray p, jint n, jint f, jint e), (, c, l, p, n, f, e))
VOIP(ssudpVoipDecoder, "(I[BII[B)I", (, jint c, jbyteArray s, jint i, jint n, jbyteArray d), (, c, s, i, n, d))
VOIP(ssudpVoipDecoderShort, "(I[BII[S)I", (, jint c, jbyteArray s, jint i, jint n, jshortArray d), (, c, s, i, n, d))

/* decoder.FFmpeg */
FFMPEG(ffmpegNew, "(II)I", (, jint w, jint h), (, w, h))
FFMPEG(ffmpegFree, "(I)I", (, jint o), (, o))
FFMPEG(ffmpegReset, "(III)I", (, jint o, jint w, jint h), (, o, w, h))
FFMPEG(ffmpegDecoder, "(I[BIILandroid/graphics/Bitmap;)I", (, jint o, jbyteArray b, jint p, jint n, jobject bmp),
       (, o, b, p, n, bmp))
FFMPEG(ffmpegDecoderFrameYUV, "(I[BII)I", (, jint o, jbyteArray b, jint p, jint e), (, o, b, p, e))
FFMPEG(ffmpegDecoderYUV, "(I[BII[B[B[B)I", (, jint o, jbyteArray b, jint p, jint e, jbyteArray y, jbyteArray u,
       jbyteArray v), (, o, b, p, e, y, u, v))
FFMPEG(ffmpegGetSize, "(I)I", (, jint o), (, o))
FFMPEG(ffmpegGetYUV, "(I[B[B[B)I", (, jint o, jbyteArray y, jbyteArray u, jbyteArray v), (, o, y, u, v))

/* usrmgr.UsrMgr */
USR(jlong, Long, Client, "([B[B[B)J", (, jbyteArray h, jbyteArray u, jbyteArray p), (, h, u, p))
USR(jint, Int, RegisterReq, "(J)I", (, jlong o), (, o))
USR(jint, Int, Register, "(J[B)I", (, jlong o, jbyteArray c), (, o, c))
USR(jint, Int, Login, "(J)I", (, jlong o), (, o))
USR(jint, Int, ModifyUsrPwdReq, "(J)I", (, jlong o), (, o))
USR(jint, Int, ModifyUsrPwd, "(J[B)I", (, jlong o, jbyteArray c), (, o, c))
USR(jbyteArray, Object, LoadAccount, "(J[B)[B", (, jlong o, jbyteArray r), (, o, r))
USR(jbyteArray, Object, GetAccountRaw, "(J)[B", (, jlong o), (, o))
USR(jint, Int, SharedDevice, "(J[B[BI)I", (, jlong o, jbyteArray c, jbyteArray a, jint s), (, o, c, a, s))
USR(jint, Int, AcceptSharedDevice, "(J[BI)I", (, jlong o, jbyteArray c, jint a), (, o, c, a))
USR(jint, Int, AppKeyInit, "(J[BI)I", (, jlong o, jbyteArray k, jint t), (, o, k, t))
USR(jint, Int, BindDevice, "(J[B[B[B)I", (, jlong o, jbyteArray c, jbyteArray n, jbyteArray p), (, o, c, n, p))
USR(jint, Int, UnBindDevice, "(J[B)I", (, jlong o, jbyteArray c), (, o, c))
USR(jint, Int, Close, "(J)I", (, jlong o), (, o))
USR(jint, Int, Free, "(J)I", (, jlong o), (, o))
USR(jint, Int, AddFriends, "(J[B)I", (, jlong o, jbyteArray a), (, o, a))
USR(jint, Int, RemoveFriends, "(J[B)I", (, jlong o, jbyteArray a), (, o, a))

/* ssudp.SSUDP2DGLES, ssudp.SSUDP3DGLES (static natives) */
GL2(SurfaceCreated, "(I)I", (, jint f), (, f))
GL2(SurfaceChanged, "(II)I", (, jint w, jint h), (, w, h))
GL2(DrawFrame, "(I)I", (, jint d), (, d))
GL2(SurfaceDestroy, "()I", (), ())
GL3(SurfaceCreated, "(I)I", (, jint f), (, f))
GL3(SurfaceChanged, "(II)I", (, jint w, jint h), (, w, h))
GL3(DrawFrame, "(I)I", (, jint d), (, d))
GL3(SurfaceDestroy, "()I", (), ())
GL3(SetDrawMode, "(I)I", (, jint m), (, m))
GL3(touchMoved, "(FF)I", (, jfloat dx, jfloat dy), (, (jdouble)dx, (jdouble)dy))
GL3(SetRotate, "(F)I", (, jfloat r), (, (jdouble)r))
