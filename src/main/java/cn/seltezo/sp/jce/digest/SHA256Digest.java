package cn.seltezo.sp.jce.digest;

/**
 * SHA256 algorithm implement
 */
public class SHA256Digest extends BaseDigest 
{
	/**
	 * SHA-256 initial chaining values, copied into H on every reset so _H itself is never changed.
	 */
	private static int [] _H = new int [] {
		0x6a09e667 , 0xbb67ae85 , 0x3c6ef372 , 0xa54ff53a ,
		0x510e527f , 0x9b05688c , 0x1f83d9ab , 0x5be0cd19 
	};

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
	
	
	public SHA256Digest() {	this("SHA256"); }
	
	protected SHA256Digest( String algorithm )
	{
		super(algorithm);
		
		// Loads H from _H; without it the state starts at zero.
		engineReset();
	}
	
	public int getDigestSize() { return 32; }
	
	protected int getWordLength() { return 4; }
	
	/**
	 * Joins 4 bytes big-endian into one word, e.g. 01 02 03 04 gives 0x01020304. The 16th word (64
	 * bytes) sets off a block.
	 */
	protected void processWord( byte[] word, int offset) 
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
		// Words 14 and 15 hold the 64-bit bit length. If padding already used them, the current
		// block is compressed and the length goes into a fresh zeroed one.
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
		// 8 words times 4 bytes gives the 32-byte digest.
		byte [] res = new byte[H.length * 4];
		
		for ( int i = 0; i < H.length; i++ ) {
			intToBigEndian(H[i], res, i * 4);		    
		}
		return res;
	}
	
	/**
	 * Left rotation; right rotate by r is written Sn(x, 32 - r), valid for n in 1..31.
	 */
	private int Sn( int a, int n ) {
		return (a << n | a >>> (32 - n));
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
        
		// The round count follows W.length, 64. J is the eighth working value, and the shift order
		// below must be kept.
		for ( int t = 0; t < W.length; t++ ) {
			// Sigma 0
            s = (Sn(A, 30) ^ Sn(A, 19) ^ Sn(A, 10));
            
            // Maj(a,b,c) = (a&b) ^ (a&c) ^ (b&c)
            maj = (A & B) ^ (A & C) ^ (B & C);
            t2 = s + maj;
            
            // Sigma 1
            s = (Sn(E, 26) ^ Sn(E, 21) ^ Sn(E, 7));
            
            // Ch(e,f,g) = (e&f)^(~e&g)
            ch = (E & F) ^ ((~E) & G);
            // Int additions wrap modulo 2^32, as the algorithm expects.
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
		
		// Adds this block's result into the chaining state carried to the next block.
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
}
