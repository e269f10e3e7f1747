/*
 * SM2 public key that keeps the point in three forms: the inherited JCA point w, a BouncyCastle
 * point q on the SM2 curve, and _point, the 64 coordinate bytes of the encoded point. The
 * constructors fill w and params first, either directly or through the superclass parsing X.509
 * bytes via parseKeyBits. They then derive _point and q from w. Parameters that do not name SM2
 * are refused.
 */
package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.security.ecc.ECParameters;
import cn.seltezo.sp.security.ecc.ECPublicKeyImpl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The key implementation for SM2.
 * 
 */
public final class SM2PublicKeyImpl extends ECPublicKeyImpl implements SM2PublicKey {
	
	
	private static final long serialVersionUID = 7329168731883258486L;
	/**
	 * Holds 64 bytes once a public constructor has run: the 65-byte encoding with its first byte
	 * removed.
	 */
	private byte[] _point=null;//底层点的字节码
	private ECPoint q = null;
	
	private SM2PublicKeyImpl(byte[] _point ,java.security.spec.ECPoint w) throws InvalidKeyException {
		super(w, SM2ParamUtil.ecParameterSpec);
		// Cloned so that later changes to the caller's array do not reach the key.
		this._point = _point.clone();
		q = SM2ParamUtil.buildSM2Point(w.getAffineX(), w.getAffineY());
		
	}
    public SM2PublicKeyImpl(byte[] key) throws InvalidKeyException {
    	super(key);
    	// w and params were set by parseKeyBits during super(key). The encoding must be 65 bytes,
    	// one leading byte followed by the 64 bytes kept below; any other length is refused.
    	byte[] encoded = ECParameters.encodePoint(w,params.getCurve());
    	if(encoded.length != 65)
    		throw new InvalidKeyException("user key encoded len is not 65"+",but " + encoded.length);
    	 _point = new byte[64];
    	 //去除首字节的4
         System.arraycopy(encoded, 1, _point, 0,64);
    	q = SM2ParamUtil.buildSM2Point(w.getAffineX(), w.getAffineY());
    }
    	
    SM2PublicKeyImpl(java.security.spec.ECPoint w,ECParameterSpec ecParameterSpec) throws InvalidKeyException {
    	super(w, ecParameterSpec);
    	// Checked before encoding, so a point under another curve's parameters never reaches the
    	// length check.
    	if(!SM2ParamUtil.isSM2Params(params)){
    		throw new InvalidKeyException("invalid params, not sm2 params");
    	}
    	byte[] encoded = ECParameters.encodePoint(w,params.getCurve());
    	if(encoded.length != 65)
    		throw new InvalidKeyException("user key encoded len is not 65"+",but " + encoded.length);
    	 _point = new byte[64];
    	 //去除首字节的4
         System.arraycopy(encoded, 1, _point, 0,64);
    	q = SM2ParamUtil.buildSM2Point(w.getAffineX(), w.getAffineY());
    }
    
    /**
     * Null is refused here because the constructor reads w's affine coordinates; the SM2 spec is
     * always supplied.
     */
    public static SM2PublicKeyImpl newInstance(java.security.spec.ECPoint w) throws InvalidKeyException{
    	if(w == null){
    		throw new InvalidKeyException("w can not be null");
    	}
    	return new SM2PublicKeyImpl(w,SM2ParamUtil.ecParameterSpec);
    	
    }
  

    public String getAlgorithm() { return "SM2"; }
	public String getFormat() {
		return "X.509";
	}

	   
	/**
	 * 返回点的64字节编码（不含首字节的4）的副本
	 */
	public byte[] getPoint(){
		// Returns a fresh copy on each call, so callers cannot alter the stored bytes.
		return _point.clone();
	}
    /**
     * Parse the key. Called by X509Key.
     */
    protected void parseKeyBits() throws InvalidKeyException {
       try {
           // params存在时解析参数，否则按sm2处理
           if (algorithmId.getParameters() != null && !algorithmId.getParameters().equals(DERNull.INSTANCE))
               params = ECParameters.decodeParameters(algorithmId.getParameters());
           else
               params = SM2ParamUtil.ecParameterSpec;
           // A decoding failure surfaces as InvalidKeyException; the SM2 check below applies to
           // the parameters that came from the encoding.
           w = ECParameters.decodePoint(this.key, params.getCurve());
       } catch (IOException e) {
           throw new InvalidKeyException("Invalid EC key", e);
       }
       if(!SM2ParamUtil.isSM2Params(params)){
    	   throw new InvalidKeyException("invalid params, not sm2 params");
    	}
    }

	public ECPoint getQ() {
		// Set by the constructors from w; parseKeyBits does not touch it.
		return q;
	}

    public String toString() {
    	    return "SM2 public key, " + params.getCurve().getField().getFieldSize()
    	    + " bits\n  public x coord: " + w.getAffineX()
    	    + "\n  public y coord: " + w.getAffineY()
    	    + "\n  parameters: " + params;
    }
    
}
