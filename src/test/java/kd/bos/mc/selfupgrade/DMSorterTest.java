/*
 * Checks that DMSorter splits DMs into ordered groups by name prefix. The more specific bos-
 * prefixes come before plain bos-, mc- comes before isc-, and names are sorted within a group.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mc.selfupgrade.model.vo.DM;

import org.junit.Test;

public class DMSorterTest {

    @Test
    public void groupsTheMoreSpecificPrefixesFirstAndSortsEachGroupByName() {
        List<DM> dms = new ArrayList<>();
        for (String name : new String[]{"isc-a", "mc-b", "mc-a", "bos-x", "bos-base-a", "bos-open-a", "bos-core-a",
                "bos-kddm-core-a"}) {
            DM dm = new DM();
            dm.setName(name);
            dms.add(dm);
        }
        List<List<String>> groups = new DMSorter().sort(dms).stream()
                .map(group -> group.stream().map(DM::getName).collect(Collectors.toList()))
                .collect(Collectors.toList());
        // mc-b was added before mc-a, so their order here shows the sort by name. Each bos- prefix
        // gets a group of its own.
        assertEquals(Arrays.asList(Arrays.asList("bos-kddm-core-a"), Arrays.asList("bos-core-a"),
                Arrays.asList("bos-open-a"), Arrays.asList("bos-base-a"), Arrays.asList("bos-x"),
                Arrays.asList("mc-a", "mc-b"), Arrays.asList("isc-a")), groups);
    }
}
