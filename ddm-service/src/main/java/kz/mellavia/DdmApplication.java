/*
 * Boots Spring with caching over the Ehcache manager from DdmCacheConfig, builds the health
 * checker and shares TransformationHelper's JSON mapper. It also sets up Jersey with the handlers,
 * exception mappers, the If-Modified-Since filter, the health check and the Swagger listing.
 */
package kz.mellavia;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.jaxrs.listing.ApiListingResource;
import io.swagger.jaxrs.listing.SwaggerSerializers;

import kz.mellavia.cache.DdmCacheConfig;
import kz.mellavia.healthcheck.DdmHealthChecker;
import kz.mellavia.healthcheck.HealthCheckClientService;
import kz.mellavia.helper.TransformationHelper;
import kz.mellavia.rest.IfModifiedSinceFilter;
import kz.mellavia.rest.api.v0.RestDdmDataSetHandler;
import kz.mellavia.rest.exception.mapper.BusinessExceptionResolver;
import kz.mellavia.rest.exception.mapper.JsonMappingExceptionMapper;
import kz.mellavia.rest.exception.mapper.JsonParseExceptionMapper;

import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.ehcache.EhCacheCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Starts the DDM service: the REST handlers under /domainsets and /v1/domainsets over Jersey.
 */
@SpringBootApplication
@EnableCaching
@Import(DdmCacheConfig.class)
public class DdmApplication {

    public static void main(String[] args) {
        SpringApplication.run(DdmApplication.class, args);
    }

    @Bean
    public CacheManager cacheManager(net.sf.ehcache.CacheManager ehcache) {
        return new EhCacheCacheManager(ehcache);
    }

    @Bean
    public DdmHealthChecker ddmHealthChecker(HealthCheckClientService healthCheckClientService) {
        return new DdmHealthChecker(healthCheckClientService);
    }

    /**
     * Jersey reads and writes JSON with this mapper.
     */
    @Bean
    public ObjectMapper objectMapper() {
        return TransformationHelper.getObjectMapper();
    }

    @Bean
    public ResourceConfig resourceConfig(BusinessExceptionResolver businessExceptionResolver) {
        ResourceConfig config = new ResourceConfig();
        // Answers without a body keep their status instead of going to the servlet error page
        config.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
        // The v0 handler is imported, and the v1 handler shares its simple name, so the v1 handler
        // is named in full.
        config.register(RestDdmDataSetHandler.class);
        config.register(kz.mellavia.rest.api.v1.RestDdmDataSetHandler.class);
        // MultiPartFeature lets resources accept multipart/form-data bodies.
        config.register(MultiPartFeature.class);
        // The resolver is passed as the Spring bean instance, so Jersey uses that object instead
        // of making one from its class.
        config.register(businessExceptionResolver);
        config.register(JsonParseExceptionMapper.class);
        config.register(JsonMappingExceptionMapper.class);
        // Jersey applies this filter only to resources or methods annotated
        // @IfModifiedSinceEnabled, since both carry that name binding.
        config.register(IfModifiedSinceFilter.class);
        config.register(HealthCheckClientService.class);
        // ApiListingResource and SwaggerSerializers publish the Swagger description of the
        // registered resources.
        config.register(ApiListingResource.class);
        config.register(SwaggerSerializers.class);
        return config;
    }
}
