/*
 * Works out file system locations under a diagnostic logs root and finds log files beneath it. The
 * root comes from the diagnostic.logs.root setting. An absolute value is used as it stands, and a
 * relative one is joined onto the injected web app path. With no web app path, the classpath root
 * with its trailing classes folder removed, plus logs, is used. Folder and file paths are then
 * built by joining names onto that root with the platform separator.
 */
package com.brirenex.ji.diagnostic;

import com.google.common.base.Joiner;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class FilePathHelper {
	private static final Logger LOG = LoggerFactory.getLogger(FilePathHelper.class);

	private String webAppPath;
	// default value is set by method annotated with @Value
	private String logsRoot;
	/**
	 * Null parts are skipped, so join(root, null) yields just the root, but empty strings are kept
	 * and produce a trailing separator.
	 */
	private Joiner joiner = Joiner.on(File.separator).skipNulls();

	public File logsRoot() {
		return new File(logsRootPath());
	}

	public String logsRootPath() {
		// An absolute logs root (the diagnostic.logs.root setting) is the folder itself, whatever the web app path.
		if (logsRoot != null && new File(logsRoot).isAbsolute()) {
			return logsRoot;
		}
		if (StringUtils.isNotBlank(webAppPath)) {
			// A null logsRoot is dropped by the joiner, so the web app path alone is returned.
			return join(webAppPath, logsRoot);
		} else {
			URL resource = getClass().getClassLoader().getResource("");
			if (resource != null) {
				String resourcePath = resource.getPath();
				try {
					// The URI form decodes escapes such as %20 that URL.getPath leaves encoded; if
					// conversion fails the raw path is kept.
					String decodedPath = resource.toURI().getPath();
					if (decodedPath != null) {
						resourcePath = decodedPath;
					}
				} catch (URISyntaxException e) {
					LOG.warn("Failed to decode resource path " + resourcePath, e);
				}
				// Strips a classes segment with a slash on each side, e.g. /app/WEB-INF/classes/
				// becomes /app/WEB-INF and the result is /app/WEB-INF/logs.
				return join(resourcePath.replaceAll("//?classes//?$", ""), "logs");
			}
		}
		// Reached when there is no web app path and the class loader has no resource for the empty
		// name.
		LOG.error("Failed to resolve Logs Root Folder Path (WEB-INF/logs)");
		// avoid NPE
		return "";
	}

	public File logsFolder(String folderName) {
		return new File(logsFolderPath(folderName));
	}

	public String logsFolderPath(String folderName) {
		if (StringUtils.isNotBlank(folderName)) {
			return join(logsRootPath(), folderName);
		} else {
			return logsRootPath();
		}
	}

	public String fileInFolder(String folder, String file) {
		return join(logsFolderPath(folder), file);
	}

	/**
	 * Looks only one level deep, in each direct subfolder of the logs root, and takes at most the
	 * first match per subfolder; files lying directly in the root are never returned. A blank name
	 * throws.
	 */
	public List<File> filesByName(String fileName) {
		if (StringUtils.isNotBlank(fileName)) {
			List<File> fileList = new ArrayList<File>();
			File[] nodes = logsRoot().listFiles();
			if (nodes != null) {
				for (File node : nodes) {
					if (node.isDirectory()) {
						File[] childFiles = node.listFiles();
						if (childFiles != null) {
							for (File file : childFiles) {
								if (fileName.equals(file.getName())) {
									fileList.add(file);
									break;
								}
							}
						}
					}
				}
			}
			return fileList;
		} else {
			LOG.error("Failed to find files by name. The file name is blank");
			throw new IllegalArgumentException("File name must not be blank");
		}
	}

	public String join(String first, String second, final String... rest) {
		return joiner.join(first, second, rest);
	}

	public void setWebAppPath(String webAppPath) {
		this.webAppPath = webAppPath;
	}
	
	/**
	 * The diagnostic.logs.root setting; a relative value is joined onto webAppPath.
	 */
	@Value("${diagnostic.logs.root}")
	public void setLogsRoot(String logsRoot) {
		this.logsRoot = logsRoot;
	}
}
