/*
 * Exposes JAX-RS endpoints under /metadata for reading and editing the fields of ad hoc metadata
 * kept in the caller's HTTP session. Only URIs of the form _temp/<clientKey> resolve. The key
 * selects a session-held engine whose state owns the field manager. For anything else getMetadata
 * returns null, which the endpoints turn into a 204. Edits are made on a clone, checked by
 * doValidate, and installed by update, which checkpoints the engine state before swapping in the
 * new metadata. Validation errors become 400 responses carrying a localized error descriptor whose
 * single parameter names the offending input.
 */
package com.brirenex.ji.jaxrs.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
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
import com.brirenex.jasperserver.remote.exception.builders.LocalizedErrorDescriptorBuilder;
import com.brirenex.jasperserver.remote.exception.xml.ErrorDescriptor;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.SessionAttributeManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Delegates operations for fields in an Adhoc Metadata object to a service resource.
 */
@Component
@Path("/metadata")
public class MetadataService {
    /**
     * Prefix every resolvable metadata URI must carry; the text after it is parsed as the numeric
     * client key, so "_temp/42" maps to key 42.
     */
    public static final String TEMP_URI = "_temp/";

    /**
     * Input names; three of these equal the literal error sources passed to toResponse below.
     */
    public static final String ATTR_LABEL = "label";
    public static final String ATTR_EXPRESSION = "expression";
    public static final String ATTR_SUMMARY_FUNCTION = "summaryFunction";
    public static final String ATTR_SUMMARY_EXPRESSION = "summaryExpression";

    private static final Logger log = Logger.getLogger(MetadataService.class);

    /**
     * Injected by the JAX-RS runtime; every session read and write through sessionMgr goes through
     * this request.
     */
    @Context
    private HttpServletRequest request;

    /**
     * Supplies the absolute request path that createTempMetadata extends with the new client key.
     */
    @Context
    private UriInfo uriInfo;

    @Resource(name = "adhocMetadataFactory")
    private AdhocMetadataFactory metadataFactory;

    @Resource(name = "messageSource")
    private MessageSource messages;

    /**
     * Optional: when null, getFunctions returns the full operator list unfiltered.
     */
    @Resource(name = "metadataServiceFunctionFilter")
    private FunctionFilter functionFilter;

    private LocalizedErrorDescriptorBuilder ledb;
    /**
     * Creates client keys and stores or reads objects by name and client key in the request's
     * session; shared by all handlers.
     */
    private SessionAttributeManager sessionMgr = new SessionAttributeManager();

    /**
     * Creates a temporary metadata resource, returning URI to location.
     */
    @POST
    @Path("_temp/")
    @Consumes({"application/xml", "application/json"})
    public Response createTempMetadata() {
        try {
            // The key names the new resource: the same number is the last segment of the returned
            // URI and the session key used by later calls.
            long clientKey = sessionMgr.createClientKey();
            // The Location value is the request path followed by "/" and the key.
            URI newUri = new URI(uriInfo.getAbsolutePath() + "/" + clientKey);
            AdhocMetadata metadata = metadataFactory.getTopicMetadata();
            // Stored under "_temp/<key>", exactly the URI form the other handlers accept; the
            // field manager is set only if the session already holds an engine for that key.
            setMetadata(TEMP_URI + clientKey, metadata);

            // 201 Created with the new URI as Location and an empty body.
            return Response.created(newUri).build();
        } catch (URISyntaxException e) {
            return Response.serverError().entity("exception creating URI" + e.getMessage()).build();
        }
    }

    /**
     * Returns the field resources related to this URI.
     *
     * Has to call getInteractiveEngine which assumes that {@code uri} starts with _temp/.
     *
     * @param uri the metadata resource
     * @return the field resources
     */
    @GET
    @Path("/{uri:.+}/fields")
    @Produces({"application/xml", "application/json"})
    public Response getFields(@PathParam("uri") String uri) {
        // Null for non-temp URIs or when no engine is in the session, so getInteractiveEngine
        // below is reached only for a temp URI with an engine.
        AdhocMetadata metadata = getMetadata(uri);
        if (metadata == null) {
            return Response.noContent().build();
        } else {
            List<JsonAdhocField> jsonFields = new ArrayList<JsonAdhocField>();
            // The bundle supplies localized tooltips; JsonAdhocField looks up each field's
            // description key in it.
            ResourceBundle resourceBundle = getInteractiveEngine(uri).getAdhocEngine().getResourceBundle(metadata);
            for (AdhocField f : metadata.getFieldList()) {
                log.debug(" == AdhocField '" + f.getName() + "', type='" + f.getType() + "'");
                jsonFields.add(new JsonAdhocField(f, metadata, resourceBundle));
            }
            return Response.ok(jsonFields).build();
        }
    }

