/*
 * Minimal view that GroupResolver walks: a name plus children keyed by name.
 */
package app.policy;

import java.util.Map;

public interface GroupSource {
    String getName();

    Map<String, Group> getChildren();
}
