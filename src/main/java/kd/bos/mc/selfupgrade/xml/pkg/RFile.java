/*
 * Orders instances by identity hash code, so sorting gives an arbitrary order that does not depend
 * on any content.
 */
package kd.bos.mc.selfupgrade.xml.pkg;

/**
 * 发布文件
 */
public class RFile implements Comparable<RFile> {

    @Override
    public int compareTo(RFile o) {
        return Integer.compare(System.identityHashCode(this), System.identityHashCode(o));
    }
}
