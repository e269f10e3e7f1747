/*
 * SM2 private key that stores the scalar d as the inherited s, together with the SM2 parameter
 * spec. Keys come from three places: the package constructor used by the key pair generator,
 * newInstance (which range-checks d first), or an encoded PKCS#8 form that the superclass parses
 * through parseKeyBits. Both the package constructor and parseKeyBits reject parameters that do
 * not name the SM2 curve.
 */
package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.security.ecc.ECParameters;
import cn.seltezo.sp.security.ecc.ECPrivateKeyImpl;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.math.ec.ECPoint;

/**
 * The key implementation for SM2
 * 
 */
public final class SM2PrivateKeyImpl extends ECPrivateKeyImpl implements SM2PrivateKey {

	private static final long serialVersionUID = 4756164405098545187L;

	SM2PrivateKeyImpl(BigInteger s, ECParameterSpec params)
			throws InvalidKeyException {
		super(s, params);
		// this.params has already been set by the superclass constructor, so a spec for any other
		// curve is refused here.
		if(!SM2ParamUtil.isSM2Params(this.params)){
    		throw new InvalidKeyException("invalid params, not sm2 params");
    	}
	}
    public SM2PrivateKeyImpl(byte[] key) throws InvalidKeyException{
    	super(key);
    }
    
    public static SM2PrivateKeyImpl newInstance(BigInteger d) throws InvalidKeyException{
    	if(d ==null){
    		throw new InvalidKeyException("userD cant not be null");
    	}
    	// Zero and negative values fail here, before the range test. Accepted values lie in 1..n-2
    	// inclusive, matching what the key pair generator produces.
    	if(d.signum() != 1)
    		throw new InvalidKeyException("userD's must be positive");
    	if(d.compareTo(SM2ParamUtil.MIN_PRIVATE) < 0 
    			|| d.compareTo(SM2ParamUtil.MAX_PRIVATE)>0)
    		throw new InvalidKeyException("userD out of range,must 0...sm2_n");
    	return new SM2PrivateKeyImpl(d,SM2ParamUtil.ecParameterSpec);
    	
    }
   
    
    public String getAlgorithm() { return "SM2"; }

	public BigInteger getD() {
		// d is the inherited scalar s under the SM2 name.
		return getS();
	}

	/**
	 * No public point is kept in a private key, so this always returns null.
	 */
	public ECPoint getQ() {
		
		return null;
	}

	public String getFormat() {
    	return "PKCS#8";
    }
    
    /**
     * Parse the key. Called by PKCS8Key.
     */
    protected void parseKeyBits() throws InvalidKeyException {
        try {
            ASN1InputStream streamParser = new ASN1InputStream(key);
            DEREncodable derObject = streamParser.readObject();
            if (!(derObject instanceof DERSequence))
                throw new IOException("Not a SEQUENCE");
            DERSequence derSequence = (DERSequence)derObject;
            // The DER body must be a SEQUENCE whose first element is an INTEGER equal to 1 and
            // whose second element is an OCTET STRING holding the scalar.
            int version = ((DERInteger)derSequence.getObjectAt(0)).getValue().intValue();
            if (version != 1)
                throw new IOException("Version must be 1");
            DEROctetString derOctetString = (DEROctetString)derSequence.getObjectAt(1);
            byte[] octets = derOctetString.getOctets();
            // The octets are read as an unsigned big-endian number, so a first byte of 0x80 or
            // above still gives a positive d.
            s = new BigInteger(1, octets);

            // Parameters in the AlgorithmIdentifier are used when present and not ASN.1 NULL;
            // otherwise the key is taken to be SM2.
            if (algorithmId.getParameters() != null && !algorithmId.getParameters().equals(DERNull.INSTANCE))
            	params = ECParameters.decodeParameters(algorithmId.getParameters());
            else
        		params = SM2ParamUtil.ecParameterSpec;
        } catch (IOException e) {
            throw new InvalidKeyException("Invalid SM2 private key", e);
        }
        // This check runs after both branches, so parameters explicitly encoded for another curve
        // are still refused.
        if(!SM2ParamUtil.isSM2Params(params)){
    		throw new InvalidKeyException("invalid params, not sm2 params");
    	}
    }

    public String toString() {
    	return "SM2 private key, " + params.getCurve().getField().getFieldSize()
            + " bits\n  parameters: " + params;
    }
}
