/*
 * Exercises the expression language from four sides. These are the working data set's calculated
 * columns and filters over SampleSales, the ad hoc engine's evaluator with chained calculated
 * fields, and the core ExpressionEvaluator's arithmetic and null rules. The fourth is the REST
 * mappers that turn parse and validation failures into 400 responses carrying an error code. A
 * Spring context built once for the class supplies the parser and the two mappers, while the
 * evaluator tests create their own evaluators. Most tests print the parsed expression back and
 * compare it with the input, so parsing and printing must round-trip.
 */
package com.brirenex.commons.dataset.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.SampleSales;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.jasperserver.api.ExceptionListWrapper;
import com.brirenex.jasperserver.dto.common.ErrorDescriptor;
import com.brirenex.jasperserver.dto.domain.DomElContext;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceCalculatedField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.jaxrs.domain.DomElRecognitionExceptionMapper;
import com.brirenex.ji.jaxrs.domain.FieldExceptionMapper;
import com.brirenex.ji.remote.converters.domain.schema.ClientExpressionParser;
import com.brirenex.ji.remote.domel.ExpressionToClientConverter;
import com.brirenex.ji.remote.domel.ExpressionValidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The expression language as its callers use it: calculated fields and filters on the working
 * data set, calculated fields of the ad hoc engine, and the REST side that parses, validates and
 * turns failures into 400 responses.
 */
