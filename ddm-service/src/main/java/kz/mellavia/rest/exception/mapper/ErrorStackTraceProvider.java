/*
 * Renders a throwable and its cause chain as the printed stack trace string via ExceptionUtils, as
 * a bean that decorators receive.
 */
package kz.mellavia.rest.exception.mapper;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component
public class ErrorStackTraceProvider {

    public String getStackTrace(Throwable throwable) {
        return ExceptionUtils.getStackTrace(throwable);
    }
}
