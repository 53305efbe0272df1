package com.brirenex.commons.semantic;

import java.io.Serializable;

/**
 * A data source as the domain designer shows it: the id the designer knows it by, its design id
 * (the name the schema uses for it) and its repository URI.
 */
public class PresentationDataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String designId;
    private String uri;

    public PresentationDataSource() {
    }

    /**
     * A data source whose id is its design id.
     */
    public PresentationDataSource(String designId, String uri) {
        this(designId, designId, uri);
    }

    public PresentationDataSource(String id, String designId, String uri) {
        this.id = id;
        this.designId = designId;
        this.uri = uri;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDesignId() {
        return designId;
    }

    public void setDesignId(String designId) {
        this.designId = designId;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * The repository name of the data source: the last segment of its URI.
     */
    public String getIdFromUri() {
        if (uri == null) {
            return null;
        }
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}
