package cn.seltezo.sp.jce.digest;

/**
 * SHA1 algorithm implement
 */
public class SHA1Digest extends BaseDigest
{
	private static int [] _H = new int [] {
		0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0
	};

	private int [] W = new int[80];
	private int []	H = new int[_H.length];
	
	private int [] M = new int [16];
	private int mOff = 0;
	
	/**
	 * Round constant for each block of 20 rounds, chosen by K[t/20]: rounds 0..19 use index 0 and
	 * rounds 60..79 use index 3.
	 */
	private int [] K = new int [] { 
			0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xCA62C1D6 
	};
	
	private int F_00_19(int B, int C, int D) { return ((B & C) | (~B & D)); }
	
	private int F_20_39(int B, int C, int D) { return (B ^ C ^ D); }
	
	private int F_40_59(int B, int C, int D) { return ((B & C) | (B & D) | (C & D)); }
	
	private int F_60_79(int B, int C, int D) { return (B ^ C ^ D); }
	
	
	/**
	 * Rotates left by n bits; >>> keeps sign bits from filling in. Valid for n in 1..31.
	 */
	private int Sn( int a, int n ) {
		return ( a << n | a >>> (32 - n));
	}
		
	public SHA1Digest()
	{
		this("SHA1");
	}
	
	protected SHA1Digest( String algorithm )  
	{
		super(algorithm);
		
		// Loads the initial chaining values from _H; without this H stays all zero and every
		// digest is wrong.
		engineReset();
	}
		
	protected int getWordLength() { return 4; }
	
	/**
	 * Packs 4 bytes big-endian into one word, e.g. 01 02 03 04 gives 0x01020304. Once 16 words (a
	 * 64-byte block) are held, the block is compressed.
	 */
	protected void processWord( byte[] word, int offset )	{
		int n = word[offset] & 0xff;
		
		n = n << 24;
		n |= (word[++offset] & 0xff) << 16;
		n |= (word[++offset] & 0xff) << 8;
		n |= (word[++offset] & 0xff);
		
		M[mOff++] = n;
		if ( mOff == M.length ) {
			processBlock();
		}
	}
	
	protected void processLength( long bitLength )	{
		// Words 14 and 15 are reserved for the 64-bit length. If padding already reached them,
		// that block is compressed first and the length goes into a fresh zeroed block.
		if (mOff > 14) {
			processBlock();
		}

		M[14] = (int)(bitLength >>> 32);
		M[15] = (int)(bitLength & 0xffffffff);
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
		// 5 words times 4 bytes gives the 20-byte digest.
		byte [] res = new byte[H.length * 4];
		
		for ( int i = 0; i < H.length; i++ ) {
			intToBigEndian(H[i], res, i * 4);		    
		}
		return res;
	}
	
	protected void processBlock( ) { 
		
		// preparing message block - M - to W
		System.arraycopy(M, 0, W, 0, M.length);
		
		// calculating words 16..79
		for (int t = 16; t <= 79; t++) {									
			// Message schedule: each added word is the XOR of four earlier words rotated left by
			// 1.
			int num = (W[t - 3] ^ W[t - 8] ^ W[t - 14] ^ W[t - 16]);
			W[t] = Sn( num, 1 );
		}
		
		int A = H[0]; 
		int B = H[1]; 
		int C = H[2]; 
		int D = H[3]; 
		int E = H[4];
		
		for (int t = 0; t <= 79; t++) {
			int TEMP = 0;
			
			if ( t < 20 )  {
				TEMP = F_00_19(B, C, D);
			} else if ( t < 40 ) {
				TEMP = F_20_39(B, C, D);
			} else if ( t < 60 ) {
				TEMP = F_40_59(B, C, D);
			} else {
				TEMP = F_60_79(B, C, D);
			}
			
			// Int addition wraps modulo 2^32, as the algorithm expects.
			TEMP = Sn( A, 5 ) + TEMP + E + W[t] + K[t/20];
			E = D; 
			D = C; 
			C = Sn( B, 30 ); 
			B = A; 
			A = TEMP;
		}
		
		// The working variables are added into the chaining state so the next block carries on
		// from it.
		H[0] += A;
		H[1] += B;
		H[2] += C;
		H[3] += D;
		H[4] += E;
		
		// reseting M array
		for ( int i = 0; i < M.length; i++ )
			M[i] = 0;
		// reseting m jumper
		mOff = 0;
	}

	public int getDigestSize()
	{
		return 20;
	}
}
