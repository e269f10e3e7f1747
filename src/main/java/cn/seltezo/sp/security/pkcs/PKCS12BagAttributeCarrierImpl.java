/*
 * Stores bag attributes in a Hashtable keyed by OID. A Vector records each OID once, in the order
 * it was first set, and that order is what the enumeration returns.
 */
package cn.seltezo.sp.security.pkcs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.interfaces.PKCS12BagAttributeCarrier;

/**
 * PKCS#12 bag attributes kept by OID, listed in the order first set.
 */
public class PKCS12BagAttributeCarrierImpl implements PKCS12BagAttributeCarrier {

	private Hashtable attributes = new Hashtable();
	private Vector order = new Vector();

	public void setBagAttribute(DERObjectIdentifier oid, DEREncodable attribute) {
		// Setting an OID again replaces its value but keeps its first place in the order, because
		// it is added to the vector only once.
		if (!attributes.containsKey(oid)) {
			order.addElement(oid);
		}
		attributes.put(oid, attribute);
	}

	public DEREncodable getBagAttribute(DERObjectIdentifier oid) {
		return (DEREncodable) attributes.get(oid);
	}

	public Enumeration getBagAttributeKeys() {
		return order.elements();
	}
}
