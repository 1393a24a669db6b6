// Stand-in for the host platform's OLAP save command: rows of members, one per dimension, with a value per measure;
// a null value removes the stored one.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo {
    private final List<String> dims = new ArrayList<>();
    private final List<String> measures = new ArrayList<>();
    private final List<String[]> members = new ArrayList<>();
    private final List<Object[]> values = new ArrayList<>();

    public SaveCommandInfo addDims(String... dimensions) {
        dims.addAll(Arrays.asList(dimensions));
        return this;
    }

    public SaveCommandInfo addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
        return this;
    }

    public SaveCommandInfo addRow(String[] rowMembers, Object... rowValues) {
        members.add(rowMembers.clone());
        values.add(rowValues.clone());
        return this;
    }

    List<String> getDims() {
        return dims;
    }

    List<String> getMeasures() {
        return measures;
    }

    List<String[]> getMembers() {
        return members;
    }

    List<Object[]> getValues() {
        return values;
    }
}
