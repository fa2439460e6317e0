/*
 * Tests drive the goods-mall list plugins through the in-memory Host platform, which HostTest
 * resets before each test. Each test inserts records, opens a list, selects rows by primary key,
 * runs an operation or clicks an item, and then checks the last notice, the last form shown or the
 * stored records. The helpers build fixtures for three groups: home-page schemes (pmm_compconfig),
 * inventory rows with their goods classes and suppliers (pmm_inventory), and mall goods
 * (pmm_mallgoods). Some steps depend on what an earlier step left behind in the same test, such as
 * the current selection, an open form or a held lock.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.host.FormView;
import kd.bos.host.FormView.ShownForm;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.IscSchemaService;
import kd.scm.pmm.formplugin.list.PmmMallGoodsList;

/** Jobs K1-K4 (home-page schemes), I1-I4 (inventory) and G1-G5 (mall goods). */
class ListJobsTest extends HostTest {

    /**
     * Fixed id of the first class standard made in classes(); the class Other, which belongs to a
     * second standard, stays out of the tree in i1, so the inventory list is expected to choose
     * its classes by this id.
     */
    private static final long STANDARD = 944841720602823680L;

    /**
     * The name is set to the number, and isnew is true so that the list shows the scheme; k1
     * inserts D with isnew false and the list shows 2 rows, not 3.
     */
    private static DynamicObject scheme(String number, int rank, boolean home, String enable) {
        return Host.insert("pmm_compconfig", "number", number, "name", number, "rank", rank, "isonhomepage", home,
                "enable", enable, "isnew", true);
    }

    /** number:rank, with * for a scheme on the home page. */
    private static String ranks() {
        // Rows are ordered by id, so the text follows insertion order, not rank: A at rank 2 and B
        // at rank 1 on the home page give "A2,B1*".
        return QueryServiceHelper.query("pmm_compconfig", "number,rank,isonhomepage", null, "id").stream()
                .map(r -> r.getString("number") + r.getInt("rank") + (r.getBoolean("isonhomepage") ? "*" : ""))
                .collect(Collectors.joining(","));
    }

    /**
     * Gives null when the view has shown no notice, so a test can tell that no message appeared.
     */
    private static String last(FormView view) {
        return view.lastNotice() == null ? null : view.lastNotice().text;
    }

    private static Object pk(DynamicObject record) {
        return record.getPkValue();
    }

    @Test
    void k1ShowPutsTheSchemeFirstAndMovesTheOtherHomeScheme() {
        DynamicObject a = scheme("A", 1, true, "1");
        DynamicObject b = scheme("B", 2, false, "1");
        // D is left out of the list because isnew is false, yet it still keeps its rank 3 in
        // ranks() through every show and unshow.
        Host.insert("pmm_compconfig", "number", "D", "rank", 3, "isonhomepage", false, "enable", "1", "isnew", false);
        ListView list = Host.openList("pmm_compconfig");
        assertEquals(2, list.getRows().size());
        // Showing B moves it to rank 1 and onto the home page, and A, which held rank 1 and the
        // home page, takes B's old rank 2.
        list.select(pk(b));
        list.run("show");
        assertEquals("设置首页展示成功。", last(list));
        assertEquals("A2,B1*,D3", ranks());
        // With no other scheme on the home page, the one that held rank 1 takes the freed rank.
        list.run("unshow");
        // After unshow the ranks are still A2,B1, so showing A swaps them back to A1*,B2, and D
        // keeps rank 3 throughout.
        list.select(pk(a));
        list.run("show");
        assertEquals("A1*,B2,D3", ranks());
    }

    @Test
    void k1ShowIsRefusedForNoneSeveralOrADisabledScheme() {
        DynamicObject a = scheme("A", 1, false, "1");
        DynamicObject b = scheme("B", 2, false, "0");
        ListView list = Host.openList("pmm_compconfig");
        list.run("show");
        assertEquals("请选择要执行的数据。", last(list));
        list.select(pk(a), pk(b));
        list.run("show");
        assertEquals("只能选择一条数据。", last(list));
        list.select(pk(b));
        list.run("show");
        assertEquals("已禁用的首页方案不能设置首页。", last(list));
        assertEquals("A1,B2", ranks());
    }

    @Test
    void k2UnshowTakesTheSchemeOffTheHomePage() {
        DynamicObject a = scheme("A", 1, true, "1");
        scheme("B", 2, false, "1");
        ListView list = Host.openList("pmm_compconfig");
        list.select(pk(a));
        list.run("unshow");
        assertEquals("取消首页展示成功。", last(list));
        assertEquals("A1,B2", ranks());
    }

