package cn.seltezo.sp.security.sm2;

import java.security.interfaces.ECPublicKey;

/**
 * An SM2 public key: a point on the SM2 curve.
 */
public interface SM2PublicKey extends ECPublicKey {
}
