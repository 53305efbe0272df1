/*
 * Stand-in for com.brirenex.jasperserver.dto.logcapture.CollectorSettings,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.logcapture;

import java.io.File;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of one diagnostic log collector; kept on disk as XML.
 */
@XmlRootElement(name = "collectorSettings")
public class CollectorSettings {
    private String id;
    private String name;
    private String status;
    private String verbosity;
    private String keyalias;
    private LogFilterParameters logFilterParameters;

    public CollectorSettings() {
    }

    public CollectorSettings(CollectorSettings source) {
        id = source.id;
        name = source.name;
        status = source.status;
        verbosity = source.verbosity;
        keyalias = source.keyalias;
        logFilterParameters = source.logFilterParameters == null ? null : new LogFilterParameters(source.logFilterParameters);
    }

    public static void marshall(CollectorSettings settings, String filePath) throws JAXBException {
        JAXBContext.newInstance(CollectorSettings.class).createMarshaller().marshal(settings, new File(filePath));
    }

    public static CollectorSettings unMarshall(String filePath) throws JAXBException {
        return (CollectorSettings) JAXBContext.newInstance(CollectorSettings.class).createUnmarshaller().unmarshal(new File(filePath));
    }

    /**
     * Data is exported when the resource filter asks for data snapshots.
     */
    public boolean exportEnabled() {
        return logFilterParameters != null && logFilterParameters.getResourceAndSnapshotFilter() != null
                && logFilterParameters.getResourceAndSnapshotFilter().exportDatasnapshotEnabled();
    }

    public String getId() {
        return id;
    }

    public CollectorSettings setId(String id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public CollectorSettings setName(String name) {
        this.name = name;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public CollectorSettings setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getVerbosity() {
        return verbosity;
    }

    public CollectorSettings setVerbosity(String verbosity) {
        this.verbosity = verbosity;
        return this;
    }

    public String getKeyalias() {
        return keyalias;
    }

    public CollectorSettings setKeyalias(String keyalias) {
        this.keyalias = keyalias;
        return this;
    }

    public LogFilterParameters getLogFilterParameters() {
        return logFilterParameters;
    }

    public CollectorSettings setLogFilterParameters(LogFilterParameters logFilterParameters) {
        this.logFilterParameters = logFilterParameters;
        return this;
    }
}
