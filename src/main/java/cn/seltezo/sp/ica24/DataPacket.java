/*
 * Reads and writes a packet made of a 4-byte big-endian length, a version byte (version 3 only), a
 * 2-byte status, a 2-byte pair count and then the NameValuePair entries held in an NVRepository.
 * Version 3 is marked by the top bit of the length. Versions 1 and 2 share the same header, so on
 * reading only the caller's forceV2 flag tells them apart. serialize and getLength compute the
 * same length, and getValue reads the first value stored under a name.
 */
package cn.seltezo.sp.ica24;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * DataPacket 通信数据包类，对应ICA2.4的数据包。
 */
public class DataPacket {
    private int m_status = 0;
    private NVRepository m_anvp;

    //协议版本号
    public int getVersion() {
        return m_anvp.getVersion();
    }
    public void setVersion(int version) {
        m_anvp.setVersion(version);
    }


    /**
     * Writes n big-endian into ab[0..3]; for example, 16 becomes 00 00 00 10.
     */
    static void int2bytes(int n, byte[] ab) {
        ab[3] = (byte) (0x000000ff & n);
        ab[2] = (byte) ((0x0000ff00 & n) >> 8);
        ab[1] = (byte) ((0x00ff0000 & n) >> 16);
        ab[0] = (byte) ((0xff000000 & n) >> 24);
    }

    //将byte转为int，用来解决负整数的位补码问题
    static int byte2int(byte b) {
        if (b >= 0) {
            return b;
        } else {
            return 256 + b;
        }
    }

    /**
     * Reads ab[0..3] big-endian; a set top bit gives a negative int.
     */
    static int bytes2int(byte[] b) {
        return (((b[0] & 0xff) << 8 | (b[1] & 0xff)) << 8 | (b[2] & 0xff)) << 8 | (b[3] & 0xff);
    }

    //构造函数
    public DataPacket(int version) {
        m_anvp = new NVRepository(version);
    }

    public void setStatus(int s) {
        m_status = s;
    }

    public int getStatus() {
        return m_status;
    }

    public NVRepository getNVRepository() {
        return m_anvp;
    }

    public void setNVRepository(NVRepository m_anvp) {
        this.m_anvp = m_anvp;
    }

    //将DataPacket转换为字符串输出
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Status: " + Integer.toHexString(m_status).toUpperCase() +
                  "\n");
        int iLimit = m_anvp.size();
        if (iLimit > 0) {
            //逐行输出每一个名称、数值对
            for (int i = 0; i < iLimit; i++) {
                sb.append(m_anvp.elementAt(i).toString() + "\n");
            }
        }
        return sb.toString();
    }

    //将该数据包串行化为字节流
    public int serialize(OutputStream os) throws IOException {
        // The length counts the 2-byte status, the 2-byte count and the pairs, plus the version
        // byte for version 3, but not the 4-byte length field itself. For example, one version 2
        // pair of size 11 gives 15, written 00 00 00 0F; in version 3 it gives 16, written 80 00
        // 00 10.
        int nTotal = 4 + m_anvp.getSize();

        if (nTotal > Integer.MAX_VALUE) {
            throw new java.lang.IllegalStateException();
        }

        byte[] ab = new byte[4];
        int version = getVersion();

        if (version == 0x01 || version == 0x02) {
            int2bytes(nTotal, ab);
        } else if (getVersion() == 0x03) {
            nTotal++;
            int2bytes(nTotal, ab);
            ab[0] |= 0x00000080;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
        os.write(ab);
        if (getVersion() == 0x03) { //新版本
            os.write(0x03); //write version
        }
        NameValuePair.short2bytes(m_status, ab);
        os.write(ab, 0, 2);

        NameValuePair.short2bytes(m_anvp.size(), ab);
        os.write(ab, 0, 2);

        int iLast = m_anvp.size();

        for (int i = 0; i < iLast; i++) {
            NameValuePair nvp = m_anvp.elementAt(i);

            // Each pair is re-stamped with the packet version, which decides whether its value
            // length takes 2 or 4 bytes.
            nvp.setVersion(getVersion());
            nvp.serialize(os);
        }
        return nTotal;
    }


    public static DataPacket getInstance(InputStream is, boolean forceV2) throws IOException,
            EOFException {
        DataPacket dp = new DataPacket(0);
        byte[] ab = new byte[8192]; //8K
        NameValuePair.read(is, ab, 0, 4);
        int nTotal = 0;

        // A clear top bit means version 1 or 2, and forceV2 picks 2, so pair values are then read
        // with 4-byte lengths instead of 2.
        if ((ab[0] & 0x00000080) == 0) { //旧版本
            if (forceV2) {
                dp.setVersion(0x02);
            } else {
                dp.setVersion(0x01);
            }
            nTotal = bytes2int(ab);
        } else { //新版本
            byte[] bVersion = new byte[1];
            NameValuePair.read(is, bVersion, 0, 1);

            int version = byte2int(bVersion[0]);

            if (version == 0x03) {
                dp.setVersion(0x03);
            } else {
                throw new IOException("不支持的协议版本，Version=[" + version + "]。");
            }

            // The version flag is cleared before decoding, so nTotal is the bare length.
            ab[0] &= 0x0000007f;
            nTotal = bytes2int(ab);
        }

        if (nTotal > Integer.MAX_VALUE) {
            throw new IOException("接受数据包长度超过2G限制，Length=[" + nTotal + "]。");
        }

        // From here on only the first two bytes of ab are used, for the status and the pair count;
        // nTotal does not limit how many bytes the pairs consume.
        if (ab.length > nTotal) {
            ab = new byte[nTotal];
        }
        NameValuePair.read(is, ab, 0, 2);
        // The status is read as a signed short, so 0xFFFF becomes -1.
        dp.m_status = NameValuePair.bytes2short(ab);

        NameValuePair.read(is, ab, 0, 2);
        int pairCount = NameValuePair.bytes2short(ab);

        for (int i = 0; i < pairCount; i++) {
            NameValuePair nvp = NameValuePair.getInstance(is, dp.getVersion());

            dp.getNVRepository().add(nvp);
        }
        return dp;
    }

    /**
     * Returns the full number of bytes serialize writes, including the 4-byte length field: 19 for
     * the one-pair version 2 example, 20 for version 3.
     */
    public int getLength() throws IOException {
        int nTotal = 4 + m_anvp.getSize();

        if (nTotal > Integer.MAX_VALUE) {
            throw new java.lang.IllegalStateException();
        }

        int version = getVersion();

        if (version == 0x01 || version == 0x02) {
            //ok
        } else if (getVersion() == 0x03) {
            nTotal++;
        } else {
            throw new IOException("不支持的协议版本，Version=[" + version + "]。");
        }
        return nTotal + 4;
    }

    /**
     * Looks the name up case-insensitively and returns the first match decoded with the platform
     * charset, or null when no pair matches or the value is empty.
     */
    public static String getValue(String name, DataPacket dp) {
        String value = null;

        NVRepository nvInput = dp.getNVRepository().find(name);

        if (nvInput.size() == 0) {
            return null;
        }

        value = new String((nvInput.elementAt(0)).getValue());

        if (value.length() <= 0) {
            return null;
        }
        return value;
    }
}
