// Stand-in for the host platform's OLAP query result: rows of members (in the selected dimension order) with a
// value per measure.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CellSet {
    private final List<String> measures;
    private final List<String[]> members = new ArrayList<>();
    private final List<Map<String, Object>> values = new ArrayList<>();

    public CellSet(List<String> measures) {
        this.measures = measures;
    }

    public void addRow(String[] rowMembers, Map<String, Object> rowValues) {
        members.add(rowMembers);
        values.add(rowValues);
    }

    public int getRowCount() {
        return members.size();
    }

    public String[] getMembers(int row) {
        return members.get(row).clone();
    }

    public Object getValue(int row, String measure) {
        return values.get(row).get(measure);
    }

    /** The value of the row with these members, or null. */
    public Object get(String[] rowMembers, String measure) {
        for (int i = 0; i < members.size(); i++) {
            if (Arrays.equals(members.get(i), rowMembers)) {
                return values.get(i).get(measure);
            }
        }
        return null;
    }

    public List<String> getMeasures() {
        return measures;
    }
}
