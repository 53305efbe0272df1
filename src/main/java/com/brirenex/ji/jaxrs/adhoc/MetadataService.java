/*
 * Exposes, under the "/metadata" REST path, the ad hoc field metadata held in the HTTP session so
 * that clients can list fields and functions, check expressions, and add, change or delete fields.
 * Metadata is only found for URIs of the form "_temp/<clientKey>": the key is parsed out, the
 * session attribute "engine" stored under that key gives an InteractiveDataLayoutEngine, and its
 * state holds the field manager. Edits work on a clone, run doValidate to fill in derived values
 * or build a 400 error, and then call update, which swaps the clone into the unified state and
 * copies the engine's ad hoc trees into the session. URIs without the prefix yield no metadata, so
 * those endpoints answer 204.
 */
package com.brirenex.ji.jaxrs.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.jaxrs.adhoc.JsonAdhocField;
import com.brirenex.commons.adhoc.dto.ClientAdhocField;
import com.brirenex.commons.adhoc.dto.ClientSimpleDataset;
import com.brirenex.ji.jaxrs.adhoc.JsonOperatorDefinition;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.commons.dataset.expr.FunctionFilter;
import com.brirenex.commons.dataset.expr.I18NException;
import com.brirenex.commons.dataset.expr.OperatorDefinition;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.metadata.LiveMetadataFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.remote.domel.ExpressionToServerConversionOptions;
import com.brirenex.ji.remote.domel.ExpressionToServerConverter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * API to interact with an ad hoc data layout engine.  This should allow some non-designer clients
 * to leverage some of the ad hoc representation of a data source, such as exploring the available
 * fields and determining validity of expressions using them.
 *
 * This service will allow the caller to grab the field manager from the stateful session data.
 */
@Component
@Path("/metadata")
@Scope("prototype")
public class MetadataService
{
  /**
   * Prefix for session-backed metadata URIs; the rest of the URI must be the numeric client key,
   * so "_temp/42" maps to key 42.
   */
  public static final String TEMP_URI = "_temp/";

  /**
   * These names are sent back as the single parameter of an ErrorDescriptor to tell the client
   * which input failed validation.
   */
  public static final String ATTR_LABEL = "label";
  public static final String ATTR_EXPRESSION = "expression";
  public static final String ATTR_SUMMARY_FUNCTION = "summaryFunction";
  public static final String ATTR_SUMMARY_EXPRESSION = "summaryExpression";

  private static final Logger log = LogManager.getLogger(MetadataService.class);

  private static final String LIVE_URI = "/live";

  @Context
  private UriInfo uriInfo;

  @Resource(name = "adhocMetadataFactory")
  private AdhocMetadataFactory metadataFactory;

  @Resource(name = "messageSource")
  private MessageSource messages;

  @Resource(name = "metadataServiceFunctionFilter")
  private FunctionFilter functionFilter;

  /**
   * Issues client keys and stores or reads session attributes scoped by those keys;
   * getSessionAttribute and setSessionAttribute both go through it.
   */
  private SessionAttributeManager sessionMgr = new SessionAttributeManager();

  @Resource(name = "adhocConfiguration")
  private AdhocConfiguration adhocConfiguration;

  @Resource
  private AdhocEngineServiceImpl adhocEngineService;

  @Resource
  private LiveMetadataFactory liveMetadataFactory;

  @Resource
  private ExpressionToServerConverter expressionToServerConverter;

  /**
   * Call this to start interacting with an ad hoc designer session.  Note, since this is only
   * an API facade, you cannot call other methods of an ad hoc designer without first calling this.
   *
   * @return a logical URL to access the metadata manager associated with the session.
   */
  @POST
  @Path("_temp/")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response createTempMetadata()
  {
    //create metadata

    try {
      // A new key per call, so each temp metadata entry gets its own slot in the session.
      long clientKey = this.sessionMgr.createClientKey();
      // The Location of the 201 response is the request's absolute path with "/" and the key
      // appended.
      URI newUri = new URI(uriInfo.getAbsolutePath() + "/" + clientKey);
      AdhocMetadata metadata = metadataFactory.getTopicMetadata();
      // Stored under "_temp/<key>" so that getClientKey can parse the same key back out of the
      // path.
      setMetadata(MetadataService.TEMP_URI + clientKey, metadata);
      return Response.created(newUri).build();
    }
    catch (URISyntaxException e) {
      // A malformed URI becomes a 500 whose body carries the parser's message.
      return Response.serverError().entity("exception creating URI" + e.getMessage()).build();
    }
  }


