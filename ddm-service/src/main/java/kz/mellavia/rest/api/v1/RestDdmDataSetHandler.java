/*
 * Exposes domain sets over HTTP under /v1/domainsets: create, read, update and delete of sets,
 * plus item search, item reads, bulk item replacement, metadata, version listing, file import and
 * file export. Almost every endpoint hands its arguments to one injected service and wraps what
 * comes back with a static success factory of the matching response type. The item search endpoint
 * has the most logic of its own. It parses an optional date under a lock, picks either a full
 * listing or a filtered search, and then strips attributes and versions from the returned items in
 * place. The only state shared between requests is the static date formatter; the services are
 * injected by Spring.
 */
package kz.mellavia.rest.api.v1;

import com.fasterxml.jackson.annotation.JsonView;
import com.google.common.io.ByteSource;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Info;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import kz.mellavia.dao.model.DdmDataItem;
import kz.mellavia.dao.model.DdmDataSet;
import kz.mellavia.dao.model.DdmDataSetFile;
import kz.mellavia.dao.model.DdmViews;
import kz.mellavia.dao.model.metadata.DdmMetadata;
import kz.mellavia.helper.TransformationHelper;
import kz.mellavia.metrics.core.Monitorable;
import kz.mellavia.model.AppEnum;
import kz.mellavia.model.DdmDataItemListResponse;
import kz.mellavia.model.DdmDataItemResponse;
import kz.mellavia.model.DdmDataSetImportResult;
import kz.mellavia.model.DdmDataSetListResponse;
import kz.mellavia.model.DdmDataSetResponse;
import kz.mellavia.model.DdmFilter;
import kz.mellavia.model.DdmMetadataResponse;
import kz.mellavia.model.DdmResponse;
import kz.mellavia.model.FilterType;
import kz.mellavia.rest.IfModifiedSinceEnabled;
import kz.mellavia.rest.exception.NedbPortalBusinessException;
import kz.mellavia.service.DdmDataItemService;
import kz.mellavia.service.DdmDataSetFileService;
import kz.mellavia.service.DdmDataSetImportService;
import kz.mellavia.service.DdmDataSetService;
import kz.mellavia.service.DdmDataSetSnapshotService;
import kz.mellavia.service.DdmExportService;
import kz.mellavia.service.DdmMetadataService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.ExposesResourceFor;
import org.springframework.stereotype.Component;

@Api (value = "domainsets")
@SwaggerDefinition (
		info = @Info(description = "Provides interface for DDM", version = "1.0", title = "DDM API"),
		tags = @Tag(name = "domainsets", description = "DDM Services")
)

@Component (value = "restDdmDataSetHandlerV1")
@Path (value = "/v1/domainsets")
@Produces (value = MediaType.APPLICATION_JSON)
@ExposesResourceFor (value = DdmDataSet.class)
@IfModifiedSinceEnabled
public class RestDdmDataSetHandler {
	// Shared by every request, because this Spring component is a singleton. Any code that uses it
	// must synchronize on this instance. The pattern expects eight digits: four for the year, then
	// two for the month and two for the day. It is not lenient, so an out-of-range month or day
	// fails instead of rolling over into the next period.
	private static final DateFormat ON_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

	static {
		// A static initializer runs once, when the class is loaded. Strict parsing is therefore
		// already set before any request can reach the formatter.
		ON_DATE_FORMAT.setLenient(false);
	}

	// The services are injected into fields, so they stay null on an instance not built by the
	// Spring container.
	@Autowired
	private DdmDataSetService ddmDataSetService;
	@Autowired
	private DdmDataSetImportService ddmDataSetImportService;
	@Autowired
	private DdmDataItemService ddmDataItemService;
	// Used only by the version listing endpoint.
	@Autowired
	private DdmDataSetSnapshotService ddmDataSetSnapshotService;
	@Autowired
	private DdmMetadataService ddmMetadataService;
	// Used only by the single domain set file export.
	@Autowired
	private DdmDataSetFileService ddmDataSetFileService;
	// Used only by the CSV export of all domain sets.
	@Autowired
	private DdmExportService ddmExportService;

