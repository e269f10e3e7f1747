/*
 * Maps each distinguished-name attribute to a Vector of its string values in insertion order;
 * getItem returns the first value, or null when the name is absent.
 */
package cn.seltezo.sp.x509;

import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * 证书主题名，可包含多个同名的项（如cn），实际中只取第一个
 */
public class CertNames extends LinkedHashMap {
	
	public String getItem(String name) {
        Vector values = (Vector) get(name);
        if (null == values) {
            return null;
        }

        return (String) values.firstElement();
	}
	
	public Vector getItems(String name) {
        return (Vector) get(name);
	}
}