    /**
     * Returns a single field resource.
     *
     * @param uri the metadata resource id.
     * @param fieldName the field resource id.
     * @return the field resource.
     */
    @GET
    @Path("/{uri:.+}/fields/{fieldName}")
    @Produces({"application/xml", "application/json"})
    public Response getField(@PathParam("uri") String uri, @PathParam("fieldName") String fieldName) {
        AdhocMetadata metadata = getMetadata(uri);
        if (metadata == null) {
            return Response.noContent().build(); // 204
        }
        // An unknown field name also yields 204, not 404.
        AdhocField field = (AdhocField) metadata.findField(fieldName);
        if (field == null) {
            return Response.noContent().build(); // 204
        }

        // add in info computed by the DE, e.g. list of available summary functions
        JsonAdhocField jsonField = new JsonAdhocField(field, metadata, null);
        // The null bundle above means no tooltip is filled in here, unlike getFields. Available
        // summaries come from the field's stored expression through the evaluator's validator, and
        // setAvailableSummaries rewrites Highest and Lowest as Maximum and Minimum.
        Expression fieldExpr = metadata.getFieldExpression(field, true);
        ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
        jsonField.setAvailableSummaries(eval.getExpressionValidator().getValidAggregateFunctions(fieldExpr));
        return Response.ok(jsonField).build();
    }

    /**
     * Returns the function resources related to this URI.
     *
     * Has to call getInteractiveEngine which assumes that {@code uri} starts with _temp/.
     *
     * @param uri a metadata resource
     * @return the functions related to the metadata resource URI
     */
    @GET
    @Path("/{uri:.+}/functions")
    @Produces({"application/xml", "application/json"})
    public Response getFunctions(@PathParam("uri") String uri) {
        AdhocMetadata metadata = getMetadata(uri);
        if (metadata == null) {
            return Response.noContent().build();
        } else {
            // The operator list comes from the metadata's own expression factory, so it follows
            // that evaluator's configuration.
            List<OperatorDefinition> functions = metadata.getFieldExpressionEvaluator().getExpressionFactory()
                    .getOperatorDefinitionList();

            if (functionFilter != null) {
                functions = functionFilter.filter(functions);
            }

            List<JsonOperatorDefinition> jsonFunctions = new ArrayList<JsonOperatorDefinition>();
            for (OperatorDefinition opDef : functions) {
                log.debug(" == OperatorDefinition '" + opDef.getName() + "', type='" + opDef.getObjectType().getDefaultJavaType() + "'");
                jsonFunctions.add(new JsonOperatorDefinition(opDef));
            }
            return Response.ok(jsonFunctions).build();
        }
    }

    /**
     * Installs metadata for a temp URI in two places: as the field manager of the session's
     * engine, when one exists, and as the "adhocData" session attribute. Non-temp URIs are ignored
     * without error. getMetadata reads only the engine state, not this attribute.
     */
    public void setMetadata(String uri, AdhocMetadata metadata) {
        if (uri.startsWith(TEMP_URI)) {
            InteractiveDataLayoutEngine iEngine = getInteractiveEngine(uri);
            if (iEngine != null) {
                iEngine.getState().setFieldManager(metadata);
            }
            setSessionAttribute(getClientKey(uri), "adhocData", metadata);
        }
    }

    /**
     * Adds a new field to the metadata resource.
     *
     * @param field to be added
     * @param uri metadata resource URI
     * @return the newly added field
     */
    @POST
    @Path("/{uri:.+}/fields")
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    public Response addField(JsonAdhocField field, @PathParam("uri") String uri) {
        // With a null id the field is validated without a name, so the circular-reference check is
        // skipped and a label is required.
        return setFieldCommon(field, uri, null);
    }

