package cn.seltezo.sp;

import java.io.InputStream;
import java.security.Security;
import java.util.Scanner;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

import cn.seltezo.sp.jce.SelteZoProvider;

/** Test data from the classpath and the providers the library's callers register. */
public class TestData {
	static {
		if (Security.getProvider("SelteZo") == null) {
			Security.addProvider(new SelteZoProvider());
		}
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/** The DER bytes of a PEM resource. */
	public static byte[] pem(String name) {
		InputStream in = TestData.class.getResourceAsStream("/" + name);
		String text = new Scanner(in, "US-ASCII").useDelimiter("\\A").next();
		return Base64.decode(text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
	}
}
