/*
 * Adds and removes block padding in which every pad byte holds the pad length.
 */
package cn.seltezo.sp.util;

public class PKCS5PaddingUtil {
	
	public static byte[] padding(byte[] in, int blockSize) {
		if (blockSize <=0 || in == null) {
			throw new IllegalArgumentException("in can not be null,and blockSize must > 0");
		}
		// The pad length is always between 1 and blockSize. With 5 bytes and a block size of 8,
		// three 0x03 bytes make 8 bytes. With 16 bytes and a block size of 16, a full extra block
		// is added, making 32 bytes.
		int paddingLen = blockSize-in.length%blockSize;
		byte[] ret = new byte[(in.length/blockSize+1)*blockSize];
		byte padByte = (byte)(paddingLen&0xFF);
		System.arraycopy(in, 0, ret, 0, in.length);
		for (int i=0;i<paddingLen;i++) {
			ret[in.length+i] = padByte;
		}
		return ret;
	}
	
	public static byte[] unpadding(byte[] in, int blockSize) {
		if (in == null || blockSize <=0 || (in.length)%blockSize != 0) {
			throw new IllegalArgumentException("in can not be null,and blockSize must > 0");
		}
		// The last byte, read unsigned, gives the pad length.
		int padValue = in[in.length-1]&0xFF;
		if (padValue < 1 || padValue > blockSize) {
			throw new IllegalArgumentException(
					"padValue["+padValue+"] invalid ,must >=1 && <="+blockSize);
		}
		// With 8 bytes ending in 0x03, the first 5 bytes are kept.
		byte[] out = new byte[in.length-padValue];
		System.arraycopy(in, 0, out, 0, out.length);
		return out;
	}
}
