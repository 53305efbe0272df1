/*
 * Turns an ANTLR RecognitionException into an ErrorDescriptor with an error code, a readable
 * message and a list of ClientProperty details for a client. The code starts as
 * "domel.expression.invalid" and the message as "Invalid expression.", and each finding adds a
 * suffix to both. A DomELParsingException is first handled by fillErrorDataFromDomElException,
 * which fills in its own data and may return an inner exception that build then inspects for an
 * offending token. The same three mutable builders are passed through every helper, so the order
 * of the appends sets the final text.
 */
package com.brirenex.ji.remote.domel.exception;

import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.common.ErrorDescriptorBuilder;
import com.brirenex.jasperserver.dto.resources.ClientProperty;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

public class RecognitionExceptionErrorBuilder implements ErrorDescriptorBuilder<RecognitionException> {

    public static final String KEY_UNKNOWN_FUNCTION = "unknownFunction";
    public static final String ERROR_CODE_DOMEL_UNKNOWN_FUNCTION = "domel.unknown.function";
    public static final String ERROR_CODE_DOMEL_INVALID_NOT_EXPRESSION = "domel.invalid.not.expression";

    @Override
    public ErrorDescriptor build(RecognitionException source) {
        final StringBuilder messageBuilder = new StringBuilder("Invalid expression.");
        final StringBuilder errorCodeBuilder = new StringBuilder("domel.expression.invalid");
        final List<ClientProperty> properties = new ArrayList<ClientProperty>();
        // Most DomEL types return null here, which skips the token analysis below. Only GENERIC
        // and NESTED hand back an inner exception to inspect.
        RecognitionException effectiveException = source;
        if (source instanceof DomELParsingException) {
            // The expression text is read from the outer exception before delegating, so it is
            // recorded even when the type-specific handling adds nothing.
            final String expressionString = ((DomELParsingException) source).getExpressionString();
            effectiveException = fillErrorDataFromDomElException((DomELParsingException) source, messageBuilder, errorCodeBuilder, properties);
            if (expressionString != null) {
                properties.add(new ClientProperty().setKey("expression").setValue(expressionString));
            }
        }
        if (effectiveException != null) {
            final Token offendingToken = effectiveException.getOffendingToken();
            if (offendingToken != null) {
                // End of input is checked first, so an EOF token never reaches the mismatch or
                // invalid-character branches.
                if (offendingToken.getType() == Token.EOF) {
                    messageBuilder.append(" Unexpected end of expression");
                    errorCodeBuilder.append(".eof");
                } else {
                    final int charPositionInLine = offendingToken.getCharPositionInLine();
                    final String offendingTokenText = offendingToken.getText();
                    if (effectiveException instanceof InputMismatchException) {
                        messageBuilder.append(" Unexpected token [").append(offendingTokenText).append("]");
                        errorCodeBuilder.append(".unexpected.token");
                        properties.add(new ClientProperty().setKey("offendingTokenText").setValue(offendingTokenText));
                        properties.add(new ClientProperty().setKey("charPositionInLine")
                                .setValue(Integer.valueOf(charPositionInLine).toString()));
                    } else {
                        fillInvalidCharacterErrorData(offendingTokenText, charPositionInLine,
                                messageBuilder, errorCodeBuilder, properties);
                    }
                }
            }
        }
        // A DomELParsingException already added "expression" from its own expression string. This
        // check keeps the text from being added again when the inner exception carries a token
        // stream.
        if (effectiveException != null && effectiveException.getInputStream() instanceof CommonTokenStream
                && !(source instanceof DomELParsingException)) {
            final String expression = ((CommonTokenStream) effectiveException.getInputStream()).getText();
            properties.add(new ClientProperty().setKey("expression").setValue(expression));
        }
        return new ErrorDescriptor()
                .setErrorCode(errorCodeBuilder.toString())
                .setMessage(messageBuilder.toString())
                .setProperties(properties.isEmpty() ? null : properties);
    }

