package cn.seltezo.sp.jce.digest;

import java.security.MessageDigest;

/**
 * Base of the project's Merkle-Damgard digests: gathers the input into words of getWordLength()
 * bytes for processWord, then pads (0x80, zero bytes to the word end, the bit length) and returns
 * processFinal(). Subclasses fill their tables after super() returns, so nothing is reset here.
 */
public abstract class BaseDigest extends MessageDigest
{
	private byte[] word;
	private int wordOff = 0;
	/**
	 * This counts every byte passed to engineUpdate, including padding, and is cleared by
	 * engineReset.
	 */
	private long byteCount = 0;

	protected BaseDigest( String algorithm )
	{
		super(algorithm);
		word = new byte[getWordLength()];
	}

	protected abstract int getWordLength();

	protected abstract void processWord( byte[] word, int offset );

	protected abstract void processLength( long bitLength );

	protected abstract void processReset();

	protected abstract byte [] processFinal();

	protected abstract void processBlock();

	public abstract int getDigestSize();

	protected int engineGetDigestLength() { return getDigestSize(); }

	protected void engineUpdate( byte input )
	{
		word[wordOff++] = input;
		if ( wordOff == word.length ) {
			processWord(word, 0);
			wordOff = 0;
		}
		byteCount++;
	}

	protected void engineUpdate( byte[] input, int offset, int len )
	{
		for ( int i = 0; i < len; i++ )
			engineUpdate(input[offset + i]);
	}

	protected byte [] engineDigest()
	{
		// The bit length is taken before padding because the padding bytes also go through
		// engineUpdate and are counted. For example, a 3-byte message gives 24.
		long bitLength = byteCount << 3;

		engineUpdate((byte)0x80);
		// Zero bytes complete the current word, so processLength sees only whole words.
		while ( wordOff != 0 )
			engineUpdate((byte)0);
		processLength(bitLength);
		processBlock();

		byte [] res = processFinal();
		// Resetting after the digest leaves the object ready for a new message.
		engineReset();
		return res;
	}

	protected void engineReset()
	{
		wordOff = 0;
		byteCount = 0;
		processReset();
	}

	/**
	 * Writes n big-endian into out[off..off+3].
	 */
	protected void intToBigEndian( int n, byte[] out, int off )
	{
		out[off]     = (byte)(n >>> 24);
		out[off + 1] = (byte)(n >>> 16);
		out[off + 2] = (byte)(n >>> 8);
		out[off + 3] = (byte)n;
	}
}
