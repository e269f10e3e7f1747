/*
 * KeySpec for an SM2 public point. It throws InvalidKeySpecException for any parameter spec that
 * SM2ParamUtil.isSM2Params does not recognise, and it does not check that the point lies on the
 * curve.
 */
package cn.seltezo.sp.security.sm2;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

/**
 * The KeySpec implementation for SM2PublicKey.
 * 
 */
@SuppressWarnings("serial")
public class SM2PublicKeySpec extends ECPublicKeySpec {
    public SM2PublicKeySpec(ECPoint w, ECParameterSpec params) throws InvalidKeySpecException {
        super(w, params);
    	if(!SM2ParamUtil.isSM2Params(params)){
    		throw new InvalidKeySpecException("invalid params, not sm2 params");
    	}
    }
}
