/*
 * Maps file names to MIME type strings by suffix, using Guava's Excel media types for .xls and
 * .xlsx.
 */
package kz.mellavia.util;

import com.google.common.net.MediaType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DdmMediaTypes {

	public static final String JSON_EXT = ".json";
	
	public static final List<String> EXCEL_TYPES = Collections.unmodifiableList(Arrays.asList(
			MediaType.MICROSOFT_EXCEL.toString(), 
			MediaType.OOXML_SHEET.toString()));

	public static final String JSON_TYPE = "application/json";

	private DdmMediaTypes() {}
	
	public static String probeFileType(String fileName) {
		// Suffix checks are case-sensitive: "DATA.JSON" gives null, as does any other suffix.
		if (fileName.endsWith(JSON_EXT)) {
			return JSON_TYPE;
		}
		if (fileName.endsWith(".xls")) {
			return MediaType.MICROSOFT_EXCEL.toString();
		}
		if (fileName.endsWith(".xlsx")) {
			return MediaType.OOXML_SHEET.toString();
		}
		return null;
	}
	
}
