/*
 * Describes a relation by two sides, each holding a reference id and a nullable flag. The sides
 * are created once with the object and changed in place by setLeftSide and setRightSide, so
 * getLeftSide and getRightSide hand out the same live objects whose values later setter calls
 * change.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.ResourceRelation;
import com.brirenex.commons.semantic.SemanticObject;

import java.util.List;

public class ResourceRelationImpl extends AbstractSemanticObject implements ResourceRelation {
    protected SideImpl leftSide = new SideImpl();
    protected SideImpl rightSide = new SideImpl();

    /**
     * Has no setters of its own; the outer class writes its fields directly, which is the only way
     * the shown code fills them.
     */
    protected class SideImpl implements ResourceRelation.Side {
        protected String refId;
        protected boolean nullable;

        public String getRefId() {
            return refId;
        }

        public boolean isNullable() {
            return nullable;
        }
    }

    public ResourceObject getResourceObjectById(String id) {
        return null;
    }

    public List getResources() {
        return null;
    }

    public ResourceObject getParent() {
        return null;
    }

    public Side getLeftSide() {
        return leftSide;
    }

    public Side getRightSide() {
        return rightSide;
    }

    public String getPath() {
        return null;
    }

    public String getParentPropertyName() {
        return null;
    }

    public void setResources(List resources) {
    }

    /**
     * Both values are written together; until this is called a side has a null refId and nullable
     * false.
     */
    public void setLeftSide(String refId, boolean nullable) {
        leftSide.refId = refId;
        leftSide.nullable = nullable;
    }

    public void setRightSide(String refId, boolean nullable) {
        rightSide.refId = refId;
        rightSide.nullable = nullable;
    }

    public List validate() {
        return null;
    }


    public void copyFrom(SemanticObject obj) {
        if (obj instanceof ResourceRelation) {
            final ResourceRelation relationObj = (ResourceRelation) obj;
        }
    }

}
