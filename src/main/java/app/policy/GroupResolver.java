/*
 * Gathers every group reachable below a starting GroupSource into one map keyed by name, walking
 * children depth-first and skipping names already visited.
 */
package app.policy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupResolver
{
    private int visitCount;

    private static final int MAX_DEPTH = 10;

    private Map<String, Group> resolved = null;
    private Set<String> visitedIds = null;

    public GroupResolver()
    {
        visitCount = 0;

        resolved = new HashMap<>();
        visitedIds = new HashSet<>();
    }

    /**
     * visitCount grows only when an unvisited name is reached, and expansion stops once it passes
     * MAX_DEPTH, so at most 11 groups are expanded per resolver in total, not per nesting level.
     */
    private void collectGroups(GroupSource group)
    {
        if (!visitedIds.contains(group.getName()) && visitCount++ <= MAX_DEPTH) {

            visitedIds.add(group.getName());

            resolved.putAll(group.getChildren());

            for (Group subGroup : group.getChildren().values()) {
                collectGroups(subGroup);
            }

        }
    }

    /**
     * State persists between calls, so a reused resolver also returns earlier results; the
     * starting group appears only if it is some group's child.
     */
    public Collection<Group> resolve(GroupSource group)
    {
        collectGroups(group);

        return resolved.values();
    }
}
