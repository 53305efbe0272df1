/*
 * Serves a request body from a byte array and delegates everything else, such as headers,
 * parameters and character encoding, to the wrapped request. getInputStream opens a fresh stream
 * over the current array on each call, so the body can be read more than once. getReader decodes
 * that same stream.
 */
package com.brirenex.ji.ja.security.service.wrappers;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose body is the given bytes instead of the original input, so that the XMLA servlet
 * can read the SOAP text once and hand a (possibly rewritten) copy on.
 */
public class XMLAHttpServletRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * The array is stored without copying. setContentData swaps it, which changes streams opened
	 * afterwards and the reported content length.
	 */
	private byte[] contentData;

	public XMLAHttpServletRequestWrapper(HttpServletRequest request, byte[] contentData) {
		super(request);
		this.contentData = contentData;
	}

	public void setContentData(byte[] contentData) {
		this.contentData = contentData;
	}

	@Override
	public int getContentLength() {
		return contentData.length;
	}

	@Override
	public long getContentLengthLong() {
		return contentData.length;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(contentData);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return in.read();
			}

			@Override
			public boolean isFinished() {
				// This is true once every byte has been read, because a ByteArrayInputStream then
				// reports no bytes left.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				throw new UnsupportedOperationException("Asynchronous reading is not supported");
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		try {
			// Falls back to UTF-8 when the request declares no encoding or names one the platform
			// does not support.
			return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return new BufferedReader(new InputStreamReader(getInputStream(), "UTF-8"));
		}
	}
}
