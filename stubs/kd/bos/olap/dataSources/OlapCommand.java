// Stand-in for the host platform's OLAP command: runs a select or a save against the connection's cube.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {
    private final OlapConnection connection;
    private final Object commandInfo;

    public OlapCommand(OlapConnection connection, Object commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    /** Saves the rows of a save command. */
    public void execute() {
        SaveCommandInfo save = (SaveCommandInfo) commandInfo;
        String[] dims = save.getDims().toArray(new String[0]);
        OlapServer.Cube cube = OlapServer.cube(connection.getCubeName(), dims);
        OlapServer.MEASURES.computeIfAbsent(connection.getCubeName(), k -> ConcurrentHashMap.newKeySet()).addAll(save.getMeasures());
        synchronized (cube) {
            for (int r = 0; r < save.getMembers().size(); r++) {
                List<String> key = OlapServer.key(cube, dims, save.getMembers().get(r));
                Map<String, Object> cell = cube.cells.computeIfAbsent(key, k -> new HashMap<>());
                Object[] rowValues = save.getValues().get(r);
                for (int m = 0; m < save.getMeasures().size(); m++) {
                    if (rowValues[m] == null) {
                        cell.remove(save.getMeasures().get(m));
                    } else {
                        cell.put(save.getMeasures().get(m), rowValues[m]);
                    }
                }
                if (cell.isEmpty()) {
                    cube.cells.remove(key);
                }
            }
        }
    }

    /**
     * Reads the stored cells that match the filters, by the selected dimensions; cells that meet on the same members
     * of the selected dimensions are added up.
     */
    public CellSet executeCellSet(StringMetadataBuilder metadata) {
        SelectCommandInfo select = (SelectCommandInfo) commandInfo;
        CellSet cellSet = new CellSet(select.getMeasures());
        OlapServer.Cube cube = OlapServer.existing(connection.getCubeName());
        if (cube == null) {
            return cellSet;
        }
        Map<List<String>, Map<String, Object>> rows = new LinkedHashMap<>();
        synchronized (cube) {
            for (Map.Entry<List<String>, Map<String, Object>> cell : cube.cells.entrySet()) {
                if (!matches(cube, cell.getKey(), select.getFilters())) {
                    continue;
                }
                List<String> rowKey = new java.util.ArrayList<>();
                for (String dim : select.getDims()) {
                    int index = cube.dimensions.indexOf(dim);
                    if (index < 0) {
                        throw new OlapServerRuntimeException("cube " + connection.getCubeName() + " has no dimension " + dim);
                    }
                    rowKey.add(cell.getKey().get(index));
                }
                Map<String, Object> row = rows.computeIfAbsent(rowKey, k -> new HashMap<>());
                for (String measure : select.getMeasures()) {
                    Object value = cell.getValue().get(measure);
                    if (value != null) {
                        row.merge(measure, value, OlapCommand::add);
                    }
                }
            }
        }
        rows.forEach((key, values) -> {
            if (!values.isEmpty()) {
                cellSet.addRow(key.toArray(new String[0]), values);
            }
        });
        return cellSet;
    }

    private static boolean matches(OlapServer.Cube cube, List<String> key, Map<String, Set<String>> filters) {
        for (Map.Entry<String, Set<String>> filter : filters.entrySet()) {
            int index = cube.dimensions.indexOf(filter.getKey());
            if (index < 0 || !filter.getValue().contains(key.get(index))) {
                return false;
            }
        }
        return true;
    }

    private static Object add(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return b;
    }

    /**
     * Runs a compute command's value('dim@member,…') expressions: within the filtered members, every target cell (the
     * left coordinates) takes the value of the cell at the source coordinates; a target without a source is cleared.
     */
    public void executeCompute() {
        ComputingCommandInfo compute = (ComputingCommandInfo) commandInfo;
        OlapServer.Cube cube = OlapServer.existing(connection.getCubeName());
        if (cube == null) {
            return;
        }
        String measure = compute.getMainMeaName();
        for (FelLambdaExpressionItem item : compute.getExpressionItems()) {
            String source = item.getExpression().replaceFirst("^\\s*value\\('(.*)'\\)\\s*$", "$1");
            Map<String, String> target = coordinates(item.getExpressLeft());
            Map<String, String> from = coordinates(source);
            Map<String, Set<String>> scope = new HashMap<>(compute.getFilters());
            scope.keySet().removeAll(target.keySet());
            scope.keySet().removeAll(from.keySet());
            synchronized (cube) {
                Map<List<String>, Object> copies = new LinkedHashMap<>();
                for (Map.Entry<List<String>, Map<String, Object>> cell : cube.cells.entrySet()) {
                    if (matches(cube, cell.getKey(), scope) && at(cube, cell.getKey(), from) && cell.getValue().get(measure) != null) {
                        List<String> key = new java.util.ArrayList<>(cell.getKey());
                        target.forEach((dim, member) -> key.set(cube.dimensions.indexOf(dim), member));
                        copies.put(key, cell.getValue().get(measure));
                    }
                }
                java.util.Iterator<Map.Entry<List<String>, Map<String, Object>>> cells = cube.cells.entrySet().iterator();
                while (cells.hasNext()) {
                    Map.Entry<List<String>, Map<String, Object>> cell = cells.next();
                    if (matches(cube, cell.getKey(), scope) && at(cube, cell.getKey(), target)) {
                        cell.getValue().remove(measure);
                        if (cell.getValue().isEmpty()) {
                            cells.remove();
                        }
                    }
                }
                copies.forEach((key, value) -> cube.cells.computeIfAbsent(key, k -> new HashMap<>()).put(measure, value));
            }
        }
    }

    private static Map<String, String> coordinates(String text) {
        Map<String, String> coordinates = new LinkedHashMap<>();
        for (String part : text.split(",")) {
            int at = part.indexOf('@');
            if (at > 0) {
                coordinates.put(part.substring(0, at).trim(), part.substring(at + 1).trim());
            }
        }
        return coordinates;
    }

    private static boolean at(OlapServer.Cube cube, List<String> key, Map<String, String> coordinates) {
        for (Map.Entry<String, String> c : coordinates.entrySet()) {
            int index = cube.dimensions.indexOf(c.getKey());
            if (index < 0 || !c.getValue().equals(key.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a server function: getCubeMeasures answers the cube's measures that start with prefixName, joined by
     * commas; createMeasure adds the measure name to the cube and answers success.
     */
    public PropertyBag executeFunction() {
        FunctionCommandInfo function = (FunctionCommandInfo) commandInfo;
        Set<String> measures = OlapServer.MEASURES.computeIfAbsent(connection.getCubeName(), k -> ConcurrentHashMap.newKeySet());
        PropertyBag result = new PropertyBag();
        switch (function.getName()) {
            case "getCubeMeasures":
                String prefix = function.getArguments().get("prefixName");
                result.set("measures", String.join(",", measures.stream().filter(m -> prefix == null || m.startsWith(prefix)).toList()));
                break;
            case "createMeasure":
                measures.add(function.getArguments().get("name"));
                result.set("success", true);
                break;
            default:
                throw new OlapServerRuntimeException("unknown function " + function.getName());
        }
        return result;
    }
}
