/*
 * Runs bean validation over a payload and throws DdmValidationException with ErrorResponse entries
 * when anything fails. A null payload fails at once with one common_0004 error. Any other object
 * is checked by the validator bean under a sequence: default constraints first, then the data set
 * group. The converter then turns the violations into error responses.
 */
package kz.mellavia.validate;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.GroupSequence;
import javax.validation.Valid;
import javax.validation.groups.Default;

import kz.mellavia.exception.DdmValidationException;
import kz.mellavia.model.DdmFilter;
import kz.mellavia.model.ErrorResponse;
import kz.mellavia.validation.ValidationToErrorResponseConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DdmValidator {

    @Autowired
    private DdmValidatorFactoryBean validatorFactoryBean;
    @Autowired
    private ValidationToErrorResponseConverter validationToErrorResponseConverter;

    public void validate(DdmFilter filter) {
        validate(new FilterListWrapper(filter));
    }

    public void validate(Object value) {
        payloadEmptyCheck(value);
        Set<ConstraintViolation<Object>> constraintViolations = validatorFactoryBean.validate(value, DdmValidationSequence.class);
        List<ErrorResponse> errors = validationToErrorResponseConverter.convert(constraintViolations);
        if (!errors.isEmpty()) {
            throw new DdmValidationException(errors);
        }
    }

    private void payloadEmptyCheck(Object dataSet) {
        if (dataSet == null) {
            ErrorResponse errorResponse = new ErrorResponse();
            errorResponse.setMessage("Empty Payload");
            errorResponse.setCode("common_0004");
            throw new DdmValidationException(Collections.singletonList(errorResponse));
        }
    }

    /**
     * Validation stops at the first group that yields violations, so data set checks run only once
     * the default constraints pass.
     */
    @GroupSequence({Default.class, DdmDataSetValidationGroup.class})
    private interface DdmValidationSequence {
    }

    private class FilterListWrapper {
        @Valid
        List filter;

        public FilterListWrapper(List filter) {
            this.filter = filter;
        }
    }
}
