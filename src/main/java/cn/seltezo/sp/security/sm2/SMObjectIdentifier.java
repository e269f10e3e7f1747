package cn.seltezo.sp.security.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the SM algorithms.
 */
public interface SMObjectIdentifier {
	/** The SM2 curve */
	ASN1ObjectIdentifier sm2 = new ASN1ObjectIdentifier("1.2.156.10197.1.301");
}
