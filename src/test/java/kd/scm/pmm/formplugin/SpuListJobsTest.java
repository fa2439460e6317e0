/*
 * Drives the SPU list plugin through a host harness: each test seeds records, builds SPUs with SKU
 * rows through spu(), attaches PmmProdSpuList to a pmm_spu list view via list(), runs list actions
 * and checks the notices, confirm boxes, shown forms and stored row states. records() runs before
 * each test and supplies the class tree, organisation, supplier and goods that spu() links to.
 * List rows are SKU entries, not SPUs, so selectRows indexes count entries; in s4, index 3 is P3's
 * only row and its message calls it row 4.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.FormView.ShownForm;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pmm.formplugin.list.PmmProdSpuList;

/**
 * Jobs S1-S5 (SPU list) and the SKU-row submit rules they rest on. The licence
 * refuses the list, so S2-S5 run on PmmProdSpuList attached to a list view of pmm_spu.
 */
class SpuListJobsTest extends HostTest {

    /**
     * Kept so tests can click these tree nodes; level3 is also the class spu() gives every SPU.
     */
    private DynamicObject level2;
    private DynamicObject level3;
    /**
     * Shared references that spu() writes onto every SPU and its rows.
     */
    private DynamicObject supplier;
    private DynamicObject org;
    private DynamicObject goods;

    @BeforeEach
    void records() {
        DynamicObject std = Host.insert("mdr_goodsclassstandard", "id", 944841720602823680L, "number", "STD");
        DynamicObject level1 = Host.insert("mdr_goodsclass", "name", "L1", "longnumber", "01", "level", 1,
                "standard", std, "enable", "1");
        level2 = Host.insert("mdr_goodsclass", "name", "L2", "longnumber", "01.01", "level", 2, "parent", level1,
                "standard", std, "enable", "1");
        level3 = Host.insert("mdr_goodsclass", "name", "L3", "longnumber", "01.01.01", "level", 3, "parent", level2,
                "standard", std, "enable", "1");
        // A disabled level-1 class; s2 expects only L1 when the root is expanded, so this one must
        // stay out of the tree.
        Host.insert("mdr_goodsclass", "name", "Off", "longnumber", "02", "level", 1, "standard", std, "enable", "0");
        // Purchasing org with id 1; s2 expects the 1L it passes as a control filter value to come
        // back in the orgs parameter.
        org = Host.insert("bos_org", "id", 1L, "number", "O1", "fispurchase", true);
        supplier = Host.insert("bd_malsupplier", "number", "S1");
        goods = Host.insert("pmm_prodmanage", "number", "G1", "status", "A");
    }

    /** An SPU of the level-3 class with one SKU row per confirm status given ("-" for a row without goods). */
    private DynamicObject spu(String number, String status, String origin, String enable, String... rows) {
        DynamicObject spu = new DynamicObject(Metadata.get("pmm_spu").getType());
        spu.set("number", number);
        spu.set("status", status);
        spu.set("origin", origin);
        spu.set("enable", enable);
        spu.set("group", level3);
        spu.set("supplier", supplier);
        spu.set("orgfield", org);
        // A row string starting with '-' gets no goods and keeps the rest as its status, so "-C"
        // gives a goods-less row in status C.
        for (String row : rows) {
            DynamicObject sku = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            sku.set("goods", row.startsWith("-") ? null : goods);
            sku.set("confirmstatus", row.replace("-", ""));
        }
        // Saved to the store so the list view and QueryServiceHelper both see it.
        Store.get().save(spu);
        return spu;
    }

    private static ListView list() {
        // Attaches a fresh plugin each call, so no list state carries over between views.
        return Host.attachList("pmm_spu", new PmmProdSpuList());
    }

