/*
 * Checks each attribute value of data items against its attribute metadata and returns
 * ValidationResult entries. The constructor registers one check per metadata type in a map, and
 * validateValue picks the check by the attribute's type. DdmDataSetHelper walks the items and
 * metadata and calls validateValue for each value. Reference values are confirmed by loading the
 * linked data set through DdmDataSetService and looking the value up among its items.
 */
package kz.mellavia.validate.validators;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmLink;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.dao.model.metadata.DdmReferenceType;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.service.DdmDataSetService;
import kz.mellavia.util.DdmDataSetHelper;
import kz.mellavia.validation.rule.ValidationResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DdmAttributeValidator {

    /**
     * Filled in the constructor with entries for NUMBER, TEXT and REFERENCE only; validateValue
     * expects the attribute type to be one of them.
     */
    private Map<DdmMetadataType, AttrValidator> validators = new HashMap<>();

    @Autowired
    private DdmDataSetService ddmDataSetService;

    /**
     * Built from three callbacks: the per-value check, a test that is true for failed results, and
     * a builder of a failure naming LIST as the expected type. The method reference is bound
     * during field initialisation but only called later, after the constructor has filled the map.
     */
    private DdmDataSetHelper<ValidationResult> dataSetHelper = new DdmDataSetHelper<>(
        this::validateValue,
        value -> !value.isValid(),
        (name, value) -> wrongTypeResult(name, value, "LIST"));

    public DdmAttributeValidator() {
        // Any Number subtype passes, e.g. 5 or 2.5; a String such as "5" fails as wrong type
        // NUMBER.
        validators.put(DdmMetadataType.NUMBER, (value, metadata) -> {
            if (value instanceof Number) {
                return ValidationResult.success();
            }
            return wrongTypeResult(metadata.getName(), value, DdmMetadataType.NUMBER.name());
        });

        validators.put(DdmMetadataType.TEXT, (value, metadata) -> {
            if (value instanceof String) {
                return ValidationResult.success();
            }
            if (value instanceof Date) {
                return ValidationResult.success();
            }
            return wrongTypeResult(metadata.getName(), value, DdmMetadataType.TEXT.name());
        });

        validators.put(DdmMetadataType.REFERENCE, (value, metadata) -> {
            return validateReference(metadata.getName(), value, metadata.getLink());
        });
    }

    public List<ValidationResult> validate(List<DdmDataItem> items, DdmMetadata metadata) {
        return dataSetHelper.mapAttributeValues(items, metadata);
    }

    private ValidationResult validateValue(Object value, DdmAttrMetadata metadata) {
        AttrValidator validator = validators.get(metadata.getType());
        return validator.validate(value, metadata);
    }

    private ValidationResult validateReference(String name, Object value, DdmLink reference) {
        if (DdmReferenceType.DATASET == reference.getRel()) {
            return validateDataSetReference(name, value, reference);
        }
        return new ValidationResult(name, false, "Wrong reference type, attribute: [" + name + "=" + value + "], "
            + "reference type: " + reference.getRel() + ", supported types: " + Arrays.toString(DdmReferenceType.values()));
    }

    private ValidationResult validateDataSetReference(String name, Object value, DdmLink reference) {
        try {
            // The referenced data set is loaded once per checked value; a missing data set
            // surfaces as DdmNotFoundException and becomes a failure result in the catch block.
            DdmDataSet dataSet = ddmDataSetService.getDataSetForRead(reference.getId());
            // The attribute value itself is used as the key into the referenced data set's items.
            DdmDataItem item = dataSet.getItems().get(value);
            if (item != null) {
                return ValidationResult.success();
            }
            return new ValidationResult(name, false, "There is no such reference value, attribute: [" + name + "=" + value + "], "
                + "reference type: " + reference.getRel() + ", reference link: " + reference.getId());
        } catch (DdmNotFoundException e) {
            return new ValidationResult(name, false, "There is no such reference dataset, attribute: [" + name + "=" + value + "], "
                + "reference type: " + reference.getRel() + ", reference link: " + reference.getId());
        }
    }

    private ValidationResult wrongTypeResult(String name, Object value, String type) {
        return new ValidationResult(name, false, "Wrong attribute type, attribute: [" + name + "="
            + value + "], expected type: " + type);
    }

    private interface AttrValidator {
        ValidationResult validate(Object value, DdmAttrMetadata metadata);
    }
}
