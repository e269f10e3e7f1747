package cn.seltezo.sp.security.ecc;

import cn.seltezo.sp.security.sm2.SM2ParamUtil;
import cn.seltezo.sp.security.sm2.SMObjectIdentifier;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named curves by OID, one ECParameterSpec instance a curve, so that a spec can be recognised by
 * identity. Holds the SM2 curve.
 */
public class ECNamedCurve {

	/**
	 * Changed only inside the synchronized getECParameterSpec.
	 */
	private static final Map<String, ECParameterSpec> CURVES = new LinkedHashMap<String, ECParameterSpec>();

	/**
	 * Builds on first use. Reading SM2ParamUtil may initialise it, and it asks for its spec here
	 * in turn: that inner call puts the instance first, and the outer call then keeps it.
	 */
	public static synchronized ECParameterSpec getECParameterSpec(String oid) {
		if (CURVES.isEmpty()) {
			// Hex strings in this order: p[0] the prime, p[1] a, p[2] b, p[3] the order, p[4] and
			// p[5] the generator's x and y. The cofactor is 1.
			String[] p = SM2ParamUtil.ecc_param;
			ECParameterSpec sm2 = new ECParameterSpec(
					new EllipticCurve(new ECFieldFp(new BigInteger(p[0], 16)), new BigInteger(p[1], 16), new BigInteger(p[2], 16)),
					new ECPoint(new BigInteger(p[4], 16), new BigInteger(p[5], 16)), new BigInteger(p[3], 16), 1);
			if (CURVES.isEmpty()) {
				CURVES.put(SMObjectIdentifier.sm2.getId(), sm2);
			}
		}
		return CURVES.get(oid);
	}

	/**
	 * @return the OID of the named curve whose values the spec has, or null
	 */
	static String getOid(ECParameterSpec spec) {
		getECParameterSpec(""); // fills the table on first use
		for (Map.Entry<String, ECParameterSpec> e : CURVES.entrySet()) {
			ECParameterSpec c = e.getValue();
			// The match is by value, so a spec that is equal but a separate instance still finds
			// its OID.
			if (c.getCurve().equals(spec.getCurve()) && c.getGenerator().equals(spec.getGenerator())
					&& c.getOrder().equals(spec.getOrder()) && c.getCofactor() == spec.getCofactor()) {
				return e.getKey();
			}
		}
		return null;
	}
}
