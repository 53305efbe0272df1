package com.brirenex.ji.ja.security.service.wrappers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A response that keeps the body in memory instead of sending it, so that the XMLA servlet can
 * filter it before writing it to the real response. Headers and status still go to the wrapped
 * response.
 */
public class XMLAHttpServletResponseWrapper extends HttpServletResponseWrapper {

	private final ByteArrayOutputStream content = new ByteArrayOutputStream();
	private PrintWriter writer;

	public XMLAHttpServletResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * The bytes written so far; a writer in use is flushed first.
	 */
	public byte[] getBytes() {
		if (writer != null) {
			writer.flush();
		}
		return content.toByteArray();
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return new ServletOutputStream() {
			@Override
			public void write(int b) throws IOException {
				content.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				throw new UnsupportedOperationException("Asynchronous writing is not supported");
			}
		};
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			String encoding = getCharacterEncoding();
			writer = new PrintWriter(new OutputStreamWriter(content, encoding != null ? encoding : "UTF-8"));
		}
		return writer;
	}

	@Override
	public void flushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		}
	}
}