    /**
     * Update field of the metadata resource
     * @param field updated field
     * @param uri metadata resource id
     * @param id field resource id
     * @return updated field resource
     */
    @PUT
    @Path("/{uri:.+}/fields/{id}")
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    public Response setField(JsonAdhocField field, @PathParam("uri") String uri, @PathParam("id") String id) {
        return setFieldCommon(field, uri, id);
    }

    /**
     * Shared by add and update. It works on a clone of the stored metadata, so a rejected request
     * leaves the session state untouched; only update installs the clone. The name is set from the
     * path id before doValidate because the circular-reference check and the no-expression branch
     * both read it.
     */
    protected Response setFieldCommon(JsonAdhocField field, String uri, String id) {
        AdhocTopicMetadata oldMetadata = (AdhocTopicMetadata) getMetadata(uri);
        if (oldMetadata == null) {
            return Response.noContent().build();
        }
        AdhocTopicMetadata metadata = oldMetadata.clone();

        // This overwrites any name sent in the body, so for addField the name becomes null; getId
        // then returns null too, since both read the wrapped field's name.
        field.setName(id); // need to have this in there for validation

        Response errorResp = doValidate(metadata, field);
        if (errorResp != null) {
            return errorResp;
        }

        // Validate that id or label is non-empty
        if (field.getId() == null && field.getLabel() == null) {
            // For addField only the label can satisfy this, because the id was just cleared.
            return toResponse("label", new FieldException(FieldException.Type.FIELD_HAS_NO_ID_OR_LABEL));
        }

        // Validate that the label is unique
        Field existing = metadata.findField(field.getId());
        // A field keeping its current label skips the uniqueness check, which would otherwise find
        // the field itself. Example: updating field f1 labelled "Sales" with label "Sales" passes,
        // while renaming it to "Cost" fails if another field already shows "Cost".
        if (existing == null || !existing.getDisplay().equals(field.getLabel())) {
            if (metadata.isLabelAlreadyUsed(field.getLabel())) {
                return toResponse("label", new FieldException(FieldException.Type.LABEL_ALREADY_USED_BY_FIELD, field.getLabel()));
            }
        }

        // getField converts the alias-form expressions back to names and returns the wrapped
        // field, which is then placed in the clone.
        metadata.setField(field.getField(metadata));
        // update replaces the session state only if the clone reports a higher version; the
        // response is 200 either way.
        update(uri, metadata);

        // Echoes the request bean, now carrying the type, aggregate flag, available summaries and
        // summary expression filled in by doValidate.
        return Response.ok(field).build();
    }

