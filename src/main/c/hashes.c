/* The CryptoNight final hashes: BLAKE-256, Groestl-256, JH-256, Skein-512-256
 * (final-round SHA-3 candidate versions), written from their specifications. */
#include <string.h>
#include "miner.h"

/* ---- BLAKE-256 (14 rounds) ---- */

static const uint8_t blake_sigma[10][16] = {
	{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
	{ 14, 10, 4, 8, 9, 15, 13, 6, 1, 12, 0, 2, 11, 7, 5, 3 },
	{ 11, 8, 12, 0, 5, 2, 15, 13, 10, 14, 3, 6, 7, 1, 9, 4 },
	{ 7, 9, 3, 1, 13, 12, 11, 14, 2, 6, 5, 10, 4, 0, 15, 8 },
	{ 9, 0, 5, 7, 2, 4, 10, 15, 14, 1, 11, 12, 6, 8, 3, 13 },
	{ 2, 12, 6, 10, 0, 11, 8, 3, 4, 13, 7, 5, 15, 14, 1, 9 },
	{ 12, 5, 1, 15, 14, 13, 4, 10, 0, 7, 6, 3, 9, 2, 8, 11 },
	{ 13, 11, 7, 14, 12, 1, 3, 9, 5, 0, 15, 4, 8, 6, 2, 10 },
	{ 6, 15, 14, 9, 11, 3, 0, 8, 12, 2, 13, 7, 1, 4, 10, 5 },
	{ 10, 2, 8, 4, 7, 6, 1, 5, 15, 11, 9, 14, 3, 12, 13, 0 }
};
static const uint32_t blake_c[16] = { /* digits of pi */
	0x243f6a88, 0x85a308d3, 0x13198a2e, 0x03707344, 0xa4093822, 0x299f31d0, 0x082efa98, 0xec4e6c89,
	0x452821e6, 0x38d01377, 0xbe5466cf, 0x34e90c6c, 0xc0ac29b7, 0xc97c50dd, 0x3f84d5b5, 0xb5470917
};
static const uint32_t blake_iv[8] = {
	0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
};

#define ROTR32(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static uint32_t ld32be(const uint8_t *p)
{
	return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void blake_g(uint32_t *v, const uint32_t *m, const uint8_t *s, int a, int b, int c, int d, int i)
{
	v[a] += v[b] + (m[s[2 * i]] ^ blake_c[s[2 * i + 1]]);
	v[d] = ROTR32(v[d] ^ v[a], 16);
	v[c] += v[d];
	v[b] = ROTR32(v[b] ^ v[c], 12);
	v[a] += v[b] + (m[s[2 * i + 1]] ^ blake_c[s[2 * i]]);
	v[d] = ROTR32(v[d] ^ v[a], 8);
	v[c] += v[d];
	v[b] = ROTR32(v[b] ^ v[c], 7);
}

/* t: message bits counted up to the end of this block (0 for a pad-only block). */
static void blake_compress(uint32_t h[8], const uint8_t *blk, uint64_t t)
{
	uint32_t v[16], m[16];
	const uint8_t *s;
	int i, r;

	for (i = 0; i < 16; i++)
		m[i] = ld32be(blk + 4 * i);
	for (i = 0; i < 8; i++) {
		v[i] = h[i];
		v[i + 8] = blake_c[i];
	}
	v[12] ^= (uint32_t)t;
	v[13] ^= (uint32_t)t;
	v[14] ^= (uint32_t)(t >> 32);
	v[15] ^= (uint32_t)(t >> 32);
	for (r = 0; r < 14; r++) {
		s = blake_sigma[r % 10];
		blake_g(v, m, s, 0, 4, 8, 12, 0);
		blake_g(v, m, s, 1, 5, 9, 13, 1);
		blake_g(v, m, s, 2, 6, 10, 14, 2);
		blake_g(v, m, s, 3, 7, 11, 15, 3);
		blake_g(v, m, s, 0, 5, 10, 15, 4);
		blake_g(v, m, s, 1, 6, 11, 12, 5);
		blake_g(v, m, s, 2, 7, 8, 13, 6);
		blake_g(v, m, s, 3, 4, 9, 14, 7);
	}
	for (i = 0; i < 8; i++)
		h[i] ^= v[i] ^ v[i + 8];
}

void blake256(const uint8_t *in, size_t len, uint8_t out[32])
{
	uint32_t h[8];
	uint8_t blk[64];
	uint64_t bits = 0, total;
	int i;

	memcpy(h, blake_iv, sizeof(h));
	for (; len >= 64; len -= 64, in += 64) {
		bits += 512;
		blake_compress(h, in, bits);
	}
	total = bits + 8 * (uint64_t)len;
	memset(blk, 0, 64);
	memcpy(blk, in, len);
	blk[len] = 0x80;
	if (len <= 55) {
		blk[55] |= 0x01;
		st64be(blk + 56, total);
		blake_compress(h, blk, len ? total : 0);
	} else {
		blake_compress(h, blk, total);
		memset(blk, 0, 64);
		blk[55] = 0x01;
		st64be(blk + 56, total);
		blake_compress(h, blk, 0);
	}
	for (i = 0; i < 8; i++) {
		out[4 * i] = (uint8_t)(h[i] >> 24);
		out[4 * i + 1] = (uint8_t)(h[i] >> 16);
		out[4 * i + 2] = (uint8_t)(h[i] >> 8);
		out[4 * i + 3] = (uint8_t)h[i];
	}
}

/* ---- Groestl-256 (512-bit state, 10 rounds; byte i is row i%8, column i/8) ---- */

static uint8_t xtime(uint8_t x)
{
	return (uint8_t)((x << 1) ^ ((x & 0x80) ? 0x1b : 0));
}

static void groestl_perm(uint8_t a[64], int q)
{
	static const uint8_t shift[2][8] = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 3, 5, 7, 0, 2, 4, 6 } };
	static const uint8_t mix[8] = { 2, 2, 3, 4, 5, 3, 5, 7 };
	uint8_t t[64], m[8][8];
	int r, i, j, k;

	for (r = 0; r < 10; r++) {
		for (j = 0; j < 8; j++) { /* AddRoundConstant */
			if (q) {
				for (i = 0; i < 8; i++)
					a[8 * j + i] ^= 0xff;
				a[8 * j + 7] ^= (uint8_t)((j << 4) ^ r);
			} else {
				a[8 * j] ^= (uint8_t)((j << 4) ^ r);
			}
		}
		for (i = 0; i < 64; i++) /* SubBytes + ShiftBytes */
			t[8 * ((i / 8 + 8 - shift[q][i % 8]) % 8) + i % 8] = AES_SBOX(a[i]);
		for (j = 0; j < 8; j++) { /* MixBytes: circ(2,2,3,4,5,3,5,7) */
			for (i = 0; i < 8; i++) {
				uint8_t x = t[8 * j + i], x2 = xtime(x), x4 = xtime(x2);
				m[i][0] = 0; m[i][1] = x; m[i][2] = x2; m[i][3] = x2 ^ x;
				m[i][4] = x4; m[i][5] = x4 ^ x; m[i][6] = 0; m[i][7] = x4 ^ x2 ^ x;
			}
			for (i = 0; i < 8; i++) {
				uint8_t y = 0;
				for (k = 0; k < 8; k++)
					y ^= m[k][mix[(k - i + 8) % 8]];
				a[8 * j + i] = y;
			}
		}
	}
}

