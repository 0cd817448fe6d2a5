/*
 * Exposes domain sets as a Spring-managed JAX-RS resource under /domainsets, with JSON output by
 * default. Most endpoints read their path, query, matrix or body input, make one call to an
 * injected service, and wrap the result with the static success factory of the matching response
 * type. Exceptions thrown by the services are not caught here and leave the method unchanged. The
 * two item-listing endpoints share the static ON_DATE_FORMAT, so every onDate parse runs inside a
 * block synchronized on it. The import endpoints turn multipart or raw byte bodies into
 * import-service inputs, and exportDataSet turns the file service's result into an octet-stream
 * attachment.
 */
package kz.mellavia.rest.api.v0;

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
import javax.ws.rs.MatrixParam;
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
import kz.mellavia.model.FilterType;
import kz.mellavia.rest.exception.NedbPortalBusinessException;
import kz.mellavia.service.DdmDataItemService;
import kz.mellavia.service.DdmDataSetFileService;
import kz.mellavia.service.DdmDataSetImportService;
import kz.mellavia.service.DdmDataSetService;
import kz.mellavia.service.DdmDataSetSnapshotService;
import kz.mellavia.service.DdmMetadataService;

import org.apache.commons.lang3.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.ExposesResourceFor;
import org.springframework.stereotype.Component;

@Api(value = "domainsets")
@SwaggerDefinition(info = @Info(description = "Provides interface for DDM", version = "0.1", title = "DDM API"),
		tags = @Tag(name = "domainsets", description = "DDM Services"))
@Component
@Path("/domainsets")
@Produces(MediaType.APPLICATION_JSON)
@ExposesResourceFor(DdmDataSet.class)
public class RestDdmDataSetHandler {

	// SimpleDateFormat is not thread-safe; access is synchronized on this instance
	private static final DateFormat ON_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

	static {
		// This runs once at class load, before any request can reach a parse call, so every parse
		// uses the strict setting. A lenient format would accept a day of 32 and roll it into the
		// next month.
		ON_DATE_FORMAT.setLenient(false);
	}

	/**
	 * Each handler delegates to one of these services and adds only input parsing and response
	 * wrapping.
	 */
	@Autowired
	private DdmDataSetService ddmDataSetService;

	/**
	 * Used only by the two import endpoints.
	 */
	@Autowired
	private DdmDataSetImportService ddmDataSetImportService;

	/**
	 * Used by the item list, search, single-item and replace-items endpoints.
	 */
	@Autowired
	private DdmDataItemService ddmDataItemService;

	/**
	 * Used only by getAllDataSetVersions.
	 */
	@Autowired
	private DdmDataSetSnapshotService ddmDataSetSnapshotService;

	/**
	 * Used only by the metadata read and update endpoints.
	 */
	@Autowired
	private DdmMetadataService ddmMetadataService;

	/**
	 * Used only by exportDataSet.
	 */
	@Autowired
	private DdmDataSetFileService ddmDataSetFileService;