    @Test
    void k3DeleteRenumbersTheRemainingRanks() {
        scheme("A", 1, true, "1");
        DynamicObject b = scheme("B", 2, false, "1");
        scheme("C", 3, false, "1");
        ListView list = Host.openList("pmm_compconfig");
        list.select(pk(b));
        list.run("delete");
        assertEquals("A1*,C2", ranks());
        assertEquals(2, list.getRows().size());
    }

    @Test
    void k4RankOpensTheRankFormForSeveralSchemesOffTheHomePage() {
        DynamicObject a = scheme("A", 1, true, "1");
        DynamicObject b = scheme("B", 2, false, "1");
        DynamicObject c = scheme("C", 3, false, "1");
        ListView list = Host.openList("pmm_compconfig");
        list.select(pk(b));
        list.run("rank");
        assertEquals("请选择两条首页方案进行排序。", last(list));
        list.select(pk(a), pk(b));
        list.run("rank");
        assertEquals("主频道不支持排序。", last(list));
        assertNull(list.lastShown());
        list.select(pk(b), pk(c));
        list.run("rank");
        ShownForm rank = list.lastShown();
        assertEquals("pmm_rank", rank.getFormId());
        // The rank form gets the selected ids in selection order under "ids".
        assertEquals(List.of(pk(b), pk(c)), rank.getCustomParams().get("ids"));
        // D is added while the rank form is open, so the 4 rows counted after the close show that
        // closing the form reloads the list.
        scheme("D", 4, false, "1");
        list.closeShown(rank, null);
        assertEquals(4, list.getRows().size());
    }

    /** Classes of the inventory standard: Office > Paper, Food; a disabled one and one of another standard. */
    private static DynamicObject[] classes() {
        // The array returned below is ordered office, paper, food, rice, and the other helpers use
        // these indexes.
        DynamicObject std = Host.insert("mdr_goodsclassstandard", "id", STANDARD, "number", "STD");
        DynamicObject office = Host.insert("mdr_goodsclass", "name", "Office", "longnumber", "01", "level", 1,
                "standard", std, "enable", "1");
        DynamicObject paper = Host.insert("mdr_goodsclass", "name", "Paper", "longnumber", "01.01", "level", 2,
                "parent", office, "standard", std, "enable", "1");
        DynamicObject rice = Host.insert("mdr_goodsclass", "name", "Rice", "longnumber", "01.01.01", "level", 3,
                "parent", paper, "standard", std, "enable", "1");
        DynamicObject food = Host.insert("mdr_goodsclass", "name", "Food", "longnumber", "02", "level", 1,
                "standard", std, "enable", "1");
        // The class Off is disabled and the class Other belongs to a different standard; i1
        // expects neither of them in the tree.
        Host.insert("mdr_goodsclass", "name", "Off", "longnumber", "03", "level", 1, "standard", std, "enable", "0");
        Host.insert("mdr_goodsclass", "name", "Other", "longnumber", "04", "level", 1,
                "standard", Host.insert("mdr_goodsclassstandard", "number", "O"), "enable", "1");
        return new DynamicObject[]{office, paper, food, rice};
    }

    /** Three inventory rows: goods of Paper and Office from supplier 1, of Food from supplier 2. */
    private static DynamicObject[] inventory(DynamicObject[] classes) {
        // Row 0 holds goods of Paper and row 1 goods of Office, both from S1; row 2 holds goods of
        // Food from S2. Each row has quantity one.
        DynamicObject s1 = Host.insert("bd_malsupplier", "number", "S1");
        DynamicObject s2 = Host.insert("bd_malsupplier", "number", "S2");
        DynamicObject[] rows = new DynamicObject[3];
        DynamicObject[] owners = {classes[1], classes[0], classes[2]};
        for (int i = 0; i < 3; i++) {
            DynamicObject goods = Host.insert("pmm_prodmanage", "number", "G" + i, "category", owners[i]);
            rows[i] = Host.insert("pmm_inventory", "goods", goods, "supplier", i < 2 ? s1 : s2, "qty", BigDecimal.ONE);
        }
        return rows;
    }

    /**
     * Collects the key of the goods each inventory row points to, in argument order.
     */
    private static List<Object> goodsOf(DynamicObject... rows) {
        List<Object> goods = new ArrayList<>();
        for (DynamicObject row : rows) {
            goods.add(row.getDynamicObject("goods").getPkValue());
        }
        return goods;
    }