static void groestl_compress(uint8_t h[64], const uint8_t *m)
{
	uint8_t p[64], q[64];
	int i;

	for (i = 0; i < 64; i++) {
		p[i] = h[i] ^ m[i];
		q[i] = m[i];
	}
	groestl_perm(p, 0);
	groestl_perm(q, 1);
	for (i = 0; i < 64; i++)
		h[i] ^= p[i] ^ q[i];
}

void groestl256(const uint8_t *in, size_t len, uint8_t out[32])
{
	uint8_t h[64], blk[64];
	uint64_t blocks = 0;
	int i;

	memset(h, 0, 64);
	h[62] = 0x01; /* output size 256 */
	for (; len >= 64; len -= 64, in += 64, blocks++)
		groestl_compress(h, in);
	memset(blk, 0, 64);
	memcpy(blk, in, len);
	blk[len] = 0x80;
	if (len >= 56) {
		groestl_compress(h, blk);
		memset(blk, 0, 64);
		blocks++;
	}
	st64be(blk + 56, blocks + 1);
	groestl_compress(h, blk);
	memcpy(blk, h, 64);
	groestl_perm(blk, 0);
	for (i = 0; i < 32; i++)
		out[i] = h[32 + i] ^ blk[32 + i];
}

/* ---- JH-256 (42 rounds, reference nibble formulation) ---- */

