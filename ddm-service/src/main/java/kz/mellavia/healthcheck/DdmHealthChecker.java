/*
 * Plugs a fixed relative healthcheck path into the inherited file-based health check and hands the
 * client service straight to the parent.
 */
package kz.mellavia.healthcheck;

public class DdmHealthChecker extends FileHealthChecker {

    public DdmHealthChecker(HealthCheckClientService healthCheckClientService) {
        super(healthCheckClientService);
    }

    @Override
    protected String getHealthcheckPath() {
        return "healthcheck/ddm";
    }

}
