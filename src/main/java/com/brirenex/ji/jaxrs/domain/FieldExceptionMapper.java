/*
 * Turns a FieldException into an ErrorDescriptor and an HTTP 400 response. The message text is
 * resolved from the MessageSource using the exception's key and arguments, and an error code is
 * chosen by exception type. Positional arguments are then copied into named ClientProperty
 * entries. toResponse uses build, which is also exposed through ErrorDescriptorBuilder. The NESTED
 * type and any type not listed throw IllegalStateException instead of producing a descriptor.
 */
package com.brirenex.ji.jaxrs.domain;

import com.brirenex.commons.dataset.expr.FieldException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.util.Locale;

import javax.annotation.Resource;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

@Component
@Provider
public class FieldExceptionMapper implements ExceptionMapper<FieldException>, ErrorDescriptorBuilder<FieldException> {
    @Resource
    private MessageSource messageSource;

    @Override
    public ErrorDescriptor build(FieldException e) {
        Object[] args = e.getArgs();
        // With a null default message, Spring's MessageSource yields null when the key is not
        // found. The locale is fixed to English, whatever the request's locale.
        ErrorDescriptor errorDescriptor = new ErrorDescriptor().setMessage(messageSource.getMessage(e.getMessageKey(), args, null, Locale.ENGLISH));
        FieldException.Type type = e.getType();
        // Each case indexes args directly, so args must hold at least as many elements as that
        // case reads. Otherwise ArrayIndexOutOfBoundsException is thrown, and a null element
        // causes NullPointerException on toString.
        switch (type){
            case INVALID_SUMMARY_FUNCTION:
                errorDescriptor.setErrorCode("domel.invalid.summary.function");
                break;
            case MISSING_CUSTOM_SUMMARY_FUNCTION:
                errorDescriptor.setErrorCode("domel.missing.summary.function");
                break;
            case FIELD_HAS_NO_ID_OR_LABEL:
                errorDescriptor.setErrorCode("domel.field.missing.id.label");
                break;
            case LABEL_ALREADY_USED_BY_FIELD:
                // Reads args[0] as the label that is already in use.
                errorDescriptor.setErrorCode("domel.field.unique.label.required").addProperties(new ClientProperty().setKey("label").setValue(args[0].toString()));
                break;
            case INCORRECT_ARG_COUNT:
                // Reads args[0] as the operation name and args[1] as the required count.
                errorDescriptor.setErrorCode("domel.incorrect.arguments.count").addProperties(
                        new ClientProperty().setKey("operationName").setValue(args[0].toString()),
                        new ClientProperty().setKey("requiredCount").setValue(args[1].toString())
                );
                break;
            case INCORRECT_ARG_COUNT_MINIMUM:
                errorDescriptor.setErrorCode("domel.arguments.count.insufficient").addProperties(
                        new ClientProperty().setKey("operationName").setValue(args[0].toString()),
                        new ClientProperty().setKey("minimumCount").setValue(args[1].toString())
                );
                // args[2] is not read here; foundCount comes from args[3] only when at least four
                // arguments exist. E.g. args {"sum", 2, x, 1} adds foundCount "1", while a
                // three-element array adds no such property.
                if (args.length > 3) {
                    // Appends to the property list already filled by addProperties above, after
                    // operationName and minimumCount.
                    errorDescriptor.getProperties().add(
                            new ClientProperty().setKey("foundCount").setValue(args[3].toString())
                    );
                }
                break;
            case INCORRECT_ARG_TYPE:
                // Needs four arguments: operation name, offending type, argument index and valid
                // types, in that order.
                errorDescriptor.setErrorCode("domel.incorrect.argument.type").addProperties(
                        new ClientProperty().setKey("operationName").setValue(args[0].toString()),
                        new ClientProperty().setKey("incorrectArgumentType").setValue(args[1].toString()),
                        new ClientProperty().setKey("incorrectArgumentIndex").setValue(args[2].toString()),
                        new ClientProperty().setKey("validTypes").setValue(args[3].toString())
                );
                break;
            case INCORRECT_ARG_VALUE:
                // Needs three arguments: operation name, argument index and valid values.
                errorDescriptor.setErrorCode("domel.incorrect.argument.value").addProperties(
                        new ClientProperty().setKey("operationName").setValue(args[0].toString()),
                        new ClientProperty().setKey("incorrectArgumentIndex").setValue(args[1].toString()),
                        new ClientProperty().setKey("validValues").setValue(args[2].toString())
                );
                break;
            case INCOMPATIBLE_ARG_TYPES:
                // Reads args[0] through args[2].
                errorDescriptor.setErrorCode("domel.incompatible.argument.types").addProperties(
                        new ClientProperty().setKey("operationName").setValue(args[0].toString()),
                        new ClientProperty().setKey("argumentIndex").setValue(args[1].toString()),
                        new ClientProperty().setKey("argumentIndex").setValue(args[2].toString())
                );
                break;
            case NOT_AGGREGATE:
                // Reads args[0] as the summary expression that is not an aggregate.
                errorDescriptor.setErrorCode("domel.aggregate.required").addProperties(
                        new ClientProperty().setKey("invalidSummaryExpression").setValue(args[0].toString())
                );
                break;
            case INVALID_FUNCTION:
                errorDescriptor.setErrorCode("domel.unknown.function").addProperties(
                        new ClientProperty().setKey("unknownFunction").setValue(args[0].toString())
                );
                break;
            case CIRCULAR_REFERENCE:
                // Reads args[0] as the variable name and args[1] as the expression that refers to
                // it.
                errorDescriptor.setErrorCode("domel.forbidden.variable").addProperties(
                        new ClientProperty().setKey("forbiddenVariableName").setValue(args[0].toString()),
                        new ClientProperty().setKey("expression").setValue(args[1].toString())
                );
                break;
            case AGGREGATE_NOT_ALLOWED_FOR_FIELD:
                // No arguments are read; the descriptor carries only the message and code.
                errorDescriptor.setErrorCode("domel.aggregate.forbidden");
                break;
            case NESTED:
                // Wraps the cause rather than e itself; since build throws, toResponse yields no
                // 400 response and the IllegalStateException propagates.
                throw new IllegalStateException("Unexpected exception", e.getCause());
            default:
                // Reached by any FieldException.Type constant not listed above.
                throw new IllegalStateException("Unexpected exception type", e);
        }
        return errorDescriptor;
    }

    @Override
    public Response toResponse(FieldException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(build(e)).build();
    }
}
