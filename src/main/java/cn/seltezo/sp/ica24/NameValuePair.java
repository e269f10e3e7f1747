/*
 * Encodes one named value as a 2-byte name length, the name bytes in the platform charset, then
 * the value length and the value bytes. The version field sets the width of the value length: 2
 * bytes for version 1, and 4 for versions 2 and 3. getSize, serialize and getInstance must agree
 * on this layout, because DataPacket writes its length header from getSize before serializing the
 * pairs. Reading goes through read, which loops until a buffer is full, and readBytes, which
 * collects large values in 8192-byte steps.
 */
package cn.seltezo.sp.ica24;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * NameValuePair类，实现名称、数值对
 */
public class NameValuePair {
    private int version = 0;
    private String m_strName;
    private byte[] m_value;


    public int getVersion() {
        return version;
    }
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Keeps only the low 16 bits, big-endian in ab[0..1]; for example, 300 becomes 01 2C.
     */
    static void short2bytes(int n, byte[] ab) {
        ab[1] = (byte) (0x000000ff & n);
        ab[0] = (byte) ((0x0000ff00 & n) >> 8);
    }

    static void int2bytes(int n, byte[] ab) {
        ab[3] = (byte) (0x000000ff & n);
        ab[2] = (byte) ((0x0000ff00 & n) >> 8);
        ab[1] = (byte) ((0x00ff0000 & n) >> 16);
        ab[0] = (byte) ((0xff000000 & n) >> 24);
    }

    //将byte[]数组的前两个字节放在一个short里面输出
    static short bytes2short(byte[] b) {
        // Sign-extends, so 0xFFFF gives -1 unless the caller masks the result with 0xffff.
        return (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
    }

    static int bytes2int(byte[] b) {
        return (((b[0] & 0xff) << 8 | (b[1] & 0xff)) << 8 | (b[2] & 0xff)) << 8 | (b[3] & 0xff);
    }

    //构造函数，用来初始化m_strName和m_value
    public NameValuePair(String strName, byte[] value) {
        m_strName = strName;
        m_value = value;
    }

    public NameValuePair(String strName, String value) {
        this(strName, value.getBytes());
    }

    /**
     * Shares the other pair's name and value array; the version is not copied and stays 0.
     */
    public NameValuePair(NameValuePair nvp) {
        this(nvp.m_strName, nvp.m_value);
    }

    public String getName() {
        return m_strName;
    }

    public void setName(String strName) {
        if (strName == null) {
            throw new IllegalArgumentException();
        }
        m_strName = strName;
    }

    public byte[] getValue() {
        return m_value;
    }

    public void setValue(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        m_value = value;
    }

    public void setValue(String strValue) {
        if (strValue == null) {
            throw new IllegalArgumentException();
        }
        setValue(strValue.getBytes());
    }

    @Override
    public String toString() {
        //5M
        if (m_value.length > 5242880) {
            return m_strName + "\t" + "大字段";
        } else {
            return m_strName + "\t" + new String(m_value);
        }
    }

    /**
     * Must equal what serialize writes. For example, name "ab" with a 3-byte value gives 2+2+2+3=9
     * in version 1 and 2+2+4+3=11 in versions 2 and 3. Version 0, the default, throws.
     */
    int getSize() throws IOException {
        int n = 0;

        if (version == 0x01) {
            n = 2 + m_strName.getBytes().length + 2 + m_value.length;
        } else if (version == 0x02 || version == 0x03) {
            n = 2 + m_strName.getBytes().length + 4 + m_value.length;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }

        if (n > Integer.MAX_VALUE) {
            throw new java.lang.IllegalStateException();
        }
        return n;
    }

    //串行化一个对象
    int serialize(OutputStream os) throws IOException {
        byte[] ab = new byte[2];
        byte[] ab4 = new byte[4];
        byte[] nameBytes = m_strName.getBytes();

        // The name is written before the version check, so with an unsupported version the name
        // bytes are already on the stream when the IOException is thrown.
        short2bytes(nameBytes.length, ab);
        os.write(ab);
        os.write(nameBytes);

        if (version == 0x01) {
            short2bytes(m_value.length, ab);
            os.write(ab);
            os.write(m_value);
            return 2 + nameBytes.length + 2 + m_value.length;
        } else if (version == 0x02 || version == 0x03) {
            int2bytes(m_value.length, ab4);
            os.write(ab4);
            os.write(m_value);
            return 2 + nameBytes.length + 4 + m_value.length;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
    }

    //从输入流中读满指定长度的字节，流提前结束时抛出EOFException
    static void read(InputStream is, byte[] out, int off, int nLen) throws
            IOException,
            EOFException {
        int nRtn = -1;

        if (nLen <= 0) {
            return;
        }
        do {
            // InputStream.read may return fewer bytes than asked, so the loop advances off and
            // shrinks nLen until all bytes have arrived.
            nRtn = is.read(out, off, nLen);
            if (nRtn == -1) {
                throw new EOFException();
            }
            off += nRtn;
            nLen -= nRtn;
        } while (nLen > 0);
    }

    //按长度分段读取字节，只在数据实际到达时扩充缓冲区
    private static byte[] readBytes(InputStream is, int n) throws IOException {
        if (n < 0) {
            throw new IOException("数据长度无效，Length=[" + n + "]。");
        }
        // For example, n = 20000 is read in chunks of 8192, 8192 and 3616.
        byte[] buf = new byte[Math.min(n, 8192)];
        if (n <= buf.length) {
            read(is, buf, 0, n);
            return buf;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
        int remaining = n;
        while (remaining > 0) {
            int len = Math.min(remaining, buf.length);
            read(is, buf, 0, len);
            bos.write(buf, 0, len);
            remaining -= len;
        }
        return bos.toByteArray();
    }

    //通过串行化字节流创建一个NameValuePair对象
    static NameValuePair getInstance(InputStream is, int version) throws
            IOException,
            EOFException {
        //name len
        byte[] ab = new byte[2];
        read(is, ab, 0, 2);
        // Two-byte lengths are unsigned, up to 65535, as serialize writes them.
        int n = bytes2short(ab) & 0xffff;
        //name str，这个名字将会返回给调用者
        byte[] nameBytes = readBytes(is, n);
        if (version == 0x01) {
            //value len
            read(is, ab, 0, 2);
            n = bytes2short(ab) & 0xffff;
        } else if (version == 0x02 || version == 0x03) {
            byte[] ab4 = new byte[4];

            read(is, ab4, 0, 4);
            // Read as a signed int, so a length of 0x80000000 or more comes out negative and
            // readBytes throws.
            n = bytes2int(ab4);
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
        //value str
        byte[] valueBytes = readBytes(is, n);

        // The name is decoded with the platform charset, which matches getBytes in serialize only
        // when both ends use the same charset.
        NameValuePair nvp = new NameValuePair(new String(nameBytes), valueBytes);

        // The pair keeps the version it was parsed with, so getSize and serialize use the same
        // value-length width.
        nvp.setVersion(version);
        return nvp;
    }
}
