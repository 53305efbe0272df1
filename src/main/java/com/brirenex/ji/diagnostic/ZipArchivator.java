/*
 * Builds zip archives of diagnostic output. zipFolder zips one file or directory into <name>.zip
 * inside a shared archive folder, and zipOfZips zips that whole folder into a temporary file. The
 * archive folder is resolved lazily under FilePathHelper's logs root path joined with folderName,
 * then cached in the folder field, which both zip methods and deleteCollectorZip read. createZip
 * handles the top level, addToArchive recurses into subdirectories, and zipFile copies bytes
 * through a buffer of fileBufferSize, so that size must be set before any zipping.
 */
package com.brirenex.ji.diagnostic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Resource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

/**
 * <p/>
 * Archivator for diagnostic collectors. Uses standard Java API for zipping
 */
public class ZipArchivator {
    private static final Logger LOG = LoggerFactory.getLogger(ZipArchivator.class);

    /**
     * Bytes read per chunk in zipFile; it must be positive, because with 0 the first read returns
     * 0 and the entry is left empty, and a negative size fails when the buffer is allocated.
     */
    private int fileBufferSize;
    private String folderName;

    /**
     * Cached archive folder; it stays as set until it no longer exists, and then
     * initFolderWhichKeepsZips resolves it again.
     */
    private File folder;

    @Resource private FilePathHelper filePathHelper;

