package cn.seltezo.sp.jce.digest;

/**
 * SM3 algorithm implement (GB/T 32905)
 */
public class SM3Digest extends BaseDigest
{
	/**
	 * The initial state is copied into H on every reset and is not written here.
	 */
	private static int [] _H = new int [] {
		0x7380166f , 0x4914b2b9 , 0x172442d7 , 0xda8a0600 ,
		0xa96f30bc , 0x163138aa , 0xe38dee4d , 0xb0fb0e4e
	};

	/**
	 * 68 expanded words; W1[j] = W[j] ^ W[j + 4] is taken as needed in the 64 rounds.
	 */
	private int [] W = new int[68];
	private int []	H = new int[8];

	/**
	 * M holds the current 16-word (64-byte) block, and mOff is the number of words filled.
	 */
	private int [] M = new int [16];
	private int mOff = 0;

	public SM3Digest() { this("SM3"); }

	protected SM3Digest( String algorithm )
	{
		super(algorithm);

		// Loads H from _H; without it the state starts at zero.
		engineReset();
	}

	public int getDigestSize() { return 32; }

	protected int getWordLength() { return 4; }

	/**
	 * Joins 4 bytes big-endian into one word; the 16th word (64 bytes) sets off a block.
	 */
	protected void processWord( byte[] word, int offset )
	{
		int n = word[ offset ] & 0xff;

		n = n << 24;
		n |= (word[++offset] & 0xff) << 16;
		n |= (word[++offset] & 0xff) << 8;
		n |= (word[++offset] & 0xff);

		M[mOff++] = n;
		if ( mOff == M.length ) {
			processBlock();
		}
	}

	protected void processLength( long bitLength )
	{
		// Words 14 and 15 hold the 64-bit bit length, as in SHA256Digest.
		if (mOff > 14) {
			processBlock();
		}

		// M was zeroed by processBlock, so the words between the padding and the length are zero.
		M[14] = (int)(bitLength >>> 32);
		M[15] = (int)(bitLength & 0xffffffffL);
	}

	protected void processReset() {
		System.arraycopy(_H, 0, H, 0, _H.length);
		for ( int i = 0; i < M.length; i++ )
			M[i] = 0;
		for ( int i = 0; i < W.length; i++ )
			W[i] = 0;
		mOff = 0;
	}

	protected byte [] processFinal( )
	{
		byte [] res = new byte[H.length * 4];

		for ( int i = 0; i < H.length; i++ ) {
			intToBigEndian(H[i], res, i * 4);
		}
		return res;
	}

	/**
	 * Left rotation, valid for n in 0..31.
	 */
	private int Sn( int a, int n ) {
		return (a << n | a >>> (32 - n));
	}

	private int P0( int x ) { return x ^ Sn(x, 9) ^ Sn(x, 17); }

	private int P1( int x ) { return x ^ Sn(x, 15) ^ Sn(x, 23); }

	protected void processBlock() {
		System.arraycopy(M, 0, W, 0, M.length);

		for ( int j = 16; j < W.length; j++ ) {
			W[j] = P1(W[j - 16] ^ W[j - 9] ^ Sn(W[j - 3], 15)) ^ Sn(W[j - 13], 7) ^ W[j - 6];
		}

		int A = H[0];
		int B = H[1];
		int C = H[2];
		int D = H[3];
		int E = H[4];
		int F = H[5];
		int G = H[6];
		int J = H[7];

		for ( int j = 0; j < 64; j++ ) {
			int T = j < 16 ? 0x79cc4519 : 0x7a879d8a;
			// Rotating by j % 32 is the same as rotating by j. Rounds 32 to 63 reuse rotations 0
			// to 31.
			int ss1 = Sn(Sn(A, 12) + E + Sn(T, j % 32), 7);
			int ss2 = ss1 ^ Sn(A, 12);
			// XOR is used in rounds 0 to 15, and majority and choose afterwards.
			int ff = j < 16 ? (A ^ B ^ C) : ((A & B) | (A & C) | (B & C));
			int gg = j < 16 ? (E ^ F ^ G) : ((E & F) | (~E & G));
			// Int additions wrap modulo 2^32, as the algorithm expects.
			int tt1 = ff + D + ss2 + (W[j] ^ W[j + 4]);
			int tt2 = gg + J + ss1 + W[j];
			D = C;
			C = Sn(B, 9);
			B = A;
			A = tt1;
			J = G;
			G = Sn(F, 19);
			F = E;
			E = P0(tt2);
		}

		// The new state is the old one XORed with the working values.
		H[0] ^= A;
		H[1] ^= B;
		H[2] ^= C;
		H[3] ^= D;
		H[4] ^= E;
		H[5] ^= F;
		H[6] ^= G;
		H[7] ^= J;

		// Clearing M matters because processWord writes only up to mOff. The final block relies on
		// the unwritten words being zero.
		for ( int i = 0; i < M.length; i++ )
			M[i] = 0;
		mOff = 0;
	}
}
