/*
 * Tests CloudHelper lookups that join apps to their clouds. twoClouds builds on
 * AppHelperTest.fourApps and adds cloud g7c1 with only a zh_CN name and g7c2 with zh_CN and en_US
 * names. The tests cover per-app cloud maps with language fallback, id-to-name and id-to-number
 * maps, the cloud DataSet, and apps grouped by cloud.
 */
package kd.bos.permission.cache.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.TestSupport;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.model.permbase.Cloud;

class CloudHelperTest {
    private static void twoClouds() {
        AppHelperTest.fourApps();
        AppHelperTest.cloud("g7c1", "G7C1", "Cloud one");
        AppHelperTest.cloud("g7c2", "G7C22", "Cloud two");
        TestSupport.insert("INSERT INTO t_meta_bizcloud_l (fid, flocaleid, fname) VALUES ('g7c2', 'en_US', 'Cloud 2')");
    }

    // J31: the cloud of each app, named in the request language or else in zh_CN
    @Test
    void cloudOfEachApp() {
        twoClouds();
        // "g7none" has no app row and is dropped, leaving 2. B's cloud seq 5 is the length of
        // "G7C22".
        Map<String, Cloud> clouds = CloudHelper.getCloudMap(new HashSet<>(Arrays.asList("g7A", "g7B", "g7none")));
        assertEquals(2, clouds.size());
        assertEquals("Cloud one", clouds.get("g7A").getCloudName());
        assertEquals(5, clouds.get("g7B").getCloudSeq());
        // Under en_US, g7c2 uses its English name, while g7c1, which has no en_US row, falls back
        // to zh_CN.
        TestSupport.login(7001L).setLang(Lang.en_US);
        clouds = CloudHelper.getCloudMap(new HashSet<>(Arrays.asList("g7A", "g7B")));
        assertEquals("Cloud 2", clouds.get("g7B").getCloudName());
        assertEquals("Cloud one", clouds.get("g7A").getCloudName());
    }

    // J31: cloud names, numbers, DataSet and apps grouped by cloud
    @Test
    void cloudLookups() {
        twoClouds();
        assertEquals("Cloud two", CloudHelper.getAllCloudIdNameMap().get("g7c2"));
        assertEquals(Collections.singletonMap("g7c1", "Cloud one"), CloudHelper.getCloudIdNameMap(new QFilter[] {new QFilter("number", "=", "G7C1")}));
        assertEquals("G7C22", CloudHelper.getCloudIdAndNum().get("g7c2"));
        assertEquals(Collections.singletonMap("g7c1", "G7C1"), CloudHelper.getCloudIdAndNumMap(Collections.singleton("g7c1")));
        // A null id set gives an empty map.
        assertTrue(CloudHelper.getCloudIdAndNumMap(null).isEmpty());
        Map<String, String> names = new HashMap<>();
        // Passing false leaves out cloud id 83bfebc800000bac, which the no-argument DataSet below
        // includes.
        try (DataSet ds = CloudHelper.getCloudDataSet(false)) {
            for (Row r : ds) {
                names.put(r.getString("cloudId"), r.getString("cloudName"));
            }
        }
        assertEquals("Cloud two", names.get("g7c2"));
        assertFalse(names.containsKey("83bfebc800000bac"));
        try (DataSet ds = CloudHelper.getCloudDataSet()) {
            assertTrue(ds.copy().filter("cloudId = '83bfebc800000bac'").hasNext());
        }
        // The filter is on app ids. C is grouped under g7c2 along with B, and each App carries its
        // cloud's name.
        Map<String, Set<App>> byCloud = CloudHelper.getCloudAppIdSetMap(new QFilter[] {new QFilter("id", "like", "g7%")});
        Set<String> ids = byCloud.get("g7c2").stream().map(App::getAppId).collect(Collectors.toSet());
        assertEquals(new HashSet<>(Arrays.asList("g7B", "g7C")), ids);
        assertEquals("Cloud one", byCloud.get("g7c1").iterator().next().getCloudName());
    }
}
