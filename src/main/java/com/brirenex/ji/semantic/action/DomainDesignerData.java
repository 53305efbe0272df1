/*
 * Holds, as one serializable object, the working state of a domain design: metadata trees for the
 * selected, real selected and joined data, the chosen presentation datasources and their JSON
 * form, joins, the selected view, and two MetaDataHolder registries that pair datasources with
 * their metadata. It also keeps type, validation and datasource property maps and the presentation
 * rules. Almost every member is a plain accessor that stores or returns the given reference, so
 * callers share and change the same collections. Most fields start non-null, but
 * supportedJavaTypes, invalidPresentationObjectsMap and rules are created on first get, and
 * invalidEntityIds and dataIslandLabel stay null until set.
 */
package com.brirenex.ji.semantic.action;

import com.brirenex.commons.semantic.PresentationDataSource;
import com.brirenex.commons.semantic.metaapi.impl.MetaDataImpl;
import com.brirenex.commons.semantic.metaapi.impl.MetaLevelImpl;
import com.brirenex.commons.semantic.rule.PresentationRule;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DomainDesignerData implements Serializable {
    
    private MetaDataImpl selectedData = new MetaDataImpl();
    private MetaDataImpl selectedRealMetaData = new MetaDataImpl();
    private MetaDataImpl joinedData = new MetaDataImpl();
    /**
     * A LinkedHashMap, so iterating the selected datasources returns them in insertion order;
     * setSelectedDatasources can swap in any Map, and then that order is no longer guaranteed.
     */
    private Map<String, PresentationDataSource> selectedDatasources = new LinkedHashMap<String,PresentationDataSource>();
    private String selectedDsJSON = new String();
    private List joins = new ArrayList();
    private List selectedView = new ArrayList();
    /**
     * choiceDataHolder and selectedDataHolder are separate MetaDataHolder instances, each mapping
     * a PresentationDataSource to its MetaData, so adding to or clearing one leaves the other
     * unchanged.
     */
    private MetaDataHolder choiceDataHolder  = new MetaDataHolder();
    private MetaDataHolder selectedDataHolder = new MetaDataHolder();
    private Map supportedJavaTypes;
    private String dataIslandLabel;
    
    private Map invalidPresentationObjectsMap;
    
    /**
     * invalidEntityIds and rules have package access, so classes in this package can read or
     * assign them directly and bypass the lazy creation in getRules.
     */
    Map<String, String> invalidEntityIds;
    List<PresentationRule> rules;
    
	private Map presentationDatasourcesProperties = new HashMap();
	private Map<String, DataSource> cachedDatasources = new HashMap<String, DataSource>();
    private Map datasourcesProperties = new HashMap();

    public MetaDataImpl getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(MetaDataImpl selectedData) {
        this.selectedData = selectedData;
    }

    public MetaDataImpl getJoinedData() {
        return joinedData;
    }

    public void setJoinedData(MetaDataImpl joinedData) {
        this.joinedData = joinedData;
    }

    public Map<String, PresentationDataSource> getSelectedDatasources() {
        return selectedDatasources;
    }

    public void setSelectedDatasources(
        Map<String, PresentationDataSource> selectedDatasources) {
        this.selectedDatasources = selectedDatasources;
    }

    public String getSelectedDsJSON() {
        return selectedDsJSON;
    }

    public void setSelectedDsJSON(String selectedDsJSON) {
        this.selectedDsJSON = selectedDsJSON;
    }

    public List getJoins() {
        return joins;
    }

    public void setJoins(List joins) {
        this.joins = joins;
    }

    public List getSelectedView() {
        return selectedView;
    }

    public void setSelectedView(List selectedView) {
        this.selectedView = selectedView;
    }

	public MetaDataHolder getChoiceDataHolder() {
		return choiceDataHolder;
	}

	public void setChoiceDataHolder(MetaDataHolder choiceDataHolder) {
		this.choiceDataHolder = choiceDataHolder;
	}

	public MetaDataHolder getSelectedDataHolder() {
		return selectedDataHolder;
	}

	public void setSelectedDataHolder(MetaDataHolder selectedDataHolder) {
		this.selectedDataHolder = selectedDataHolder;
	}

	public Map getSupportedJavaTypes() {
		// Created on first read, so callers can put into the result without a null check; after
		// setSupportedJavaTypes(null), the next get returns a fresh empty map and the earlier
		// contents are gone.
		if (supportedJavaTypes==null)
			supportedJavaTypes = new HashMap();
		
		return supportedJavaTypes;
	}

	public void setSupportedJavaTypes(Map supportedJavaTypes) {
		this.supportedJavaTypes = supportedJavaTypes;
	}

	public String getDataIslandLabel() {
		return dataIslandLabel;
	}

	public void setDataIslandLabel(String dataIslandLabel) {
		this.dataIslandLabel = dataIslandLabel;
	}

	public Map getInvalidPresentationObjectsMap() {
		if (invalidPresentationObjectsMap==null)
			invalidPresentationObjectsMap = new HashMap();
		return invalidPresentationObjectsMap;
	}

	public void setInvalidPresentationObjectsMap(Map invalidPresentationObjectsMap) {
		this.invalidPresentationObjectsMap = invalidPresentationObjectsMap;
	}
	
	/**
	 * Keeps the existing MetaDataImpl, so references already returned by getSelectedData see the
	 * reset, but gives it a new empty MetaLevelImpl root and a new empty entity map; a new
	 * MetaDataImpl is made first only if selectedData is null. selectedRealMetaData and joinedData
	 * are left as they are.
	 */
	public void resetSelectedeData() {
		if (selectedData==null)
			selectedData = new MetaDataImpl();
		selectedData.setRootLevel( new MetaLevelImpl() );
		selectedData.setEntityMap( new HashMap() );
	}

	public Map getPresentationDatasourcesProperties() {
		return presentationDatasourcesProperties;
	}

	public void setPresentationDatasourcesProperties(Map presentationDatasourcesProperties) {
		this.presentationDatasourcesProperties = presentationDatasourcesProperties;
	}

	public Map<String, DataSource> getCachedDatasources() {
		return cachedDatasources;
	}

	public void setCachedDatasources(Map<String, DataSource> cachedDatasources) {
		this.cachedDatasources = cachedDatasources;
	}

	public Map getDatasourcesProperties() {
		return datasourcesProperties;
	}

	public void setDatasourcesProperties(Map datasourcesProperties) {
		this.datasourcesProperties = datasourcesProperties;
	}

	public MetaDataImpl getSelectedRealMetaData() {
		return selectedRealMetaData;
	}

	public void setSelectedRealMetaData(MetaDataImpl selectedRealMetaData) {
		this.selectedRealMetaData = selectedRealMetaData;
	}

	/**
	 * Unlike the lazily created maps, this returns null until setInvalidEntityIds is called, so
	 * callers must check for null.
	 */
	public Map<String, String> getInvalidEntityIds() {
		return invalidEntityIds;
	}

	public void setInvalidEntityIds(Map<String, String> invalidEntityIds) {
		this.invalidEntityIds = invalidEntityIds;
	}
	
	public List<PresentationRule> getRules() {
		if (rules==null)
			rules = new ArrayList<PresentationRule>();
		return rules;
	}

	/**
	 * Passing null is accepted; the next getRules call then creates and stores a new empty list.
	 */
	public void setRules(List<PresentationRule> rules) {
		this.rules = rules;
	}
	

}
