/*
 * Base for JAX-RS mappers that answer a failure with a 400 Bad Request JSON reply: toResponse
 * wraps the one Error built by getErrors in a FAIL DdmResponse carrying a fixed common message.
 * Subclasses supply only getErrorCode, which fills both the error code and its user-friendly text.
 */
package kz.mellavia.rest.exception.mapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;

import kz.mellavia.model.AppEnum;
import kz.mellavia.model.DdmResponse;
import kz.mellavia.model.ErrorCodes;
import kz.mellavia.model.RestStatus;
import kz.mellavia.model.error.Error;
import kz.mellavia.model.error.ErrorType;

public abstract class JsonExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {

  /**
   * Called twice per error, once for the code and once for its message lookup.
   */
  protected abstract String getErrorCode();

  @Override
  public Response toResponse(T exception) {
    DdmResponse ddmResponse = new DdmResponse();
    ddmResponse.setStatus(RestStatus.FAIL);
    ddmResponse.setMessage(ErrorCodes.getMessage("common_0004"));
    ddmResponse.setErrors(getErrors(exception));
    return Response
            .status(Status.BAD_REQUEST)
            .entity(ddmResponse)
            .type(MediaType.APPLICATION_JSON)
            .build();
  }

  private List<Error> getErrors(T exception) {
    Error error = new Error();
    // The timestamp uses the shared format from BusinessExceptionDecorator, so dates look the same
    // on both error paths.
    error.setErrorDate(BusinessExceptionDecorator.getDefaultDateFormat().format(new Date()));
    error.setErrorType(ErrorType.BAD_REQUEST);
    error.setErrorCode(getErrorCode());
    error.setErrorMessage(exception.getMessage());
    error.setErrorUserFriendlyMessage(ErrorCodes.getMessage(getErrorCode()));
    error.setModule(AppEnum.SERVICES);
    return Collections.singletonList(error);
  }

}
