/*
 * Checks schema and security-file XML strings against XSD files read from the classpath, using the
 * Java XML Validation API. Each public method opens its XSD as a Reader, passes it to validateXML
 * and closes it in a finally block. validateXML compiles the XSD, blocks external DTD and schema
 * access, and gathers errors through VErrorHandler into a shared list. It turns any gathered
 * messages into one exception with a child per message. All texts come from the injected
 * MessageSource in the current locale.
 */
package com.brirenex.commons.semantic.validate.impl;

import com.brirenex.commons.semantic.validate.DomainValidateException;
import com.brirenex.commons.semantic.validate.DomainXMLValidator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Default implementation for the simple Semantic Layer (CSLD) DSL that performs XSD validation using the Java XML
 * Validation API.
 *
 */
public class DomainXMLValidatorImpl implements DomainXMLValidator {

    private static final Log log = LogFactory.getLog(DomainXMLValidatorImpl.class);

    /**
     * Keys looked up in the MessageSource for the top-level message of each failure.
     * CSLD_RESOURCE_NOT_FOUND takes the missing path as its single argument.
     */
    public static final String CSLD_VALIDATION_FAILED = "CSLD_VALIDATION_FAILED";
    public static final String CSLD_INVALID_XSD = "CSLD_INVALID_XSD";
    public static final String CSLD_INVALID_XML = "CSLD_INVALID_XML";
    public static final String CSLD_RESOURCE_NOT_FOUND = "CSLD_RESOURCE_NOT_FOUND";

    private String schemaXsdPath;
    private String securityXsdPath;
    /**
     * Injected by Spring under the qualifier messageSource, or set through setMessages. Every
     * error text, including the wrapper messages, is looked up here.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messages;

    public void validateSchema(String schemaXML) throws DomainValidateException {
        // The XSD is loaded outside the try, so a missing XSD throws before there is any reader to
        // close.
        Reader xsd = loadResource(schemaXsdPath);
        try {
            validateXML(schemaXML, xsd);
        } finally {
            closeQuietly(xsd);
        }
    }

    public void validateSecurityFile(String secFileXML) throws DomainValidateException {

        // Unlike validateSchema, this wraps any DomainValidateException from loading or
        // validating. The outer exception carries the INVALID_SECURITY_FILE message and holds the
        // original as its single child.
        try {
            Reader xsd = loadResource(securityXsdPath);
            try {
                validateXML(secFileXML, xsd);
            } finally {
                closeQuietly(xsd);
            }
        } catch (DomainValidateException e) {
            List<DomainValidateException> error = new ArrayList<DomainValidateException>(1);
            error.add(e);
            throw new DomainValidateException(messages.getMessage(
                    "INVALID_SECURITY_FILE", null, LocaleContextHolder.getLocale()),
                    error);
        }
    }

    /**
     * Resolves the path with Class.getResourceAsStream on this class, so a path without a leading
     * slash is taken relative to this class's package.
     */
    protected Reader loadResource(String path) throws DomainValidateException {

        Locale locale = LocaleContextHolder.getLocale();
        InputStream inputStream = this.getClass().getResourceAsStream(path);
        if (inputStream == null) {
            throw new DomainValidateException(messages.getMessage(
                    CSLD_RESOURCE_NOT_FOUND, new Object[]{path}, locale));
        }
        return new InputStreamReader(inputStream);
    }

    /**
     * A close failure is only logged at debug level, so it cannot replace the result or exception
     * of the validation that ran in the try.
     */
    private static void closeQuietly(Reader reader) {
        try {
            reader.close();
        } catch (IOException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage());
            }
        }
    }

    protected void validateXML(String xml, Reader xsd) throws DomainValidateException {
        // create a SchemaFactory capable of understanding WXS schemas
        Locale locale = LocaleContextHolder.getLocale();
        SchemaFactory schemaFactory = SchemaFactory
                .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

        // load a WXS schema, represented by a Schema instance
        Schema schema;
        // A SAXException here means the XSD itself could not be compiled. It is reported as
        // CSLD_INVALID_XSD followed by the parser's message.
        try {
            schema = schemaFactory.newSchema(new StreamSource(xsd));
        } catch (SAXException ex) {
            String msg = messages.getMessage(CSLD_INVALID_XSD, null, locale) +
                    " : " + ex.getMessage();
            throw new DomainValidateException(msg, ex);
        }

        // create a Validator instance, which can be used to validate an instance document
        Validator validator = schema.newValidator();

        // do not resolve external DTDs or schemas referenced by the validated document
        try {
            // An empty string allows no protocol for external access. If the validator does not
            // support these properties, the SAXException is only logged and validation goes on.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch (SAXException ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex.getMessage());
            }
        }

        // validate the XML document
        List errors = new ArrayList();
        // The handler appends to the errors list instead of throwing, so validation continues past
        // recoverable errors and all of them are gathered.
        validator.setErrorHandler(new VErrorHandler(errors));
        try {
            validator.validate(new StreamSource(new StringReader(xml)));
        } catch (SAXException ex) {
            String msg = messages.getMessage(CSLD_INVALID_XML, null, locale) +
                    " : " + ex.getMessage();
            throw new DomainValidateException(msg, ex);
        } catch (IOException ex) {
            String msg = messages.getMessage(CSLD_INVALID_XML, null, locale)
                    + " : " + ex.getMessage();
            throw new DomainValidateException(msg, ex);
        }

        // Example: two errors produce one CSLD_VALIDATION_FAILED exception with two children, each
        // holding text such as "msg\nLine:3, Col:14".
        if (!errors.isEmpty()) {
            List errorSeries = new ArrayList(errors.size());
            Iterator iter = errors.iterator();
            while (iter.hasNext()) {
                String error = (String) iter.next();
                errorSeries.add(new DomainValidateException(error));
            }
            throw new DomainValidateException(messages.getMessage(
                    CSLD_VALIDATION_FAILED, null, locale),
                    errorSeries);
        }
    }

    public String getSchemaXsdPath() {
        return schemaXsdPath;
    }

    public void setSchemaXsdPath(String xsdPath) {
        this.schemaXsdPath = xsdPath;
    }

    public String getSecurityXsdPath() {
        return securityXsdPath;
    }

    public void setSecurityXsdPath(String securityXsdPath) {
        this.securityXsdPath = securityXsdPath;
    }

    /**
     * Shares the caller's list by reference, so the entries it appends are seen by validateXML
     * after validate returns.
     */
    static class VErrorHandler implements ErrorHandler {

        private List errors;

        public VErrorHandler(List errors) {
            this.errors = errors;
        }

        private void processError(SAXParseException e) throws SAXException {
            // Builds the parser message, a line break, then the position, as in "Line:12, Col:5".
            // A position the parser does not know shows as -1.
            String msg = new StringBuilder().append(e.getMessage())
                    .append('\n').append("Line:").append(e.getLineNumber())
                    .append(", Col:").append(e.getColumnNumber()).toString();
            errors.add(msg);

            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
        }

        public void fatalError(SAXParseException e) throws SAXException {
            processError(e);
        }

        public void error(SAXParseException e) throws SAXException {
            processError(e);
        }

        /**
         * Warnings are discarded, so they never cause validation to fail.
         */
        public void warning(SAXParseException e) throws SAXException {
        }
    }

    /**
     * @return the messages
     */
    public MessageSource getMessages() {
        return messages;
    }

    /**
     * @param messages the messages to set
     */
    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }
}
