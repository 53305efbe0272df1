package com.brirenex.ji.adhoc.mdx;

import java.util.ArrayList;
import java.util.List;

import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.MetadataElement;
import org.olap4j.query.QueryNodeListener;
import org.olap4j.query.Selection;

/** <p>This class handles non-standard Selection types that may need
 * specialized code for handling them in generating MDX.
 * </p>      From the Javadoc : 
	 * <ul> 
	 * <li><code>MEMBER</code>: Include a member.</li> 
	 * <li><code>CHILDREN</code>: Include the children of a member.</li> 
	 * <li><code>SIBLINGS</code>: Include the siblings of a member.</li> 
	 * <li><code>PARENT</code>: Include the parent of a member.</li> 
	 * <li><code>LEVEL</code>: Include the members of a level.</li> 
	 * <li><code>DESCENDANTS</code>: Include the descendants of a member
	 *   down to a given level.</li> 
	 * <li><code>INCLUDE_CHILDREN</code>: Include children of a member and
	 *   also include the member itself.</li> 
	 * <li><code>INCLUDE_SIBLINGS</code>: Include siblings of a member and
	 *   also include the member itself.</li> 
	 * </ul>
	 * 
	 * <p>So any selections that don't fit one of those behaviors are really
	 * our speciality, so they need to be evaluated in slightly 
	 * different ways.
	 * </p>
 *
 */
public abstract class TurboSelection implements Selection {

    protected Dimension dimension;
    /**
     * Stays null until the first addContext, so getSelectionContext returns null when there is no
     * context.
     */
    private List<Selection> selectionContext;

    public TurboSelection(Dimension dimension) {
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /**
     * There is no operator. setOperator ignores its argument, and subclasses carry their own
     * semantics.
     */
    public Operator getOperator() {
        return null;
    }

    public void setOperator(Operator operator) {
    }

    public List<Selection> getSelectionContext() {
        return selectionContext;
    }

    public void addContext(Selection selection) {
        if (selectionContext == null) {
            selectionContext = new ArrayList<Selection>();
        }
        selectionContext.add(selection);
    }

    public void removeContext(Selection selection) {
        selectionContext.remove(selection);
    }

    /**
     * Listeners are not stored, so no change events are fired.
     */
    public void addQueryNodeListener(QueryNodeListener l) {
    }

    public void removeQueryNodeListener(QueryNodeListener l) {
    }

    /**
     * The root is null, so code that branches on a Member or Level root treats these selections as
     * neither.
     */
    public MetadataElement getRootElement() {
        return null;
    }

    public String getUniqueName() {
        return null;
    }
}
