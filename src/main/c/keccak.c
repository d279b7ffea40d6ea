/* Keccak-f[1600] and the Keccak sponge with the original (pre-SHA-3) padding. */
#include <string.h>
#include "miner.h"

static const uint64_t keccak_rc[24] = {
	0x0000000000000001ULL, 0x0000000000008082ULL, 0x800000000000808aULL, 0x8000000080008000ULL,
	0x000000000000808bULL, 0x0000000080000001ULL, 0x8000000080008081ULL, 0x8000000000008009ULL,
	0x000000000000008aULL, 0x0000000000000088ULL, 0x0000000080008009ULL, 0x000000008000000aULL,
	0x000000008000808bULL, 0x800000000000008bULL, 0x8000000000008089ULL, 0x8000000000008003ULL,
	0x8000000000008002ULL, 0x8000000000000080ULL, 0x000000000000800aULL, 0x800000008000000aULL,
	0x8000000080008081ULL, 0x8000000000008080ULL, 0x0000000080000001ULL, 0x8000000080008008ULL
};
static const uint8_t keccak_rot[24] = {
	1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44
};
static const uint8_t keccak_pi[24] = {
	10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1
};

#define ROTL64(x, n) (((x) << (n)) | ((x) >> (64 - (n))))

void keccakf(uint64_t st[25])
{
	uint64_t bc[5], t;
	int i, j, r;

	for (r = 0; r < 24; r++) {
		for (i = 0; i < 5; i++) /* theta */
			bc[i] = st[i] ^ st[i + 5] ^ st[i + 10] ^ st[i + 15] ^ st[i + 20];
		for (i = 0; i < 5; i++) {
			t = bc[(i + 4) % 5] ^ ROTL64(bc[(i + 1) % 5], 1);
			for (j = 0; j < 25; j += 5)
				st[j + i] ^= t;
		}
		t = st[1]; /* rho, pi */
		for (i = 0; i < 24; i++) {
			j = keccak_pi[i];
			bc[0] = st[j];
			st[j] = ROTL64(t, keccak_rot[i]);
			t = bc[0];
		}
		for (j = 0; j < 25; j += 5) { /* chi */
			for (i = 0; i < 5; i++)
				bc[i] = st[j + i];
			for (i = 0; i < 5; i++)
				st[j + i] ^= (~bc[(i + 1) % 5]) & bc[(i + 2) % 5];
		}
		st[0] ^= keccak_rc[r]; /* iota */
	}
}

void keccakf_bytes(uint8_t s[200])
{
	uint64_t st[25];
	int i;

	for (i = 0; i < 25; i++)
		st[i] = ld64(s + 8 * i);
	keccakf(st);
	for (i = 0; i < 25; i++)
		st64(s + 8 * i, st[i]);
}

static void xor_byte(uint64_t st[25], size_t i, uint8_t b)
{
	st[i / 8] ^= (uint64_t)b << (8 * (i % 8));
}

void keccak(const uint8_t *in, size_t inlen, uint8_t *md, size_t mdlen)
{
	uint64_t st[25];
	uint8_t buf[200];
	size_t rate, blk, i, n;

	if (mdlen == 0)
		return;
	if (mdlen < 100) {
		rate = 200 - 2 * mdlen;
		blk = rate;
	} else {
		rate = 136;
		blk = 200;
	}
	memset(st, 0, sizeof(st));
	for (; inlen >= rate; inlen -= rate, in += rate) {
		for (i = 0; i < rate; i++)
			xor_byte(st, i, in[i]);
		keccakf(st);
	}
	for (i = 0; i < inlen; i++)
		xor_byte(st, i, in[i]);
	xor_byte(st, inlen, 0x01);
	xor_byte(st, rate - 1, 0x80);
	keccakf(st);
	for (;;) {
		for (i = 0; i < 25; i++)
			st64(buf + 8 * i, st[i]);
		n = mdlen < blk ? mdlen : blk;
		memcpy(md, buf, n);
		md += n;
		mdlen -= n;
		if (mdlen == 0)
			break;
		keccakf(st);
	}
}