    @Test
    void i1InventoryTreeIsTheEnabledClassesOfItsStandardAndANodeFiltersTheList() {
        DynamicObject[] classes = classes();
        inventory(classes);
        ListView list = Host.openList("pmm_inventory");
        TreeNode root = list.getTreeModel().getRoot();
        assertEquals("全部", root.getText());
        assertEquals(List.of("Office", "Food"), root.getChildren().stream().map(TreeNode::getText).collect(Collectors.toList()));
        assertEquals("Paper", root.getChildren().get(0).getChildren().get(0).getText());
        assertEquals(4, list.getTreeView().getNodes().size());
        assertFalse(list.isVisible("btnnew") || list.isVisible("btnedit") || list.isVisible("btndel"));
        assertTrue(list.isVisible("tblviewinventorylog"));
        assertEquals(3, list.getRows().size());
        list.clickTreeNode(String.valueOf(pk(classes[0])));
        assertEquals(2, list.getRows().size());
        list.clickTreeNode(String.valueOf(pk(classes[2])));
        assertEquals(1, list.getRows().size());
        list.clickTreeNode(root.getId());
        assertEquals(3, list.getRows().size());
        // With newmalversion false, a list opened afterwards hides the inventory log button; the
        // list already open is not checked.
        Host.insert("mal_param", "newmalversion", false);
        assertFalse(Host.openList("pmm_inventory").isVisible("tblviewinventorylog"));
    }

    @Test
    void i2GoodsNumberOpensThatGoods() {
        DynamicObject[] rows = inventory(classes());
        ListView list = Host.openList("pmm_inventory");
        // Row index 2 is the third inserted row, so the link opens the Food goods of rows[2] in
        // view mode.
        list.clickHyperLink("goods_number", 2);
        BillShowParameter shown = (BillShowParameter) list.lastShown().parameter;
        assertEquals("pmm_prodmanage", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals(goodsOf(rows[2]).get(0), shown.getPkId());
    }

    @Test
    void i3InventoryLogOpensForTheSelectedRowsGoods() {
        DynamicObject[] rows = inventory(classes());
        ListView list = Host.openList("pmm_inventory");
        list.select(pk(rows[0]), pk(rows[2]));
        list.clickItem("tblviewinventorylog");
        assertEquals("pmm_inventory_log", list.lastShown().getFormId());
        // The log form receives the goods keys as strings, in the order the rows were selected.
        assertEquals(goodsOf(rows[0], rows[2]).stream().map(String::valueOf).collect(Collectors.toList()),
                list.lastShown().getCustomParams().get("goodsIds"));
    }

    @Test
    void i4AdjustInventoryOpensAStockInForOneSupplierOnly() {
        DynamicObject[] rows = inventory(classes());
        ListView list = Host.openList("pmm_inventory");
        list.run("adjustinv");
        assertEquals("请至少选择一件商品。", last(list));
        list.select(pk(rows[1]), pk(rows[2]));
        list.run("adjustinv");
        assertEquals("请选择同一个供应商的商品进行库存调整。", last(list));
        assertNull(list.lastShown());
        list.select(pk(rows[0]), pk(rows[1]));
        list.run("adjustinv");
        BillShowParameter shown = (BillShowParameter) list.lastShown().parameter;
        assertEquals("pmm_instock", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        List<Object> goods = goodsOf(rows[0], rows[1]);
        assertEquals(goods.get(0) + "," + goods.get(1), shown.getCustomParam("allProd"));
    }

    /**
     * The name is set to the number; g5 shows that status "C" may join a package and "A" may not.
     */
    private static DynamicObject goods(String number, String source, String status) {
        return Host.insert("pmm_mallgoods", "number", number, "name", number, "source", source, "status", status);
    }

    /**
     * number/source pairs in id order, so duplicates and deletions show up as they are.
     */
    private static String numbers() {
        return QueryServiceHelper.query("pmm_mallgoods", "number,source", null, "id").stream()
                .map(r -> r.getString("number") + "/" + r.getString("source")).collect(Collectors.joining(","));
    }

    @Test
    void g1MappingUpgradeRunsTheTaskAndItsCloseCallbackComesBack() {
        DynamicObject m1 = Host.insert("bd_material", "number", "M1");
        DynamicObject m2 = Host.insert("bd_material", "number", "M2");
        DynamicObject a = Host.insert("pmm_mallgoods", "number", "A", "source", "2", "material", m1);
        DynamicObject b = Host.insert("pmm_mallgoods", "number", "B", "source", "5", "material", m2);
        Host.insert("pmm_mallgoods", "number", "C", "source", "2");
        Host.openList("pmm_mallgoods").clickItem("mappingupgrade");
        List<String> mappings = QueryServiceHelper.query("pmm_prodmatmapping", "goods,source,entryentity.material", null, "id")
                .stream().map(r -> r.get("goods") + "/" + r.get("source") + "/" + r.get("entryentity.material"))
                .collect(Collectors.toList());
        assertEquals(List.of(pk(a) + "/2/" + pk(m1), pk(b) + "/5/" + pk(m2)), mappings);
        QFilter mapped = new QFilter("prodmatmapping", "is not null", null);
        assertEquals(2, QueryServiceHelper.query("pmm_mallgoods", "id", mapped.toArray()).size());

        List<Object> returned = new ArrayList<>();
        // A subclass attached in place of the plugin records the close callback of the task; the
        // second run still leaves 2 mappings, so goods that are already mapped get no new one.
        Host.attachList("pmm_mallgoods", new PmmMallGoodsList() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                returned.add(e.getActionId() + " " + ((Map<?, ?>) e.getReturnData()).get("status"));
            }
        }).clickItem("mappingupgrade");
        assertEquals(List.of("taskcloseback completed"), returned);
        assertEquals(2, QueryServiceHelper.query("pmm_prodmatmapping", "id", null).size());
    }

