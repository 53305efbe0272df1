/*
 * Stand-in for the maker's Highcharts chart component as the report library knows it (com.brirenex.jasperreports,
 * its components bundle): the chart element of a report design is written to and read from JRXML, compiled and
 * filled. A plain stand-in: the filled chart is a generic print element carrying the values of the chart's setting
 * properties (no chart is drawn).
 */
package com.brirenex.jasperreports.highcharts.charts;

import com.brirenex.jasperreports.highcharts.HighchartsConstants;
import com.brirenex.jasperreports.highcharts.StandardChartProperty;
import com.brirenex.jasperreports.highcharts.charts.settings.ChartSetting;
import com.brirenex.jasperreports.highcharts.charts.settings.StandardChartSetting;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRComponentElement;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.JRGenericElementType;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.component.BaseFillComponent;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.component.ComponentCompiler;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;
import net.sf.jasperreports.engine.component.ComponentsBundle;
import net.sf.jasperreports.engine.component.DefaultComponentManager;
import net.sf.jasperreports.engine.component.DefaultComponentXmlParser;
import net.sf.jasperreports.engine.component.DefaultComponentsBundle;
import net.sf.jasperreports.engine.component.FillComponent;
import net.sf.jasperreports.engine.component.FillPrepareResult;
import net.sf.jasperreports.engine.component.XmlDigesterConfigurer;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.fill.JRFillCloneFactory;
import net.sf.jasperreports.engine.fill.JRFillObjectFactory;
import net.sf.jasperreports.engine.fill.JRTemplateGenericElement;
import net.sf.jasperreports.engine.fill.JRTemplateGenericPrintElement;
import net.sf.jasperreports.engine.util.JRXmlWriteHelper;
import net.sf.jasperreports.engine.util.XmlNamespace;
import net.sf.jasperreports.engine.xml.JRExpressionFactory;
import net.sf.jasperreports.engine.xml.JRXmlWriter;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

import org.apache.commons.digester.Digester;

public class HighchartsComponentsExtensionsRegistryFactory implements ExtensionsRegistryFactory {

    private static final String NAMESPACE = HighchartsConstants.DEFAULT_COMPONENT_KEY.getNamespace();
    private static final String PREFIX = HighchartsConstants.DEFAULT_COMPONENT_KEY.getNamespacePrefix();
    private static final String SCHEMA = "http://brirenex.com/jasperreports/highcharts/highcharts.xsd";

    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
        DefaultComponentXmlParser parser = new DefaultComponentXmlParser();
        parser.setNamespace(NAMESPACE);
        parser.setPublicSchemaLocation(SCHEMA);
        parser.setInternalSchemaResource("com/brirenex/jasperreports/highcharts/highcharts.xsd");
        parser.setDigesterConfigurer(new ChartDigesterConfigurer());

        ChartHandler handler = new ChartHandler();
        DefaultComponentManager manager = new DefaultComponentManager();
        manager.setComponentXmlWriter(handler);
        manager.setComponentCompiler(handler);
        manager.setComponentFillFactory(handler);

