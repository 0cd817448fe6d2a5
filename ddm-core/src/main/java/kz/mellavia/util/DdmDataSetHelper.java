/*
 * Flattens the attribute values of all items in a data set into one list, turning each value into
 * a T with a mapper that also receives the attribute's metadata. Item keys are matched to metadata
 * by attribute name. List attributes are mapped element by element, and a list attribute holding a
 * non-collection gets a value from NotListErrorResultProvider instead. Results are filtered per
 * item and concatenated in item order.
 */
package kz.mellavia.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.metadata.DdmAttrMetadata;
import kz.mellavia.dao.model.metadata.DdmMetadata;

import org.springframework.util.CollectionUtils;

public class DdmDataSetHelper<T> {

	private BiFunction<Object, DdmAttrMetadata, T> mapper;
	private Predicate<? super T> filter;
	private NotListErrorResultProvider<T> notListErrorResultProvider;

	public DdmDataSetHelper(BiFunction<Object, DdmAttrMetadata, T> mapper) {
		// These defaults accept every result and make the not-list provider return null, which is
		// then added to the output as a null entry.
		this(mapper, v -> true, (name, value) -> null);
	}
	
	public DdmDataSetHelper(BiFunction<Object, DdmAttrMetadata, T> mapper, Predicate<? super T> filter, 
			NotListErrorResultProvider<T> notListErrorResultProvider) {
		this.mapper = mapper;
		this.filter = filter;
		this.notListErrorResultProvider = notListErrorResultProvider;
	}
	
	public List<T> mapAttributeValues(DdmDataSet dataSet) {
		List<DdmDataItem> items = dataSet.getItemsList();
		DdmMetadata metadata = dataSet.getMetadata();
		return mapAttributeValues(items, metadata);
	}

	public List<T> mapAttributeValues(List<DdmDataItem> items, DdmMetadata metadata) {
		if (CollectionUtils.isEmpty(items) 
				|| metadata == null 
				|| CollectionUtils.isEmpty(metadata.getAttributes())) {
			return Collections.emptyList();
		}
		return mapItems(items, metadata);
	}

	private List<T> mapItems(List<DdmDataItem> items, DdmMetadata metadata) {
		// Collectors.toMap throws IllegalStateException if two attributes share a name.
		Map<String, DdmAttrMetadata> attrMetaMap = metadata
				.getAttributes()
				.stream()
				.collect(Collectors.toMap(DdmAttrMetadata::getName, attr -> attr));

		return items
				.stream()
				.map(item -> mapAttributes(attrMetaMap, item))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	private List<T> mapAttributes(Map<String, DdmAttrMetadata> attrMetaMap, DdmDataItem item) {
		return item.keySet()
				.stream()
				.map(attrName -> {
					// Keys with no matching attribute get null metadata and so add nothing.
					DdmAttrMetadata attrMeta = attrMetaMap.get(attrName);
					return mapAttribute(item.get(attrName), attrMeta);
				}).flatMap(Collection::stream)
				.filter(filter)
				.collect(Collectors.toList());
	}

	private List<T> mapAttribute(Object attributeValue, DdmAttrMetadata attrMeta) {
		if (attributeValue == null || attrMeta == null) {
			return Collections.emptyList();
		}
		if (attrMeta.isList()) {
			return mapValueList(attributeValue, attrMeta);
		} else {
			return mapValue(attributeValue, attrMeta);
		}
	}

	@SuppressWarnings("unchecked")
	private List<T> mapValueList(Object value, DdmAttrMetadata metadata) {
		if (!(value instanceof Collection)) {
			// The provider's result skips the null check that mapValue applies, but it still
			// passes through the filter.
			return Collections.singletonList(notListErrorResultProvider.get(metadata.getName(), value));
		}
		Collection<Object> list = (Collection<Object>) value;
		// For example, tags = ["a", "b"] calls the mapper twice with the same metadata, and any
		// null result is dropped.
		return list.stream().map(it -> mapValue(it, metadata)).flatMap(Collection::stream).collect(Collectors.toList());
	}

	private List<T> mapValue(Object attributeValue, DdmAttrMetadata attrMeta) {
		T result = mapper.apply(attributeValue, attrMeta);
		return result == null ? Collections.emptyList() : Collections.singletonList(result);
	}

	public interface NotListErrorResultProvider<T> {
		T get(String attrName, Object attrValue);
	}
}
