/* JNI entry points of libminer (package com.valvomex.miner). */
#include <jni.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "miner.h"

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
	jclass c = (*env)->FindClass(env, cls);

	if (c)
		(*env)->ThrowNew(env, c, msg);
}

/* out = Keccak(in) with out.length bytes of output (see keccak() in miner.h).
 * in and out may be the same array: the input is copied first. */
static void keccak_array(JNIEnv *env, jbyteArray in, jbyteArray out)
{
	jsize n, m;
	uint8_t *buf;

	if (!in || !out) {
		throw_new(env, "java/lang/NullPointerException", "keccak: null array");
		return;
	}
	n = (*env)->GetArrayLength(env, in);
	m = (*env)->GetArrayLength(env, out);
	buf = malloc((size_t)n + (size_t)m + 1);
	if (!buf) {
		throw_new(env, "java/lang/OutOfMemoryError", "keccak");
		return;
	}
	(*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)buf);
	keccak(buf, (size_t)n, buf + n, (size_t)m);
	(*env)->SetByteArrayRegion(env, out, 0, m, (const jbyte *)(buf + n));
	free(buf);
}

JNIEXPORT void JNICALL
Java_com_valvomex_miner_LoginActivity_keccak(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray output)
{
	(void)cls;
	keccak_array(env, data, output);
}

JNIEXPORT void JNICALL
Java_com_valvomex_miner_activities_LoginActivity_keccak(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out)
{
	(void)cls;
	keccak_array(env, in, out);
}

/*
 * Login proof-of-work rule (the server checks the same rule):
 * the answer is the smallest nonce n >= 0 such that
 *     Keccak-256(task || decimal(n))
 * has at least diff leading zero bits, where task is the UTF-8 bytes of the
 * task string (as Java's String.getBytes(UTF_8) gives them), decimal(n) is n
 * in ASCII decimal digits without sign or leading zeros, Keccak-256 is Keccak
 * with the original 0x01..0x80 padding (rate 136, 32-byte output; not
 * SHA3-256), and bits are counted from the most significant bit of byte 0
 * onwards. diff <= 0 gives 0. Returns -1 if there is no answer in 0..INT_MAX
 * (always so for diff > 256) or on allocation failure.
 */
int solve_task(const uint8_t *task, size_t len, int diff)
{
	uint8_t *buf, h[32];
	char digits[12];
	int n = 0, zeros;
	size_t i, k;
	unsigned v;

	if (diff <= 0)
		return 0;
	if (diff > 256)
		return -1;
	buf = malloc(len + sizeof(digits));
	if (!buf)
		return -1;
	memcpy(buf, task, len);
	for (;;) {
		k = 0;
		v = (unsigned)n;
		do {
			digits[k++] = (char)('0' + v % 10);
			v /= 10;
		} while (v);
		for (i = 0; i < k; i++)
			buf[len + i] = (uint8_t)digits[k - 1 - i];
		keccak(buf, len + k, h, 32);
		for (zeros = 0; zeros < 256 && !(h[zeros >> 3] & (0x80 >> (zeros & 7))); zeros++)
			;
		if (zeros >= diff || n == INT_MAX)
			break;
		n++;
	}
	free(buf);
	return zeros >= diff ? n : -1;
}

/* Rewrite JNI's modified UTF-8 as standard UTF-8 in place (never longer):
 * C0 80 -> 00, a surrogate pair (two 3-byte ED.. forms) -> one 4-byte form,
 * a lone surrogate -> '?' as String.getBytes(UTF_8) does. Returns the length. */
static size_t mutf8_to_utf8(uint8_t *p)
{
	size_t i = 0, o = 0;
	uint32_t hi, lo, cp;

	while (p[i]) {
		if (p[i] == 0xc0 && p[i + 1] == 0x80) {
			p[o++] = 0;
			i += 2;
		} else if (p[i] == 0xed && p[i + 1] >= 0xa0 && p[i + 1] <= 0xbf && p[i + 2]) {
			if (p[i + 1] <= 0xaf && p[i + 3] == 0xed && p[i + 4] >= 0xb0 && p[i + 4] <= 0xbf && p[i + 5]) {
				hi = (uint32_t)(p[i + 1] & 0x0f) << 6 | (p[i + 2] & 0x3f);
				lo = (uint32_t)(p[i + 4] & 0x0f) << 6 | (p[i + 5] & 0x3f);
				cp = 0x10000 + (hi << 10) + lo;
				p[o++] = (uint8_t)(0xf0 | cp >> 18);
				p[o++] = (uint8_t)(0x80 | ((cp >> 12) & 0x3f));
				p[o++] = (uint8_t)(0x80 | ((cp >> 6) & 0x3f));
				p[o++] = (uint8_t)(0x80 | (cp & 0x3f));
				i += 6;
			} else {
				p[o++] = '?';
				i += 3;
			}
		} else {
			p[o++] = p[i++];
		}
	}
	return o;
}

JNIEXPORT jint JNICALL
Java_com_valvomex_miner_activities_LoginActivity_solveTaskNative(JNIEnv *env, jclass cls, jstring s, jint diff)
{
	const char *task;
	uint8_t *buf;
	size_t len;
	int n;

	(void)cls;
	if (!s) {
		throw_new(env, "java/lang/NullPointerException", "solveTaskNative: null task");
		return -1;
	}
	task = (*env)->GetStringUTFChars(env, s, NULL);
	if (!task)
		return -1; /* OutOfMemoryError pending */
	len = strlen(task);
	buf = malloc(len + 1);
	if (buf) {
		memcpy(buf, task, len + 1);
		n = solve_task(buf, mutf8_to_utf8(buf), diff);
		free(buf);
	} else {
		n = -1;
	}
	(*env)->ReleaseStringUTFChars(env, s, task);
	return n;
}

JNIEXPORT jint JNICALL
Java_com_valvomex_miner_MinerService_getProcessorCoreCountNative(JNIEnv *env, jclass cls)
{
	long n = sysconf(_SC_NPROCESSORS_CONF);

	(void)env;
	(void)cls;
	return n > 0 ? (jint)n : 1;
}

/* out[0..31] = CryptoNight v0 hash of in. */
JNIEXPORT void JNICALL
Java_com_valvomex_miner_Miner_longHash(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out)
{
	jsize n;
	uint8_t *buf, h[32];

	(void)cls;
	if (!in || !out) {
		throw_new(env, "java/lang/NullPointerException", "longHash: null array");
		return;
	}
	n = (*env)->GetArrayLength(env, in);
	buf = malloc((size_t)n + 1);
	if (!buf) {
		throw_new(env, "java/lang/OutOfMemoryError", "longHash");
		return;
	}
	(*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)buf);
	if (cn_slow_hash(buf, (size_t)n, h) == 0)
		(*env)->SetByteArrayRegion(env, out, 0, 32, (const jbyte *)h);
	else
		throw_new(env, "java/lang/OutOfMemoryError", "longHash: scratchpad");
	free(buf);
}
