/*
 * Holds the SM2 curve in two forms. The BouncyCastle objects (curve, base point G and domain
 * parameters) are built from the hex constants and do the point arithmetic. The JCA
 * ECParameterSpec is looked up by the sm2 identifier, and the key and key-spec classes compare
 * against it. The class also fixes the private-key range 1..n-2 and provides the check that a
 * parameter spec names this curve.
 */
package cn.seltezo.sp.security.sm2;

import cn.seltezo.sp.security.ecc.ECNamedCurve;
import cn.seltezo.sp.security.ecc.ECParameters;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2ParamUtil {
	/**
	 * Each entry is parsed as base 16 into the BigInteger fields below by its index, in the order
	 * p, a, b, n, gx, gy, so the order must not change.
	 */
	public static final String[] ecc_param = {
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",//p
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",//a
		"28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",//b
		"FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",//n
		"32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",//gx
		"BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"//gy
	};
	public static final BigInteger ecc_p = new BigInteger(ecc_param[0],16);
	public static final BigInteger ecc_a = new  BigInteger(ecc_param[1],16);
	public static final BigInteger ecc_b = new BigInteger(ecc_param[2],16);
	public static final BigInteger ecc_n = new BigInteger(ecc_param[3],16);
	public static final BigInteger ecc_gx = new BigInteger(ecc_param[4],16);
	public static final BigInteger ecc_gy = new BigInteger(ecc_param[5],16);
	/**
	 * Prime-field curve y^2 = x^3 + ax + b mod p, the basis for every point built in this class.
	 */
	public static final ECCurve ecc_curve  = new ECCurve.Fp(ecc_p, ecc_a, ecc_b);
	/**
	 * Static fields are initialised in textual order, and buildSM2Point reads ecc_p and ecc_curve,
	 * so this line must stay after both of them.
	 */
	public static final ECPoint ecc_G  = buildSM2Point(ecc_gx,ecc_gy);
	
	/**
	 * Bundles curve, G and order n for BouncyCastle operations that take domain parameters.
	 */
	public static final  ECDomainParameters  ecDomainParameters= new ECDomainParameters(ecc_curve,ecc_G,ecc_n);
	public final static ECParameterSpec ecParameterSpec = ECNamedCurve.getECParameterSpec(SMObjectIdentifier.sm2.toString());  
	
	
	/**
	 * Wraps the affine coordinates as field elements mod p on ecc_curve. The public key classes
	 * use it to turn JCA affine coordinates into a BouncyCastle point.
	 */
	public static ECPoint buildSM2Point(BigInteger x , BigInteger y){
		ECFieldElement xFieldElement = new ECFieldElement.Fp(ecc_p, x);
		ECFieldElement yFieldElement = new ECFieldElement.Fp(ecc_p, y);
		return new ECPoint.Fp(ecc_curve, xFieldElement, yFieldElement);
		
	}

	
	public final static BigInteger ZERO = BigInteger.valueOf(0);
	public final static BigInteger ONE = BigInteger.valueOf(1);
	public final static BigInteger TWO = BigInteger.valueOf(2);
	public final static BigInteger THREE = BigInteger.valueOf(3);
	public final static BigInteger FOUR = BigInteger.valueOf(4);
	
	/** The minimum value for a private key */
	public final static BigInteger MIN_PRIVATE = ONE;

	/** The maximum value for a private key */
	public final static BigInteger MAX_PRIVATE = ecc_n.subtract(TWO);
	
	/**
	 * Return if the params are the SM2 curve params
	 * @param parameterSpec
	 * @return true if the named curve of parameterSpec is SM2
	 */
	public static boolean isSM2Params(ECParameterSpec parameterSpec) {
		// Returns true only when ECParameters.getNamedCurve maps the given spec to something equal
		// to ecParameterSpec. The key and key-spec classes throw when this is false.
		return ecParameterSpec.equals(ECParameters.getNamedCurve(parameterSpec));
	}
}
