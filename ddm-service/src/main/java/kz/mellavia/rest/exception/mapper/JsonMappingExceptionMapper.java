/*
 * Maps Jackson JsonMappingException, raised when JSON cannot be bound to Java types, to the base
 * 400 JSON reply with error code common_0008.
 */
package kz.mellavia.rest.exception.mapper;

import com.fasterxml.jackson.databind.JsonMappingException;

import javax.annotation.Priority;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1)
@Produces(MediaType.APPLICATION_JSON)
public class JsonMappingExceptionMapper extends JsonExceptionMapper<JsonMappingException> {

  @Override
  protected String getErrorCode() {
    return "common_0008";
  }

}
