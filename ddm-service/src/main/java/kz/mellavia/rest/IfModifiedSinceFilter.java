/*
 * Runs after a bound resource method. It reads the date from a ContainsLastModified entity and
 * sets Last-Modified. For a GET it compares that date with If-Modified-Since in whole seconds.
 */
package kz.mellavia.rest;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Gives an answer whose entity has a last-modified date a Last-Modified header, and answers 304
 * to a GET whose If-Modified-Since is not older than that date.
 */
@Provider
@IfModifiedSinceEnabled
public class IfModifiedSinceFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        // Other entities, and a null entity, pass through untouched.
        if (!(response.getEntity() instanceof ContainsLastModified)) {
            return;
        }
        Date lastModified = ((ContainsLastModified) response.getEntity()).getLastModified();
        // Without a date no header is set, and no 304 is possible.
        if (lastModified == null) {
            return;
        }
        response.getHeaders().putSingle(HttpHeaders.LAST_MODIFIED, lastModified);
        String ifModifiedSince = request.getHeaderString(HttpHeaders.IF_MODIFIED_SINCE);
        if (HttpMethod.GET.equals(request.getMethod()) && ifModifiedSince != null
                && lastModified.getTime() / 1000 <= parseSeconds(ifModifiedSince)) {
            response.setStatus(Response.Status.NOT_MODIFIED.getStatusCode());
            // A 304 carries no body, so the entity is dropped.
            response.setEntity(null);
        }
    }

    /**
     * HTTP dates count whole seconds; a date that cannot be read is older than any change.
     */
    private static long parseSeconds(String httpDate) {
        try {
            return ZonedDateTime.parse(httpDate, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
        } catch (DateTimeParseException e) {
            return Long.MIN_VALUE;
        }
    }
}