  @GET
  @Path("/{uri:.+}/fields")
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response getFields(@PathParam(value="uri") String uri) {
    AdhocMetadata metadata = getMetadata(uri);
    // A missing engine or a non-temp URI gives 204 rather than an error.
    if (metadata == null) {
      return Response.noContent().build();
    }
    List<JsonAdhocField> jsonFields = new ArrayList<JsonAdhocField>();
    // The bundle is handed to each JsonAdhocField here, whereas getField passes null.
    ResourceBundle resourceBundle = metadata.getBundle();
    for (AdhocField f : metadata.getFieldList()) {
      log.debug( " == AdhocField '" + f.getName() + "', type='" + f.getType() + "'");
      jsonFields.add(new JsonAdhocField(f, metadata, resourceBundle));
    }
    // The anonymous GenericEntity subclass keeps the List element type at runtime so the JAX-RS
    // writer can serialize the list.
    return Response.ok(new GenericEntity<List<JsonAdhocField>>(jsonFields) { }).build();
  }

  @GET
  @Path("/{uri:.+}/fields/{fieldName}")
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response getField(
          @PathParam(value="uri") String uri,
          @PathParam(value="fieldName") String fieldName) {
    AdhocMetadata metadata = getMetadata(uri);
    if (metadata == null) {
      return Response.noContent().build();
    }
    AdhocField field = (AdhocField) metadata.findField(fieldName);
    if (field == null) {
      return Response.noContent().build();
    }
    JsonAdhocField jsonField = new JsonAdhocField(field, metadata, null);
    // Summaries are derived from the field's expression, so a client sees only the aggregate
    // functions the validator accepts for that expression.
    Expression fieldExpr = metadata.getFieldExpression(field, true);
    ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
    jsonField.setAvailableSummaries(
            eval.getExpressionValidator().getValidAggregateFunctions(fieldExpr));
    return Response.ok(jsonField).build();
  }

  @GET
  @Path("/{uri:.+}/functions")
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response getFunctions(@PathParam(value="uri") String uri) {
    AdhocMetadata metadata = getMetadata(uri);
    if (metadata == null) {
      return Response.noContent().build();
    }
    List<OperatorDefinition> functions =
            metadata.getFieldExpressionEvaluator().getExpressionFactory().getOperatorDefinitionList();

    // The filter is optional; with none injected, every operator definition from the expression
    // factory is returned.
    if (functionFilter != null) {
      functions = functionFilter.filter(functions);
    }

    List<JsonOperatorDefinition> jsonFunctions = new ArrayList<JsonOperatorDefinition>();
    for (OperatorDefinition opDef : functions) {
      log.debug(" == OperatorDefinition '" + opDef.getName()
              + "', type='" + opDef.getObjectType().getDefaultJavaType() + "'");
      jsonFunctions.add(new JsonOperatorDefinition(opDef));
    }
    return Response.ok(new GenericEntity<List<JsonOperatorDefinition>>(jsonFunctions) { }).build();
  }

  @PUT
  @Path("/live{uri}")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response createLiveMetadata(@PathParam(value="uri") String uri, ClientSimpleDataset dataset, @Context HttpServletRequest request) {

    // The path text after "/live" becomes the metadata key, built with the request locale and the
    // thread's time zone; the dataset is echoed back unchanged.
    liveMetadataFactory.createMetadata(uri, dataset, request.getLocale(), TimeZoneContextHolder.getTimeZone());
    return Response.ok(dataset).build();
  }

  /**
   * Only acts on temp URIs; any other URI is ignored without an error.
   */
  public void setMetadata(String uri, AdhocMetadata metadata) {
    if (uri.startsWith(MetadataService.TEMP_URI)) {
      //set the field manager for the interactive engine
      InteractiveDataLayoutEngine iEngine = getInteractiveEngine(uri);
      if (iEngine != null) {
        // Puts the metadata on the engine's state only when an engine is already in the session
        // for this key.
        iEngine.getState().setFieldManager(metadata);
      }
      //set the adhoc data in the session.
      setSessionAttribute(getClientKey(uri), "adhocData", metadata);
    }
  }

