/*
 * KeySpec for an SM2 private scalar. It throws InvalidKeySpecException for any parameter spec that
 * SM2ParamUtil.isSM2Params does not recognise, and it does not range-check the scalar.
 */
package cn.seltezo.sp.security.sm2;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;

/**
 * The KeySpec implementation for SM2PrivateKey.
 * 
 */
public class SM2PrivateKeySpec extends ECPrivateKeySpec {
    public SM2PrivateKeySpec(BigInteger s, ECParameterSpec params) throws InvalidKeySpecException {
        super(s, params);
    	if(!SM2ParamUtil.isSM2Params(params)){
    		throw new InvalidKeySpecException("invalid params, not sm2 params");
    	}
    }
    
}
