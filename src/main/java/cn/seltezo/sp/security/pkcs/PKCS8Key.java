/*
 * Reads, writes and holds PKCS#8 PrivateKeyInfo structures: a DER SEQUENCE of version 0, an
 * AlgorithmIdentifier and an OCTET STRING of key bytes. parseKey reads one such sequence and
 * passes its parts to buildPKCS8Key. That method re-encodes them and asks a KeyFactory, trying the
 * "SelteZo" provider first, to build a concrete key, and falls back to a bare PKCS8Key when the
 * algorithm or spec is rejected. A PKCS8Key caches its DER form in encodedKey, which encode()
 * fills lazily and decode() clears, and equals and hashCode work on that encoding. Serialization
 * substitutes a KeyRep, and PKCS#12 bag attributes go to a separate carrier.
 */
package cn.seltezo.sp.security.pkcs;

import cn.seltezo.sp.security.x509.AlgorithmId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyRep;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

public class PKCS8Key implements PrivateKey, PKCS12BagAttributeCarrier {
	
	private static final long serialVersionUID = -3836890099307167124L;
	protected AlgorithmIdentifier algorithmId;
	protected String algorithmName;
    /**
     * Raw contents of the OCTET STRING, which is the algorithm-specific private key and not the
     * whole PrivateKeyInfo.
     */
    protected byte[] key;
    /**
     * Cached DER PrivateKeyInfo; it is null until encode() runs, and decode resets it to null so
     * it is rebuilt from the new fields.
     */
    protected byte[] encodedKey;
    PKCS12BagAttributeCarrier attrCarrier = new PKCS12BagAttributeCarrierImpl();

    /**
     * The only version parseKey and decode accept, and the one every encoding writes.
     */
    public static final BigInteger version = BigInteger.ZERO;

    public PKCS8Key() {
    }

    /**
     * Encodes at once, so a key whose fields cannot be written fails here instead of later in
     * getEncoded.
     */
    private PKCS8Key(AlgorithmIdentifier algid, byte[] key)
    throws InvalidKeyException {
        this.algorithmId = algid;
        this.key = key;
        encode();
    }

    /**
     * Narrows parseKey to this class; when a KeyFactory returns its own key type, the input parsed
     * fine but this still throws.
     */
    public static PKCS8Key parse(InputStream in) throws IOException {
        PrivateKey key = parseKey(in);
        if (key instanceof PKCS8Key) {
            return (PKCS8Key) key;
        } else {
            throw new IOException("Provider did not return PKCS8Key");
        }
    }

    public static PrivateKey parseKey(InputStream in)
    throws IOException {
        ASN1InputStream parser = new ASN1InputStream(in);  
        // Only the first DER object of the stream is read and checked.
        DEREncodable derEncodable =  parser.readObject();
	if(derEncodable instanceof DERSequence==false){ 
            throw new IOException("invalid key format");
        }
        DERSequence derSequence = (DERSequence) derEncodable;
        // Unlike decode, there is no size check here, and the casts expect an INTEGER here and an
        // OCTET STRING at index 2, so other shapes raise runtime exceptions rather than
        // IOException.
        BigInteger readVersion = ((DERInteger) derSequence.getObjectAt(0)).getValue();
        if (!version.equals(readVersion)) {
            // Versions print in upper-case hex, so a version 10 input reports "supported: 0,
            // parsed: A".
            throw new IOException("version mismatch: (supported: " +
                                  version.toString(16).toUpperCase() + ", parsed: " +
                                  readVersion.toString(16).toUpperCase());
        }
        AlgorithmIdentifier algorithmId;
        try {        
            // getInstance rejects an unrecognised structure with IllegalArgumentException, which
            // is rewrapped here as IOException.
            algorithmId = AlgorithmIdentifier.getInstance(derSequence.getObjectAt(1));
        } catch (IllegalArgumentException ex) {
            throw new IOException("parse algorithm failed", ex);
	}
        DEROctetString derOctetString = (DEROctetString)derSequence.getObjectAt(2);  
        byte[] key = derOctetString.getOctets();        
        try {
            return buildPKCS8Key(algorithmId, key);
        } catch (InvalidKeyException e) {
            throw new IOException("corrupt private key");
        }
    }

    /**
     * decode calls this after setting algorithmId, algorithmName and key; here it only refills the
     * encoding cache from them.
     */
    protected void parseKeyBits() throws IOException, InvalidKeyException {
        encode();
    }

