/*
 * Checks the analysis canvas box service against an in-memory store: saving, loading, activating,
 * copying and deleting boxes, and keeping sandbox data apart from base data. saveBoxes puts a base
 * box and a sandbox box on one canvas with sequences 1 and 2, and returns their ids in the order
 * the service lists them, which the tests treat as base first. The second test writes 100 to the
 * plain dataset, then shows that a sandbox write of 150 is visible only through the sandbox box
 * id.
 */
package kd.epm.eb.business.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.testing.DataStoreTest;
import kd.epm.eb.testing.ModelFixture;

class AnalysisCanvasBoxServiceTest extends DataStoreTest {

    private final AnalysisCanvasBoxService boxes = AnalysisCanvasBoxService.getInstance();

    private List<Long> saveBoxes(long canvas) {
        boxes.save(List.of(box(canvas, "base", AnalysisCanvasConstants.BoxType.BASE, 1),
                box(canvas, "what-if", AnalysisCanvasConstants.BoxType.SANDBOX, 2)));
        return boxes.loadBoxIdByCanvas(canvas);
    }

    private static AnalysisCanvasBox box(long canvas, String name, AnalysisCanvasConstants.BoxType type, int seq) {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setCanvasId(canvas);
        box.setName(name);
        box.setType(type.getValue());
        box.setSeq(seq);
        // Boxes start unactivated, so any activation in the tests comes only from
        // updateActivatedBox.
        box.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
        return box;
    }

    @Test
    void boxesAreSavedLoadedCopiedActivatedAndDeleted() {
        List<Long> ids = saveBoxes(1L);
        assertEquals("what-if", boxes.load(ids.get(1)).getName());
        // With a limit of 1, only the sandbox id comes back, the later of the two boxes.
        assertEquals(List.of(ids.get(1)), boxes.loadLatestBox(1L, 1));
        // With sequences 1 and 2 saved, getSeq answers 3.
        assertEquals(3, boxes.getSeq(1L));

        boxes.updateActivatedBox(ids.get(1), 1L);
        assertEquals(ids.get(1), boxes.loadActivated(1L).getId());
        // Activating the base box sets the sandbox back to status "0", so the canvas has one
        // activated box at a time.
        boxes.updateActivatedBox(ids.get(0), 1L);
        assertEquals("0", boxes.load(ids.get(1)).getStatus());

        boxes.copySandbox(1L, 2L);
        List<AnalysisCanvasBox> copies = boxes.loadByCanvas(2L);
        assertEquals(List.of("base", "what-if"), copies.stream().map(AnalysisCanvasBox::getName).collect(Collectors.toList()));
        // The copies get new ids that rise in the same order as the originals, so sorting by id
        // keeps base before sandbox.
        assertTrue(copies.get(0).getId() < copies.get(1).getId());
        assertEquals("1", copies.get(0).getStatus());

        boxes.delete(List.of(ids.get(1)));
        assertEquals(List.of(ids.get(0)), boxes.loadBoxIdByCanvas(1L));
        // Loading a deleted id throws rather than returning null.
        assertThrows(KDBizException.class, () -> boxes.load(ids.get(1)));
        boxes.deleteByCanvasId(2L);
        assertTrue(boxes.loadByCanvas(2L).isEmpty());
    }

    @Test
    void sandboxCellsStayInTheirSandbox() {
        ModelFixture f = new ModelFixture("M");
        f.dimension("Entity", 1);
        f.dimension("Account", 2);
        f.member("Entity", "E1", null);
        f.member("Account", "A1", null);
        long dataset = f.dataset("DS", 0L, "Entity", "Account");
        BGCell cell = new BGCell(new HashMap<>(Map.of("Entity", "E1", "Account", "A1")));
        cell.setValue(new BigDecimal("100"));
        // This write goes to the dataset before any box exists. The base box later reads 100 from
        // it, while the sandbox box reads its own 150.
        OlapManager.getInstance().saveList(new SaveRequest(f.model, dataset, List.of(cell)), new OlapWriteOption());
        List<Long> ids = saveBoxes(1L);
        Map<String, List<String>> dims = Map.of("Entity", List.of("E1"), "Account", List.of("A1"));

        boxes.writeSandboxData(f.model, dataset, ids.get(1), List.of(Map.of("Entity", "E1", "Account", "A1", "value", "150")));
        assertEquals("[{Entity=E1, Account=A1, value=150}]", boxes.querySandboxData(f.model, dataset, ids.get(1), dims).toString());
        assertEquals("[{Entity=E1, Account=A1, value=100}]", boxes.querySandboxData(f.model, dataset, ids.get(0), dims).toString());
        Map<String, Set<String>> account = Map.of("Account", Set.of("A1"));
        // Querying through QueryService with the sandbox id also returns 150, so both query paths
        // keep to the box.
        assertEquals(new BigDecimal("150"), QueryService.getInstance().queryCurrData(f.model, dataset, ids.get(1), account, Map.of())
                .values().iterator().next().getValue());

        boxes.delete(List.of(ids.get(1)));
        boxes.save(List.of(box(1L, "again", AnalysisCanvasConstants.BoxType.SANDBOX, 3)));
        // The box saved after the delete is second in the list and reads nothing, so data written
        // under the deleted box does not reach it.
        assertTrue(boxes.querySandboxData(f.model, dataset, boxes.loadBoxIdByCanvas(1L).get(1), dims).isEmpty());
    }
}