  @POST
  @Path("/{uri:.+}/fields")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response addField(ClientAdhocField field, @PathParam(value="uri") String uri) {
    // Passing a null id means setFieldCommon clears the field's name, so no self-reference is
    // forbidden and the field is located by id or label.
    return setFieldCommon(field, uri, null);
  }

  @PUT
  @Path("/{uri:.+}/fields/{id}")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response setField(ClientAdhocField field, @PathParam(value="uri") String uri, @PathParam(value="id") String id) {
    return setFieldCommon(field, uri, id);
  }

  protected Response setFieldCommon(ClientAdhocField field, String uri, String id)  {
    // The cast requires the stored field manager to be an AdhocTopicMetadata.
    AdhocTopicMetadata oldMetadata = (AdhocTopicMetadata) getMetadata(uri);
    if (oldMetadata == null) {
      return Response.noContent().build();
    }
    // Validation and the edit go into a clone, so a rejected request leaves the session's metadata
    // untouched until update.
    AdhocTopicMetadata metadata = oldMetadata.clone();
    // The path id overrides any name sent in the body; doValidate uses this name to forbid
    // self-reference and, without an expression, to look up the variable.
    field.setName(id);
    Response errorResp = doValidate(metadata, field);
    if (errorResp != null) {
      return errorResp;
    }
    // Checked after doValidate, so an expression error is reported before a missing id and label.
    if (field.getId() == null && field.getLabel() == null) {
      return toResponse(ATTR_LABEL, new FieldException(FieldException.Type.FIELD_HAS_NO_ID_OR_LABEL));
    }

    // && binds tighter than ||: the change passes when the existing field keeps its own display
    // label, or when no field uses the label yet. Renaming "Sales" to "Sales" passes the first
    // test; taking a label already used elsewhere fails both.
    Field existing = metadata.findField(field.getId());
    //allow if we're not changing the display, of course
    if (existing != null && existing.getDisplay().equals(field.getLabel())
            || !metadata.isLabelAlreadyUsed(field.getLabel())) {
      metadata.setField(field.getField(metadata));
      update(uri, metadata);
      return Response.ok(field).build();
    }
    return toResponse(ATTR_LABEL,
            new FieldException(FieldException.Type.LABEL_ALREADY_USED_BY_FIELD, field.getLabel()));
  }

