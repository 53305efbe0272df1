package com.brirenex.commons.semantic.validate;

/**
 * Components that implement this interface provide methods for validating XML specifications or domain objects, using
 * appropriate pluggable XML or XSD parsers.
 *
 */
public interface DomainXMLValidator {
    /**
     * Validate the schema XML using the configured XSD validator, throwing a DomainValidateException if validation fails.
     *
     * @param schemaXML
     * @throws DomainValidateException
     */
    public void validateSchema(String schemaXML) throws DomainValidateException;

    /**
     * Validate the security file XML using the configured XSD validator, throwing a DomainValidateException if validation fails.
     *
     * @param secFileXML
     * @throws DomainValidateException
     */
    public void validateSecurityFile(String secFileXML) throws DomainValidateException;
}
