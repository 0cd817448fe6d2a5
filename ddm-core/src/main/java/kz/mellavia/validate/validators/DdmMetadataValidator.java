/*
 * Checks that every REFERENCE attribute in a metadata description links to a data set that exists.
 * validate yields one result per such attribute, successes included, so callers must filter by
 * isValid; other attribute types are not checked. Existence is tested by loading the data set
 * through DdmDataSetService and treating DdmNotFoundException as absence.
 */
package kz.mellavia.validate.validators;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.metadata.DdmLink;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.dao.model.metadata.DdmReferenceType;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.service.DdmDataSetService;
import kz.mellavia.validation.rule.ValidationResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class DdmMetadataValidator {

    @Autowired
    private DdmDataSetService ddmDataSetService;

    public List<ValidationResult> validate(DdmMetadata metadata) {
        // Null metadata or no attributes gives an empty list, which callers read as valid.
        if (metadata == null || CollectionUtils.isEmpty(metadata.getAttributes())) {
            return Collections.emptyList();
        }
        return metadata.getAttributes().stream()
            .filter(attr -> DdmMetadataType.REFERENCE.equals(attr.getType()))
            .map(attr -> validateReference(attr.getName(), attr.getLink()))
            .collect(Collectors.toList());
    }

    private ValidationResult validateReference(String name, DdmLink reference) {
        // Only DATASET links are accepted; any other rel yields a failure that lists the enum's
        // values.
        if (DdmReferenceType.DATASET == reference.getRel()) {
            return validateDataSetReference(name, reference);
        }
        return new ValidationResult(name, false, "Wrong reference type, reference ID: " + reference.getId() + ", "
            + "reference type: " + reference.getRel() + ", supported types: " + Arrays.toString(DdmReferenceType.values()));
    }

    private ValidationResult validateDataSetReference(String name, DdmLink reference) {
        try {
            // The loaded data set is discarded; all that matters is whether the lookup throws.
            ddmDataSetService.getDataSetForRead(reference.getId());
            return ValidationResult.success();
        } catch (DdmNotFoundException e) {
            return new ValidationResult(name, false, "There is no such reference dataset, reference ID: " + reference.getId() + ", "
                + "reference type: " + reference.getRel());
        }
    }
}
