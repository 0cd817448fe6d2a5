/*
 * Validates a data set in two stages: reference links in the metadata first, then item values
 * against the attributes. Each stage copies every failure into the constraint context through the
 * inherited addValidationMessage and returns false, which Bean Validation reports as violations.
 */
package kz.mellavia.validate.validators;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ConstraintValidatorContext;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.validation.rule.ValidationResult;
import kz.mellavia.validation.rule.ValidationRule;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Validator for whole ddm dataset <br/>
 * - validates metadata of dataset
 * - validates all items of dataset accordingly to metadata description
 */
public class DdmDataSetMetadataValidator extends ValidationRule<DdmDataSet> {

    /**
     * These fields are injected although the class is not a Spring bean, because Spring's
     * validator factory autowires the constraint validators it creates.
     */
    @Autowired
    private DdmAttributeValidator attributeValidator;
    @Autowired
    private DdmMetadataValidator metadataValidator;

    @Override
    public boolean isValid(DdmDataSet value, ConstraintValidatorContext context) {
        // The && skips the item checks whenever a metadata check fails, so only metadata errors
        // are reported in that case.
        return validateMetadata(value.getMetadata(), context)
            && validateItems(value.getItemsList(), value.getMetadata(), context);
    }

    private boolean validateMetadata(DdmMetadata metadata, ConstraintValidatorContext context) {
        // The metadata validator also returns successes, so only failed results are kept.
        List<ValidationResult> errors = metadataValidator.validate(metadata).stream()
            .filter(it -> !it.isValid())
            .collect(Collectors.toList());
        if (errors.isEmpty()) {
            return true;
        }
        errors.forEach(error -> addValidationMessage(context,
            error.getValidationMessage(), error.getNames()));
        return false;
    }

    private boolean validateItems(List<DdmDataItem> items, DdmMetadata metadata, ConstraintValidatorContext context) {
        // With no items or no attributes there is nothing to check, so this case counts as valid.
        if (CollectionUtils.isEmpty(items)
            || metadata == null
            || CollectionUtils.isEmpty(metadata.getAttributes())) {
            return true;
        }
        List<ValidationResult> errors = attributeValidator.validate(items, metadata);
        if (errors.isEmpty()) {
            return true;
        }
        errors.forEach(error -> addValidationMessage(context,
            error.getValidationMessage(), error.getNames()));
        return false;
    }

    @Override
    protected ValidationResult validationResult(DdmDataSet value) {
        return null;
    }
}