    /**
     * Appends type-specific text and a code suffix to the shared builders and adds properties. It
     * returns the RecognitionException whose offending token build should still examine, or null
     * when nothing more is needed. Most branches only read args when argsLength allows it.
     */
    protected RecognitionException fillErrorDataFromDomElException(DomELParsingException exception,
            StringBuilder messageBuilder, StringBuilder errorCodeBuilder, List<ClientProperty> properties) {
        final Object[] args = exception.getArgs();
        int argsLength = args != null ? args.length : 0;
        RecognitionException effectiveException = null;
        switch (exception.getType()) {
            case INVALID_CHARACTER:
                // Needs both the character (String) and its position (Integer) in args. With fewer
                // args, only the base message and code remain.
                if (argsLength > 1) {
                    fillInvalidCharacterErrorData((String) args[0], (Integer) args[1], messageBuilder, errorCodeBuilder, properties);
                }
                break;
            case INVALID_DATE: {
                final Object invalidDate = args[0];
                final Object reason = args[1];
                messageBuilder.append(" Invalid date [" + invalidDate + "]. Reason: " + reason);
                errorCodeBuilder.append(".date");
                properties.add(new ClientProperty().setKey("invalidDate").setValue(invalidDate.toString()));
                properties.add(new ClientProperty().setKey("reason").setValue(reason.toString()));
                break;
            }
            case INVALID_TIMESTAMP: {
                final Object invalidTimestamp = args[0];
                final Object reason = args[1];
                messageBuilder.append(" Invalid timestamp [" + invalidTimestamp + "]. Reason: " + reason);
                errorCodeBuilder.append(".timestamp");
                properties.add(new ClientProperty().setKey("invalidTimestamp").setValue(invalidTimestamp.toString()));
                properties.add(new ClientProperty().setKey("reason").setValue(reason.toString()));
                break;
            }
            case INVALID_TIME: {
                final Object invalidTime = args[0];
                final Object reason = args[1];
                messageBuilder.append(" Invalid time [" + invalidTime + "]. Reason: " + reason);
                errorCodeBuilder.append(".time");
                properties.add(new ClientProperty().setKey("invalidTime").setValue(invalidTime.toString()));
                properties.add(new ClientProperty().setKey("reason").setValue(reason.toString()));
                break;
            }
            case MISMATCH: {
                messageBuilder.append(" Parser expected expected one thing, got another");
                errorCodeBuilder.append(".mismatch");
                if (argsLength > 0){
                    messageBuilder.append(" [").append(args[0]).append("]");
                    properties.add(new ClientProperty().setKey("mismatch").setValue(args[0].toString()));
                }
                break;
            }
            case MISSING: {
                messageBuilder.append(" Missing character");
                errorCodeBuilder.append(".missing");
                if (argsLength > 0) {
                    final String missing = (String) args[0];
                    messageBuilder.append(" [").append(missing).append("]");
                    properties.add(new ClientProperty().setKey("missingCharacter").setValue(missing));
                }
                break;
            }
            case EXTRA_CHARS: {
                messageBuilder.append(" Parser found unsupported token or expected an EOF but found more characters");
                errorCodeBuilder.append(".extra.chars");
                if (argsLength > 0) {
                    messageBuilder.append(" [").append(args[0]).append("]");
                    properties.add(new ClientProperty().setKey("extraCharacters").setValue(args[0].toString()));
                }
                break;
            }
            case UNDEFINED_VARS: {
                messageBuilder.append(" References to undefined variables");
                errorCodeBuilder.append(".undef.vars");
                if (argsLength > 0) {
                    messageBuilder.append(" [").append(args[0]).append("]");
                    // Example: "a, b,,c" splits into "a", " b", "" and "c", which gives three
                    // undefinedVariable properties a, b and c, because the empty piece is skipped
                    // after trimming.
                    final String[] split = args[0].toString().split(",");
                    for (String currentVariable : split) {
                        final String trimmedVariableName = currentVariable.trim();
                        if (!trimmedVariableName.isEmpty()) {
                            properties.add(new ClientProperty().setKey("undefinedVariable").setValue(trimmedVariableName));
                        }
                    }
                }
                break;
            }
            case UNDEFINED_FUNCTIONS: {
                messageBuilder.append(" Calls to undefined functions");
                // Unlike the other branches, this one replaces the whole code with a fixed one
                // instead of adding a suffix, so the result is exactly "domel.unknown.function".
                errorCodeBuilder.setLength(0);//override the errorCodeBuilder
                errorCodeBuilder.append(ERROR_CODE_DOMEL_UNKNOWN_FUNCTION);
                if (argsLength > 0) {
                    messageBuilder.append(" [").append(args[0]).append("]");
                    properties.add(new ClientProperty().setKey(KEY_UNKNOWN_FUNCTION).setValue(args[0].toString()));
                }
                break;
            }
            case INVALID_NOT_EXPRESSION: {
                messageBuilder.append(" NOT operator applied to an invalid data type");
                errorCodeBuilder.setLength(0);//override the errorCodeBuilder
                errorCodeBuilder.append(ERROR_CODE_DOMEL_INVALID_NOT_EXPRESSION);
                break;
            }
            case GENERIC: {
                // Only a RecognitionException in args[0] is passed back to build. Otherwise the
                // result is the base code and message with no suffix.
                if (argsLength > 0 && args[0] instanceof RecognitionException){
                    effectiveException = (RecognitionException) args[0];
                }
                break;
            }
            case NESTED:
                final Throwable cause = exception.getCause();
                if (cause instanceof RecognitionException) {
                    effectiveException = (RecognitionException) cause;
                } else {
                    // A NESTED exception must wrap a RecognitionException. Any other cause stops
                    // the building of the descriptor and is rethrown as unchecked.
                    throw new IllegalStateException("Unexpected exception", cause);
                }
                break;
        }
        return effectiveException;
    }

    /**
     * Shared by the INVALID_CHARACTER DomEL type and by plain recognition errors that are not
     * input mismatches. Example: "x" at 3 appends " Invalid character [x] at position [3]" and
     * ".character". A null character drops the bracketed part, but the property is still added
     * with a null value.
     */
    protected void fillInvalidCharacterErrorData(String invalidCharacter, int charPositionInLine,
                                                 StringBuilder messageBuilder, StringBuilder errorCodeBuilder, List<ClientProperty> properties) {
        messageBuilder.append(" Invalid character");
        if (invalidCharacter != null) {
            messageBuilder.append(" [").append(invalidCharacter).append("]");
        }
        messageBuilder.append(" at position [").append(charPositionInLine).append("]");
        errorCodeBuilder.append(".character");
        properties.add(new ClientProperty().setKey("invalidCharacter").setValue(invalidCharacter));
        properties.add(new ClientProperty().setKey("charPositionInLine").setValue(Integer.valueOf(charPositionInLine).toString()));
    }


}