    static PrivateKey buildPKCS8Key(AlgorithmIdentifier algid, byte[] key)
    throws IOException, InvalidKeyException {

        /*
         * Use the algorithm to create an appropriate key instance.
         */
        ByteArrayOutputStream pkcs8EncodedKeyStream = new ByteArrayOutputStream();
        // PKCS8EncodedKeySpec takes the whole PrivateKeyInfo, so the parts are joined back into
        // one DER sequence first.
        encode(pkcs8EncodedKeyStream, algid, key);

        PKCS8EncodedKeySpec pkcs8KeySpec =
            new PKCS8EncodedKeySpec(pkcs8EncodedKeyStream.toByteArray());

        try {
            String alg = AlgorithmId.getAlgorithmAlias(algid.getAlgorithm());
            // An EC identifier whose parameter is an OID that isSM2Oid accepts is requested as
            // SM2, so an SM2 key factory parses it instead of a generic EC one.
            if("EC".equalsIgnoreCase(alg)
            && algid.getParameters() instanceof ASN1ObjectIdentifier) {
                alg = AlgorithmId.isSM2Oid((ASN1ObjectIdentifier)algid.getParameters()) ? "SM2" : alg;
            }
            KeyFactory keyFac = null;
            try {
                // The "SelteZo" provider is tried first; any failure there, including a missing
                // provider, retries with the default provider lookup.
                keyFac = KeyFactory.getInstance(alg, "SelteZo");
            } catch(Exception ex) {
                // fall back to any installed provider
                keyFac = KeyFactory.getInstance(alg);
            }
            // Only NoSuchAlgorithmException and InvalidKeySpecException reach the bare fallback
            // below; any other failure propagates.
            return keyFac.generatePrivate(pkcs8KeySpec);            
        } catch (NoSuchAlgorithmException e) {
            // Return an uninterpreted PKCS8Key 
        } catch (InvalidKeySpecException e) {
            // Return an uninterpreted PKCS8Key
        }
        // The bare key is named by its algorithm's usual name, or its OID.
        PKCS8Key result = new PKCS8Key();
        result.algorithmId = algid;
        result.algorithmName = AlgorithmId.getAlgorithmAlias(algid.getAlgorithm());
        // encodedKey stays null here, so the first getEncoded or encode call builds it.
        result.key = key;
        return result;
    }

    public String getAlgorithm() {
        // Null on a default-constructed key until decode sets it.
        return algorithmName;
    }
    
    public AlgorithmIdentifier getAlgorithmIdentifier() {
        return algorithmId;
    }

    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Returns null when encoding fails, and otherwise a fresh copy from encode().
     */
    public synchronized byte[] getEncoded() {
        byte[] result = null;
        try {
        	result = this.encode();
        }
        catch (InvalidKeyException e) {}           
     	return result;
    }

