/*
 * Builds the HTTP reply for NedbPortalBusinessException instances whose source is DDM: isAbleFor
 * picks them out, and decorate turns each into a JSON DdmResponse marked FAIL and sent with the
 * exception's own status.
 */
package kz.mellavia.rest.exception.mapper;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.DdmResponse;
import kz.mellavia.model.RestStatus;
import kz.mellavia.rest.exception.NedbPortalBusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DdmBusinessExceptionDecorator extends BusinessExceptionDecorator {

  private static Logger logger = LoggerFactory.getLogger(DdmBusinessExceptionDecorator.class);

  public DdmBusinessExceptionDecorator(BusinessExceptionResolver exceptionResolver, ErrorStackTraceProvider errorStackTraceProvider) {
    super(exceptionResolver, errorStackTraceProvider);
  }

  /**
   * Compares the enum constant by identity, so an exception with a null source is not handled
   * here.
   */
  public boolean isAbleFor(NedbPortalBusinessException exception) {
    return AppEnum.DDM == exception.getSource();
  }

  public Response decorate(NedbPortalBusinessException exception) {
    // Not-found cases skip the error log, so only other statuses are logged with their stack
    // trace.
    if (!Status.NOT_FOUND.equals(exception.getStatus())){
      logger.error(exception.getMessage(), exception);
    }
    DdmResponse ddmResponse = new DdmResponse();
    ddmResponse.setStatus(RestStatus.FAIL);
    ddmResponse.setMessage(exception.getMessage());
    // The error details come from the inherited getErrors.
    ddmResponse.setErrors(getErrors(exception));
    return Response
            .status(exception.getStatus())
            .entity(ddmResponse)
            .type(MediaType.APPLICATION_JSON)
            .build();
  }

}