	@ApiOperation(value = "List all Domain Sets", notes = "Returns list of Domain Sets.\n" +
			"Empty list if no domainsets exist")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetListResponse.class),
	})
	@GET
	@JsonView(DdmViews.DataSetView.class)
	@Monitorable
	public DdmDataSetListResponse getAllDataSets() {
		// Serialization is limited by @JsonView to the properties marked with DataSetView, so a
		// set's items and other unmarked fields are left out of the listing.
		List<DdmDataSet> result = ddmDataSetService.getAllDataSets();
		return DdmDataSetListResponse.success(result);
	}

	@ApiOperation(value = "Read Domain Set", notes = "Returns Domain Set. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataSetResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}")
	@JsonView(DdmViews.DataSetView.class)
	@Monitorable(metricsByPathParams = {"domainSetCode"})
	public DdmDataSetResponse getDataSet(@ApiParam(value = "Domain Set code")
										 @PathParam(value = "domainSetCode") String domainSetCode) {
		// The handler does not check for a missing set itself; any 404 must come from the service
		// or from how its exceptions are mapped.
		DdmDataSet result = ddmDataSetService.getDataSet(domainSetCode);
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "Create Domain Set", notes = "Creates Domain Set. Returns created Domain Set. If validation errors occur - 400.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataSetResponse.class)
	})
	@POST
	@JsonView (value = DdmViews.DataSetView.class)
	@Consumes (value = MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse createDataSet(@ApiParam(value = "Domain Set to add") DdmDataSet dataSet) {
		// The body has already been deserialized from JSON and is passed on unchanged; all
		// validation that leads to a 400 happens past this call.
		DdmDataSet result = ddmDataSetService.createDataSet(dataSet);
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "Update Domain Set", notes = "Updates the Domain set info of a given domain set. Returns updated Domain Set. If validation errors occur - 400. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class)
	})
	@PUT
	@Path(value = "/{domainSetCode}")
	@JsonView(DdmViews.DataSetView.class)
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse updateDataSet(@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
											@ApiParam(value = "Domain Set") DdmDataSet dataSet) {
		// The code in the path and the body are passed separately. This method does not check that
		// they agree, so which one wins is decided by the service.
		DdmDataSet result = ddmDataSetService.updateDataSet(domainSetCode, dataSet);
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "Delete Domain Set", notes = "Returns deleted Domain Set code. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class)
	})
	@DELETE
	@Path(value = "/{domainSetCode}")
	@JsonView(DdmViews.DataSetView.class)
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse deleteDataSet(@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// If the service throws, no response object is built and the exception propagates.
		ddmDataSetService.deleteDataSet(domainSetCode);
		// The response does not echo the deleted entity. It is a fresh DdmDataSet carrying only
		// the requested code, so the other fields are whatever a new instance holds.
		DdmDataSet result = new DdmDataSet();
		result.setCode(domainSetCode);
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "Search Items in the Domain Set", notes = "Returns list of Domain Set Items according to specified filters. If no domain set found with such code - 404. If no item found with such filter - 404. If request validation errors occur - 400")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}/items")
	@Monitorable(metricsByPathParams = {"domainSetCode"})
	public DdmDataItemListResponse getDataSetItems(
			@ApiParam(value = "DomainSet Code", required = true, example = "SalesHierarchy") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "List of item filters in JSON format. " +
					"name - item name, required\n" +
					"value - item value, required\n" +
					"operation - item value comparison operation: LIKE, EQ, optional, by default: LIKE\n" +
					"insensitive - item value case insensitive mode: true,false, optional, by default: true. " +
					"Example: [{\"name\":\"SalesHead\",\"value\":\"TC71072\",\"operation\":\"EQ\",\"insensitive\":false}]")
			@QueryParam(value = "filter") @DefaultValue(value = "[]") String filter,
			@ApiParam(value = "Filter Type: AND, OR") @QueryParam(value = "filterType") @DefaultValue(value = "AND") FilterType filterType,
			@ApiParam(value = "Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth,
			@ApiParam(value = "Date for which data is needed") @QueryParam(value = "onDate") String onDate,
			@ApiParam(value = "Attributes to be excluded from result") @QueryParam(value = "attributesToExclude") String attributesToExclude,
			@ApiParam(value = "Boolean value. If \"true\" then \"versions\" to be excluded from result. Default value \"false\"") @QueryParam(value = "excludeVersions") @DefaultValue(value = "false") Boolean excludeVersions
	) throws Exception {
		// Stays null when no onDate is sent, and null is then passed down to the item services as
		// the date.
		Date onDateParsed = null;
		// isNotEmpty treats both a missing parameter (null) and an empty one such as "?onDate=" as
		// absent, so neither case fails parsing.
		if (StringUtils.isNotEmpty(onDate)) {
			try {
				// SimpleDateFormat is not thread-safe
				synchronized (ON_DATE_FORMAT) {
					// The lock is held only for the parse call, which keeps concurrent searches
					// from corrupting the shared formatter's internal state.
					onDateParsed = ON_DATE_FORMAT.parse(onDate);
				}
			} catch (ParseException e) {
				// A parse failure becomes a business validation error that names onDate as the
				// field. The ParseException itself is not attached.
				throw NedbPortalBusinessException.builder(AppEnum.DDM)
						.commonValidationErrorWithMessage("onDate cannot be parsed", "onDate")
						.build();
			}
		}

		// Because filter defaults to "[]", a request with no filter parameter still takes the
		// search path with "[]". Only an explicitly empty value, as in "?filter=", takes the
		// unfiltered listing path.
		DdmDataItemListResponse response = StringUtils.isEmpty(filter)
				? getAllDataSetItems(domainSetCode, referenceDepth, onDateParsed)
				: searchDataSetItems(domainSetCode, filter, filterType, referenceDepth, onDateParsed);

		// Removal runs on the already built response. StringUtils.split drops empty tokens but
		// keeps spaces: "a,,b" gives ["a","b"], while "a, b" gives "a" and " b", so the second
		// name keeps its leading space.
		if (StringUtils.isNotEmpty(attributesToExclude)) {
			excludeAttributes(response, StringUtils.split(attributesToExclude, ','));
		}

		// Runs after attribute exclusion on the same item objects, so both removals can apply to
		// one response. When excludeVersions is absent or false, versions are left in place.
		if (excludeVersions == Boolean.TRUE) {
			excludeVersions(response);
		}

		return response;
	}

	/**
	 * Remove "versions" attribute from rest-response
	 */
	private void excludeVersions(DdmResponse<List<DdmDataItem>> response) {
		// Changes the items inside the response in place rather than building new ones. An empty
		// result list makes this a no-op.
		response.getResult().forEach(ddmDataItem -> ddmDataItem.setVersions(null));
	}

	private DdmDataItemListResponse getAllDataSetItems(String domainSetCode, int referenceDepth, Date onDate) {
		// referenceDepth arrives as a primitive int, so an absent query parameter reaches the
		// service as 0.
		List<DdmDataItem> result = ddmDataItemService.getAllDataItems(domainSetCode, referenceDepth, onDate);
		return DdmDataItemListResponse.success(result);
	}

	private DdmDataItemListResponse searchDataSetItems(String domainSetCode, String filter, FilterType filterType,
													   int referenceDepth, Date onDate) throws Exception {
		// A malformed filter is not turned into a validation error here. Whatever jsonToJava
		// throws propagates through the method's throws Exception clause.
		DdmFilter ddmFilter = TransformationHelper.jsonToJava(filter, DdmFilter.class);
		// Set after parsing, so the filterType query parameter (default AND) always replaces any
		// type carried in the filter JSON.
		ddmFilter.setType(filterType);
		List<DdmDataItem> result = ddmDataItemService.getDataItems(domainSetCode, ddmFilter, referenceDepth, onDate);
		return DdmDataItemListResponse.success(result);
	}

	private void excludeAttributes(DdmDataItemListResponse ddmDataItemListResponse, String[] attributeNamesToExclude) {
		// Each item drops the listed keys in place. A name that an item does not have is passed
		// along like any other key.
		ddmDataItemListResponse.getResult()
				.forEach(
						ddmDataItem -> ddmDataItem.removeByVarargKeys(attributeNamesToExclude)
				);
	}

	@ApiOperation(value = "Read Item in the Domain Set", notes = "Returns Domain Set Item. If no domain set found with such code - 404. If no item found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}/items/{itemCode}")
	@Monitorable
	public DdmDataItemResponse getDataSetItem(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "Item code") @PathParam(value = "itemCode") String itemCode,
			@ApiParam(value = "Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth
	) {
		// Unlike the search endpoint, this read takes no onDate and no exclusions. referenceDepth
		// again defaults to 0 when absent.
		DdmDataItem result = ddmDataItemService.getDataItem(domainSetCode, itemCode, referenceDepth);
		return DdmDataItemResponse.success(result);
	}

	@ApiOperation(value = "Read Item Version in the Domain Set", notes = "Returns Domain Set Item Version. If no domain set found with such code - 404. If no item found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}/items/{itemCode}/version/{itemVersion}")
	@Monitorable
	public DdmDataItemResponse getDataSetItemByVersion(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "Item code") @PathParam(value = "itemCode") String itemCode,
			@ApiParam(value = "Item version") @PathParam(value = "itemVersion") double itemVersion,
			@ApiParam(value = "Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth
	) {
		// itemVersion is bound as a double, so a path segment that is not numeric fails JAX-RS
		// conversion before this method runs. A value such as "2" reaches the service as 2.0.
		DdmDataItem result = ddmDataItemService.getDataItem(domainSetCode, itemCode, itemVersion, referenceDepth);
		return DdmDataItemResponse.success(result);
	}

	@ApiOperation(value = "Replace all Items in the Domain Set ", notes = "Returns list of Domain Set Items. If no domain set found with such code - 404. If validation errors occur - 400")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class)
	})
	@PUT
	@Path(value = "/{domainSetCode}/items")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataItemListResponse updateDataSetItems(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "List of Domain Set Items") List<DdmDataItem> dataItems) {
		// The whole submitted list goes to the service in one call, and the response carries
		// whatever list the service returns, not the request body.
		List<DdmDataItem> result = ddmDataItemService.updateDataItems(domainSetCode, dataItems);
		return DdmDataItemListResponse.success(result);
	}

	@ApiOperation(value = "Read Domain Set Metadata", notes = "Returns Domain Set Metadata. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmMetadataResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmMetadataResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}/metadata")
	@Monitorable
	public DdmMetadataResponse getDataSetMetadata(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode
	) {
		// Only the set's metadata is returned, not the set or its items.
		DdmMetadata result = ddmMetadataService.getDataSetMetadata(domainSetCode);
		return DdmMetadataResponse.success(result);
	}

	@ApiOperation(value = "Update Domain Set Metadata", notes = "Updates the domain set metadata of a given domain set. Returns updated Domain Set Metadata. If validation errors occur - 400. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmMetadataResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmMetadataResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmMetadataResponse.class)
	})
	@PUT
	@Path(value = "/{domainSetCode}/metadata")
	@Consumes(value = MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmMetadataResponse updateDataSetMetadata(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "Domain Set Metadata") DdmMetadata metadata) {
		// The path code and the metadata body are passed separately, with no cross-check here.
		DdmMetadata result = ddmMetadataService.updateDataSetMetadata(domainSetCode, metadata);
		return DdmMetadataResponse.success(result);
	}


	@ApiOperation(value = "List all Versions of the Domain Set", notes = "List of Domain Set Versions. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class)
	})
	@GET
	@Path(value = "/{domainSetCode}/versions")
	@JsonView(DdmViews.DataSetWithItemsView.class)
	@Monitorable
	public DdmDataSetListResponse getAllDataSetVersions(
			@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// Uses DataSetWithItemsView, unlike the other set endpoints, so each snapshot is
		// serialized with the properties marked for that view, which can include items.
		List<DdmDataSet> result = ddmDataSetSnapshotService.getDataSetSnapshotsByCode(domainSetCode);
		return DdmDataSetListResponse.success(result);
	}

	@ApiOperation(value = "Domain Set Import", notes = "Returns Data Set Import result.")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetImportResult.class)
	})
	@POST
	@Path(value = "/file")
	@Consumes(value = MediaType.MULTIPART_FORM_DATA)
	@Monitorable
	public DdmDataSetImportResult importDataSet(
			@ApiParam(value = "Data Set file as multipart/form-data")
			@FormDataParam(value = "file") InputStream inputStream,
			@FormDataParam(value = "file") FormDataBodyPart bp
	) {
		// Both parameters bind the same "file" part: one as the raw stream, and one as the body
		// part that carries its headers.
		DdmDataSetFile file = new DdmDataSetFile();
		// The stream is handed to the import service unread, and this method does not close it.
		file.setContent(inputStream);
		// The filename comes from the part's Content-Disposition header as the client sent it.
		file.setFilename(bp.getFormDataContentDisposition().getFileName());
		// Objects.toString turns a null media type into the text "null" rather than throwing.
		file.setContentType(Objects.toString(bp.getMediaType()));

		return ddmDataSetImportService.importDataSet(file);
	}

	@ApiOperation(value = "Domain Sets Archive Import", notes = "Returns Data Set Archive Import results")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS", response = List.class)
	})
	@POST
	@Path("/file/archive")
	@Consumes(value = MediaType.MULTIPART_FORM_DATA)
	@Monitorable
	public List<DdmDataSetImportResult> importDataSetsArc(
			@ApiParam(value = "Data Sets archive file as multipart/form-data")
			@FormDataParam(value = "file") InputStream inputStream) throws IOException {
		// The whole upload is read into a byte array in memory before import starts, so archive
		// size is bounded by available heap. Wrapping the array in a ByteSource lets the service
		// open new streams over the same bytes more than once.
		return ddmDataSetImportService.importDataSetsZip(ByteSource.wrap(IOUtils.toByteArray(inputStream)));
	}

	@ApiOperation(value = "All Domain Sets Export To Csv", notes = "Returns all datasets as csv data")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS")
	})
	@GET
	@Path(value = "/csvExport")
	@Monitorable
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportAllDataSetsToCsv() {
		// The whole CSV is built as one String before any of it is sent.
		String csvResult = ddmExportService.exportDatasetsAsCsv();
		// Sent as octet-stream with an explicit UTF-8 charset and a fixed attachment filename, so
		// clients save it as csvExport.csv rather than render it.
		return Response
				.ok(csvResult, MediaType.APPLICATION_OCTET_STREAM_TYPE.withCharset("UTF-8"))
				.header("Content-Disposition", "attachment; filename=csvExport.csv").build();
	}

	@ApiOperation(value = "Domain Set Export", notes = "Returns Data Set as excel file. If no domain set found with such code - 404")
	@ApiResponses(value = {
			@ApiResponse(code = 200, message = "SUCCESS"),
			@ApiResponse(code = 404, message = "Resource is not found")
	})
	@GET
	@Path(value = "/{domainSetCode}/file")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@Monitorable
	public Response exportDataSet(@ApiParam(value = "Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// The service resolves the set code to its content and filename. Any 404 for an unknown
		// code must come from that call.
		DdmDataSetFile dataSetFile = ddmDataSetFileService.getDataSetFile(domainSetCode);
		// The content is used as the response entity as is, and the filename is appended to the
		// Content-Disposition header without quoting.
		return Response.ok(dataSetFile.getContent(), MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Disposition", "attachment; filename=" + dataSetFile.getFilename())
				.build();
	}

}