    public byte[] encode() throws InvalidKeyException {  
        // The encoding is built once from algorithmId and key; later direct changes to those
        // fields show only after encodedKey is reset.
        if (encodedKey == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encode(out);
                encodedKey = out.toByteArray();
            } catch (IOException e) {
                throw new InvalidKeyException("IOException : " +
                                              e.getMessage());
            }
	}	
	// A copy is handed out so callers cannot alter the cached bytes that equals and hashCode use.
	return encodedKey.clone();
    }

    public final void encode(OutputStream out) throws IOException {
        // Writes straight from the current fields and neither reads nor fills the cache.
        encode(out, algorithmId, key);
    }

    /**
     * Returns a string of information about the key, suitable
     * for display when debugging.
     */
    @Override
    public String toString() {
        return "algorithm = " + algorithmId.toString();
    }

    public void decode(byte[] encodedKey) throws InvalidKeyException {
        decode(new ByteArrayInputStream(encodedKey));
    }

    public void decode(InputStream is) throws InvalidKeyException {
           ASN1InputStream parser = new ASN1InputStream(is);  
	    try {
            DEREncodable derEncodable =  parser.readObject();
            if(derEncodable instanceof DERSequence==false)
		{ 
		   throw new InvalidKeyException("invalid key format");
		}
            DERSequence derSequence = (DERSequence) derEncodable;
            // Fewer than three elements fails before any field changes; after this check, the
            // fields are assigned as they are read.
            if(derSequence.size()<3){
               throw new InvalidKeyException("invalid key format,sequence size at least 3"); 
            }
            BigInteger readVersion = ((DERInteger) derSequence.getObjectAt(0)).getValue();          
            if (version.equals(readVersion)) {
            } else {
                // Thrown as IOException so that the catch below turns it, like the other parse
                // errors, into InvalidKeyException.
                throw new IOException("version mismatch: (supported: " +
                                      version.toString(16).toUpperCase() + ", parsed: " +
                                      readVersion.toString(16).toUpperCase());
             }
             try {        
                 algorithmId = AlgorithmIdentifier.getInstance(derSequence.getObjectAt(1));
                 algorithmName = AlgorithmId.getAlgorithmAlias(algorithmId.getAlgorithm());
             } catch (IllegalArgumentException ex) {
                 throw new IOException("parse algorithm failed", ex);
             }
              DEROctetString derOctetString = (DEROctetString)derSequence.getObjectAt(2);  
              key = derOctetString.getOctets();        
              // Rebuilds encodedKey from the newly read fields.
              encodedKey = null;
              parseKeyBits();   
             if(derSequence.size()>=4){
                 //attributeset
             }
           
        } catch (IOException e) {
            throw new InvalidKeyException("IOException : " +
                                          e.getMessage());
        }
    }
    
    protected Object writeReplace() throws ObjectStreamException {
        // The stream carries a KeyRep with the algorithm name, the PKCS#8 format and the encoding;
        // when it is read back, KeyRep rebuilds the key through a KeyFactory, so the result need
        // not be a PKCS8Key.
        return new KeyRep(KeyRep.Type.PRIVATE,
                        getAlgorithm(),
                        getFormat(),
                        getEncoded());
    }

    void readObject(ObjectInputStream stream) throws IOException {
            try {
                // Reads a DER PrivateKeyInfo straight from the object stream and reports an
                // invalid key as IOException.
                decode(stream);
            } catch (InvalidKeyException e) {
            	e.printStackTrace();
                throw new IOException("deserialized key is invalid: " +
                                      e.getMessage());
            }
        }
    
    /*
     * Produces a DER encoded byte string for an anonymous
     * PKCS#8 ASN.1 PrivateKeyInfo value.
     */
    private static void encode(OutputStream out, AlgorithmIdentifier algid, byte[] privkey)
    throws IOException {
        DEROutputStream derOut = new DEROutputStream(out);   
        // Produces SEQUENCE { INTEGER 0, algid, OCTET STRING privkey }, the same three elements
        // that parseKey and decode read back.
        ASN1Encodable[] asn1 = {new DERInteger(version),
                           algid,
                           new DEROctetString(privkey)};
       DERSequence derSequence =  new DERSequence(asn1);

        derOut.writeObject(derSequence);
       }
    
    @Override
    public boolean equals(Object object) {
		if (this == object)
			return true;
		// Any Key qualifies, so a provider's key object equals this one when its getEncoded bytes
		// match byte for byte.
		if (object instanceof Key) {
			byte[] thisEncoding;
			// The cache is read directly when present, which skips the copy that getEncoded makes.
			if (encodedKey != null) {
				thisEncoding = encodedKey;
			} else {
				thisEncoding = this.getEncoded();
			}
			byte[] otherEncoding = ((Key) object).getEncoded();
			if (thisEncoding.length != otherEncoding.length) {
				return false;
			}
			for (int i = 0; i < thisEncoding.length; i++) {
				if (thisEncoding[i] != otherEncoding[i]) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
    
    @Override
    public int hashCode() {
		int val = 0;
		byte[] encoding = this.getEncoded();
		// The loop starts at index 1, so byte 0 (the SEQUENCE tag) is ignored, and bytes count as
		// signed: the encoding {0x30, 0x02, 0xFF} gives 2*1 + (-1)*2 = 0. Equal encodings give
		// equal sums, which keeps hashCode consistent with equals.
		for (int i = 1; i < encoding.length; i++) {
			val += encoding[i] * i;
		}
		return val;
	}

	/**
	 * Bag attributes live only in attrCarrier, outside the DER encoding, so they do not affect
	 * equals or hashCode and are not part of the serialized KeyRep.
	 */
	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
		  attrCarrier.setBagAttribute(oid, attribute);
        
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
		 return attrCarrier.getBagAttribute(oid);
	}

	public Enumeration getBagAttributeKeys() {
		return attrCarrier.getBagAttributeKeys();
	}

	
}
