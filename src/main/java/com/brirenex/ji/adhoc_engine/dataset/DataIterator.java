/*
 * Flattens nested data set iterators into one stream of rows. When a row carries a sub-iterator,
 * next pushes the current iterator on a stack and continues inside the child; when a child runs
 * out, the parent becomes current again. Value and column lookups go to whichever iterator is
 * current. A group counter grows each time a child is left. close and rewind both unwind the
 * stack.
 */
package com.brirenex.ji.adhoc_engine.dataset;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.TreeNode;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

public class DataIterator implements DataSetIterator {

	protected DataSetIterator it;
	protected Deque<DataSetIterator> parents = new LinkedList<DataSetIterator>();
    protected long groupIndex = 0;
    protected boolean incGroupIndex = false;

	public DataIterator() {
		super();
	}

	public DataIterator(DataSetIterator it) throws DataSetException {
		super();
		
		this.it = it;
	}
	
	public boolean next() throws DataSetException {
		boolean hasNext = it.next();
		
		if (hasNext) {
			DataSetIterator subIterator = it.getSubIterator();
			if (subIterator != null) {
				// descend into the nested iterator and continue from there
				parents.push(it);
				it = subIterator;
				// Recursing means an empty child at once falls back to its parent, and a child
				// whose first row has its own sub-iterator descends further.
				return next();
			}
		} else {
			if (parents.isEmpty()) {
				return false;
			}
			// The parent is not advanced here, so it stays on the row that owned the exhausted
			// child, and that row is reported as current with true.
			it = parents.pop();
            incGroupIndex = true;
		}

        if (incGroupIndex) {
            incGroupIndex = false;
            ++groupIndex;
        }

        return true;
	}

	public Object getObject(String name) throws DataSetException {
		return it.getObject(name);
	}

	public Object getObject(int idx) throws DataSetException {
		return it.getObject(idx);
	}

	public DataSetIterator getSubIterator() {
		return it.getSubIterator();
	}

	public TreeNode getTreeNode() {
		return null;
	}

	public List<ColumnInfo> getColumnInfoList() {
		return it.getColumnInfoList();
	}

	public ColumnInfo getColumnInfo(String colName) {
		return it.getColumnInfo(colName);
	}

	public ColumnInfo getColumnInfo(int idx) {
		return it.getColumnInfo(idx);
	}

    public int getColumnIndex(String name) {
        return it.getColumnIndex(name);
    }

    public long getGroupIndex() {
        return groupIndex;
    }

    public void close() {
		it.close();
		// Closes the current iterator first, then every ancestor still on the stack, innermost to
		// outermost.
		while (!parents.isEmpty()) {
			parents.pop().close();
		}
	}

	public void cancel() {
		it.cancel();
	}

	public void rewind() {
        // Group numbering restarts together with the walk from the top-level iterator.
        groupIndex = 0;
        incGroupIndex = false;
		while (!parents.isEmpty()) {
			it = parents.pop();
		}
		it.rewind();
	}

    public void setCacheable(boolean cacheable) {
    }

}