	/**
	 * Takes no input. The DataSetView on the response limits which data set fields are serialized.
	 */
	@ApiOperation(value = "List all Domain Sets", notes = "Returns list of Domain Sets.\nEmpty list if no domainsets exist")
	@ApiResponses(value = @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetListResponse.class))
	@GET
	@JsonView(value = DdmViews.DataSetView.class)
	@Monitorable
	public DdmDataSetListResponse getAllDataSets() {
		// There is no filtering or paging here. Whatever list the service returns, including an
		// empty one, is wrapped unchanged.
		List<DdmDataSet> result = ddmDataSetService.getAllDataSets();
		return DdmDataSetListResponse.success(result);
	}

	@ApiOperation(value = "Read Domain Set", notes = "Returns Domain Set. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataSetResponse.class) })
	@GET
	@Path("/{domainSetCode}")
	@JsonView(value = DdmViews.DataSetView.class)
	@Monitorable(metricsByPathParams = { "domainSetCode" })
	public DdmDataSetResponse getDataSet(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// The result is wrapped without a null check, so the documented 404 can only come from the
		// service call.
		DdmDataSet result = ddmDataSetService.getDataSet(domainSetCode);
		return DdmDataSetResponse.success(result);
	}

	/**
	 * The JSON body is deserialized by JAX-RS and passed on without checks at this layer. The
	 * documented 400 can only arise from deserialization or from the service.
	 */
	@ApiOperation(value = "Create Domain Set", notes = "Creates Domain Set. Returns created Domain Set. If validation errors occur - 400.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataSetResponse.class) })
	@POST
	@JsonView(value = DdmViews.DataSetView.class)
	@Consumes(MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse createDataSet(@ApiParam("Domain Set to add") DdmDataSet dataSet) {
		DdmDataSet result = ddmDataSetService.createDataSet(dataSet);
		return DdmDataSetResponse.success(result);
	}

	/**
	 * The path code and the body are passed to the service as separate arguments. Nothing here
	 * checks that any code inside the body matches the one in the path.
	 */
	@ApiOperation(value = "Update Domain Set", notes = "Updates the Domain set info of a given domain set. Returns updated Domain Set. If validation errors occur - 400. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@PUT
	@Path("/{domainSetCode}")
	@JsonView(value = DdmViews.DataSetView.class)
	@Consumes(MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse updateDataSet(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam("Domain Set") DdmDataSet dataSet) {
		// The service's returned entity, not the request body, is what gets serialized back.
		DdmDataSet result = ddmDataSetService.updateDataSet(domainSetCode, dataSet);
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "Delete Domain Set", notes = "Returns deleted Domain Set code. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@DELETE
	@Path("/{domainSetCode}")
	@JsonView(value = DdmViews.DataSetView.class)
	@Consumes(MediaType.APPLICATION_JSON)
	@Monitorable
	public DdmDataSetResponse deleteDataSet(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// The service result is not used. The response echoes back only the requested code and
		// leaves all other fields unset.
		ddmDataSetService.deleteDataSet(domainSetCode);
		DdmDataSet result = new DdmDataSet();
		result.setCode(domainSetCode);
		// This line is reached only if deleteDataSet returned without throwing. A response
		// carrying the code therefore means the service call completed.
		return DdmDataSetResponse.success(result);
	}

	@ApiOperation(value = "List all Items in the Domain Set", notes = "Returns list of Domain Set Items. Empty list if not items exist in the domain set. If no domain set found with such code - 404", response = DdmDataItemListResponse.class)
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@GET
	@Path("/{domainSetCode}/items")
	@Monitorable(metricsByPathParams = { "domainSetCode" })
	public DdmDataItemListResponse getAllDataSetItems(
			@ApiParam("Domain Set code to search") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam("Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth,
			@ApiParam("Date for which data is needed") @QueryParam(value = "onDate") String onDate) {
		// A null or empty onDate stays null and is passed to the service as-is.
		Date onDateParsed = null;
		// isNotEmpty is false for both null and "", so a missing parameter and ?onDate= behave the
		// same.
		if (StringUtils.isNotEmpty(onDate)) {
			try {
				// Locking the shared formatter serializes parses across concurrent requests. The
				// lock is held only for the parse call itself.
				synchronized (ON_DATE_FORMAT) {
					// The format is not lenient, so an out-of-range month or day, such as month
					// 13, fails instead of rolling over into later dates. Text after the last
					// digit is ignored. The result is midnight in the JVM default time zone.
					onDateParsed = ON_DATE_FORMAT.parse(onDate);
				}
			} catch (ParseException e) {
				// A ParseException is reported as a validation error naming the onDate field.
				throw NedbPortalBusinessException.builder(AppEnum.DDM)
						.commonValidationErrorWithMessage("onDate cannot be parsed", "onDate").build();
			}
		}
		// referenceDepth is a primitive int, so an absent query parameter arrives as 0. A
		// non-numeric value fails conversion before this method runs.
		List<DdmDataItem> result = ddmDataItemService.getAllDataItems(domainSetCode, referenceDepth,
				onDateParsed);
		return DdmDataItemListResponse.success(result);
	}

	/**
	 * The path is /items/search with matrix parameters, for example
	 * /domainsets/X/items/search;filter=%5B%5D;filterType=OR. The throws Exception clause lets
	 * whatever jsonToJava throws reach the JAX-RS runtime.
	 */
	@ApiOperation(value = "Search Items in the Domain Set", notes = "Returns list of Domain Set Items according to specidied filters. If no domain set found with such code - 404. If no item found with such filter - 404. If request validation errors occur - 400")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@GET
	@Path("/{domainSetCode}/items/search")
	@Monitorable(metricsByPathParams = { "domainSetCode" })
	public DdmDataItemListResponse searchDataSetItems(
			@ApiParam(value = "DomainSet Code", required = true, example = "SalesHierarchy") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam(value = "List of item filters in JSON format. name - item name, required"
					+ "\nvalue - item value, required"
					+ "\noperation - item value comparison operation: LIKE, EQ, optional, by default: LIKE"
					+ "\ninsensitive - item value case insensitive mode: true,false, optional, by default: true."
					+ " Example: [{\"name\":\"SalesHead\",\"value\":\"AB12345\",\"operation\":\"EQ\",\"insensitive\":false}]") @MatrixParam("filter") @DefaultValue("[]") String filter,
			@ApiParam(value = "Filter Type: AND, OR") @MatrixParam("filterType") @DefaultValue("AND") FilterType filterType,
			@ApiParam("Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth,
			@ApiParam("Date for which data is needed") @QueryParam(value = "onDate") String onDate) throws Exception {
		// filter comes from a matrix parameter on the search segment, for example ;filter=[...],
		// and defaults to [] when absent. Its brackets, braces and quotes must be URL-encoded to
		// fit in the path. Malformed JSON is not caught here; whatever jsonToJava throws leaves
		// this method.
		DdmFilter ddmFilter = TransformationHelper.jsonToJava(filter, DdmFilter.class);
		// This is set after parsing, so the filterType matrix parameter (default AND) always
		// replaces any type the parsed filter held.
		ddmFilter.setType(filterType);

		// This is the same onDate handling as in getAllDataSetItems, so a change to one should be
		// mirrored in the other.
		Date onDateParsed = null;
		// onDate is parsed only after the filter. A malformed filter therefore fails first, and a
		// bad onDate is reported only when the filter parsed.
		if (StringUtils.isNotEmpty(onDate)) {
			try {
				synchronized (ON_DATE_FORMAT) {
					onDateParsed = ON_DATE_FORMAT.parse(onDate);
				}
			} catch (ParseException e) {
				// This is the same field-level validation error getAllDataSetItems builds, so
				// clients see one message for both endpoints.
				throw NedbPortalBusinessException.builder(AppEnum.DDM)
						.commonValidationErrorWithMessage("onDate cannot be parsed", "onDate").build();
			}
		}

		// referenceDepth follows the same rule as above and is 0 when absent.
		List<DdmDataItem> result = ddmDataItemService.getDataItems(domainSetCode, ddmFilter, referenceDepth,
				onDateParsed);
		// An empty list is wrapped as success like any other result. The documented 404 for no
		// matching item can only come from the service.
		return DdmDataItemListResponse.success(result);
	}

	/**
	 * Unlike the list endpoints, this one takes no onDate, so the service is called without a
	 * date. referenceDepth is 0 when omitted.
	 */
	@ApiOperation(value = "Read Item in the Domain Set", notes = "Returns Domain Set Item. If no domain set found with such code - 404. If no item found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemResponse.class) })
	@GET
	@Path("/{domainSetCode}/items/{itemCode}")
	@Monitorable
	public DdmDataItemResponse getDataSetItem(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam("Item code") @PathParam(value = "itemCode") String itemCode,
			@ApiParam("Domain Set reference depth") @QueryParam(value = "referenceDepth") int referenceDepth) {
		DdmDataItem result = ddmDataItemService.getDataItem(domainSetCode, itemCode, referenceDepth);
		return DdmDataItemResponse.success(result);
	}

	/**
	 * The whole item list is replaced in one service call. The response holds the list the service
	 * returns, not the request body.
	 */
	@ApiOperation(value = "Replace all Items in the Domain Set ", notes = "Returns list of Domain Set Items. If no domain set found with such code - 404. If validation errors occur - 400")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@PUT
	@Path("/{domainSetCode}/items")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Monitorable
	public DdmDataItemListResponse updateDataSetItems(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam("List of Domain Set Items") List<DdmDataItem> dataItems) {
		List<DdmDataItem> result = ddmDataItemService.updateDataItems(domainSetCode, dataItems);
		return DdmDataItemListResponse.success(result);
	}

	@ApiOperation(value = "Read Domain Set Metadata", notes = "Returns Domain Set Metadata. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmMetadataResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmMetadataResponse.class) })
	@GET
	@Path("/{domainSetCode}/metadata")
	@Monitorable
	public DdmMetadataResponse getDataSetMetadata(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		DdmMetadata result = ddmMetadataService.getDataSetMetadata(domainSetCode);
		return DdmMetadataResponse.success(result);
	}

	/**
	 * As in updateDataSet, the path code and the body are passed separately. Nothing here checks
	 * that they agree.
	 */
	@ApiOperation(value = "Update Domain Set Metadata", notes = "Updates the domain set metadata of a given domain set. Returns updated Domain Set Metadata. If validation errors occur - 400. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmMetadataResponse.class),
			@ApiResponse(code = 400, message = "Request validation failed", response = DdmMetadataResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmMetadataResponse.class) })
	@PUT
	@Path("/{domainSetCode}/metadata")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Monitorable
	public DdmMetadataResponse updateDataSetMetadata(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode,
			@ApiParam("Domain Set Metadata") DdmMetadata metadata) {
		DdmMetadata result = ddmMetadataService.updateDataSetMetadata(domainSetCode, metadata);
		return DdmMetadataResponse.success(result);
	}

	/**
	 * Versions are read through the snapshot service, not ddmDataSetService, and are keyed only by
	 * the code in the path.
	 */
	@ApiOperation(value = "List all Versions of the Domain Set", notes = "List of Domain Set Versions. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataItemListResponse.class),
			@ApiResponse(code = 404, message = "Resource is not found", response = DdmDataItemListResponse.class) })
	@GET
	@Path("/{domainSetCode}/versions")
	@JsonView(value = DdmViews.DataSetWithItemsView.class)
	@Monitorable
	public DdmDataSetListResponse getAllDataSetVersions(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// Serialized with DataSetWithItemsView instead of the DataSetView used by the other data
		// set endpoints, so the fields written differ from getDataSet.
		List<DdmDataSet> result = ddmDataSetSnapshotService.getDataSetSnapshotsByCode(domainSetCode);
		return DdmDataSetListResponse.success(result);
	}

	/**
	 * The service's result object is returned directly, without the success wrapper the other JSON
	 * endpoints add.
	 */
	@ApiOperation(value = "Domain Set Import", notes = "Returns Data Set Import result.")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = DdmDataSetImportResult.class) })
	@POST
	@Path("/import")
	@Consumes({ MediaType.MULTIPART_FORM_DATA })
	@Monitorable
	public DdmDataSetImportResult importDataSet(
			@ApiParam("Data Set file as multipart/form-data") @FormDataParam(value = "file") InputStream inputStream,
			@FormDataParam(value = "file") FormDataBodyPart bp) {
		// The same "file" form part is bound twice: once as its content stream and once as a body
		// part for its filename and media type.
		DdmDataSetFile file = new DdmDataSetFile();
		// The stream is stored unread, so reading and consuming it is left to the import service.
		file.setContent(inputStream);
		// The filename is taken as-is from the part's Content-Disposition header as the client
		// sent it.
		file.setFilename(bp.getFormDataContentDisposition().getFileName());
		// Objects.toString turns a missing media type into the string "null" instead of throwing.
		file.setContentType(Objects.toString(bp.getMediaType()));
		return ddmDataSetImportService.importDataSet(file);
	}

	/**
	 * The body must be the raw archive bytes sent as application/octet-stream, not a multipart
	 * form. JAX-RS reads the entire body into the array before this method runs.
	 */
	@ApiOperation(value = "Domain Sets Archive Import", notes = "Returns Data Set Archive Import results")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS", response = List.class) })
	@POST
	@Path("/import/archive")
	@Consumes({ MediaType.APPLICATION_OCTET_STREAM })
	@Monitorable
	public List<DdmDataSetImportResult> importDataSetsArc(
			@ApiParam("Data Sets archive file as application/octet-stream") byte[] bytes) {
		// The whole archive arrives as one byte array, so its full size is held in memory while
		// the import runs.
		return ddmDataSetImportService.importDataSetsZip(ByteSource.wrap(bytes));
	}

	@ApiOperation(value = "Domain Set Export", notes = "Returns Data Set as excel file. If no domain set found with such code - 404")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "SUCCESS"),
			@ApiResponse(code = 404, message = "Resource is not found") })
	@GET
	@Path("/{domainSetCode}/export")
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	@Monitorable
	public Response exportDataSet(
			@ApiParam("Domain Set code") @PathParam(value = "domainSetCode") String domainSetCode) {
		// The file service supplies both the content and the filename. The content object is
		// handed to Response.ok as the entity, so JAX-RS picks the writer for it from its runtime
		// type.
		DdmDataSetFile dataSetFile = ddmDataSetFileService.getDataSetFile(domainSetCode);
		// The content type is always octet-stream, whatever the file is. The filename goes into
		// Content-Disposition unquoted, exactly as the file service supplies it.
		return Response.ok(dataSetFile.getContent(), MediaType.APPLICATION_OCTET_STREAM)
				.header("Content-Disposition", "attachment; filename=" + dataSetFile.getFilename()).build();
	}

}
