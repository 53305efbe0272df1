/*
 * Builds the root generators element by wrapping each report generator metadata entry in a
 * GeneratorWrapper, so that every entry becomes one generator child element.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 用于封装ReportGeneratorMetadata，主要是包装了List<ReportGeneratorMetadata> generators.
 * <p/>
 * <p>Description: 把List<ReportGeneratorMetadata> generators转换成xml片段.</p>
 */
@XmlRootElement(name = "generators")
public class ReportGeneratorList {
    /**
     * Each item in this list is written as its own generator element, in list order.
     */
    @XmlElement(name = "generator")
    private List<GeneratorWrapper> generators;

    /**
     * JAXB needs a no-argument constructor to create the object; the list starts empty.
     */
    ReportGeneratorList() {
        this.generators = new ArrayList<GeneratorWrapper>();
    }

    ReportGeneratorList(List<ReportGeneratorMetadata> reportGeneratorMetadatas) {
        generators = new ArrayList<GeneratorWrapper>();
        // A null list gives an empty generators element instead of failing.
        if (reportGeneratorMetadatas != null) {
            for (ReportGeneratorMetadata rgm : reportGeneratorMetadatas) {
                // Input order and duplicate entries are kept, one wrapper per entry.
                this.generators.add(new GeneratorWrapper(rgm));
            }
        }
    }

    public List<GeneratorWrapper> getGenerators() {
        return generators;
    }
}