        DefaultComponentsBundle bundle = new DefaultComponentsBundle();
        bundle.setXmlParser(parser);
        bundle.setComponentManagers(Collections.singletonMap(HighchartsConstants.DEFAULT_COMPONENT_KEY.getName(), manager));
        return new SingletonExtensionRegistry<ComponentsBundle>(ComponentsBundle.class, bundle);
    }

    /**
     * Reads hc:chart (type, preferredHeight) with its chartSetting (name) and chartProperty (name, valueExpression).
     */
    static class ChartDigesterConfigurer implements XmlDigesterConfigurer {
        public void configureDigester(Digester digester) {
            String previous = digester.getRuleNamespaceURI();
            digester.setRuleNamespaceURI(NAMESPACE);
            digester.addObjectCreate("*/componentElement/chart", StandardChartComponent.class);
            digester.addSetProperties("*/componentElement/chart");
            digester.addObjectCreate("*/componentElement/chart/chartSetting", StandardChartSetting.class);
            digester.addSetProperties("*/componentElement/chart/chartSetting");
            digester.addSetNext("*/componentElement/chart/chartSetting", "addChartSetting", ChartSetting.class.getName());
            digester.addObjectCreate("*/componentElement/chart/chartSetting/chartProperty", StandardChartProperty.class);
            digester.addSetProperties("*/componentElement/chart/chartSetting/chartProperty");
            digester.addSetNext("*/componentElement/chart/chartSetting/chartProperty", "addChartProperty", StandardChartProperty.class.getName());
            String expression = "*/componentElement/chart/chartSetting/chartProperty/valueExpression";
            digester.addFactoryCreate(expression, JRExpressionFactory.class.getName());
            digester.addCallMethod(expression, "setText", 0);
            digester.addSetNext(expression, "setValueExpression", JRExpression.class.getName());
            digester.setRuleNamespaceURI(previous);
        }
    }

    static class ChartHandler implements ComponentXmlWriter, ComponentCompiler, ComponentFillFactory {

        public boolean isToWrite(JRComponentElement componentElement, JRXmlWriter reportWriter) {
            return true;
        }

        public void writeToXml(JRComponentElement componentElement, JRXmlWriter reportWriter) throws IOException {
            StandardChartComponent chart = (StandardChartComponent) componentElement.getComponent();
            JRXmlWriteHelper writer = reportWriter.getXmlWriteHelper();
            XmlNamespace namespace = new XmlNamespace(NAMESPACE, PREFIX, SCHEMA);
            writer.startElement("chart", namespace);
            writer.addAttribute("type", chart.getType());
            if (chart.getPreferredHeight() != null) {
                writer.addAttribute("preferredHeight", chart.getPreferredHeight().toString());
            }
            for (ChartSetting setting : chart.getChartSettings()) {
                writer.startElement("chartSetting", namespace);
                writer.addAttribute("name", ((StandardChartSetting) setting).getName());
                for (StandardChartProperty property : ((StandardChartSetting) setting).getProperties()) {
                    writer.startElement("chartProperty", namespace);
                    writer.addAttribute("name", property.getName());
                    writer.writeExpression("valueExpression", namespace, property.getValueExpression());
                    writer.closeElement();
                }
                writer.closeElement();
            }
            writer.closeElement();
        }

        public void collectExpressions(Component component, JRExpressionCollector collector) {
            for (ChartSetting setting : ((ChartComponent) component).getChartSettings()) {
                for (StandardChartProperty property : ((StandardChartSetting) setting).getProperties()) {
                    collector.addExpression(property.getValueExpression());
                }
            }
        }

        public void verify(Component component, JRVerifier verifier) {
        }

        public Component toCompiledComponent(Component component, JRBaseObjectFactory baseFactory) {
            StandardChartComponent chart = (StandardChartComponent) component;
            StandardChartComponent compiled = new StandardChartComponent();
            compiled.setType(chart.getType());
            compiled.setPreferredHeight(chart.getPreferredHeight());
            for (ChartSetting setting : chart.getChartSettings()) {
                StandardChartSetting compiledSetting = new StandardChartSetting();
                compiledSetting.setName(((StandardChartSetting) setting).getName());
                for (StandardChartProperty property : ((StandardChartSetting) setting).getProperties()) {
                    StandardChartProperty compiledProperty = new StandardChartProperty();
                    compiledProperty.setName(property.getName());
                    compiledProperty.setValueExpression(baseFactory.getExpression(property.getValueExpression()));
                    compiledSetting.addChartProperty(compiledProperty);
                }
                compiled.addChartSetting(compiledSetting);
            }
            return compiled;
        }

        public FillComponent toFillComponent(Component component, JRFillObjectFactory factory) {
            return new FillChart((ChartComponent) component);
        }

        public FillComponent cloneFillComponent(FillComponent component, JRFillCloneFactory factory) {
            return new FillChart(((FillChart) component).chart);
        }
    }

    /**
     * The chart filled: its setting properties evaluated, as the parameters of a generic element of type hc:chart.
     */
    static class FillChart extends BaseFillComponent {
        private final ChartComponent chart;
        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        FillChart(ChartComponent chart) {
            this.chart = chart;
        }

        public void evaluate(byte evaluation) throws JRException {
            values.clear();
            for (ChartSetting setting : chart.getChartSettings()) {
                for (StandardChartProperty property : ((StandardChartSetting) setting).getProperties()) {
                    values.put(property.getName(), evaluateExpression(property.getValueExpression(), evaluation));
                }
            }
        }

        public FillPrepareResult prepare(int availableHeight) {
            return FillPrepareResult.PRINT_NO_STRETCH;
        }

        public JRPrintElement fill() {
            JRComponentElement element = fillContext.getComponentElement();
            JRTemplateGenericElement template = new JRTemplateGenericElement(fillContext.getElementOrigin(),
                    fillContext.getDefaultStyleProvider(), element, new JRGenericElementType(NAMESPACE, chart.getType()));
            JRTemplateGenericPrintElement print = new JRTemplateGenericPrintElement(template, printElementOriginator);
            print.setUUID(element.getUUID());
            print.setX(element.getX());
            print.setY(fillContext.getElementPrintY());
            print.setWidth(element.getWidth());
            print.setHeight(element.getHeight());
            for (Map.Entry<String, Object> value : values.entrySet()) {
                print.setParameterValue(value.getKey(), value.getValue());
            }
            return print;
        }
    }
}
