/*
 * Keeps NameValuePair objects in insertion order in a Vector, along with the protocol version that
 * getSize stamps onto each pair before measuring it. Lookups by name are case-insensitive. find
 * copies every match into a new repository that shares the same pair objects, and replace drops
 * the first match before appending.
 */
package cn.seltezo.sp.ica24;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * CA2.4Repository,实现多个名称、数值对的创建、添加、删除、遍历等
 */
public class NVRepository {

    private int version = 0;

    private Vector m_anvp = new Vector();

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }


    public NVRepository(int version) {
        this.version = version;
    }

    //添加名称、数值对
    public void add(NameValuePair nvp) {
        m_anvp.addElement(nvp);
    }

    /**
     * Only the first case-insensitive match is removed, and the new pair goes at the end, so the
     * name moves to the last position; any later duplicates stay.
     */
    public void replace(NameValuePair nvp) {
        String strName = nvp.getName();
        int iLast = size();

        for (int i = 0; i < iLast; i++) {
            NameValuePair existing = elementAt(i);

            if (strName.compareToIgnoreCase(existing.getName()) == 0) {
                this.remove(i);
                break;
            }
        }
        this.add(nvp);
    }

    //移除指定的名称、数值对
    public void remove(NameValuePair nvp) {
        m_anvp.removeElement(nvp);
    }

    //移除指定位置上的名称、数值对
    public void remove(int index) {
        m_anvp.removeElementAt(index);
    }

    //获得在指定位置上的名称、数值对
    public NameValuePair elementAt(int index) {
        return (NameValuePair) m_anvp.elementAt(index);
    }

    //获得容器NVRepository大小
    public int size() {
        return m_anvp.size();
    }

    //获得一个列举变量，用以遍历NVRepository对
    public Enumeration elements() {
        return m_anvp.elements();
    }

    //在repository上面查找指定的名称，size()=0说明没有找到
    public NVRepository find(String strName) {
        // The result shares pair objects with this repository, so changing a found pair changes it
        // here too.
        NVRepository nvr = new NVRepository(version);
        int iLast = size();

        for (int i = 0; i < iLast; i++) {
            NameValuePair nvp = elementAt(i);

            if (strName.compareToIgnoreCase(nvp.getName()) == 0) {
                nvr.add(nvp);
            }
        }
        return nvr;
    }

    //名称、名称长度、值、值长度的总空间字节总数
    int getSize() throws IOException {
        int nTotal = 0;
        int iLast = size();

        for (int i = 0; i < iLast; i++) {
            NameValuePair nvp = elementAt(i);

            nvp.setVersion(version);
            nTotal += nvp.getSize();
        }
        if (nTotal > Integer.MAX_VALUE) {
            throw new java.lang.IllegalStateException();
        }
        return nTotal;
    }
}
