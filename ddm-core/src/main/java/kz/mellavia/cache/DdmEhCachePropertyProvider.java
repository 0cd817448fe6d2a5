/*
 * At startup, builds RMI URLs from the cache.ehcache.rmiHosts setting and the cache names of the
 * data set cache group. It logs them and publishes them as the ddm.ehcache.rmiUrls system
 * property, which DdmCacheConfig makes the cache manager wait for.
 */
package kz.mellavia.cache;

import java.util.Collection;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class DdmEhCachePropertyProvider {
    private static Logger logger = LoggerFactory.getLogger(DdmEhCachePropertyProvider.class);

    private static final CacheGroup CACHE_GROUP;

    static {
        // An empty anonymous subclass gives an instance of the interface so its getCacheNames can
        // be called.
        CACHE_GROUP = new DdmCacheConfig.DdmDataSetCaches() {
        };
    }

    @Value("${cache.ehcache.rmiHosts}")
    private String rmiHosts;

    /**
     * Runs after rmiHosts is injected, so the URLs use the configured hosts.
     */
    @PostConstruct
    void addEhCacheProperties() {

        Collection<String> cacheNames = CACHE_GROUP.getCacheNames();

        String rmiUrls = EhCacheUtil.getRmiUrls(rmiHosts, cacheNames);
        logger.info("ddm.ehcache.rmiUrls=" + rmiUrls);
        System.setProperty("ddm.ehcache.rmiUrls", rmiUrls);
    }
}