    @Test
    void g2ExternalSearchFollowsTheAdmissionAndOpensTheSearchWithTheChoice() {
        DynamicObject stdA = Host.insert("mdr_goodsclassstandard", "number", "A");
        DynamicObject stdB = Host.insert("mdr_goodsclassstandard", "number", "B");
        Host.insert("pmm_ecadmit", "platform", "2", "openstatus", "2", "standard", stdA, "external_search", false);
        Host.insert("pmm_ecadmit", "platform", "5", "openstatus", "2", "standard", stdB, "external_search", true);
        ListView list = Host.openList("pmm_mallgoods");
        list.getModel().setValue("cmbstandardlst", String.valueOf(pk(stdA)));
        list.run("refresh");
        assertFalse(list.isVisible("bar_external_search"));
        list.getModel().setValue("cmbstandardlst", String.valueOf(pk(stdB)));
        list.run("refresh");
        assertTrue(list.isVisible("bar_external_search"));
        list.clickItem("bar_external_search");
        ShownForm search = list.lastShown();
        assertEquals("mal_search_parampage", search.getFormId());
        assertEquals(Map.of("sources", "5"), search.getCustomParams().get("malSearchParam"));
        // Closing the parameter form with no data opens nothing new, so the list still holds a
        // single shown form.
        list.closeShown(search, null);
        assertEquals(1, list.shownForms.size());
        list.clickItem("bar_external_search");
        // Closing it with a keyword opens the search form, which gets the data as JSON and
        // platform 5 as its source.
        list.closeShown(list.lastShown(), Map.of("keyword", "pen"));
        assertEquals("mal_ecsearch_v1", list.lastShown().getFormId());
        assertEquals("{\"keyword\":\"pen\"}", list.lastShown().getCustomParams().get("param_search"));
        assertEquals("5", list.lastShown().getCustomParams().get("ec_search_source"));
    }

    @Test
    void g3MaterialMappingOpensForOneGoodsUnderALockItsCloseReleases() {
        DynamicObject mapping = Host.insert("pmm_prodmatmapping", "source", "2");
        DynamicObject a = Host.insert("pmm_mallgoods", "number", "A", "source", "2", "prodmatmapping", mapping);
        DynamicObject b = goods("B", "5", "C");
        ListView list = Host.openList("pmm_mallgoods");
        list.select(pk(a), pk(b));
        list.run("setmaterialmapping");
        assertEquals("仅支持对单个商品设置物料对应关系。", last(list));
        assertNull(list.lastShown());
        list.select(pk(b));
        list.run("setmaterialmapping");
        BillShowParameter fresh = (BillShowParameter) list.lastShown().parameter;
        assertEquals(OperationStatus.ADDNEW, fresh.getStatus());
        assertEquals("5", fresh.getCustomParam("source"));
        list.closeShown(list.lastShown(), null);

        list.select(pk(a));
        list.run("setmaterialmapping");
        ShownForm edit = list.lastShown();
        assertEquals(OperationStatus.EDIT, ((BillShowParameter) edit.parameter).getStatus());
        assertEquals(pk(mapping), ((BillShowParameter) edit.parameter).getPkId());
        assertEquals(String.valueOf(pk(a)), edit.getCustomParams().get("id"));
        // A second list cannot open A's mapping while the first holds the lock; once the first
        // list closes its form, the same operation on the second list succeeds.
        ListView other = Host.openList("pmm_mallgoods");
        other.select(pk(a));
        other.run("setmaterialmapping");
        assertEquals("打开商品对应表失败，其他用户正在编辑。", last(other));
        assertNull(other.lastShown());
        list.closeShown(edit, null);
        other.run("setmaterialmapping");
        assertEquals("pmm_prodmatmapping", other.lastShown().getFormId());
        other.closeShown(other.lastShown(), null);
    }

