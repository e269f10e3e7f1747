package cn.seltezo.sp.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP工具：用JDK的JNDI匿名读取条目的二进制属性，如CA条目的certificateRevocationList;binary。
 */
public class LdapUtil {

    /**
     * 读取ldap://host:port/dn所指条目的二进制属性。dn可含%编码，"?"之后的部分被忽略。
     * @param ldapUrl 如 ldap://127.0.0.1:389/cn=ca,o=test,c=cn
     * @param attributeName 属性名，如 certificateRevocationList;binary
     * @return 属性的第一个值
     * @throws NameNotFoundException 条目没有该属性
     */
    public static byte[] getEntryBinaryAttr(String ldapUrl, String attributeName) throws Exception {
        String url = (ldapUrl.indexOf('?') < 0) ? ldapUrl : ldapUrl.substring(0, ldapUrl.indexOf('?'));
        int slash = url.indexOf('/', "ldap://".length());
        String server = (slash < 0) ? url : url.substring(0, slash);
        String dn = (slash < 0) ? "" : URLDecoder.decode(url.substring(slash + 1).replace("+", "%2B"), StandardCharsets.UTF_8);

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, server);
        if (!attributeName.toLowerCase().endsWith(";binary")) {
            env.put("java.naming.ldap.attributes.binary", attributeName);
        }
        DirContext context = new InitialDirContext(env);
        try {
            // Only the one attribute is asked for; the server may name it with or without ";binary".
            NamingEnumeration<? extends Attribute> attributes =
                    context.getAttributes(dn, new String[] {attributeName}).getAll();
            if (!attributes.hasMore()) {
                throw new NameNotFoundException("[" + dn + "] has no attribute [" + attributeName + "]");
            }
            return (byte[]) attributes.next().get();
        } finally {
            context.close();
        }
    }
}
