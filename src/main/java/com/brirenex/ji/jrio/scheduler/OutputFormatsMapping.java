package com.brirenex.ji.jrio.scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps report job output formats to the export formats JRIO can produce. A format without an
 * entry is not supported by JRIO.
 */
public class OutputFormatsMapping {

    private Map<Byte, String> formatsMapping = new HashMap<Byte, String>();

    /**
     * @return the JRIO export format for the job output format, or null when JRIO cannot produce it
     */
    public String outputFormatMapping(Byte outputFormat) {
        return outputFormat == null ? null : formatsMapping.get(outputFormat);
    }

    public Map<Byte, String> getFormatsMapping() {
        return formatsMapping;
    }

    public void setFormatsMapping(Map<Byte, String> formatsMapping) {
        this.formatsMapping = formatsMapping != null ? formatsMapping : new HashMap<Byte, String>();
    }
}
