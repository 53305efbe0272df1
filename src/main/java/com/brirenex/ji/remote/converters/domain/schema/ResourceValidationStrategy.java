/*
 * Base validation for schema resource elements; it rejects names that contain unsupported
 * characters. Two injected strings configure it: a regular expression that finds forbidden
 * characters, and a display list of those characters used in the error text. The expression is
 * compiled once in init, after injection. validate starts a fresh list, runs validateName on it
 * and returns it, and subclasses call it through super before appending their own findings. init
 * must run before validateName, because the compiled pattern is set only there or through its
 * setter.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.validate.UniqueIdContraintViolationException;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.resources.ClientProperty;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.remote.validation.ClientValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public abstract class ResourceValidationStrategy<T extends ResourceElement> implements ClientValidator<T> {

    /**
     * Regular expression searched within each element name.
     */
    @Resource
    private String schemaElementNameNotSupportedSymbolsRegexp;

    /**
     * Human-readable list of the forbidden characters, shown to the client after the cleanup in
     * validateName.
     */
    @Resource
    private String schemaElementNameNotSupportedSymbols;

    @Autowired
    @Qualifier("messageSource")
    protected MessageSource messages;

    /**
     * Compiled form of the regexp; stays null until init or setNameNotSupportedSymbolsPattern
     * runs.
     */
    private Pattern nameNotSupportedSymbolsPattern;

    @PostConstruct
    public void init(){
        nameNotSupportedSymbolsPattern = Pattern.compile(schemaElementNameNotSupportedSymbolsRegexp);
    }

    protected void validateName(T value, List<Exception> exceptions){
        if (exceptions == null){
            exceptions = new ArrayList<Exception>();
        }
        String name = value.getName();
        // Uses find() rather than matches(), so one forbidden character anywhere in the name is
        // enough. A null name is not reported.
        if (name != null && nameNotSupportedSymbolsPattern.matcher(name).find()){
            Locale locale = LocaleContextHolder.getLocale();
            // Removes every backslash, then puts one before each slash: "\:" becomes ":" and "a/b"
            // becomes "a\/b".
            String nameNotSupportedSymbols = schemaElementNameNotSupportedSymbols.replace("\\", "").replace("/", "\\/");
            // The same localized message serves as the exception text and sits inside its error
            // descriptor. The descriptor also carries the offending name and the cleaned character
            // list as properties.
            UniqueIdContraintViolationException exception = new UniqueIdContraintViolationException(messages.getMessage("domain.schema.element.name.unsupported.character",
                    new Object[]{nameNotSupportedSymbols}, locale),
                    name);
            exception
                    .setErrorDescriptor(new ErrorDescriptor()
                            .setMessage(messages.getMessage("domain.schema.element.name.unsupported.character",
                                    new Object[]{nameNotSupportedSymbols}, locale))
                            .setErrorCode("domain.schema.element.name.unsupported.character")
                            .addProperties(
                                    new ClientProperty("elementName", name),
                                    new ClientProperty("unsupportedCharacters", nameNotSupportedSymbols)
                            )
                    );
            exceptions.add(exception);
        }
    }

    @Override
    public List<Exception> validate(T value) {
        List<Exception> exceptions = new ArrayList<Exception>();

        validateName(value, exceptions);

        return exceptions;
    }

    public String getSchemaElementNameNotSupportedSymbolsRegexp() {
        return schemaElementNameNotSupportedSymbolsRegexp;
    }

    public void setSchemaElementNameNotSupportedSymbolsRegexp(String schemaElementNameNotSupportedSymbolsRegexp) {
        this.schemaElementNameNotSupportedSymbolsRegexp = schemaElementNameNotSupportedSymbolsRegexp;
    }

    public String getSchemaElementNameNotSupportedSymbols() {
        return schemaElementNameNotSupportedSymbols;
    }

    public void setSchemaElementNameNotSupportedSymbols(String schemaElementNameNotSupportedSymbols) {
        this.schemaElementNameNotSupportedSymbols = schemaElementNameNotSupportedSymbols;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public Pattern getNameNotSupportedSymbolsPattern() {
        return nameNotSupportedSymbolsPattern;
    }

    public void setNameNotSupportedSymbolsPattern(Pattern nameNotSupportedSymbolsPattern) {
        this.nameNotSupportedSymbolsPattern = nameNotSupportedSymbolsPattern;
    }
}
