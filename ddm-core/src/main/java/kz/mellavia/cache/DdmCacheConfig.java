/*
 * Builds the Ehcache manager from an XML file chosen by the Svc.App.Env system property, and
 * registers the property provider bean. The cache manager bean is declared to depend on that
 * provider, so the system property the provider sets already exists when the cache configuration
 * is loaded.
 */
package kz.mellavia.cache;

import org.springframework.cache.ehcache.EhCacheManagerFactoryBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class DdmCacheConfig {

    @Bean
    public DdmEhCachePropertyProvider ehCachePropertyProvider() {
        return new DdmEhCachePropertyProvider();
    }

    /**
     * Picks config/ehcache/nedb-ddm-ehcache-<env>.xml on the classpath. For example,
     * Svc.App.Env=prod gives nedb-ddm-ehcache-prod.xml. A null or empty value counts as dev, and a
     * missing env file falls back to nedb-ddm-ehcache-default.xml.
     */
    private Resource getEhcacheConfig() {
        String svcAppEnv = System.getProperty("Svc.App.Env");

        if (svcAppEnv == null || svcAppEnv.equals("")) {
            svcAppEnv = "dev";
        }

        Resource resource = new ClassPathResource("config/ehcache/nedb-ddm-ehcache-" + svcAppEnv + ".xml");
        if (!resource.exists()) {
            resource = new ClassPathResource("config/ehcache/nedb-ddm-ehcache-default.xml");
        }
        return resource;
    }

    @Bean
    @DependsOn("ehCachePropertyProvider")
    public EhCacheManagerFactoryBean ehcache() {
        EhCacheManagerFactoryBean ehCacheManagerFactoryBean = new EhCacheManagerFactoryBean();
        ehCacheManagerFactoryBean.setConfigLocation(getEhcacheConfig());
        return ehCacheManagerFactoryBean;
    }

    public interface DdmDataSetCaches extends CacheGroup {

        String DDM_DATASET_CACHE = "DDM_DATASET_CACHE";
    }
}
