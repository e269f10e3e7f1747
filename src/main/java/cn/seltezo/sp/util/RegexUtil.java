package cn.seltezo.sp.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式工具：整串匹配、替换最后一处匹配、去掉第一处匹配。
 */
public class RegexUtil {

    /**
     * 整个input是否匹配regex
     */
    public static boolean matches(String input, String regex) {
        return Pattern.compile(regex).matcher(input).matches();
    }

    /**
     * 整个input是否匹配regex，忽略大小写
     */
    public static boolean matchesIgnoreCase(String input, String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).matches();
    }

    /**
     * 把最后一处匹配（忽略大小写）换成replacement（按字面，不解析$组），没有匹配时原样返回。
     * 如 ("/ca/root.CER", ".cer|.crt|.pem", ".crl") 得到 "/ca/root.crl"。
     */
    public static String replaceLastIgnoreCase(String input, String regex, String replacement) {
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input);
        int start = -1;
        int end = -1;
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }
        if (start < 0) {
            return input;
        }
        return input.substring(0, start) + replacement + input.substring(end);
    }

    /**
     * 去掉第一处匹配后的input，没有匹配时原样返回。
     * 如 ("ldap://host/cn=ca@crl;binary", "^ldap://.*&#47;.*@") 得到 "crl;binary"。
     */
    public static String exceptMatches(String input, String regex) {
        return input.replaceFirst(regex, "");
    }
}
