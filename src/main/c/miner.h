/* libminer: native hashing for com.valvomex.miner (Keccak, CryptoNight v0). */
#ifndef MINER_H
#define MINER_H

#include <stddef.h>
#include <stdint.h>

/* Only the JNI entry points (JNIEXPORT) leave the library. */
#pragma GCC visibility push(hidden)

/* Little-endian / big-endian byte helpers (byte order independent of host). */
static inline uint32_t ld32(const uint8_t *p)
{
	return (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}
static inline void st32(uint8_t *p, uint32_t v)
{
	p[0] = (uint8_t)v; p[1] = (uint8_t)(v >> 8); p[2] = (uint8_t)(v >> 16); p[3] = (uint8_t)(v >> 24);
}
static inline uint64_t ld64(const uint8_t *p)
{
	return (uint64_t)ld32(p) | (uint64_t)ld32(p + 4) << 32;
}
static inline void st64(uint8_t *p, uint64_t v)
{
	st32(p, (uint32_t)v); st32(p + 4, (uint32_t)(v >> 32));
}
static inline void st64be(uint8_t *p, uint64_t v)
{
	int i;
	for (i = 7; i >= 0; i--, v >>= 8)
		p[i] = (uint8_t)v;
}

/* cryptonight.c: AES table, little-endian words (2*S[x], S[x], S[x], 3*S[x]);
 * the AES S-box is its second byte (used by Groestl too). */
extern const uint32_t aes_t0[256];
#define AES_SBOX(x) ((uint8_t)(aes_t0[(x) & 0xff] >> 8))

/* keccak.c */
void keccakf(uint64_t st[25]);
void keccakf_bytes(uint8_t st[200]);
/* Keccak, original padding (0x01..0x80). mdlen < 100: rate 200 - 2*mdlen,
 * squeeze mdlen bytes; mdlen >= 100: rate 136, output the state (200 bytes
 * per permutation). mdlen 32 = Keccak-256, 64 = Keccak-512, 200 = keccak1600. */
void keccak(const uint8_t *in, size_t inlen, uint8_t *md, size_t mdlen);

/* hashes.c: the CryptoNight finalists, 32-byte outputs. */
void blake256(const uint8_t *in, size_t len, uint8_t out[32]);
void groestl256(const uint8_t *in, size_t len, uint8_t out[32]);
void jh256(const uint8_t *in, size_t len, uint8_t out[32]);
void skein512_256(const uint8_t *in, size_t len, uint8_t out[32]);

/* cryptonight.c: CryptoNight v0. Returns 0, or -1 if the scratchpad could
 * not be allocated. Reentrant (scratchpad is malloc'd per call). */
int cn_slow_hash(const uint8_t *in, size_t len, uint8_t out[32]);

/* jni.c: login proof-of-work over a UTF-8 task (rule documented there). */
int solve_task(const uint8_t *task, size_t len, int diff);

#pragma GCC visibility pop

#endif
