/*
 * Starts only DdmCacheConfig with two RMI hosts, then checks the peer URL property and the dataset
 * cache.
 */
package kz.mellavia.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class DdmCacheConfigTest {

    @Test
    void startPublishesRmiUrlsAndBuildsTheDataSetCache() {
        new ApplicationContextRunner()
                .withPropertyValues("cache.ehcache.rmiHosts=h1:40001,h2:40001")
                .withUserConfiguration(DdmCacheConfig.class)
                .run(context -> {
                    // Each host:port becomes //host:port/DDM_DATASET_CACHE, and the URLs are
                    // joined with | in the order the hosts are listed.
                    assertEquals("//h1:40001/DDM_DATASET_CACHE|//h2:40001/DDM_DATASET_CACHE",
                            System.getProperty("ddm.ehcache.rmiUrls"));
                    assertNotNull(context.getBean(net.sf.ehcache.CacheManager.class).getCache("DDM_DATASET_CACHE"));
                });
    }
}
