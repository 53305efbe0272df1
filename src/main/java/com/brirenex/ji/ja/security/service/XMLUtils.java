package com.brirenex.ji.ja.security.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.IOUtils;

/**
 * XSL helpers for the multi-tenant XMLA servlet: the style sheets are read as text, so that
 * placeholders can be replaced before use.
 */
public class XMLUtils {

	/**
	 * Reads a style sheet from the classpath, e.g. "com/x/style.xsl", as UTF-8 text.
	 */
	public static String loadStyle(String classpathLocation) throws IOException {
		InputStream in = XMLUtils.class.getClassLoader().getResourceAsStream(classpathLocation);
		if (in == null) {
			throw new IOException("Style sheet not found on the classpath: " + classpathLocation);
		}
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * Transforms the XML read from source with the style sheet text and writes the result.
	 */
	public static void transform(Reader source, Writer result, String style) throws TransformerException {
		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(style)));
		transformer.transform(new StreamSource(source), new StreamResult(result));
	}
}