public class ExpressionLanguageTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeClass
    public static void wire() {
        context = new AnnotationConfigApplicationContext();
        // The evaluator is registered as a ready singleton before refresh, so it is already in the
        // factory when the registered classes are created.
        context.getBeanFactory().registerSingleton("expressionEvaluator", new ExpressionEvaluator());
        context.register(ClientExpressionParser.class, ExpressionToClientConverter.class,
                DomElRecognitionExceptionMapper.class, FieldExceptionMapper.class);
        // refresh creates the registered beans, and the getBean calls in the tests only work after
        // it.
        context.refresh();
    }

    @AfterClass
    public static void close() {
        // Closing the context releases the beans that all tests of the class share.
        context.close();
    }

    @Test
    public void calculatedFieldParsesPrintsBackAndComputesPerRow() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        String text = "amount * price + 1";
        // The parsed form prints back to exactly the input text, spaces included.
        assertEquals(text, wds.getExpressionEvaluator().parseExpression(text).toString());

        // The third ColumnInfo argument is the expression, which makes revenue a column computed
        // for each row.
        wds.addColumnInfo(new ColumnInfo("revenue", "java.math.BigDecimal", text));
        List<String> values = new ArrayList<String>();
        for (int row = 0; row < wds.getRowCount(); row++) values.add(String.valueOf(wds.getObject(row, "revenue")));
        // Row by row: 20 * 1.50 + 1 = 31.00, 10 * 2.00 + 1 = 21.00, 7 * 2.00 + 1 = 15.00, 5 * 1.50
        // + 1 = 8.50 and 3 * 2.50 + 1 = 8.50.
        assertEquals(Arrays.asList("31.00", "21.00", "15.00", "8.50", "8.50"), values);
    }

    @Test
    public void filterParsesPrintsBackAndKeepsMatchingRows() throws Exception {
        WorkingDataSet wds = SampleSales.working();
        String text = "region == 'West' and (amount > 5 or product in ('Pear', 'Plum'))";
        wds.setFilterString(text);
        assertEquals(text, wds.getFilter().toString());
        // Only the West rows pass the region test. Of those, 20 and 7 pass amount > 5, while the 3
        // fails that and the product list because it is an Apple. That leaves 2 rows, in their
        // original order.
        assertEquals(2, wds.getRowCount());
        assertEquals(20, wds.getObject(0, "amount"));
        assertEquals(7, wds.getObject(1, "amount"));
    }

    /** The ad hoc engine: a calculated field used by another expression is computed from its own. */
    @Test
    public void calculatedFieldOfTheAdhocEngineFeedsOtherExpressions() throws Exception {
        AppExpressionEvaluator ee = new AppExpressionEvaluator();
        ee.setVariable(new DataSourceField("amount", "java.lang.Integer", null));
        ee.setVariable(new DataSourceField("cost", "java.lang.Integer", null));
        // profit is defined over amount and cost, so both must be set as variables before its
        // expression is parsed.
        ee.setVariable(DataSourceCalculatedField.calcField("profit", ee.parseExpression("(amount - cost) * 2")));

        Expression e = ee.parseExpression("profit / 4");
        assertEquals("profit / 4", e.toString());
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("amount", 10);
        row.put("cost", 4);
        // profit = (10 - 4) * 2 = 12, and 12 / 4 = 3. compareTo ignores BigDecimal scale, whereas
        // equals would not.
        assertEquals(0, ((BigDecimal) ee.evaluate(e, row)).compareTo(new BigDecimal("3")));
    }

    /** Precedence, integer and decimal arithmetic, nulls, membership and ranges. */
    @Test
    public void evaluationRules() throws Exception {
        ExpressionEvaluator ee = new ExpressionEvaluator();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("a", 7);
        row.put("b", 2);
        row.put("n", null);
        row.put("s", "ab");
        // Each pair is an input text and its expected value. Two integers divided give the decimal
        // 3.5, while division by zero and null operands give null. A comparison with null gives
        // false, but == null gives true.
        Object[][] cases = {
                {"a + b * 3", 13}, {"(a + b) * 3", 27}, {"a - b - 1", 4}, {"a - -2", 9},
                {"a / b", new BigDecimal("3.5")}, {"a / 0", null}, {"a * 1.5", new BigDecimal("10.5")},
                {"n + 1", null}, {"n == null", true}, {"n < 1", false}, {"not (a > b)", false},
                {"a in (1, 7)", true}, {"not (a in (1, 7))", false}, {"a in (2 : 7)", true},
                {"s + 'c'", "abc"}, {"IF(a > b, 'big', 'small')", "big"}, {"startsWith(s, 'a')", true},
        };
        // Each case must both print back to its text and evaluate to its expected value. The text
        // is passed as the assertion message, so a failure names its case.
        for (Object[] c : cases) {
            String text = (String) c[0];
            Expression e = ee.parseExpression(text);
            assertEquals(text, text, e.toString());
            assertEquals(text, c[1], ee.evaluate(e, row));
        }
        // Written forms the parser accepts but prints in the general form.
        assertEquals(ee.parseExpression("not (a in (1, 7))"), ee.parseExpression("a NOT IN (1, 7)"));
        // Unary minus is printed as subtraction from zero.
        assertEquals("0 - a", ee.parseExpression("-a").toString());
    }

    /** Parse failures reach the client as 400s with the code of what went wrong. */
    @Test
    public void badExpressionIsA400WithItsErrorCode() {
        ClientExpressionParser parser = context.getBean(ClientExpressionParser.class);
        DomElRecognitionExceptionMapper mapper = context.getBean(DomElRecognitionExceptionMapper.class);
        String[][] cases = {
                {"amount +", "domel.expression.invalid.missing"},
                {"(amount + 1", "domel.expression.invalid.missing"},
                {"amount 1", "domel.expression.invalid.extra.chars"},
                {"# amount", "domel.expression.invalid.character"},
                {"amount + quantity", "domel.expression.invalid.undef.vars"},
                {"nosuch(amount)", "domel.unknown.function"},
                {"amount > d'2020-13-45'", "domel.expression.invalid.date"},
                {"not 5", "domel.invalid.not.expression"},
        };
        for (String[] c : cases) {
            try {
                // The second argument is the set of known variable names. Only amount is in it,
                // which is why amount + quantity fails as undefined.
                parser.parseExpression(c[0], new HashSet<String>(Arrays.asList("amount")));
                fail(c[0] + " parsed");
            } catch (DomELParsingException e) {
                // The mapper turns the parse exception into a Response whose entity is an
                // ErrorDescriptor holding the error code.
                Response response = mapper.toResponse(e);
                assertEquals(c[0], 400, response.getStatus());
                assertEquals(c[0], c[1], ((ErrorDescriptor) response.getEntity()).getErrorCode());
            }
        }
    }

    /** Validation failures of a well-formed expression are FieldExceptions, mapped to 400s. */
    @Test
    public void invalidFieldExpressionIsA400WithItsErrorCode() throws Exception {
        ExpressionEvaluator ee = new ExpressionEvaluator();
        // Both names are known variables, so total + amount parses and fails only at validation,
        // because the context forbids total.
        ee.setVariables("amount", "total");
        FieldExceptionMapper mapper = context.getBean(FieldExceptionMapper.class);
        String[][] cases = {
                {"length()", "domel.arguments.count.insufficient"},
                {"round(amount, 1, 2)", "domel.incorrect.arguments.count"},
                {"total + amount", "domel.forbidden.variable"},
        };
        for (String[] c : cases) {
            try {
                new ExpressionValidator(ee).validate(ee.parseExpression(c[0]), new DomElContext().addForbiddenVariableNames("total"));
                fail(c[0] + " validated");
            } catch (ExceptionListWrapper e) {
                // Only the first wrapped exception is read, and it is cast to FieldException for
                // the mapper.
                Response response = mapper.toResponse((FieldException) e.getExceptions().get(0));
                assertEquals(c[0], 400, response.getStatus());
                assertEquals(c[0], c[1], ((ErrorDescriptor) response.getEntity()).getErrorCode());
            }
        }
    }
}
