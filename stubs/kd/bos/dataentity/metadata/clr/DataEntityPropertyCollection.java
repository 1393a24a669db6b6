// Stand-in for the host platform's property list of an entity type: the property names.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Holds names only, where the host's collection holds property objects.
 */
public class DataEntityPropertyCollection extends ArrayList<String> {
    private static final long serialVersionUID = 1L;

    public DataEntityPropertyCollection(Collection<String> names) {
        super(names);
    }

    public boolean containsKey(String name) {
        return contains(name);
    }
}
