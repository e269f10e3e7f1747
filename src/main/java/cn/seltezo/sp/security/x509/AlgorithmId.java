package cn.seltezo.sp.security.x509;

import cn.seltezo.sp.security.sm2.SMObjectIdentifier;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Table of the algorithm names this library uses and their OIDs; names are matched ignoring case
 * and given back in their usual spelling.
 */
public class AlgorithmId {

	/**
	 * Keys are upper-case names; insertion order makes getAlgorithmAlias return the first name
	 * added for an OID.
	 */
	private static final Map<String, AlgorithmId> BY_NAME = new LinkedHashMap<String, AlgorithmId>();

	static {
		add("RSA", "1.2.840.113549.1.1.1");
		add("EC", "1.2.840.10045.2.1");
		// Taken from SMObjectIdentifier, so the table and isSM2Oid use the same OID.
		add("SM2", SMObjectIdentifier.sm2.getId());
		add("SHA1", "1.3.14.3.2.26");
		add("SHA256", "2.16.840.1.101.3.4.2.1");
		add("SM3", "1.2.156.10197.1.401");
		add("SHA1withRSA", "1.2.840.113549.1.1.5");
		add("SHA256withRSA", "1.2.840.113549.1.1.11");
		add("SM3withSM2", "1.2.156.10197.1.501");
	}

	private final String name;
	private final ASN1ObjectIdentifier oid;

	private AlgorithmId(String name, ASN1ObjectIdentifier oid) {
		this.name = name;
		this.oid = oid;
	}

	private static void add(String name, String oid) {
		// The key is upper-cased but the name is kept as written; adding a name again replaces the
		// earlier entry.
		BY_NAME.put(name.toUpperCase(), new AlgorithmId(name, new ASN1ObjectIdentifier(oid)));
	}

	public ASN1ObjectIdentifier getOId() {
		return oid;
	}

	/**
	 * @return the entry for the name, or null when the name is not in the table
	 */
	public static AlgorithmId getAlgorithmId(String name) {
		// A null name throws NullPointerException from toUpperCase.
		return BY_NAME.get(name.toUpperCase());
	}

	public static String getAlgorithmOId(String name) {
		AlgorithmId id = getAlgorithmId(name);
		return id == null ? null : id.oid.getId();
	}

	/**
	 * @return the usual name of the OID, or the OID itself when it is not in the table
	 */
	public static String getAlgorithmAlias(ASN1ObjectIdentifier oid) {
		// Linear scan over the table in insertion order.
		for (AlgorithmId id : BY_NAME.values()) {
			if (id.oid.equals(oid)) {
				return id.name;
			}
		}
		return oid.getId();
	}

	public static boolean isSM2Oid(ASN1ObjectIdentifier oid) {
		return SMObjectIdentifier.sm2.equals(oid);
	}
}
