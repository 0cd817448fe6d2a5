/*
 * Each subclass registers itself on construction. The health check then tests whether its path
 * exists relative to the configured directory.
 */
package kz.mellavia.healthcheck;

import java.io.File;

/**
 * Healthy while the file at its path, under the health check directory, exists.
 */
public abstract class FileHealthChecker {

    protected FileHealthChecker(HealthCheckClientService healthCheckClientService) {
        healthCheckClientService.register(this);
    }

    protected abstract String getHealthcheckPath();

    boolean isHealthy(String healthcheckDir) {
        return new File(healthcheckDir, getHealthcheckPath()).exists();
    }
}
