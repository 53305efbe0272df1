/*
 * Represents one field of a semantic-layer data set: a column description extended with a database
 * name, an availability flag and an optional expression string. The id is the inherited name under
 * another name. The parent is the owning data set, through which the path, the top-level data set,
 * the object type and the expression evaluator are reached. The expression string is parsed only
 * when first asked for, and the result is kept for later calls.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.formula.DataSetElement;
import com.brirenex.commons.semantic.DataSetResource;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.pool.sizeof.annotations.IgnoreSizeOf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SemanticLayerField extends ColumnInfo implements FieldResource, DataSetElement
{
	private static final Log log = LogFactory.getLog(SemanticLayerField.class);

    private String fieldDbName;
    private String dataSetExpression;
    private boolean availableField = true;
    /**
     * Transient, so it is not serialized and is parsed again on demand after deserialization;
     * marked to be left out of Ehcache size measurement.
     */
    @IgnoreSizeOf
    private transient Expression expression;

    public SemanticLayerField()
    {
        super();
    }

	public SemanticLayerField(String id, String type) {
		super(id, type);
	}

    public ResourceObject getParent()
    {
        return (ResourceObject)getDataSet();
    }

    @EasyXML.MapToAttribute
    @EasyXML.Order(1)
    public String getId()
    {
        return getName();
    }

    /**
     * Mapped to nothing so the value is written to XML once, as the id attribute.
     */
    @EasyXML.MapToNone
    public String getName()
    {
        return super.getName();
    }    

    public void setId(String id)
    {
        setName(id);
    }
    
    public ResourceObject getResourceObjectById(String id)
    {
        return null;
    }

    public List getResources()
    {
        return Collections.EMPTY_LIST;
    }

    /**
     * Joins the parent's path and the id with a dot, e.g. parent path "sales.orders" and id
     * "amount" give "sales.orders.amount".
     */
    public String getPath()
    {
        if (getParent()==null) {
            return getId();
        }
        return getParent().getPath()+"."+getId();
    }

    /**
     * Requires a parent, and each ancestor must be a DataSetResource; the loop stops at the one
     * with no parent.
     */
    public DataSetResource getTopLevelDataSet()
    {
        // walk up the parent chain to the outermost data set
        DataSetResource top = (DataSetResource)getParent();
        while(top.getParent() != null){
            top = (DataSetResource)top.getParent();
        }
        return top;
    }

    @EasyXML.MapToAttribute
    public String getFieldDBName()
    {
        return fieldDbName;
    }

    public void setFieldDBName(String name)
    {
        this.fieldDbName = name;
    }

    public boolean isAvailableField() {
        return availableField;
    }

    public void setAvailableField(boolean availableField) {
        this.availableField = availableField;
    }

    public Map getProperties() {
        return getPropertyMap();
    }

    /**
     * Ignored: the object type is derived from the field type on every call.
     */
    public void setObjectType(ObjectType type) {
    }

    public ObjectType getObjectType() {
        return ((AbstractSemanticLayerDataSet)getDataSet()).getResourceResolver().getObjectType(getType());
    }

	public void setResources(List resources) {
	}

	/**
	 * Returns null rather than an error list.
	 */
	public List validate() {
		return null;
	}

    /**
     * Copies the given field's state into this one; any other kind of object is ignored.
     */
    public void copyFrom(SemanticObject obj)
    {
        if(obj instanceof SemanticLayerField)
        {
            ((SemanticLayerField)obj).copy(this);
        }
    }    

    public Object clone()
    {
        SemanticLayerField f = (SemanticLayerField)super.clone();
        copy(f);
        return f;
    }

    /**
     * The inherited column state is copied first, then the three field-specific values; the parsed
     * expression is not among them.
     */
    protected void copy(SemanticLayerField f)
    {
        super.copy(f);
        f.setFieldDBName(getFieldDBName());
        f.setAvailableField(isAvailableField());
        f.setDataSetExpression(getDataSetExpression());
    }

    /**
     * Same value as getDataSetExpression, which is the one mapped to XML.
     */
    public String getExpression()
    {
       return dataSetExpression;
    }

    @EasyXML.MapToAttribute
    @EasyXML.Order(2)
    public String getDataSetExpression()
    {
        return dataSetExpression;
    }

    public void setDataSetExpression(String dataSetExpression)
    {
        this.dataSetExpression = dataSetExpression;
    }

     /**
      * Null without an expression string. Parsing uses the owning data set's evaluator; a failed
      * parse caches nothing, so the next call tries again.
      */
     public Expression getFieldExpression()
    {
        if(dataSetExpression==null){
            return null;
        }
        if (expression == null) {
            try {
                log.debug("dataSetExpression String: \'"+ dataSetExpression + "\'");
                expression = ((AbstractSemanticLayerDataSet)getDataSet()).getExpressionEvaluator().parseExpression(dataSetExpression);
                // operators carry the field's java type as their external type
                if (expression instanceof AbstractOperator) {
                    AbstractOperator op = (AbstractOperator)expression;
                    op.setExternalJavaType(this.getType());
                    log.debug("  Operator \'"+op.getName()+"\' externalJavaType set to \'"+op.getExternalJavaType()+"\'");
                }
            }
            catch (Exception e) {
                throw new IllegalArgumentException("exception parsing field expression string '" +
                        dataSetExpression + "'", e);
            }
        }
        return expression;
    }

     public Expression getExpressionObject()
    {
        return getFieldExpression();
    }

    /**
     * With no expression string the evaluator is given null.
     */
    public boolean isConstantExpression(){
		return ExpressionEvaluator.isConstantExpression(getFieldExpression());
	}

    /**
     * The data set the field belongs to, when it is a data set element.
     */
    @EasyXML.MapToNone
    public DataSetElement getParentElement()
    {
        return getDataSet() instanceof DataSetElement ? (DataSetElement) getDataSet() : null;
    }

    /**
     * A field holds no elements.
     */
    public Object getElement(String id)
    {
        return null;
    }
}