    /**
     * Validates the field's expression and summary settings, filling in type, aggregate flag,
     * available summaries and summary expression.
     * @param metadata
     * @param field
     * @return an error response, or null if the field is valid
     */
    protected Response doValidate(AdhocMetadata metadata, JsonAdhocField field) {
        // Expression Validation
        Expression expr;
        // doValidate changes only the bean: type, aggregate flag, summaries and summary
        // expression; the metadata is used for parsing and lookups.
        ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
        if (field.getExpression() != null) {
            // parse and validate expression
            try {
                // Errors from parsing or from the function and argument check are reported against
                // the "expression" input.
                expr = metadata.getFieldExpressionEvaluator().parseExpression(field.getExpression(), true);
                eval.getExpressionValidator().checkFunctionsAndArguments(eval, expr);

                // check for circular references
                if (field.getName() != null) {
                    // Skipped when the field has no name, as on add or on validate without an id
                    // or name in the body.
                    eval.getExpressionValidator().checkCircularReferences(eval, field.getName(), expr);
                }
                // The transformer resolves each variable through a lookup that returns that
                // field's expression from the metadata; the transformed result, not the raw parse,
                // decides the aggregate flag and type below.
                expr = new CalculatedFieldTransformer(metadata.getFieldExpressionEvaluator(),
                        new CalculatedFieldTransformer.ExpressionLookup() {
                    public Expression lookupExpression(Variable var) {
                        return metadata.getFieldExpression(var.getFullName());
                    }
                        }).get(expr);
                field.setAggregate(ExpressionEvaluator.isAggregate(expr));
                // Dimensions may not hold aggregate expressions; fields of other kinds may.
                if (field.isAggregate() && Field.Kind.DIMENSION.equals(field.getKind())) {
                    return toResponse("expression", new FieldException(FieldException.Type.AGGREGATE_NOT_ALLOWED_FOR_FIELD));
                }

                // do an initial guess for type of field
                field.setType(expr.getJavaType());
            } catch (DomELParsingException e) {
                return toResponse("expression", e);
            } catch (FieldException e) {
                return toResponse("expression", e);
            } catch (Throwable t) {
                // unexpected failure; report it as a FieldException
                log.error("uncaught exception parsing '" + field.getExpression() + "'", t);
                // Any other failure, errors included, is wrapped so the client still gets a 400
                // tied to the expression input.
                return toResponse("expression", new FieldException(t));
            }
        } else {
            // Without an expression the field's own variable stands in, so summaries are derived
            // from the field as already stored.
            expr = eval.getVariable(field.getName());
        }

        // find out what aggregate functions could be used with the expression
        field.setAvailableSummaries(eval.getExpressionValidator().getValidAggregateFunctions(expr));

        // now figure out summary function and summary expression
        if (field.getSummaryFunction() == null || !field.getAvailableSummaries().contains(field.getSummaryFunction())) {
            // A missing summary function, or one not in the available list, is replaced by the
            // validator's default. Both sides of the test use client names: a stored Highest reads
            // back as Maximum and the list holds Maximum, so it is kept. setSummaryFunction turns
            // a default of Maximum back into Highest.
            field.setSummaryFunction(eval.getExpressionValidator().getDefaultAggregateFunction(expr));
        }
        // Validate the summary function (only if custom)
        if (field.getSummaryFunction().equals(AggregateCreator.Function.Custom.toString())) {
            // Custom needs an explicit aggregate expression. It is parsed and its functions and
            // arguments checked, but unlike the field expression it is neither transformed nor
            // checked for circular references.
            if (field.getSummaryExpression() == null) {
                return toResponse("summaryExpression", new FieldException(FieldException.Type.MISSING_CUSTOM_SUMMARY_FUNCTION));
            } else {
                try {
                    expr = metadata.getFieldExpressionEvaluator().parseExpression(field.getSummaryExpression(), true);
                    eval.getExpressionValidator().checkFunctionsAndArguments(eval, expr);
                } catch (DomELParsingException e) {
                    return toResponse("summaryExpression", e);
                } catch (FieldException e) {
                    return toResponse("summaryExpression", e);
                } catch (Throwable t) {
                    // unexpected failure; report it as a FieldException
                    log.error("uncaught exception parsing '" + field.getSummaryExpression() + "'", t);
                    return toResponse("summaryExpression", new FieldException(t));
                }
                if (!ExpressionEvaluator.isValidAggregate(expr)) {
                    return toResponse("summaryExpression", new FieldException(FieldException.Type.NOT_AGGREGATE, expr));
                }
            }
        } else {
            // For any non-custom function the aggregate expression is built from expr, the
            // function and its optional parameter, and its text replaces whatever summary
            // expression the client sent.
            expr = eval.getExpressionValidator().getAggregateExpression(eval, expr,
                    field.getSummaryFunction(), field.getSummaryParameter());
            field.setSummaryExpression(expr.toString());
        }

        // Null signals success; callers build the OK response from the now-filled bean themselves.
        return null;
    }

    @POST
    @Path("/{uri:.+}/action/validate")
    @Consumes({"application/xml", "application/json"})
    @Produces({"application/xml", "application/json"})
    public Response validate(JsonAdhocField field, @PathParam("uri") String uri) {
        // No clone is taken and nothing is stored: only the bean is filled in and returned.
        AdhocMetadata metadata = getMetadata(uri);
        if (metadata == null) {
            return Response.noContent().build();
        }

        // Unlike setFieldCommon, the name is not taken from the path, so circular references are
        // checked only if the body carries an id or name, and no label checks run.
        Response errorResp = doValidate(metadata, field);
        if (errorResp != null) {
            return errorResp;
        }

        return Response.ok(field).build();
    }

