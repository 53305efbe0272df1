/*
 * Builds a domain query from item or group ids and a filter string, stores its XML as the query
 * text and derives the field list from the query fields. The base constructor loads slFactory and
 * slSchema from the datasource URI only when an engine is given, and initQuery needs both. Filter
 * variables that are not already fields become evaluator variables when they are report
 * parameters, and extra fields otherwise. setParameter copies each parameter variable into the
 * schema's evaluator once a schema exists.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.Parameter;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Query;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to process a specified domain and create a query around it
 */
public class AdhocDomainQueryMetadata extends AdhocDomainMetadataBase
{
  public AdhocDomainQueryMetadata(AdhocEngineService adhocEngine, String datasourceURI, Locale currentLocale,
                                  TimeZone timeZone, Map<String, ?> reportParameters) throws Exception
  {
    // A null semantic layer source makes the base constructor resolve the datasource from the URI
    // and then read slFactory and slSchema from the report parameter values, without calling
    // initAllFields.
    super(adhocEngine, datasourceURI, (SemanticLayerDataSource) null, currentLocale, timeZone, reportParameters);
  }

  public void initQuery(Collection<String> domainItemIds, String filterString) throws Exception
  {
    QueryImpl query = createQuery(domainItemIds, filterString);
    initQuery(query);
  }

  public void initQuery(Query query) throws Exception
  {
    setQueryLanguage("domain");
    setQueryText(slFactory.getXMLFromQuery(query));

    List<AdhocField> fields = new ArrayList<AdhocField>();
    for (QueryField f: query.getQueryFields()) {
      // The field keeps the query field id, while its Java type is looked up by the item id.
      fields.add(new AdhocField(f.getId(), slSchema.getPresentationObjectJavaTypeById(f.getItemId())));
    }
    setFieldList(fields);

    if (query.getQueryFilterString() != null) {
      Expression filter = slSchema.getEvaluator().parseExpression(query.getQueryFilterString());
      for (Variable filterVar: ExpressionEvaluator.getVariables(filter)) {
        // Variables that already match a field are skipped. A new field takes the variable's full
        // name, but its type is looked up by the short name.
        if (findField(filterVar.getFullName()) == null) {
          if (isParameter(filterVar)) {           // it's a parameter
            getFieldExpressionEvaluator().setVariable(filterVar);
          } else {
            addField(new AdhocField(filterVar.getFullName(), slSchema.getPresentationObjectJavaTypeById(filterVar.getName())));
          }
        }
      }
    }
  }

  /**
   * Each id is expanded into items in the order given, and each item becomes one query field with
   * its full id. Duplicates are kept, so listing both an item and its group adds that item twice.
   */
  protected QueryImpl createQuery(Collection<String> domainItemIds, String filterString)
  {
    // figure out fields which we include in the query
    List<Item> domainItems = new ArrayList<Item>();
    for (String itemId: domainItemIds) {
      addItemOrGroupToList(domainItems, itemId);
    }

    // create query
    QueryImpl query = new QueryImpl();

    // add query fields
    List<QueryField> queryFields = new ArrayList<QueryField>();
    query.setQueryFields(queryFields);
    for (Item item: domainItems) {
      QueryField qf = new QueryFieldImpl();
      qf.setId(item.getFullId());
      queryFields.add(qf);
    }

    // add filter
    query.setQueryFilterString(filterString);

    return query;
  }

  /**
   * An id that resolves to neither an Item nor an ItemGroup adds nothing. For a group, its direct
   * items come first, then each subgroup is expanded depth-first by looking up its id again.
   */
  protected void addItemOrGroupToList(List<Item> itemList, String poId)
  {
    PresentationObject po = slSchema.getPresentationObjectById(poId);
    if (po instanceof Item) {
      itemList.add((Item) po);
    } else if (po instanceof ItemGroup) {
      ItemGroup group = (ItemGroup) po;
      List<Item> items = group.getItems();
      if (items != null) {
        itemList.addAll(items);
      }
      List<ItemGroup> groups = group.getItemGroups();
      if (groups != null) {
        for (ItemGroup g: groups) {
          addItemOrGroupToList(itemList, g.getId());
        }
      }
    }
  }

  @Override
  public void setParameter(Parameter p)
  {
    super.setParameter(p);
    // With no schema loaded, the parameter reaches only the field evaluator. The schema evaluator
    // receives the variable only if the field evaluator returned one for this name.
    if (slSchema != null) {
      Variable v = getFieldExpressionEvaluator().getVariable(p.getName());
      if (v != null) {
        slSchema.getEvaluator().setVariable(v);
      }
    }
  }
}
