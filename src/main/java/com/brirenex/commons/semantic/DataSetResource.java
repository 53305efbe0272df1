/*
 * Resource object whose field list is a raw list that can be read and replaced.
 */
package com.brirenex.commons.semantic;

import java.util.List;

public interface DataSetResource extends ResourceObject {
    List getFieldList();
    void setFieldList(List fieldList);
}
