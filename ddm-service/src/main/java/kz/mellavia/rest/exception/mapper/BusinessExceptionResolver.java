/*
 * A JAX-RS exception mapper, also a Spring bean, that turns a NedbPortalBusinessException into a
 * Response. It hands the exception to the decorators that registered themselves through their
 * constructors.
 */
package kz.mellavia.rest.exception.mapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import kz.mellavia.rest.exception.NedbPortalBusinessException;
import kz.mellavia.util.CommonUtils;

import org.springframework.stereotype.Component;

/**
 * Answers a business exception with the first registered decorator that is able for it.
 */
@Component
@Provider
public class BusinessExceptionResolver implements ExceptionMapper<NedbPortalBusinessException> {

    /**
     * Copy-on-write, so a decorator can register while a response is being resolved, and iteration
     * works on a snapshot.
     */
    private final List<BusinessExceptionDecorator> decorators = new CopyOnWriteArrayList<>();

    void register(BusinessExceptionDecorator decorator) {
        decorators.add(decorator);
    }

    @Override
    public Response toResponse(NedbPortalBusinessException exception) {
        // Registration order decides which decorator wins when several are able. When none is
        // able, the response has no body and its status comes from CommonUtils.nvl over the
        // exception's status and INTERNAL_SERVER_ERROR.
        return decorators.stream()
                .filter(decorator -> decorator.isAbleFor(exception))
                .findFirst()
                .map(decorator -> decorator.decorate(exception))
                .orElseGet(() -> Response.status(CommonUtils.nvl(exception.getStatus(),
                        Response.Status.INTERNAL_SERVER_ERROR)).build());
    }
}
