/*
 * Stand-in for libjni_queen, the plug-in's native OpenSL ES sound pool: an audio engine on a device
 * that no served package provides and that would outgrow its caller. It keeps the pool's sounds and
 * streams for real and makes no sound. Only the JNI functions OpenSLSoundPool declares.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

struct stream {
	int sound;
	float volume;
	float rate;
	int playing;
};

struct pool {
	int channels, sampleRate, bufferSize;
	int soundCount, streamCount;
	char **sounds;
	struct stream *streams;
};

static struct stream *find_stream(jlong handle, jint streamID) {
	struct pool *p = (struct pool *) (intptr_t) handle;
	return streamID > 0 && streamID <= p->streamCount ? &p->streams[streamID - 1] : NULL;
}

JNIEXPORT jlong JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeOpen(JNIEnv *env, jclass cls,
		jint channelCount, jint sampleRate, jint bufferSize) {
	if (channelCount <= 0 || sampleRate <= 0 || bufferSize <= 0)
		return 0;
	struct pool *p = calloc(1, sizeof(struct pool));
	p->channels = channelCount;
	p->sampleRate = sampleRate;
	p->bufferSize = bufferSize;
	return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeLoad(JNIEnv *env, jclass cls,
		jlong handle, jobject fileDescriptor, jint offset, jint length, jboolean isWav) {
	struct pool *p = (struct pool *) (intptr_t) handle;
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fileDescriptor), "fd", "I");
	int fd = (*env)->GetIntField(env, fileDescriptor, field);
	if (length <= 0 || (isWav && length < 12))
		return -1;
	char *data = malloc(length);
	if (pread(fd, data, length, offset) != length
			|| (isWav && (memcmp(data, "RIFF", 4) != 0 || memcmp(data + 8, "WAVE", 4) != 0))) {
		free(data);
		return -1;
	}
	p->sounds = realloc(p->sounds, (p->soundCount + 1) * sizeof(char *));
	p->sounds[p->soundCount++] = data;
	return p->soundCount;
}

JNIEXPORT jint JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativePlay(JNIEnv *env, jclass cls,
		jlong handle, jint soundID, jfloat volume, jfloat speed) {
	struct pool *p = (struct pool *) (intptr_t) handle;
	if (soundID <= 0 || soundID > p->soundCount)
		return 0;
	p->streams = realloc(p->streams, (p->streamCount + 1) * sizeof(struct stream));
	p->streams[p->streamCount] = (struct stream) { soundID, volume, speed, 1 };
	return ++p->streamCount;
}

JNIEXPORT void JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeStop(JNIEnv *env, jclass cls,
		jlong handle, jint streamID) {
	struct stream *s = find_stream(handle, streamID);
	if (s)
		s->playing = 0;
}

JNIEXPORT void JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeSetRate(JNIEnv *env, jclass cls,
		jlong handle, jint streamID, jfloat rate) {
	struct stream *s = find_stream(handle, streamID);
	if (s)
		s->rate = rate;
}

JNIEXPORT void JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeSetVolume(JNIEnv *env, jclass cls,
		jlong handle, jint streamID, jfloat volume) {
	struct stream *s = find_stream(handle, streamID);
	if (s)
		s->volume = volume;
}

JNIEXPORT jint JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeCloseOpenSLStream(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT void JNICALL Java_com_zaldavio_nativesoundpool_OpenSLSoundPool_nativeClose(JNIEnv *env, jclass cls, jlong handle) {
	struct pool *p = (struct pool *) (intptr_t) handle;
	for (int i = 0; i < p->soundCount; i++)
		free(p->sounds[i]);
	free(p->sounds);
	free(p->streams);
	free(p);
}
