// Stand-in for the host platform's OLAP server: an in-memory cube per cube name; each cell is keyed by one member per
// dimension and holds a value per measure. It answers only from what was saved.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class OlapServer {
    private static final Map<String, Cube> CUBES = new ConcurrentHashMap<>();
    /** The measures of each cube by cube name: those created and those saved to. */
    static final Map<String, Set<String>> MEASURES = new ConcurrentHashMap<>();

    private OlapServer() {
    }

    static final class Cube {
        final List<String> dimensions;
        final Map<List<String>, Map<String, Object>> cells = new LinkedHashMap<>();

        Cube(List<String> dimensions) {
            this.dimensions = dimensions;
        }
    }

    static Cube cube(String name, String[] dimensions) {
        Cube cube = CUBES.computeIfAbsent(name, k -> new Cube(new ArrayList<>(Arrays.asList(dimensions))));
        if (!cube.dimensions.containsAll(Arrays.asList(dimensions)) || cube.dimensions.size() != dimensions.length) {
            throw new OlapServerRuntimeException("cube " + name + " has dimensions " + cube.dimensions);
        }
        return cube;
    }

    static Cube existing(String name) {
        return CUBES.get(name);
    }

    /** The cube's key for members given in another dimension order. */
    static List<String> key(Cube cube, String[] dimensions, String[] members) {
        Map<String, String> byDim = new HashMap<>();
        for (int i = 0; i < dimensions.length; i++) {
            byDim.put(dimensions[i], members[i]);
        }
        List<String> key = new ArrayList<>(cube.dimensions.size());
        for (String dim : cube.dimensions) {
            key.add(byDim.get(dim));
        }
        return key;
    }
}
