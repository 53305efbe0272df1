/*
 * Holds the description of one field in a view model and its Jackson JSON form. The class
 * annotations turn off getter auto-detection, so only getters marked @JsonProperty reach the JSON,
 * and null values among them are left out. The numeric checks are not stored; they ask TypeUtil
 * about the current type on each call. A field may carry a formula, which is absent when
 * formulaInfo is null.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.brirenex.commons.dataset.expr.TypeUtil;

import java.util.List;

@JsonAutoDetect(isGetterVisibility= JsonAutoDetect.Visibility.NONE
        ,getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
public class ViewModelField {
	
	private String name;
    private String fieldName;
	private String defaultDisplayName;
	private String currentDisplayName;
	private String type;
	private String mask;
    /**
     * These booleans are primitives, so they start as false and are never null. The NON_NULL rule
     * therefore never drops the annotated ones.
     */
    private boolean isCustomField;
    private boolean isAggregateField;
    private boolean isUsed;
    private String kind;
    /**
     * Null means the field has no formula. hasFormulaInfo tests this.
     */
    private ViewModelFieldFormulaInfo formulaInfo;

    /**
     * The formula a field is computed by: the formula's operator and its arguments.
     */
    public static class ViewModelFieldFormulaInfo {
        private final String formulaId;
        /**
         * The constructor stores the caller's list reference. Later changes the caller makes to
         * that list show through getArgs.
         */
        private final List args;

        public ViewModelFieldFormulaInfo(String formulaId, List args) {
            this.formulaId = formulaId;
            this.args = args;
        }

        public String getFormulaId() {
            return formulaId;
        }

        public List getArgs() {
            return args;
        }
    }
	
	@JsonProperty
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty
    public String getDefaultDisplayName() {
        return defaultDisplayName;
    }

    public void setDefaultDisplayName(String displayName) {
        defaultDisplayName = displayName;
    }

    /**
     * This name is held only in memory. Unlike the default display name, it is never written to
     * JSON.
     */
    public String getCurrentDisplayName(){
        return currentDisplayName;
    }

    public void setCurrentDisplayName(String currentDisplayName){
        this.currentDisplayName = currentDisplayName;
    }

	@JsonProperty
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

    /**
     * Derived from type on every call, not stored.
     */
    public String getNumericType() {
        return TypeUtil.getSuperType(getType());
    }

    public boolean getIsNumeric() {
        return TypeUtil.isNumeric(getType());
    }

	public String getMask() {
		return mask;
	}
	
	public void setMask(String mask){
		this.mask = mask;
	}

    @JsonProperty("fieldName")
    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * JSON names differ from the bean names: isCustomField, aggregateField and isUsed.
     */
    @JsonProperty ("isCustomField")
    public boolean isCustomField() {
        return isCustomField;
    }

    public void setCustomField(boolean customField) {
        isCustomField = customField;
    }

    @JsonProperty("aggregateField")
    public boolean isAggregateField() {
        return isAggregateField;
    }

    public void setAggregateField(boolean aggregateField) {
        isAggregateField = aggregateField;
    }

    @JsonProperty("isUsed")
    public boolean isUsed() {
        return isUsed;
    }

    public void setUsed(boolean used) {
        isUsed = used;
    }

    @JsonProperty
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean hasFormulaInfo() {
        // Callers can check this first, because getFormulaInfo returns null when no formula is
        // set.
        return formulaInfo != null;
    }

    public ViewModelFieldFormulaInfo getFormulaInfo() {
        return formulaInfo;
    }

    public void setFormulaInfo(ViewModelFieldFormulaInfo formulaInfo) {
        this.formulaInfo = formulaInfo;
    }
}
