/*
 * Starts the whole program once for the class through ProgramFlows. It takes beans from its root
 * context and its dispatcher context and checks three of them: the domain form validator, the
 * report data source tree and the too-many-rows exception processor. The program stays up across
 * the tests, so a domain saved by the validator test stays in the repository for the tests that
 * follow.
 */
package com.brirenex.commons.semantic.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.commons.semantic.datasource.impl.SemanticLayerDataSourceImpl;
import com.brirenex.commons.util.QueryExecutionTooManyRowsException;
import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;
import com.brirenex.jasperserver.war.model.TreeDataProvider;
import com.brirenex.jasperserver.war.model.TreeNode;
import com.brirenex.ji.war.ProgramFlows;

import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.validation.Errors;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

/**
 * The domain beans the host's pages use, from the started program: the validator of a domain's form, the tree of
 * report data sources and the UI form of a too-many-rows failure.
 */
public class SemanticLayerBeansTest {

    @BeforeClass
    public static void start() throws Exception {
        // One start serves every test in the class, and stop shuts it down after the last one.
        ProgramFlows.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        ProgramFlows.stop();
    }

    @Test
    public void validatorRefusesADomainWhoseItemGroupPointsAtNoResourceAndPassesTheSampleDomain() throws Exception {
        RepositoryService repository = ProgramFlows.root.getBean("concreteRepository", RepositoryService.class);
        Validator validator = ProgramFlows.root.getBean("semanticLayerDataSourceValidator", Validator.class);
        String xml = new String(repository.getResourceData(null, "/domains/SampleDomain_files/schema.xml").getData(), "UTF-8");
        FileResource schema = new FileResourceImpl();
        schema.setParentFolder("/domains/BadDomain_files");
        schema.setName("schema.xml");
        schema.setFileType("xml");
        // Only the Customers item group is repointed, at a resource id no resource has.
        schema.setData(xml.replace("label=\"Customers\" resourceId=\"SampleJoin\"", "label=\"Customers\" resourceId=\"Nowhere\"").getBytes("UTF-8"));
        repository.saveResource(null, schema);
        // The sample domain is fetched, renamed and repointed at the broken schema, then saved
        // under /domains/BadDomain.
        SemanticLayerDataSourceImpl bad = (SemanticLayerDataSourceImpl) repository.getResource(null, "/domains/SampleDomain");
        bad.setName("BadDomain");
        bad.setSchemaReference("/domains/BadDomain_files/schema.xml");
        repository.saveResource(null, bad);

        Errors errors = new MapBindingResult(new HashMap<String, Object>(), "domain");
        validator.validate(repository.getResource(null, "/domains/BadDomain"), errors);
        // Exactly one error, filed on the schema field. Its first argument quotes the unknown
        // resource id.
        assertEquals(1, errors.getErrorCount());
        assertEquals("semanticLayerDataSource.schema.validationError", errors.getFieldError("semanticLayerDataSource.schema").getCode());
        assertTrue(errors.getFieldError().getArguments()[0].toString().contains("'Nowhere'"));

        Errors sampleErrors = new MapBindingResult(new HashMap<String, Object>(), "domain");
        validator.validate(repository.getResource(null, "/domains/SampleDomain"), sampleErrors);
        // The unchanged sample domain must produce no errors at all.
        assertEquals(0, sampleErrors.getErrorCount());
    }

    @Test
    public void reportDataSourceTreeListsTheSampleDomainInItsFolder() {
        TreeDataProvider tree = ProgramFlows.dispatcher.getBean("reportDataSourceTreeDataProvider", TreeDataProvider.class);
        // Fetched one level deep from /domains, so only the folder's direct children are listed.
        TreeNode domains = tree.getNode(null, "/domains", 1);
        assertEquals("[/domains/SampleDomain]",
                domains.getChildren().stream().map(TreeNode::getUriString).collect(Collectors.toList()).toString());
        // The node type is the name of the SemanticLayerDataSource interface.
        assertEquals(SemanticLayerDataSource.class.getName(), domains.getChildren().get(0).getType());
    }

    @Test
    public void tooManyRowsGivesTheRowLimitMessage() {
        UIExceptionProcessor processor = ProgramFlows.root.getBean("tooManyRowsUIExceptionProcessor", UIExceptionProcessor.class);
        JSShowOnlyErrorMessage shown = processor.getUIException(new QueryExecutionTooManyRowsException(5));
        assertEquals("jsexception.QueryExecutionTooManyRowsException", shown.getMessage());
        // The single argument is 200000, not the 5 the exception was built with.
        assertArrayEquals(new Object[] {200000}, shown.getArgs());
    }
}
