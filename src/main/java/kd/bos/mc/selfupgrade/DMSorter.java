/*
 * Splits a list of .dm entries into ordered groups by name prefix, so more specific platform
 * packages come first, and sorts each group by name. The seven groups are, in order:
 * bos-kddm-core, bos-core, bos-open, bos-base, any other bos name, mc names, and everything else.
 * Each entry lands in exactly one group, and empty groups are dropped.
 */
package kd.bos.mc.selfupgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.mc.selfupgrade.model.vo.DM;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * .dm排序器
 */
public class DMSorter {
    /**
     * 多层排序
     * <h1>The more specific, the previous.</h1>
     *
     * @param dms .dm 元素集合
     * @return 按层分组并排序后的非空列表
     */
    public List<List<DM>> sort(List<DM> dms) {
        List<List<DM>> allSegDms = new ArrayList<>();
        allSegDms.add(segmentSort(dms, "bos-kddm-core", ""));
        allSegDms.add(segmentSort(dms, "bos-core", ""));
        allSegDms.add(segmentSort(dms, "bos-open", ""));
        allSegDms.add(segmentSort(dms, "bos-base", ""));
        // Excluding the four narrower prefixes keeps their entries out of this catch-all bos
        // group.
        allSegDms.add(segmentSort(dms, "bos", "bos-kddm-core" + "," + "bos-core" + "," + "bos-open" + "," + "bos-base"));
        allSegDms.add(segmentSort(dms, "mc", "bos"));
        // An empty include list takes every entry, and the bos and mc exclusions then leave only
        // the rest. For example, names bos-core-a, bos-web, mc-x and cr-y give [[bos-core-a],
        // [bos-web], [mc-x], [cr-y]].
        allSegDms.add(segmentSort(dms, "", "bos,mc"));
        allSegDms.removeIf(List::isEmpty);
        return allSegDms;
    }

    /**
     * 选择性排序.
     *
     * @param segDMs          .dm 元素集合
     * @param includePrefixes 需要包含的前缀，逗号分割
     * @param excludePrefixes 需要排除的前缀，逗号分割
     * @return 排序后的列表
     */
    private List<DM> segmentSort(List<DM> segDMs, String includePrefixes, String excludePrefixes) {
        List<DM> segDms = new ArrayList<>();
        // Matching is a plain case-sensitive startsWith on the name.
        String[] includeArr = StringUtils.isNotEmpty(includePrefixes) ? includePrefixes.split(",") : new String[]{};
        String[] excludeArr = StringUtils.isNotEmpty(excludePrefixes) ? excludePrefixes.split(",") : new String[]{};
        for (DM dm : segDMs) {
            if (ArrayUtils.isNotEmpty(includeArr)) {
                for (String prefix : includeArr) {
                    if (dm.getName().startsWith(prefix)) {
                        segDms.add(dm);
                    }
                }
            } else {
                segDms.add(dm);
            }

        }
        if (ArrayUtils.isNotEmpty(excludeArr)) {
            for (String prefix : excludeArr) {
                segDms.removeIf(dm -> dm.getName().startsWith(prefix));
            }
        }

        // Sorting uses String natural order, so within a group bos-web-10 sorts before bos-web-2.
        segDms.sort(Comparator.comparing(DM::getName));
        return segDms;
    }
}