static const uint8_t jh_s[2][16] = {
	{ 9, 0, 4, 11, 13, 12, 3, 15, 1, 10, 2, 6, 7, 5, 8, 14 },
	{ 3, 12, 6, 13, 5, 7, 1, 9, 15, 2, 0, 4, 11, 10, 14, 8 }
};
/* C0 = fractional part of sqrt(2), 64 nibbles */
static const char jh_c0[] = "6a09e667f3bcc908b2fb1366ea957d3e3adec17512775099da2f590b0667322a";

/* One round R_d on n = 2^d nibbles; rc holds n/4 constant nibbles (NULL: all S0). */
static void jh_round(uint8_t *a, int n, const uint8_t *rc)
{
	uint8_t t[256], x;
	int i;

	for (i = 0; i < n; i++)
		t[i] = jh_s[rc ? (rc[i >> 2] >> (3 - (i & 3))) & 1 : 0][a[i]];
	for (i = 0; i < n; i += 2) { /* linear transform L */
		t[i + 1] ^= ((t[i] << 1) ^ (t[i] >> 3) ^ ((t[i] >> 2) & 2)) & 0xf;
		t[i] ^= ((t[i + 1] << 1) ^ (t[i + 1] >> 3) ^ ((t[i + 1] >> 2) & 2)) & 0xf;
	}
	for (i = 0; i < n; i += 4) { /* pi */
		x = t[i + 2]; t[i + 2] = t[i + 3]; t[i + 3] = x;
	}
	for (i = 0; i < n / 2; i++) { /* P' */
		a[i] = t[2 * i];
		a[i + n / 2] = t[2 * i + 1];
	}
	for (i = n / 2; i < n; i += 2) { /* phi */
		x = a[i]; a[i] = a[i + 1]; a[i + 1] = x;
	}
}

static void jh_e8(uint8_t h[128])
{
	uint8_t q[256], a[256], rc[64], c;
	int i;

	for (i = 0; i < 64; i++) {
		c = (uint8_t)jh_c0[i];
		rc[i] = (uint8_t)(c <= '9' ? c - '0' : c - 'a' + 10);
	}
	for (i = 0; i < 256; i++) /* group bits i, i+256, i+512, i+768 */
		q[i] = (uint8_t)(((h[i >> 3] >> (7 - (i & 7))) & 1) << 3 |
			((h[(i + 256) >> 3] >> (7 - (i & 7))) & 1) << 2 |
			((h[(i + 512) >> 3] >> (7 - (i & 7))) & 1) << 1 |
			((h[(i + 768) >> 3] >> (7 - (i & 7))) & 1));
	for (i = 0; i < 128; i++) {
		a[2 * i] = q[i];
		a[2 * i + 1] = q[i + 128];
	}
	for (i = 0; i < 42; i++) {
		jh_round(a, 256, rc);
		jh_round(rc, 64, NULL);
	}
	for (i = 0; i < 128; i++) {
		q[i] = a[2 * i];
		q[i + 128] = a[2 * i + 1];
	}
	memset(h, 0, 128);
	for (i = 0; i < 256; i++) {
		h[i >> 3] |= (uint8_t)(((q[i] >> 3) & 1) << (7 - (i & 7)));
		h[(i + 256) >> 3] |= (uint8_t)(((q[i] >> 2) & 1) << (7 - (i & 7)));
		h[(i + 512) >> 3] |= (uint8_t)(((q[i] >> 1) & 1) << (7 - (i & 7)));
		h[(i + 768) >> 3] |= (uint8_t)((q[i] & 1) << (7 - (i & 7)));
	}
}

static void jh_f8(uint8_t h[128], const uint8_t *m)
{
	int i;

	for (i = 0; i < 64; i++)
		h[i] ^= m[i];
	jh_e8(h);
	for (i = 0; i < 64; i++)
		h[64 + i] ^= m[i];
}

