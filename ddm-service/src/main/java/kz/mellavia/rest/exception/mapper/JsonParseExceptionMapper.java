/*
 * Maps Jackson JsonParseException, raised for malformed JSON input, to the base 400 JSON reply
 * with error code common_0007.
 */
package kz.mellavia.rest.exception.mapper;

import com.fasterxml.jackson.core.JsonParseException;

import javax.annotation.Priority;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(1)
@Produces(MediaType.APPLICATION_JSON)
public class JsonParseExceptionMapper extends JsonExceptionMapper<JsonParseException> {

  @Override
  protected String getErrorCode() {
    return "common_0007";
  }

}
