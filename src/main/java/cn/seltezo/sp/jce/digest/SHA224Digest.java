package cn.seltezo.sp.jce.digest;

/**
 * SHA224 implement
 */
public class SHA224Digest extends BaseDigest
{
	private static int [] _H = new int [] {
		0xc1059ed8 , 0x367cd507 , 0x3070dd17 , 0xf70e5939 ,
		0xffc00b31 , 0x68581511 , 0x64f98fa7 , 0xbefa4fa4		
	};

	/**
	 * 64 schedule words, which also sets the number of rounds in processBlock.
	 */
	private int [] W = new int[64];
	private int []	H = new int[8];
	
	private int [] M = new int [16];
	private int mOff = 0;	
	
	private int [] K = new int [] {
	   0x428a2f98 , 0x71374491 , 0xb5c0fbcf , 0xe9b5dba5 ,
	   0x3956c25b , 0x59f111f1 , 0x923f82a4 , 0xab1c5ed5 ,
	   0xd807aa98 , 0x12835b01 , 0x243185be , 0x550c7dc3 ,
	   0x72be5d74 , 0x80deb1fe , 0x9bdc06a7 , 0xc19bf174 , 
	   0xe49b69c1 , 0xefbe4786 , 0x0fc19dc6 , 0x240ca1cc ,
	   0x2de92c6f , 0x4a7484aa , 0x5cb0a9dc , 0x76f988da ,
	   0x983e5152 , 0xa831c66d , 0xb00327c8 , 0xbf597fc7 , 
	   0xc6e00bf3 , 0xd5a79147 , 0x06ca6351 , 0x14292967 ,
	   0x27b70a85 , 0x2e1b2138 , 0x4d2c6dfc , 0x53380d13 ,
	   0x650a7354 , 0x766a0abb , 0x81c2c92e , 0x92722c85 , 
	   0xa2bfe8a1 , 0xa81a664b , 0xc24b8b70 , 0xc76c51a3 ,
	   0xd192e819 , 0xd6990624 , 0xf40e3585 , 0x106aa070 ,
	   0x19a4c116 , 0x1e376c08 , 0x2748774c , 0x34b0bcb5 , 
	   0x391c0cb3 , 0x4ed8aa4a , 0x5b9cca4f , 0x682e6ff3 ,
	   0x748f82ee , 0x78a5636f , 0x84c87814 , 0x8cc70208 ,
	   0x90befffa , 0xa4506ceb , 0xbef9a3f7 , 0xc67178f2   
	};
	
	public SHA224Digest()	{	this("SHA224"); }
	
	protected SHA224Digest( String algorithm ) {
		super(algorithm);
		
		// Loads the SHA-224 initial values; these differ from SHA-256 and set the result apart.
		processReset();
	}
	
	protected int getWordLength() { return 4; }
	
	/**
	 * Packs 4 bytes big-endian into one word; the 16th word fills a 64-byte block and compresses
	 * it at once.
	 */
	protected void processWord( byte[] word, int offset  )	{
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
		// When padding already filled word 14 or 15, that block is compressed first so the length
		// lands in a clean block.
		if (mOff > 14) {
			processBlock();
		}

		M[14] = (int)(bitLength >>> 32);
		// The L suffix masks the low 32 bits as a long before the narrowing cast.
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
		// Only the first 7 of 8 state words are output: 7 times 4 gives 28 bytes, the truncated
		// SHA-224 result.
		byte [] res = new byte[28];
		
		for ( int i = 0; i < 7; i++ ) {
			intToBigEndian(H[i], res, i * 4);		    
		}
		return res;
	}	
	
	/**
	 * Left rotation. A right rotate by r is written as Sn(x, 32 - r), so 25 below means right by
	 * 7.
	 */
	private int Sn( int a, int n ) {
		return ( a << n | a >>> (32 - n));
	}
	
	protected void processBlock() { 
		// preparing data
		System.arraycopy(M, 0, W, 0, M.length);
		
		//  prepare schedule
		int s0 = 0;
		int s1 = 0;
		for ( int t = 16; t < W.length; t++ ) 
		{
			// s0 := (w[t-15] rightrotate 7) xor 
            //       (w[t-15] rightrotate 18) xor 
            //       (w[t-15] rightshift 3)
            s0 = (Sn(W[t - 15],  25) ^ Sn(W[t - 15], 14) ^ (W[t - 15] >>> 3));
			
            // s1 := (w[t-2] rightrotate 17) xor 
            //       (w[t-2] rightrotate 19) xor 
            //       (w[t-2] rightshift 10)
            s1 = (Sn(W[t - 2], 15) ^ Sn(W[t - 2], 13) ^ (W[t - 2] >>> 10));
			
            // w[t] := w[t-16] + s0 + w[t-7] + s1
            W[t] = (W[t - 16] + s0 + W[t - 7] + s1);						
		}
		
		int A = H[0]; 
		int B = H[1]; 
		int C = H[2]; 
		int D = H[3]; 
		int E = H[4];
		int F = H[5]; 
		int G = H[6]; 
		int J = H[7]; 
			
		int t2;
        int t1;
        int s = 0;
        int maj = 0;
        int ch = 0;
        
		// Variable J holds the eighth working value (h). The order of the shifts below matters:
		// each reads the value set before it in the same round.
		for ( int t = 0; t < W.length; t++ ) {
			// Sigma 0
            s = (Sn(A, 30) ^ Sn(A, 19) ^ Sn(A, 10));
            
            // Maj(a,b,c) = (a&b) ^ (a&c) ^ (b&c)
            maj = (A & B) ^ (A & C) ^ (B & C);
            // Additions wrap modulo 2^32 as the algorithm requires.
            t2 = s + maj;
            
            // Sigma 1
            s = (Sn(E, 26) ^ Sn(E, 21) ^ Sn(E, 7));
            
            // Ch(e,f,g) = (e&f)^(~e&g)
            ch = (E & F) ^ ((~E) & G);
            t1 = J + s + ch + K[t] + W[t];
            J = G;
            G = F;
            F = E;
            E = D + t1;
            D = C;
            C = B;
            B = A;
            A = t1 + t2;												
		}
		
		// Adds the compressed block into the chaining state; every one of the 8 words goes on to
		// the next block even though the output keeps only 7.
		H[0] += A;
		H[1] += B;
		H[2] += C;
		H[3] += D;
		H[4] += E;
		H[5] += F;
		H[6] += G;
		H[7] += J;
		
		// reseting M array
		for ( int i = 0; i < M.length; i++ )
			M[i] = 0;
		// reseting m jumper
		mOff = 0;		
	}
	
	public int getDigestSize()
	{
		return 28;
	}
}