void jh256(const uint8_t *in, size_t len, uint8_t out[32])
{
	uint8_t h[128], blk[64];
	uint64_t bits = 8 * (uint64_t)len;

	memset(h, 0, 128);
	memset(blk, 0, 64);
	h[0] = 0x01; /* hash bit length 256, 16-bit big-endian */
	jh_f8(h, blk);
	for (; len >= 64; len -= 64, in += 64)
		jh_f8(h, in);
	memcpy(blk, in, len);
	blk[len] = 0x80;
	if (len) {
		jh_f8(h, blk);
		memset(blk, 0, 64);
	}
	st64be(blk + 56, bits);
	jh_f8(h, blk);
	memcpy(out, h + 96, 32);
}

/* ---- Skein-512-256 (Threefish-512, 72 rounds, UBI chaining) ---- */

#define ROTL64(x, n) (((x) << (n)) | ((x) >> (64 - (n))))

static void threefish512(uint64_t x[8], const uint64_t key[8], const uint64_t tw[2])
{
	static const uint8_t rot[8][4] = {
		{ 46, 36, 19, 37 }, { 33, 27, 14, 42 }, { 17, 49, 36, 39 }, { 44, 9, 54, 56 },
		{ 39, 30, 34, 24 }, { 13, 50, 10, 17 }, { 25, 29, 39, 43 }, { 8, 35, 56, 22 }
	};
	static const uint8_t perm[8] = { 2, 1, 4, 7, 6, 5, 0, 3 };
	uint64_t k[9], t[3], y[8];
	int d, i, s;

	k[8] = 0x1bd11bdaa9fc1a22ULL;
	for (i = 0; i < 8; i++)
		k[8] ^= k[i] = key[i];
	t[0] = tw[0];
	t[1] = tw[1];
	t[2] = tw[0] ^ tw[1];
	for (s = 0; s <= 18; s++) {
		for (i = 0; i < 8; i++) /* subkey s */
			x[i] += k[(s + i) % 9];
		x[5] += t[s % 3];
		x[6] += t[(s + 1) % 3];
		x[7] += (uint64_t)s;
		if (s == 18)
			break;
		for (d = 4 * s; d < 4 * s + 4; d++) {
			for (i = 0; i < 4; i++) {
				x[2 * i] += x[2 * i + 1];
				x[2 * i + 1] = ROTL64(x[2 * i + 1], rot[d % 8][i]) ^ x[2 * i];
			}
			for (i = 0; i < 8; i++)
				y[i] = x[perm[i]];
			memcpy(x, y, sizeof(y));
		}
	}
}

static void skein_ubi(uint64_t h[8], const uint8_t *msg, size_t len, uint64_t type)
{
	uint8_t blk[64];
	uint64_t x[8], m[8], tw[2], pos = 0;
	size_t n;
	int i, first = 1;

	do {
		n = len > 64 ? 64 : len;
		memset(blk, 0, 64);
		memcpy(blk, msg, n);
		msg += n;
		len -= n;
		pos += n;
		tw[0] = pos;
		tw[1] = type << 56 | (uint64_t)first << 62 | (uint64_t)(len == 0) << 63;
		for (i = 0; i < 8; i++)
			x[i] = m[i] = ld64(blk + 8 * i);
		threefish512(x, h, tw);
		for (i = 0; i < 8; i++)
			h[i] = x[i] ^ m[i];
		first = 0;
	} while (len);
}

void skein512_256(const uint8_t *in, size_t len, uint8_t out[32])
{
	uint8_t cfg[32] = { 'S', 'H', 'A', '3', 1, 0, 0, 0, 0, 1 }; /* v1, 256 output bits */
	uint8_t ctr[8] = { 0 };
	uint64_t h[8] = { 0 };
	int i;

	skein_ubi(h, cfg, sizeof(cfg), 4);  /* config */
	skein_ubi(h, in, len, 48);          /* message */
	skein_ubi(h, ctr, sizeof(ctr), 63); /* output */
	for (i = 0; i < 4; i++)
		st64(out + 8 * i, h[i]);
}
