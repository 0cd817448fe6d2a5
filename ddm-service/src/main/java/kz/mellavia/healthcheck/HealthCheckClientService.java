/*
 * Collects the checkers that register themselves, and answers the health check by asking each one
 * about the configured directory.
 */
package kz.mellavia.healthcheck;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * GET /healthcheck: 200 while every registered checker is healthy, else 503.
 */
@Component
@Path("/healthcheck")
public class HealthCheckClientService {

    /**
     * Copy-on-write lets checkers register while a request is going through the list.
     */
    private final List<FileHealthChecker> checkers = new CopyOnWriteArrayList<>();

    @Value("${healthcheck.dir:.}")
    private String healthcheckDir;

    void register(FileHealthChecker checker) {
        checkers.add(checker);
    }

    @GET
    public Response healthcheck() {
        // allMatch is true for no checkers, so an empty list answers 200. It stops at the first
        // unhealthy checker.
        boolean healthy = checkers.stream().allMatch(checker -> checker.isHealthy(healthcheckDir));
        return Response.status(healthy ? Response.Status.OK : Response.Status.SERVICE_UNAVAILABLE).build();
    }
}