  /**
   * Returns null on success after filling in the field's aggregate flag, type, available
   * summaries, summary function and summary expression; otherwise returns a 400 response naming
   * the failed attribute.
   */
  protected Response doValidate(final AdhocMetadata metadata, ClientAdhocField field) {
    ExpressionEvaluator evaluator = metadata.getFieldExpressionEvaluator();

    // One context serves both conversions; its aggregate flag is set only before the custom
    // summary expression is converted.
    DomElContext context = new DomElContext();

    ExpressionToServerConversionOptions options = new ExpressionToServerConversionOptions()
            .setDomElContext(context).setExpressionEvaluator(evaluator);

    Expression expression;

    if (field.getExpression() != null) {
      try {
        // server must set this to ensure we don't accept fields with our name reference.
        if (field.getName() != null) {
          // Stops a calculated field's expression from referring to the field being defined.
          context.addForbiddenVariableNames(field.getName());
        }

        // Converts the client's expression into a server Expression, throwing parse or wrapped
        // errors caught below.
        expression = expressionToServerConverter.toServer(field.getExpression(), options);

        // transform from any calculated fields.  This is so that hypercube will have access to the real
        // field reference  (not the default field reference of the calculated field)
        expression = new CalculatedFieldTransformer(evaluator, new CalculatedFieldTransformer.ExpressionLookup(){
          public Expression lookupExpression(Variable var) {
          return metadata.getFieldExpression(var.getFullName());
          }
        }).get(expression);
        // The aggregate flag is taken from the transformed expression, after calculated-field
        // references have been expanded.
        field.setAggregate(ExpressionEvaluator.isAggregate(expression));
        // A dimension may not be defined by an aggregate expression.
        if (field.isAggregate() && Field.Kind.DIMENSION.equals(field.getKind())) {
          return toResponse(ATTR_EXPRESSION, new FieldException(FieldException.Type.AGGREGATE_NOT_ALLOWED_FOR_FIELD));
        }
        field.setType(expression.getJavaType());
      }
      catch (DomELParsingException e) {
        return toResponse(ATTR_EXPRESSION, e.getMessageKey(), e.getArgs());
      }
      catch (ExceptionListWrapper e) {
        // Only the first wrapped exception is reported; it keeps its own message key when it is an
        // I18NException.
        Exception exception = e.getExceptions().get(0);
        if (exception instanceof I18NException) {
          return toResponse(ATTR_EXPRESSION, (I18NException) exception);
        }
        return toResponse(ATTR_EXPRESSION, new FieldException(e));
      }
      catch (Throwable t) {
        log.error("uncaught exception parsing '" + field.getExpression() + "'", t);
        return toResponse(ATTR_EXPRESSION, new FieldException(t));
      }
    }
    else {
      // Without an expression, the field is treated as a plain reference to the variable of the
      // same name.
      expression = evaluator.getVariable(field.getName());
    }
    field.setAvailableSummaries(evaluator.getExpressionValidator().getValidAggregateFunctions(expression));

    // A missing summary function, or one the expression does not allow, is replaced by the
    // validator's default for that expression.
    if (field.getSummaryFunction() == null
            || !field.getAvailableSummaries().contains(field.getSummaryFunction())) {
      field.setSummaryFunction(evaluator.getExpressionValidator().getDefaultAggregateFunction(expression));
    }
    // A Custom summary needs a summary expression of its own; it is only checked here and stored
    // as sent.
    if (field.getSummaryFunction().equals(AggregateCreator.Function.Custom.toString())) {
      if (field.getSummaryExpression() == null) {
        return toResponse(ATTR_SUMMARY_EXPRESSION, new FieldException(FieldException.Type.MISSING_CUSTOM_SUMMARY_FUNCTION));
      }
      try {
        context.setAggregate(true);
        // if we're validating custom summary expression, no need to copy or substitute
        expressionToServerConverter.toServer(field.getSummaryExpression(), options);
      }
      catch (DomELParsingException e) {
        return toResponse(ATTR_SUMMARY_EXPRESSION, e.getMessageKey(), e.getArgs());
      }
      catch (ExceptionListWrapper e) {
        Exception exception = e.getExceptions().get(0);
        if (exception instanceof I18NException) {
          return toResponse(ATTR_SUMMARY_EXPRESSION, (I18NException) exception);
        }
        return toResponse(ATTR_SUMMARY_EXPRESSION, new FieldException(e));
      }
      catch (Throwable t) {
        log.error("uncaught exception parsing '" + field.getSummaryExpression() + "'", t);
        return toResponse(ATTR_SUMMARY_EXPRESSION, new FieldException(t));
      }
    }
    else {
      // For the other functions the summary expression is built from the function, its parameter
      // and the null-as-zero setting, then kept as a string on the field.
      Expression summaryExpr = evaluator.getExpressionValidator().
              getAggregateExpression(evaluator, expression, field.getSummaryFunction(), field.getSummaryParameter(), this.adhocConfiguration.isDisplayNullAsZeroForAggregateValue());
      field.setSummaryExpression(summaryExpr.toString());
    }
    return null;
  }

