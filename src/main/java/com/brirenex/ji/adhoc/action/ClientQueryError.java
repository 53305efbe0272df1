/*
 * Maps known query error codes to localized user messages. For several codes, internal field or
 * measure identifiers in the message arguments are replaced with their display names before the
 * message is formatted. The static getLocalizedMessage looks up the enum constant whose value
 * equals the error code and delegates to that constant's override. When no constant matches, it
 * formats the message directly under the error code. isTimeBalanceCode reports whether a code
 * belongs to the time-balance family by its prefix.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.springframework.context.MessageSource;

enum ClientQueryError {
    /**
     * The arguments are passed through unchanged, with no display-name substitution.
     */
    TIMEBALANCE_CANNOT_REMOVE_DATEFIELD_ERROR("query.timebalance.cannot.remove.datefield") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState, MessageSource messageSource, Object[] args, Locale locale) {
            return messageSource.getMessage(getValue(), args, locale);
        }
    },
    /**
     * This and the three time-balance constants after it format under their own value after
     * swapping the first argument for a measure display name.
     */
    TIMEBALANCE_MULTIPLE_DATEFIELD_ERROR("query.timebalance.multiple.datefield") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState,
                MessageSource messageSource,
                Object[] args,
                Locale locale) {
            //|------------------------------------------------------------|
            //|    patterns for time balance when multiple date fields     |
            //|    "{0}" measure name                                      |
            //|------------------------------------------------------------|

            final Object[] localizedArgs = localizeFirstMeasure(adhocUnifiedState, args);

            return messageSource.getMessage(getValue(), localizedArgs, locale);
        }
    },
    TIMEBALANCE_NO_DATEFIELD_ERROR("query.timebalance.no.datefield") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState,
                MessageSource messageSource,
                Object[] args,
                Locale locale) {
            //|----------------------------------------------------------------------------|
            //|           patterns for time balance when don't have a date field           |
            //|          "{0}" the measure field value(ex: diff-sum(Amount) 1996)          |
            //|          {1} the dimension field value(ex: 1996,Bill To State=MA)          |
            //|----------------------------------------------------------------------------|

            final Object[] localizedArgs = localizeFirstMeasure(adhocUnifiedState, args);

            return messageSource.getMessage(getValue(), localizedArgs, locale);
        }
    },
    TIMEBALANCE_CANNOT_BE_APPLIED_ERROR("query.timebalance.cannot.be.applied") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState,
                MessageSource messageSource,
                Object[] args,
                Locale locale) {
            //|----------------------------------------------------------------------------|
            //|           patterns for time balance when cannot be applied to a field      |
            //|          {1} the dimension field value(ex: 1996,Bill To State=MA)          |
            //|----------------------------------------------------------------------------|

            final Object[] localizedArgs = localizeFirstMeasure(adhocUnifiedState, args);

            return messageSource.getMessage(getValue(), localizedArgs, locale);
        }
    },
    TIMEBALANCE_INVALID_AGGREGATE_FUNCTION_ERROR("query.timebalance.invalid.aggregate.function") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState,
                MessageSource messageSource,
                Object[] args,
                Locale locale) {
            //|----------------------------------------------------------------------------|
            //|           patterns for time balance with invalid aggregate function        |
            //|          {0} the measure field name(ex: Total_SoldQty)                      |
            //|          {1} the time balance function(ex: Ending Value)                    |
            //|----------------------------------------------------------------------------|

            final Object[] localizedArgs = localizeFirstMeasure(adhocUnifiedState, args);

            return messageSource.getMessage(getValue(), localizedArgs, locale);
        }
    },

    CALCULATED_FIELD_EXPRESSION_EVALUATION_ERROR("calculated.field.expression.evaluation.error") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState, MessageSource messageSource, Object[] args, Locale locale) {
            //|----------------------------------------------------------------------------|
            //|           patterns for error evaluate expression for calculated field      |
            //|                      {0} the error message                                 |
            //|                      {1} the field                                         |
            //|----------------------------------------------------------------------------|
            final String fieldName = (String) args[1];
            final AdhocField field = adhocUnifiedState.findField(fieldName);
            // When no field is found, the raw name is left as the argument.
            if(field != null) {
                args[1] = field.getDisplay();
            }
            return messageSource.getMessage(getValue(), args, locale);
        }
    },
    QUERY_DISTINCT_FIELDS_AND_GROUP_BY_NOT_ALLOWED_FOR_CALCULATED_FIELD_WITH_AGGREGATE("query.distinctfields.and.groupBy.not.allowed.for.calcfield.with.aggregate") {
        @Override
        String getLocalizedMessage(AdhocState adhocUnifiedState, MessageSource messageSource, Object[] args, Locale locale) {
            //|----------------------------------------------------------------------------|
            //|       patterns for when distinct values and group by are not               |
            //|        allowed for a calculated field with an aggregate                    |
            //|       {0} the field name(ex: count(CustomerId)                             |
            //|----------------------------------------------------------------------------|
            final String fieldId = (String) args[0];
            final AdhocField field = adhocUnifiedState.findField(fieldId);
            if(field != null) {
                args[0] = field.getDisplay();
            }
            // The message is fetched under a different key than this constant's value, which is
            // the code used only to select this constant.
            return messageSource.getMessage("hide.duplicate.rows.not.allowed.for.calcfield.with.aggregate", args, locale);
        }
    };

    private String value;
    /**
     * Has no trailing dot, so any code that merely begins with these characters counts as time
     * balance.
     */
    private static String TIME_BALANCE_PREFIX = "query.timebalance";

    ClientQueryError(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    abstract String getLocalizedMessage(
            AdhocState adhocUnifiedState,
            MessageSource messageSource,
            Object[] args,
            Locale locale);

    /**
     * Method replaces firs object in args collection with the measure display from AdhocUnifiedState
     * Time Balance properties file expect Analysis-ready names for all measures, not the internal names
     *
     * @param adhocUnifiedState AdhocUnifiedState object
     * @param args              array of objects to be replaced
     * @return modified array of objects
     */
    private static Object[] localizeFirstMeasure(final AdhocState adhocUnifiedState, final Object[] args) {
        // Copying keeps the caller's array unchanged, unlike the two calculated-field constants.
        final Object[] newArgs = Arrays.copyOf(args, args.length);

        // For any other AdhocState type, the copy is returned with its first element unchanged.
        if(adhocUnifiedState instanceof AdhocUnifiedState){
            newArgs[0] =((AdhocUnifiedState)adhocUnifiedState).findMeasure((String)args[0]).getFieldDisplay();
        }

        return newArgs;
    }

    public static boolean isTimeBalanceCode(final String errorCode) {
        // A null code gives false. For example, query.timebalance.no.datefield starts with the
        // prefix and gives true.
        return Optional.ofNullable(errorCode)
                .map(error -> error.startsWith(TIME_BALANCE_PREFIX))
                .orElse(false);
    }

    public static String getLocalizedMessage(
            final String errorCode,
            final Object[] args,
            final Locale locale,
            final MessageSource messageSource,
            final AdhocState adhocState){
        // Example: the code query.timebalance.multiple.datefield selects
        // TIMEBALANCE_MULTIPLE_DATEFIELD_ERROR, which localizes the measure name before
        // formatting.
        final ClientQueryError clientQueryError = ofErrorCode(errorCode);
        if (clientQueryError != null) {
            return clientQueryError.getLocalizedMessage(adhocState, messageSource, args, locale);
        } else {
            // Unknown codes fall back to the raw error code as the message key, with the original
            // arguments.
            return messageSource.getMessage(errorCode, args, locale);
        }
    }

    private static ClientQueryError ofErrorCode(final String errorCode) {
        // A linear scan with exact, case-sensitive equality; null is returned when nothing
        // matches, including for a null code.
        for (final ClientQueryError clientQueryError : ClientQueryError.values()) {
            if (clientQueryError.getValue().equals(errorCode)) {
                return clientQueryError;
            }
        }
        return null;
    }
}