    /**
     * deletes a field resource from the metadata resource given by uri
     * @param uri metadata resource
     * @param id field resource id within the metadata resource
     * @return OK
     */
    @DELETE
    @Path("/{uri:.+}/fields/{id}")
    @Consumes({"application/xml", "application/json"})
    public Response deleteField(@PathParam("uri") String uri, @PathParam("id") String id) {
        AdhocMetadata current = getMetadata(uri);
        // Cloned so the session copy stays as it is until update installs the edited clone.
        AdhocMetadata metadata = current == null ? null : (AdhocMetadata) current.clone();
        // Missing metadata and an unknown field id both give 204.
        if (metadata == null || metadata.findField(id) == null) {
            return Response.noContent().build();
        }

        metadata.deleteField(id);
        // Subject to the same version rule as in setFieldCommon.
        update(uri, metadata);
        return Response.ok().build();
    }

    /**
     * Unpacks the exception's message key and arguments for localization.
     */
    public Response toResponse(String errorSource, I18NException exception) {
        return toResponse(errorSource, exception.getMessageKey(), exception.getArgs());
    }

    public Response toResponse(String errorSource, String messageKey, Object... args) {
        Locale locale = LocaleContextHolder.getLocale();
        // The locale comes from Spring's holder for the current thread; a null default is passed,
        // so no fallback text is given for an unknown key.
        String message = messages.getMessage(messageKey, args, null, locale);
        // The error code is the message key and the one parameter names the input, such as "label"
        // or "expression", so the client can attach the message to that input.
        ErrorDescriptor.Builder b = new ErrorDescriptor.Builder().setErrorCode(messageKey)
                .setParameters(new String[]{errorSource}).setMessage(message);
        // Every error built here is a 400.
        return Response.status(Response.Status.BAD_REQUEST).entity(b.getErrorDescriptor()).build();
    }

    /**
     * Resolves only temp URIs, and only when the session holds an engine for the key; everything
     * else yields null.
     */
    public AdhocMetadata getMetadata(String uri) {
        if (uri.startsWith(TEMP_URI)) {
            InteractiveDataLayoutEngine iEngine = getInteractiveEngine(uri);
            if (iEngine == null) { return null; }
            return iEngine.getState().getFieldManager();
        }
        return null;
    }

    /**
     * Reads the "engine" session attribute for the URI's client key; getClientKey throws for
     * non-temp URIs, so callers check the prefix first.
     */
    protected InteractiveDataLayoutEngine getInteractiveEngine(String uri) {
        return (InteractiveDataLayoutEngine) getSessionAttribute(getClientKey(uri),
                "engine");
    }

    protected long getClientKey(String uri) {
        if (!uri.startsWith(TEMP_URI)) {
            throw new IllegalArgumentException("trying to get designer session object from non-temp URI: " + uri);
        }
        // For "_temp/42" the substring is "42" and the key is 42; trailing text such as
        // "_temp/42/x" makes parseLong throw NumberFormatException.
        String clientKeyString = uri.substring(TEMP_URI.length());
        long clientKey = Long.parseLong(clientKeyString);
        return clientKey;
    }

    public void update(String uri, AdhocMetadata newMetadata) {
        // Assumes an engine exists for the key; callers reach this only after getMetadata found
        // metadata for the same URI.
        AdhocUnifiedState state = getInteractiveEngine(uri).getUnifiedState();
        AdhocMetadata origMetadata = state.getFieldManager();

        log.debug("update: old version = " + origMetadata.getVersion() + ", new version = " +
                newMetadata.getVersion());
        // Equal or lower versions leave the state and its history unchanged. When the test passes,
        // the checkpoint is taken before the swap, while the old field manager is still in place.
        if (newMetadata.getVersion() > origMetadata.getVersion()) {
            state.checkpoint("updateMetadata");
            state.setFieldManager(newMetadata);
        }
    }

    public void setSessionAttribute(long clientKey, String name, Object value) {
        // Session access goes through sessionMgr with the injected request, scoped by client key.
        sessionMgr.setSessionAttribute(name, value, clientKey, request);
    }

    public Object getSessionAttribute(long clientKey, String name) {
        return sessionMgr.getSessionAttribute(name, clientKey, request);
    }
}
