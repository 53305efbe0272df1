/*
 * Base for report generators that load a theme file as text. The theme name comes from the
 * configured value or, failing that, from the ad hoc state. A subclass maps that name to a path,
 * and the Spring resource loader reads the path into a string. The resource loader must be set
 * before any theme is loaded.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.metadata.ReportGeneratorProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public abstract class ThemeAwareReportGenerator implements AdhocReportGenerator, ResourceLoaderAware {

    private ResourceLoader resourceLoader;
    private String theme;
    private String themesURI;

    public String loadTheme(AdhocState state) throws IOException {
        // The configured theme takes precedence; the state's theme is used only when none is
        // configured.
        String theme = getTheme();
        if (theme == null)
            theme = state.getTheme();
        return loadTheme(theme);
    }

    public String loadTheme(String theme) throws IOException {
        return loadWebappFile(getThemePath (theme));
    }

    public abstract String getThemePath (String theme) throws IOException;

    protected String loadWebappFile(String uri) throws IOException {
        Resource themeFile = getResourceLoader().getResource (uri);
        // Try-with-resources closes the stream even when reading throws.
        try (InputStream fis = themeFile.getInputStream()) {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int i = 0;
            // Copies in chunks of up to 1024 bytes until read reports no more bytes.
            while ((i = fis.read(buf)) > 0) {
                fos.write(buf, 0, i);
            }
            // Decodes the bytes using the platform's default charset.
            return fos.toString();
        }
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    public ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getTheme() {
        return theme;
    }

    /**
     * The default theme and the theme share one field, so setting either replaces the other.
     */
    public void setDefaultTheme(String defaultTheme) {
        setTheme(defaultTheme);
    }

    public String getDefaultTheme() {
        return getTheme();
    }

    public String getThemesURI() {
        return themesURI;
    }

    public void setThemesURI(String themesURI) {
        this.themesURI = themesURI;
    }

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * A theme-based generator offers no properties of its own.
     */
    public List<ReportGeneratorProperty> getProperties() {
        return Collections.emptyList();
    }
}
