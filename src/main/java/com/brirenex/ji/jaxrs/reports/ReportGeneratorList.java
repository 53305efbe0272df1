/*
 * A JAXB root element "generators" that wraps each ReportGeneratorMetadata in a GeneratorWrapper
 * and serializes the wrappers as repeated "generator" elements.
 */
package com.brirenex.ji.jaxrs.reports;

import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "generators")
public class ReportGeneratorList {

    @XmlElement(name = "generator")
    private List<GeneratorWrapper> generators = new ArrayList<GeneratorWrapper>();

    /**
     * JAXB needs this no-argument constructor to create the object when unmarshalling.
     */
    ReportGeneratorList() {
    }

    ReportGeneratorList(List<ReportGeneratorMetadata> list) {
        // A null list leaves the generators list empty instead of null.
        if (list != null) {
            for (ReportGeneratorMetadata generatorMetadata : list) {
                generators.add(new GeneratorWrapper(generatorMetadata));
            }
        }
    }

    public List<GeneratorWrapper> getGenerators() {
        return generators;
    }

}
