/*
 * A content frame whose parameter mappings come from a supplied string rather than from the
 * state's control frames. The string holds name and value joined by @@, with pairs separated by
 * **. buildParamMappings parses it into the inherited map, and saveOutParamMappings writes that
 * map into the property map under keys prefixed with DASH_PARAM_MAPPING_STUB. restoreParamMappings
 * rebuilds both the map and the string from those keys. The URI is always reported as empty.
 */
package com.brirenex.ji.adhoc;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class DashboardCustomContentFrame extends DashboardContentFrame {

	 public static final String CUSTOM_RESOURCE_TYPE = "customResourceType";

	 /**
	  * Source text for buildParamMappings. The positional constructor or setParamMappingString
	  * must set it before parsing, since the name-only constructor leaves it null.
	  */
	 private String paramMappingString;

    public DashboardCustomContentFrame(DashboardState state, String name) {
        super(state, name);
    }

    public DashboardCustomContentFrame(DashboardState state, String source, String paramMappingString, int left, int top, int width, int height) {
        // The source doubles as the resource name, and the URI is passed as empty.
        super(state,  CUSTOM_RESOURCE_TYPE, source, source, "", left, top, width, height);
        this.paramMappingString = paramMappingString;
    }

    public String getURI() {
        return "";
    }

    public String getParamMappingProp(String paramName) {
        return getProperty(DASH_PARAM_MAPPING_STUB + paramName);
    }

    public void setParamMappingProp(String paramName, String paramValue) {
        setProperty(DASH_PARAM_MAPPING_STUB + paramName, paramValue);
    }

    public void setResourceType(String type) {
        setProperty(DASH_FRAME_RESOURCE_TYPE, type);
    }
    
    /**
     * The string must be stored before parsing, and clearing first drops mappings that are absent
     * from the new string.
     */
    public void updateParamMappings(String paramMappingString) {
        setParamMappingString(paramMappingString);
        resetParamMappings();
        buildParamMappings();
    }
    
    public void buildParamMappings() {
        StringTokenizer tokenizer1 = new StringTokenizer(paramMappingString, "**");
        StringTokenizer tokenizer2;
        String thisMapping;
        while (tokenizer1.hasMoreTokens()) {
             thisMapping = tokenizer1.nextToken();
             tokenizer2 = new StringTokenizer(thisMapping, "@@");
              paramMappings.put(tokenizer2.nextToken(), tokenizer2.hasMoreTokens() ? tokenizer2.nextToken() : "");
        }
    }
    
    public void restoreParamMappings() {

        StringBuffer paramMappingStringBuffer = new StringBuffer();

        resetParamMappings();
        String thisPropName;
        Iterator propsIt = getPropertyMap().keySet().iterator();
        while (propsIt.hasNext()) {
            thisPropName = (String) propsIt.next();

            if (thisPropName.startsWith(DASH_PARAM_MAPPING_STUB)) {
                paramMappings.put(thisPropName.substring(DASH_PARAM_MAPPING_STUB.length()),(String) getPropertyMap().get(thisPropName));

                paramMappingStringBuffer.append(thisPropName.substring(DASH_PARAM_MAPPING_STUB.length()) + "@@");
                paramMappingStringBuffer.append((String) getPropertyMap().get(thisPropName));
                if (propsIt.hasNext())  paramMappingStringBuffer.append("**");
            }
        }

        setParamMappingString(paramMappingStringBuffer.toString());
    }


	public void saveOutParamMappings() {
		// before saving out the parameter mappings, remove prexisting ones from the property map
		removeParameterMappingsFromPropertyMap();
        // Each entry becomes a property keyed by the stub plus the parameter name, the form
        // restoreParamMappings reads back.
        Iterator paramsIt = paramMappings.keySet().iterator();
        String thisParamName;
        while (paramsIt.hasNext()) {
            thisParamName = (String) paramsIt.next();
            setParamMappingProp(thisParamName, (String) paramMappings.get(thisParamName));
        }
    }

    @SuppressWarnings({"unchecked"})
    private void removeParameterMappingsFromPropertyMap() {


    	// Matching keys are collected into a separate set and removed afterwards, because removing
    	// from the map while iterating its key set could throw ConcurrentModificationException.
    	Set keySet = getPropertyMap().keySet();
    	Set toRemove = new HashSet();

    	for (Iterator i = keySet.iterator(); i.hasNext();) {
			Object currentKey = i.next();
			// Only string keys that start with the mapping prefix are removed; all other
			// properties, list properties included, stay.
			if (currentKey instanceof String) {
				String stringKey = (String) currentKey;
				if (stringKey.startsWith(DASH_PARAM_MAPPING_STUB)) {
					toRemove.add(currentKey);
				}
			}
		}

    	if (!toRemove.isEmpty()) {
    		for (Iterator i = toRemove.iterator(); i.hasNext();) {
    			Object currentKeyToRemove = i.next();
    			getPropertyMap().remove(currentKeyToRemove);
    		}
    	}

    }

	public void setParamMappingString(String paramMappingString) {
		this.paramMappingString = paramMappingString;
	}

    
}