    /**
     * Creates zip of directory/file with same name only with extension ".zip"
     *
     * @param folderToZip file/directory to zip.
     * @return path to zipped folder
     */
    public File zipFolder(String folderToZip) throws IOException {
        if (StringUtils.isBlank(folderToZip)) {
            throw new IllegalArgumentException("Folder name must not be blank");
        }

        // For "/var/logs/collectorA" this yields "collectorA", so the archive is written as
        // collectorA.zip in the archive folder.
        String collectorName = extractName(folderToZip);

        File resultZip = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            resultZip = collectorZipFile(collectorName);
            fos = new FileOutputStream(resultZip);
            zos = new ZipOutputStream(fos);
            // createZip closes zos itself when it finishes or fails, so the finally block below
            // closes both streams a second time, quietly.
            createZip(folderToZip, zos);
        } catch (IOException e) {
            LOG.error(String.format("Failed to create diagnostic zip. %s", e.getMessage()));
            throw e;
        } finally {
            IOUtils.closeQuietly(zos);
            IOUtils.closeQuietly(fos);
        }
        return resultZip;
    }

    /**
     * Creates zip of zips.
     * <p>
     *
     * @return path to zip file
     */
    public File zipOfZips() throws IOException {
        // Refreshes the archive folder in case it was deleted since the last call.
        initFolderWhichKeepsZips();

        File tmpFile = null;
        // If the archive folder could neither be found nor created, no temp file is made and null
        // is returned.
        if (folder != null && folder.exists()) {

            FileOutputStream fos = null;
            ZipOutputStream zos = null;
            try {
                // The file goes into the JVM's temp directory under a unique name, and the caller
                // owns and must remove it.
                tmpFile = File.createTempFile("diagnostic-data-all", ".zip");
                fos = new FileOutputStream(tmpFile);
                zos = new ZipOutputStream(fos);
                createZip(folder.getAbsolutePath(), zos);
            } catch (IOException e) {
                LOG.error("Failed to create zip of zips of diagnostic data", e);
                throw e;
            } finally {
                IOUtils.closeQuietly(zos);
                IOUtils.closeQuietly(fos);
            }
        }

        return tmpFile;
    }


    /**
     * Sets file buffer size for adding certain file to zip
     *
     * @param fileBufferSize
     */
    public void setFileBufferSize(int fileBufferSize) {
        this.fileBufferSize = fileBufferSize;
    }

    /**
     * Resolves folder only when it is unset or missing on disk, so a folder that still exists is
     * never recomputed from folderName.
     */
    void initFolderWhichKeepsZips() {
        if (folder == null || !folder.exists()) {
            final String path = filePathHelper.join(filePathHelper.logsRootPath(), folderName);
            folder = new File(path);
            // mkdir creates only the last level, so it fails when the logs root is missing; the
            // failure is only logged and folder keeps the path, which is why callers check
            // exists() afterwards.
            if (!folder.exists() && !folder.mkdir()) {
                LOG.error(String.format("Failed to create folder for keeping Diagnostic's ZIPs: %s", path));
            }
        }
    }

    /**
     * A directory contributes only its children at the archive root, not its own name, while a
     * plain file becomes one root entry; since the stream is closed in the finally block, this
     * must be the last write to it.
     */
    void createZip(String fileName, ZipOutputStream zipOutputStream) throws IOException {
        try {
            final File file = new File(fileName);
            if (file.isDirectory()) {
                // listFiles returns null on an I/O error, in which case the archive gets no
                // entries from this directory.
                File[] filesInDir = file.listFiles();
                if (filesInDir != null) {
                    for (File fileInDir : filesInDir) {
                        addToArchive("", fileInDir.getAbsolutePath(), zipOutputStream);
                    }
                }
            } else {
                zipFile("", file, zipOutputStream);
            }
        } finally {
            IOUtils.closeQuietly(zipOutputStream);
        }
    }

    /**
     * In case of directory its content is added into archive as well
     *
     * @param path
     * @param fileName
     * @param zipOutputStream
     * @throws IOException
     */
    void addToArchive(String path, String fileName, ZipOutputStream zipOutputStream) throws IOException {
        final File fileToZip = new File(fileName);

        if (fileToZip.isDirectory()) {
            try {
                // The trailing separator marks a directory entry, and the path prefixes its
                // children. For dir "logs" holding "a.txt", this gives
                // "logs/" then "logs/a.txt".
                String subDirectoryName = path + fileToZip.getName() + "/";

                ZipEntry subDirectoryEntry = new ZipEntry(subDirectoryName);
                zipOutputStream.putNextEntry(subDirectoryEntry);
                zipOutputStream.closeEntry();

                File[] filesInDir = fileToZip.listFiles();
                if (filesInDir != null) {
                    for (File file : filesInDir) {
                        addToArchive(subDirectoryName, file.getAbsolutePath(), zipOutputStream);
                    }
                }
            } catch (IOException e) {
                LOG.error("Failed to add file to archive: " + fileName, e.getMessage());
                throw e;
            }
        } else {
            zipFile(path, fileToZip, zipOutputStream);
        }
    }

    void zipFile(String path, File fileToZip, ZipOutputStream zipOutputStream) throws IOException {
        // With the empty prefix used at the top level the entry sits at the archive root, e.g.
        // "a.txt"; inside a directory it becomes "logs/a.txt".
        final ZipEntry fileEntry = new ZipEntry(path + fileToZip.getName());
        FileInputStream fis = null;

        try {
            zipOutputStream.putNextEntry(fileEntry);
            fis = new FileInputStream(fileToZip);
            byte[] buffer = new byte[fileBufferSize];
            int bytesRead;
            // The loop ends when read returns -1 at end of file.
            while ((bytesRead = fis.read(buffer)) > 0) {
                zipOutputStream.write(buffer, 0, bytesRead);
            }
            // The entry is closed only on success; on error the exception propagates and the input
            // stream is still closed in the finally block.
            zipOutputStream.closeEntry();
        } catch (IOException e) {
            LOG.error(e.getMessage());
            throw e;
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }


    String extractName(String path) {
        // The separator is escaped for the regex, so on Windows the pattern is a literal backslash
        // rather than an incomplete escape. Because split drops trailing empty tokens, "/logs/a/"
        // also yields "a", and a path with no separator comes back unchanged.
        final String[] tokens = path.split(new StringBuilder("\\").append(File.separator).toString());
        final int last = tokens.length - 1;
        return tokens[last];
    }

    /**
     * Maps a collector name to <name>.zip in the archive folder, creating the folder first if
     * needed, and returns null when the folder is unavailable.
     */
    File collectorZipFile(String name) {
        initFolderWhichKeepsZips();
        if (folder != null && folder.exists()) {
            return new File(folder, name + ".zip");
        }
        return null;
    }

    /**
     * Injects the literal "Archive", so the archive folder is that name joined to the logs root
     * path.
     */
    @Value("Archive")
    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * A folder set here that still exists is used as is; if it is missing, the next init call
     * replaces it with the path built from folderName.
     */
    public void setFolder(File folder) {
        this.folder = folder;
    }

    public void setFilePathHelper(FilePathHelper filePathHelper) {
        this.filePathHelper = filePathHelper;
    }

    /**
     * Goes through collectorZipFile, so it may create the archive folder as a side effect. A
     * missing zip is ignored, and a failed delete is only logged.
     */
    public void deleteCollectorZip(String name) {
        final File collectorZip = collectorZipFile(name);
        if (collectorZip != null && collectorZip.exists()) {
            if (!collectorZip.delete()) {
                LOG.error(String.format("Failed to delete collector's zip: %s", name));
            }
        }
    }

}