  @POST
  @Path("/{uri:.+}/action/validate")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  @Produces({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response validate(ClientAdhocField field, @PathParam(value="uri") String uri) {
    // Validation only: the field is echoed with its derived values and nothing is stored.
    AdhocMetadata metadata = getMetadata(uri);
    if (metadata == null) {
      return Response.noContent().build();
    }

    Response errorResp = doValidate(metadata, field);
    if (errorResp != null) {
      return errorResp;
    }
    return Response.ok(field).build();
  }

  @DELETE
  @Path("/{uri:.+}/fields/{id}")
  @Consumes({
          MediaType.APPLICATION_XML,
          MediaType.APPLICATION_JSON})
  public Response deleteField(@PathParam(value="uri") String uri, @PathParam(value="id") String id) {
    AdhocMetadata oldMetadata = getMetadata(uri);
    // The clone is made before the check so that the delete never touches the session copy
    // directly.
    AdhocMetadata metadata = oldMetadata == null ? null : oldMetadata.clone();
    if (metadata == null || metadata.findField(id) == null) {
      return Response.noContent().build();
    }
    metadata.deleteField(id);
    update(uri, metadata);
    return Response.ok().build();
  }

  /**
   * Uses the exception's own message key and arguments, so the client gets the same localized text
   * as any other validation error.
   */
  public Response toResponse(String errorSource, I18NException exception) {
    return toResponse(errorSource, exception.getMessageKey(), exception.getArgs());
  }

  public Response toResponse(String errorSource, String messageKey, Object...args) {

    // The locale comes from the current request context, so messages follow the caller's language.
    Locale locale = LocaleContextHolder.getLocale();
    // A null default is passed, so a key with no message yields no fallback text.
    String message = messages.getMessage(messageKey, args, null, locale);
    // The error code is the message key, and the only parameter is the attribute that failed, such
    // as "label" or "expression".
    ErrorDescriptor ed = new ErrorDescriptor()
            .setErrorCode(messageKey)
            .setParameters(new String[]{errorSource})

            .setMessage(message);
    return Response.status(Response.Status.BAD_REQUEST).entity(ed).build();

  }


  /**
   * Get the field manager after extracting it from the session.
   */
  public AdhocMetadata getMetadata(String uri) {
    // Only temp URIs are backed by the session; every other URI yields null, which the endpoints
    // turn into 204.
    if (uri.startsWith(MetadataService.TEMP_URI)) {
      InteractiveDataLayoutEngine iEngine = getInteractiveEngine(uri);
      if (iEngine == null) {
        return null;
      }
      return iEngine.getState().getFieldManager();
    }
    else {
      return null;
    }
  }

  /**
   * Extract the interactive engine from the underlying session.
   * @param uri   the implicit key into the client's metadata set
   * @return  the InteractiveDataLayoutEngine stored under this uri
   */
  protected InteractiveDataLayoutEngine getInteractiveEngine(String uri) {
    // The engine is kept in the session under "engine", scoped by the client key parsed from the
    // URI.
    return (InteractiveDataLayoutEngine) getSessionAttribute(getClientKey(uri), "engine");
  }

  /**
   * Extract the clientKey from a given uri.
   * @param uri the uri of a metadata object within the session
   * @throws IllegalArgumentException if uri is not within the TEMP world
   * @return  the client key associated with this uri
   */
  protected long getClientKey(String uri) {
    // Called by every session lookup, so a non-temp URI fails fast instead of reaching the
    // session.
    if (!uri.startsWith(MetadataService.TEMP_URI)) {
      throw new IllegalArgumentException("trying to get designer session object from non-temp URI: " + uri);
    }
    String clientKeyString = uri.substring(MetadataService.TEMP_URI.length());
    // Everything after the prefix must be a long: "_temp/42" gives 42, while "_temp/abc" throws
    // NumberFormatException.
    return Long.parseLong(clientKeyString);
  }

  public void update(String uri, AdhocMetadata newMetadata) {
    AdhocUnifiedState state = getInteractiveEngine(uri).getUnifiedState();

    AdhocMetadata origMetadata = state.getFieldManager();
    log.debug("update: old version = " + origMetadata.getVersion() + ", new version = " + newMetadata.getVersion());
    // The new metadata is installed only when its version is higher, e.g. 5 over 4; an equal or
    // lower version leaves the state as it was.
    if (newMetadata.getVersion() > origMetadata.getVersion()) {
      // The checkpoint is taken before the swap so that it holds the previous field manager.
      state.checkpoint("updateMetadata");
      state.setFieldManager(newMetadata);
    }
    try {
      // The ad hoc trees are copied into the session on every call, even when the version check
      // skipped the swap.
      for(Map.Entry<String, Object> entry : getInteractiveEngine(uri).getAdhocTrees().entrySet()) {
        ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes())
        .getRequest().getSession().setAttribute(entry.getKey(), entry.getValue());
      }
    } catch (Exception e) {
      // Any failure here is rethrown unchecked, so the request fails instead of returning a
      // partial success.
      throw new RuntimeException(e);
    }

  }

  public void setSessionAttribute(long clientKey, String name, Object value) {
    // Scoped by client key within the session of the current servlet request, taken from the
    // request context.
    sessionMgr.setSessionAttribute(name, value, clientKey,
            ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest());
  }

  public Object getSessionAttribute(long clientKey, String name) {
    return sessionMgr.getSessionAttribute(name, clientKey,
            ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest());
  }
}
