/*
 * Replaces the ids held in reference-type attributes of a data set's items with the referenced
 * items themselves. It recurses into each referenced data set with one less level of depth.
 * injectReferenceValues checks the depth and walks all items for every reference attribute.
 * findReferenceValue loads the target set from DdmDataSetService, resolves that set's own
 * references and picks the item by id. Items are changed in place, and a value that cannot be
 * resolved keeps its raw id.
 */
package kz.mellavia.service;

import java.util.List;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmLink;
import kz.mellavia.dao.model.metadata.DdmMetadataType;
import kz.mellavia.dao.model.metadata.DdmReferenceType;
import kz.mellavia.exception.DdmNotFoundException;
import kz.mellavia.exception.DdmValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DdmReferenceValueProvider {

	private static final Logger logger = LoggerFactory.getLogger(DdmReferenceValueProvider.class);

	/**
	 * Upper bound for the depth a caller may request; recursive calls only lower the depth, so
	 * nested resolution never trips this check.
	 */
	@Value("${ddm.references.maxDepth}")
	private int maxRefDepth;
	
	@Autowired
	DdmDataSetService ddmDataSetService;

	/**
	 * A depth of 0 or less does nothing, and this is also where recursion stops: with depth 2 a
	 * referenced set is resolved at depth 1, and its own references, reached at depth 0, stay as
	 * ids.
	 */
	public void injectReferenceValues(DdmDataSet dataSet, int referenceDepth) {
		if (referenceDepth <= 0) {
			return;
		}
		if (referenceDepth > maxRefDepth) {
			throw DdmValidationException.common("Illegal argument: referenceDepth must be less than or equal to " + maxRefDepth);
		}

		dataSet.getMetadata().getAttributes()
				.stream()
				.filter(attr -> DdmMetadataType.REFERENCE.equals(attr.getType()))
				.forEach(attr -> dataSet.getItemsList().forEach(item -> 
						injectReferenceValue(attr, item, referenceDepth)));
	}

	private void injectReferenceValue(DdmAttrMetadata attr, DdmDataItem item, int referenceDepth) {
		if (attr.isList()) {
			injectReferenceList(attr, item, referenceDepth);
		} else {
			injectReferenceObject(attr, item, referenceDepth);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void injectReferenceList(DdmAttrMetadata attr, DdmDataItem item, int referenceDepth) {
		// A missing list leaves the attribute untouched; otherwise each element is turned into a
		// string id, and the list is replaced by the resolved values in the same order.
		List attrList = item.getList(attr.getName());
		if (attrList == null) {
			return;
		}
		DdmLink reference = attr.getLink();

		List refList = (List) attrList.stream().map(attrValue -> {
			String refId = attrValue.toString();
			return findReferenceValue(reference, refId, referenceDepth);
		}).collect(Collectors.toList());

		item.put(attr.getName(), refList);
	}

	private void injectReferenceObject(DdmAttrMetadata attr, DdmDataItem item, int referenceDepth) {
		Object attrValue = item.get(attr.getName());
		if (attrValue == null) {
			return;
		}
		DdmLink reference = attr.getLink();
		String refId = attrValue.toString();
		Object refVal = findReferenceValue(reference, refId, referenceDepth);
		item.put(attr.getName(), refVal);
	}

	private Object findReferenceValue(DdmLink reference, String itemId, int referenceDepth) {
		// Any failure, including the not-found exception raised below, is logged and the raw id is
		// returned, so one bad reference does not stop the others.
		try {
			// only dataset references are resolved, other types keep the raw id
			if (DdmReferenceType.DATASET != reference.getRel()) {
				return itemId;
			}
			return findDataSetReferenceValue(reference, itemId, referenceDepth);
		} catch(Exception e) {
			logger.warn("Cannot find reference value, "
					+ "ref type: " + reference.getRel()
					+ ", ref id: " + reference.getId()
					+ ", attr ID: " + itemId
					+ ", ref deep: " + referenceDepth
					, e);
			return itemId;
		}
	}

	private Object findDataSetReferenceValue(DdmLink reference, String itemId, int referenceDepth) {
		DdmDataSet dataSet = ddmDataSetService.getDataSet(reference.getId());
		referenceDepth--;
		// The fetched set is resolved before the item is taken from it, so the returned item
		// already carries its nested values.
		injectReferenceValues(dataSet, referenceDepth);
		DdmDataItem result = dataSet.getItems().get(itemId);
		if (result == null) {
			throw new DdmNotFoundException();
		}
		return result;
	}

}
