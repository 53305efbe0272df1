/*
 * The constructor sorts the fields by id, wraps each in a MarkableField and runs visit from every
 * unvisited index; visited is indexed like input. Since push adds at the head, iterating the deque
 * from its head yields dependents before their dependencies.
 */
package com.brirenex.ji.remote.query.analyzer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Depth-first topological sort: each field is pushed after the fields it depends on;
// a dependency cycle raises CyclicDependencyException.
class TarjansTopologicalSorted extends ArrayDeque<ResolvedFieldInfo> {
    private short UN_MARKED = 0;
    private short IN_PROGRESS = 1;
    private short VISITED = 2;

    /**
     * inProgress is set only while the field is on the current recursion path.
     */
    class MarkableField {
        public MarkableField(ResolvedFieldInfo field) {
            this.value = field;
        }

        ResolvedFieldInfo value;
        boolean inProgress;

        public String toString() { return value.toString(); }
    }

    private List<MarkableField> input;
    private boolean[] visited;

    public TarjansTopologicalSorted(int numElements) {
        super(numElements);

        visited = new boolean[numElements];
    }


    public TarjansTopologicalSorted(Collection<? extends ResolvedFieldInfo> fields)
            throws CyclicDependencyException
    {
        this(fields.size());

        // Casts to List and sorts in place, so the caller's collection is reordered and must be a
        // List; sorting makes the output order repeatable.
        Collections.sort((List<ResolvedFieldInfo>)fields, new Comparator<ResolvedFieldInfo>() {
            @Override
            public int compare(ResolvedFieldInfo o1, ResolvedFieldInfo o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });

        input = new ArrayList<MarkableField>(fields.size());

        for (ResolvedFieldInfo field : fields) {
            input.add(new MarkableField(field));
        }

        for (int i = 0; i < input.size(); ++i) {
            if (!visited[i]) {
                visit(i);
            }
        }
    }

    private void visit(int i) throws CyclicDependencyException
	{
        MarkableField field = input.get(i);

        // Meeting a field still on the path means a cycle: if A depends on B and B on A, visit(A)
        // marks A and visits B, and B's scan reaches A again and throws.
        if (field.inProgress)
        {
            throw new CyclicDependencyException(
                    String.format("Expected a directed acyclic graph. Cyclic dependency found when processing calc field '%s'",
                            field.value.getId()));
        }

        if (!visited[i]) {
            field.inProgress = true;

            if (field.value.hasDependencies()) {
                // Each field scans every unvisited input, so the work grows with the square of the
                // field count.
                for (int j = 0; j < input.size(); j++) {
                    if (!visited[j]) {
                        MarkableField dependency = input.get(j);

                        if (field.value.isDependentOn(dependency.value)) {
                            visit(j);
                        }
                    }
                }
            }

            field.inProgress = false;
            visited[i] = true;

            push(field.value);
        }
	}

}