    /** number/status/row statuses of every SPU. */
    private static String states() {
        Map<String, String> states = new LinkedHashMap<>();
        // One result per SKU row in id order; merge concatenates the row statuses under a
        // number/status key, so P1 in status B with rows A and C yields "P1/B/AC".
        for (DynamicObject r : QueryServiceHelper.query("pmm_spu", "number,status,spuskumapentry.confirmstatus", null, "id")) {
            states.merge(r.getString("number") + "/" + r.getString("status") + "/",
                    r.getString("spuskumapentry.confirmstatus"), String::concat);
        }
        return states.entrySet().stream().map(e -> e.getKey() + e.getValue()).collect(Collectors.joining(","));
    }

    private static String last(FormView view) {
        // Null when the view has shown no notice yet.
        return view.lastNotice() == null ? null : view.lastNotice().text;
    }

    @Test
    void s1TheLicenceKeepsTheListShut() {
        spu("P1", "B", "1", "1", "C");
        ListView refused = Host.openList("pmm_spu");
        assertEquals("没有PRO_PMAL的许可，请联系管理员。", refused.getCancelMessage());
        assertTrue(refused.getRows().isEmpty());
    }

    @Test
    void s2ListFilterTreeOrgLimitsAndTheOrgsOfANewSpu() {
        spu("SUPDRAFT", "A", "1", "1", "C");
        spu("SUPSUB", "B", "1", "1", "A", "A");
        spu("PURDRAFT", "A", "2", "1", "C");
        ListView list = list();
        // Four SKU rows are saved (1 + 2 + 1), yet three are expected, so the list filter drops
        // one of them.
        assertEquals(3, list.getRows().size());
        TreeNode root = list.getTreeModel().getRoot();
        assertEquals("L1", root.getChildren().get(0).getText());
        assertEquals(List.of("L1"), list.expandNode(root.getId()).stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertFalse(list.isVisible("btnnew"));

        DynamicObject org2 = Host.insert("bos_org", "number", "O2", "fispurchase", true);
        // With no permission rows yet, both org filters are limited to an empty id set.
        String none = "[(id in [])]";
        assertEquals(none, list.openFilterLookup("orgfield.id").toString());
        assertEquals(none, list.openColumnFilter("orgfield.number").toString());
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_spu", "permitem", "47150e89000000ac", "org", org2.getPkValue());
        assertEquals("[(id in [" + org2.getPkValue() + "])]", list.openFilterLookup("orgfield.id").toString());
        // A further permission row with org 0 leaves the column filter with no conditions at all.
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_spu", "permitem", "47150e89000000ac", "org", 0L);
        assertTrue(list.openColumnFilter("orgfield.number").isEmpty());

        list.clickTreeNode(String.valueOf(level3.getPkValue()));
        // The empty string is dropped; the orgs parameter keeps org2 and 1 in the given order.
        list.setControlFilter("orgfield.id", List.of(String.valueOf(org2.getPkValue()), "", 1L));
        list.run("new");
        ShownForm bill = list.lastShown();
        assertEquals("[" + org2.getPkValue() + ",1]", bill.getCustomParams().get("orgs"));
        assertEquals("pmm_spu", bill.view.getFormId());
    }

    @Test
    void s3NewOnlyUnderALevelThreeClass() {
        ListView list = list();
        String tip = "SPU只能在三级分类下创建。请先选择第3级分类，再新增SPU。";
        list.run("new");
        assertEquals(tip, last(list));
        list.clickTreeNode(list.getTreeModel().getRoot().getId());
        list.run("new");
        list.clickTreeNode(String.valueOf(level2.getPkValue()));
        list.run("new");
        list.clickTreeNode(null);
        list.run("new");
        // Each of the four attempts (no node, root, level 2, cleared node) adds the same tip and
        // opens no form.
        assertEquals(4, list.notices.size());
        assertEquals(tip, last(list));
        assertNull(list.lastShown());
        list.clickTreeNode(String.valueOf(level3.getPkValue()));
        list.run("new");
        // Still four notices: a level-3 node opens the bill without any tip.
        assertEquals(4, list.notices.size());
        assertEquals("pmm_spu", list.lastShown().view.getFormId());
    }

    @Test
    void s4SubmitAndUnsubmitTheSelectedSkuRows() {
        spu("P1", "B", "1", "1", "C", "C");
        spu("P2", "B", "2", "1", "C");
        spu("P3", "B", "1", "0", "C");
        ListView list = list();
        // Nothing is selected yet, so there is no entry to submit.
        list.run("submit");
        assertEquals("没有可提交的分录。", last(list));
        // Rows 0, 2 and 3 are P1's first row, P2's row and disabled P3's row; P1's row goes from C
        // to A, P2's row goes to B, and P3 fails.
        list.selectRows(0, 2, 3);
        list.run("submit");
        assertEquals("提交成功2条，失败1条。", last(list));
        assertEquals("P3：第4行SPU已禁用，不能提交。", list.lastNotice().detail);
        assertEquals("P1/B/AC,P2/B/B,P3/B/C", states());
        // Row 0 (now A) returns to C while row 1, still C, fails; afterwards P1 itself is stored
        // with status A.
        list.selectRows(0, 1);
        list.run("unsubmit");
        assertEquals("撤销提交成功1条，失败1条。", last(list));
        assertEquals("P1/A/CC,P2/B/B,P3/B/C", states());
        list.selectRows();
        list.run("unsubmit");
        assertEquals("没有可撤销提交的分录。", last(list));
    }

    @Test
    void s5ConfirmChecksTheRowsThenOpensTheAuditForm() {
        DynamicObject p1 = spu("P1", "B", "1", "1", "A", "A");
        spu("P2", "B", "2", "1", "B");
        spu("P3", "B", "1", "1", "C");
        ListView list = list();
        list.run("confirm");
        // With no selection, confirm shows nothing at all.
        assertTrue(list.notices.isEmpty() && list.confirms.isEmpty() && list.shownForms.isEmpty());
        list.selectRows(2, 3);
        list.run("confirm");
        assertEquals("审核失败", last(list));
        // P2 has origin 2 and is refused outright; P3's row is in C rather than the pending
        // status, so it is refused too.
        assertEquals("P2：发起方为采购方，无需审核。\nP3：第4行分录确认状态不是待确认，不能审批。\n", list.lastNotice().detail);
        assertTrue(list.shownForms.isEmpty());

        list.selectRows(0, 1, 2);
        list.run("confirm");
        // Counts are per SPU: P1 and P2 are selected and only P1 qualifies.
        assertEquals("已选择2条，可审批1条，是否继续？", list.lastConfirm().message);
        list.answer(MessageBoxResult.Yes);
        ShownForm audit = list.lastShown();
        assertEquals("pmm_spuauditcfm", audit.getFormId());
        assertEquals(String.valueOf(p1.getPkValue()), audit.getCustomParams().get("ids"));
        // Both A rows of P1 are passed as entry ids.
        assertEquals(2, audit.getCustomParams().get("entryIds").toString().split(",").length);
        spu("P4", "B", "1", "1", "A");
        // Closing the audit form reloads the list, so the newly saved P4 appears: 2 + 1 + 1 + 1 =
        // 5 rows.
        list.closeShown(audit, null);
        assertEquals(5, list.getRows().size());
    }

    @Test
    void submitRefusesAnSpuWithoutSupplierCategoryOrOrg() {
        DynamicObject noSupplier = spu("NS", "B", "1", "1", "C");
        // The supplier is cleared after the first save and saved again.
        noSupplier.set("supplier", null);
        Store.get().save(noSupplier);
        ListView list = list();
        list.selectRows(0);
        list.run("submit");
        assertEquals("NS：第1行SPU的所属商家、商品分类和组织不能为空。", list.lastNotice().detail);
        // The failed submit leaves both the SPU status and its row status untouched.
        assertEquals("NS/B/C", states());
    }
}