    @Test
    void g4MaintenanceActsOnTheChosenPlatformsGoods() {
        DynamicObject std = Host.insert("mdr_goodsclassstandard", "number", "A");
        Host.insert("pmm_ecadmit", "platform", "2", "openstatus", "2", "standard", std);
        goods("N1", "2", "C");
        DynamicObject n2 = goods("N2", "2", "C");
        goods("N1", "2", "C");
        DynamicObject other = goods("N2", "5", "C");
        goods("N1", "5", "C");
        ListView list = Host.openList("pmm_mallgoods");
        list.getModel().setValue("cmbstandardlst", String.valueOf(pk(std)));
        list.select(pk(n2), pk(other));
        list.run("del_download");
        assertEquals("N1/2,N1/2,N2/5,N1/5", numbers());
        assertEquals(4, list.getRows().size());
        list.run("clean_duplicate_items");
        assertEquals("N1/2,N2/5,N1/5", numbers());
        list.run("update_ec_isc_schema");
        List<String> updated = IscSchemaService.updatedPlatforms();
        assertEquals("2", updated.get(updated.size() - 1));
        // With nothing selected, del_download removes every goods of platform 2, leaving only the
        // source 5 goods.
        list.select();
        list.run("del_download");
        assertEquals("N2/5,N1/5", numbers());
    }

    @Test
    void g5AddToPackageTakesAuditedGoodsForAPermittedOrg() {
        DynamicObject a = goods("A", "2", "C");
        DynamicObject b = goods("B", "2", "A");
        DynamicObject c = goods("C", "2", "C");
        Host.insert("bos_org", "id", 1L, "number", "O1", "fispurchase", true);
        DynamicObject org2 = Host.insert("bos_org", "number", "O2", "fispurchase", true);
        ListView list = Host.openList("pmm_mallgoods");
        list.select(pk(a), pk(b), pk(c));
        list.clickItem("btn_addtopackege");
        assertEquals("无“采购套餐”的“新增”权限，请联系管理员。", last(list));
        // The permission names org2, so org2 becomes cur_org even though org 1 exists and is a
        // purchasing org.
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_packageselection", "permitem", "47156aff000000ac", "org", pk(org2));
        list.clickItem("btn_addtopackege");
        // Three goods are selected and two qualify, so a confirm appears first and the form opens
        // only after Yes.
        assertEquals("已选 3条数据加入采购套餐，符合条件的2条，是否继续？", list.lastConfirm().message);
        assertNull(list.lastShown());
        list.answer(MessageBoxResult.Yes);
        assertEquals("pmm_packageselection", list.lastShown().getFormId());
        Map<String, Object> params = list.lastShown().getCustomParams();
        assertEquals(String.valueOf(pk(org2)), params.get("cur_org"));
        // The ids are compared as a set, so their order in allprodids does not matter.
        assertEquals(Set.of(pk(a) + "", pk(c) + ""), Set.of(((String) params.get("allprodids")).split(",")));
        list.select(pk(b));
        list.clickItem("btn_addtopackege");
        // When none of the selected goods qualifies, a notice is shown instead of a confirm.
        assertEquals("商品BB：只有已审核的商品才允许加入采购套餐。\r\n", last(list));
    }

    @Test
    void g5PackageOrgIsTheCurrentOrgWhenPermittedElseAPurchasingOrg() {
        DynamicObject a = goods("A", "2", "C");
        DynamicObject org2 = Host.insert("bos_org", "number", "O2", "fispurchase", true);
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_packageselection", "permitem", "47156aff000000ac", "org", 0L);
        ListView list = Host.openList("pmm_mallgoods");
        list.select(pk(a));
        list.run("addtopackege");
        assertEquals(String.valueOf(pk(org2)), list.lastShown().getCustomParams().get("cur_org"));
        Host.insert("bos_org", "id", 1L, "number", "O1", "fispurchase", true);
        list.run("addtopackege");
        assertEquals("1", list.lastShown().getCustomParams().get("cur_org"));
        // With newmalversion false, a list opened afterwards hides the add-to-package button.
        Host.insert("mal_param", "newmalversion", false);
        assertFalse(Host.openList("pmm_mallgoods").isVisible("btn_addtopackege"));
    }
}
