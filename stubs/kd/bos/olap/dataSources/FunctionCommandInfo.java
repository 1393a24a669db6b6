// Stand-in for the host platform's OLAP function command: a server function by name with its arguments.
package kd.bos.olap.dataSources;

import kd.bos.olap.common.PropertyBag;

public class FunctionCommandInfo {
    private final String name;
    private final PropertyBag arguments;

    public FunctionCommandInfo(String name, PropertyBag arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    String getName() {
        return name;
    }

    PropertyBag getArguments() {
        return arguments;
    }
}
