/*
 * Static lookups and filters over package descriptors (Kdpkg) and App entries. They pick packages
 * by id and type and decide which entries lack the fields they need.
 */
package kd.bos.mc.selfupgrade.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.mc.selfupgrade.xml.pkg.App;
import kd.bos.mc.selfupgrade.xml.pkg.Kdpkg;
import kd.bos.mc.selfupgrade.xml.pkg.Kdpkgs;

import org.apache.commons.lang3.StringUtils;

public class PatchXmlUtil {

    private PatchXmlUtil() {
    }

    /**
     * Returns the first package whose id and type both match by equals, or null if none does. id
     * and type must be non-null.
     */
    public static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        for (Kdpkg kdpkg : kdpkgSet) {
            if (id.equals(kdpkg.getId()) && type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    public static String getSecret(Kdpkg kdpkg) {
        String secret = kdpkg.getSecret();
        // Falls back to the md5 value when JaxbUtils.isNull reports the secret as absent.
        return JaxbUtils.isNull(secret) ? kdpkg.getMd5() : secret;
    }

    public static String getSourcePath(Kdpkg kdpkg) {
        // Prefers getSourcePath and uses getSourcepath only when the first is null or empty.
        return StringUtils.isEmpty(kdpkg.getSourcePath()) ? kdpkg.getSourcepath() : kdpkg.getSourcePath();
    }

    public static boolean isSkipApp(App app) {

        return StringUtils.isAnyEmpty(app.getName(), app.getVersion(), app.getAppIds(), app.getResource());
    }

    public static Kdpkg getKdpkgById(Kdpkgs kdpkgs, String id) {
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (id.equals(kdpkg.getId())) {
                return kdpkg;
            }
        }
        return null;
    }

    /**
     * Collects the packages whose id is in ids and that isSkipKdpkg keeps. The HashSet drops equal
     * entries and keeps no order.
     */
    public static Set<Kdpkg> getKdpkgByIds(Kdpkgs kdpkgs, List<String> ids, String type) {
        HashSet<Kdpkg> res = new HashSet<>();
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (ids.contains(kdpkg.getId()) && !isSkipKdpkg(kdpkg, type)) {
                res.add(kdpkg);
            }
        }
        return res;
    }

    public static boolean isSkipKdpkg(Kdpkg kdpkg, String type) {

        // A package is skipped if its source path, type or name is empty, or if a non-empty type
        // is given and differs from it. An empty type applies no type filter.
        return StringUtils.isAnyEmpty(getSourcePath(kdpkg), kdpkg.getType(), kdpkg.getName())
                || (StringUtils.isNotEmpty(type) && !kdpkg.getType().equals(type));
    }
}
