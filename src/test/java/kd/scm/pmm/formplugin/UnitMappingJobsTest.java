/*
 * Tests the unit-mapping feature end to end: the platform tree and list, the new/edit dialog,
 * batch setting, the two automatic-mapping actions and import. Each test seeds records with
 * Host.insert, opens views through Host, drives them with clicks, selections and answers to
 * confirmations, and then checks notices, shown forms and the records reloaded from Store. The
 * current user is held in the shared RequestContext. users() sets it to 2, and tests switch it
 * with as() between actions to exercise both the refused path and the granted path on the same
 * open dialog or list.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.ListView;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs U1-U6: the unit-mapping list, its two dialogs, its automatic mapping and its import. */
class UnitMappingJobsTest extends HostTest {

    /**
     * Uses the name as both number and name. Only enabled admissions with openstatus "2" and
     * tenant "tenant" (the stub RequestContext's default tenant) are expected in the tree (u1) and
     * accepted on import (u6).
     */
    private static DynamicObject admission(String name, String platform, boolean enable, String openstatus, String tenant) {
        return Host.insert("pmm_ecadmit", "number", name, "name", name, "platform", platform, "enable", enable,
                "openstatus", openstatus, "tenantid", tenant);
    }

    /**
     * Creates an unmapped record: mappingresult "2" with no unit. The tests expect "1" once a unit
     * is linked.
     */
    private static DynamicObject mapping(String platform, String ecunit) {
        return Host.insert("pmm_unitmapping", "platform", platform, "ecunit", ecunit, "mappingresult", "2");
    }

    /**
     * The number is the upper-cased name. u5 shows that auto mapping accepts only units with
     * enable "1" and status "C".
     */
    private static DynamicObject unit(String name, String enable, String status) {
        return Host.insert("bd_measureunits", "number", name.toUpperCase(), "name", name, "enable", enable, "status", status);
    }

    /** Users 1 (no rights), 2 (the given item in org 7) and 3 (super user); user 2 is current. */
    private static DynamicObject users(String permItem) {
        Host.insert("bos_user", "id", 1L, "name", "plain", "superuser", false);
        Host.insert("bos_user", "id", 2L, "name", "granted", "superuser", false);
        Host.insert("bos_user", "id", 3L, "name", "super", "superuser", true);
        // User 2 becomes current before the grant is stored. The grant record is returned so u5
        // can delete it and revoke the right midway.
        RequestContext.get().setCurrUserId(2L);
        return Host.insert("perm_userperm", "user", 2L, "entity", "pmm_unitmapping", "permitem", permItem, "org", 7L);
    }

    private static void as(long user) {
        RequestContext.get().setCurrUserId(user);
    }

    /**
     * Reads the record again by primary key, so assertions see what the views' saves wrote to the
     * store.
     */
    private static DynamicObject stored(DynamicObject record) {
        return Store.get().load("pmm_unitmapping", record.getPkValue());
    }

    /**
     * Row order matters here: u1 compares these lists for exact order.
     */
    private static List<Object> pks(ListView list) {
        return list.getRows().stream().map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    private static String id(DynamicObject record) {
        return String.valueOf(record.getPkValue());
    }

    /**
     * Gives -1 if the record is not among the current rows.
     */
    private static int row(ListView list, DynamicObject record) {
        return pks(list).indexOf(record.getPkValue());
    }

    /**
     * Null when the view has shown no notice yet.
     */
    private static String last(FormView view) {
        return view.lastNotice() == null ? null : view.lastNotice().text;
    }

    /**
     * Of the five admissions, "Off" is disabled, "Closed" has openstatus "1" and "Foreign" belongs
     * to another tenant. So only Mall A and Mall B become tree nodes, and they are expected with
     * Mall B first, the reverse of insertion order.
     */
    @Test
    void u1TreeListsOpenPlatformsOfTheTenantAndANodeFiltersTheList() {
        DynamicObject a = admission("Mall A", "2", true, "2", "tenant");
        DynamicObject b = admission("Mall B", "5", true, "2", "tenant");
        admission("Off", "3", false, "2", "tenant");
        admission("Closed", "4", true, "1", "tenant");
        admission("Foreign", "6", true, "2", "other");
        DynamicObject pcs = mapping("2", "pcs");
        DynamicObject box = mapping("5", "box");
        DynamicObject kg = mapping("5", "kg");
        // A mapping without a platform is expected in no listing, not even the unfiltered one.
        mapping(null, "none");

        ListView list = Host.openList("pmm_unitmapping");

        assertEquals("0", list.getTreeModel().getRoot().getId());
        assertEquals(List.of("Mall B", "Mall A"), list.getTreeModel().getRoot().getChildren().stream()
                .map(n -> n.getText()).collect(Collectors.toList()));
        assertEquals(List.of("Mall B", "Mall A"), list.expandNode("0").stream().map(n -> n.getText()).collect(Collectors.toList()));
        // Platform nodes are leaves: expanding one yields no children.
        assertTrue(list.expandNode(id(a)).isEmpty());
        assertEquals(List.of(pcs.getPkValue(), box.getPkValue(), kg.getPkValue()), pks(list));
        list.clickTreeNode(id(b));
        assertEquals(List.of(box.getPkValue(), kg.getPkValue()), pks(list));
        list.clickTreeNode(id(a));
        assertEquals(List.of(pcs.getPkValue()), pks(list));
        // The new button is expected to be hidden on this list.
        assertFalse(list.isVisible("btnnew"));
    }

    @Test
    void u2NewAndTheEcunitLinkOpenTheDialogWhoseCloseRefreshesTheList() {
        DynamicObject a = admission("Mall A", "2", true, "2", "tenant");
        DynamicObject pcs = mapping("2", "pcs");
        DynamicObject box = unit("box", "1", "C");
        // The stub RequestContext starts with user 1, so making user 1 a super user lets the save
        // below pass the rights check.
        Host.insert("bos_user", "id", 1L, "name", "admin", "superuser", true);
        ListView list = Host.openList("pmm_unitmapping");

        // With no platform node selected, "new" only shows a notice and opens no form.
        list.run("new");
        assertEquals("请先选择电商平台类型再新增。", last(list));
        assertTrue(list.shownForms.isEmpty());

        list.clickTreeNode(id(a));
        list.run("new");
        FormView.ShownForm shown = list.lastShown();
        assertEquals("pmm_unitmappingedit", shown.getFormId());
        // The parameter carries the admission's primary key as a string, not its platform value.
        assertEquals(id(a), shown.getCustomParams().get("platformid"));
        assertEquals(list, shown.view.getParentView());
        shown.view.getModel().setValue("ecunit", "carton");
        shown.view.getModel().setValue("unit", box.getPkValue());
        shown.view.run("save");
        assertTrue(shown.view.isClosed());
        // Two rows after the save shows that closing the dialog refreshed the list: pcs plus the
        // new carton.
        assertEquals(2, list.getRows().size());

        // Only the ecunit column is a link to the dialog. A click on the name column opens
        // nothing, so the count stays at 1.
        list.clickHyperLink("name", 0);
        assertEquals(1, list.shownForms.size());
        list.clickHyperLink("ecunit", row(list, pcs));
        assertEquals(pcs.getPkValue(), list.lastShown().getCustomParams().get("pkId"));
        assertEquals("pcs", list.lastShown().view.getModel().getValue("ecunit"));
    }

    @Test
    void u3DialogChecksRightsBlanksAndDuplicatesThenSavesTheMapping() {
        DynamicObject a = admission("Mall A", "2", true, "2", "tenant");
        mapping("2", "pcs");
        DynamicObject box = unit("box", "1", "C");
        users("47156aff000000ac");
        ListView list = Host.openList("pmm_unitmapping");
        list.clickTreeNode(id(a));
        list.run("new");
        FormView dialog = list.lastShown().view;
        // The dialog turns the node's admission into its platform value "2".
        assertEquals("2", dialog.getModel().getValue("platform"));
        assertTrue(dialog.isEnabled("ecunit"));

        // A value of a single space counts as blank. The checks run in this order: blank ecunit,
        // duplicate name on the platform, blank unit, then the add right. Each failing save leaves
        // the dialog open.
        dialog.getModel().setValue("ecunit", " ");
        dialog.getModel().setValue("unit", box.getPkValue());
        dialog.run("save");
        assertEquals("电商计量单位不能为空。", last(dialog));
        dialog.getModel().setValue("ecunit", "pcs");
        dialog.run("save");
        assertEquals("电商平台：Mall A，已存在名称为“pcs”的计量单位，请录入其他名称。", last(dialog));
        dialog.getModel().setValue("ecunit", "carton");
        dialog.getModel().setValue("unit", null);
        dialog.run("save");
        assertEquals("标准计量单位不能为空。", last(dialog));
        dialog.getModel().setValue("unit", box.getPkValue());
        as(1L);
        dialog.run("save");
        assertEquals("无“计量单位映射”的“新增”权限，请联系管理员。", last(dialog));
        assertFalse(dialog.isClosed());
        // The refused save wrote nothing; the list still holds only pcs.
        assertEquals(1, list.getRows().size());

        as(2L);
        dialog.run("save");
        assertTrue(dialog.isClosed());
        // The duplicate check does not depend on the list: a dialog opened directly with the
        // platform set by hand also rejects "pcs".
        FormView direct = Host.open("pmm_unitmappingedit");
        direct.getModel().setValue("platform", "2");
        direct.getModel().setValue("ecunit", "pcs");
        direct.getModel().setValue("unit", box.getPkValue());
        direct.run("save");
        assertEquals("电商平台：Mall A，已存在名称为“pcs”的计量单位，请录入其他名称。", last(direct));
        DynamicObject saved = QueryServiceHelper.queryOne("pmm_unitmapping",
                "platform,name,unit,mappingresult,status,enable,creator", new kd.bos.orm.query.QFilter("ecunit", "=", "carton").toArray());
        // Expected: platform 2, name copied from ecunit, the box unit, mappingresult 1 (mapped),
        // status C, enable 1, and creator 2 (the user who saved).
        assertEquals("2|carton|" + box.getPkValue() + "|1|C|1|2", String.join("|", saved.getString("platform"), saved.getString("name"),
                saved.getString("unit"), saved.getString("mappingresult"), saved.getString("status"), saved.getString("enable"), saved.getString("creator")));
    }

    @Test
    void u3EditingLocksTheEcunitAndNeedsTheEditRightOrASuperUser() {
        admission("Mall A", "2", true, "2", "tenant");
        DynamicObject box = unit("box", "1", "C");
        DynamicObject kg = unit("kg", "1", "C");
        // Inserted directly as already mapped to box, unlike mapping(), which leaves the unit
        // empty.
        DynamicObject pcs = Host.insert("pmm_unitmapping", "platform", "2", "ecunit", "pcs", "unit", box.getPkValue(), "mappingresult", "1");
        DynamicObject bag = mapping("2", "bag");
        users("4715a0df000000ac");
        ListView list = Host.openList("pmm_unitmapping");

        list.clickHyperLink("ecunit", row(list, pcs));
        FormView dialog = list.lastShown().view;
        assertEquals(box.getPkValue(), ((DynamicObject) dialog.getModel().getValue("unit")).getPkValue());
        // An existing mapping opens with its ecunit locked, so only the unit can change.
        assertFalse(dialog.isEnabled("ecunit"));
        dialog.getModel().setValue("unit", kg.getPkValue());
        as(1L);
        dialog.run("save");
        assertEquals("无“计量单位映射”的“修改”权限，请联系管理员。", last(dialog));
        // The refused edit left the stored unit on box.
        assertEquals(box.getPkValue(), stored(pcs).getLong("unit_id"));
        as(2L);
        dialog.run("save");
        assertEquals(kg.getPkValue(), stored(pcs).getLong("unit_id"));

        // User 3 has no grant, but as a super user they may edit. Saving a unit onto the unmapped
        // bag marks it mapped.
        as(3L);
        list.clickHyperLink("ecunit", row(list, bag));
        dialog = list.lastShown().view;
        dialog.getModel().setValue("unit", kg.getPkValue());
        dialog.run("save");
        assertTrue(dialog.isClosed());
        assertEquals("1", stored(bag).getString("mappingresult"));
    }

    @Test
    void u4BatchSettingNeedsRowsARightAndAUnitThenSetsEveryListedMapping() {
        DynamicObject a = admission("Mall A", "2", true, "2", "tenant");
        DynamicObject pcs = mapping("2", "pcs");
        DynamicObject bag = mapping("2", "bag");
        DynamicObject kg = mapping("2", "kg");
        DynamicObject box = unit("box", "1", "C");
        users("49VAD8UTS99B");
        ListView list = Host.openList("pmm_unitmapping");
        list.clickTreeNode(id(a));

        // With nothing selected, batch setting only shows a notice.
        list.run("batchsetting");
        assertEquals("请至少选择一条数据。", last(list));
        assertTrue(list.shownForms.isEmpty());

        list.select(pcs.getPkValue(), bag.getPkValue());
        list.run("batchsetting");
        FormView.ShownForm shown = list.lastShown();
        assertEquals("pmm_batchunitmapp", shown.getFormId());
        assertEquals(list, shown.view.getParentView());
        FormView dialog = shown.view;
        // The blank-unit check comes before the rights check.
        dialog.run("save");
        assertEquals("标准计量单位不能为空。", last(dialog));
        dialog.getModel().setValue("unit", box.getPkValue());
        as(1L);
        dialog.run("save");
        assertEquals("无“计量单位映射”的“批量维护”权限，请联系管理员。", last(dialog));
        assertEquals("2", stored(pcs).getString("mappingresult"));
        as(2L);
        dialog.run("save");
        assertTrue(dialog.isClosed());
        // Only the two selected rows change. Each gets the unit, mappingresult "1", modifier 2 and
        // a modify time, while kg stays unmapped even though it is listed.
        for (DynamicObject m : List.of(pcs, bag)) {
            assertEquals("1", stored(m).getString("mappingresult"));
            assertEquals(box.getPkValue(), stored(m).getLong("unit_id"));
            assertEquals(2L, stored(m).getLong("modifier_id"));
            assertTrue(stored(m).getDate("modifytime") != null);
        }
        assertEquals("2", stored(kg).getString("mappingresult"));

        as(3L);
        list.select(kg.getPkValue());
        list.run("batchsetting");
        list.lastShown().view.getModel().setValue("unit", box.getPkValue());
        list.lastShown().view.run("save");
        assertEquals("1", stored(kg).getString("mappingresult"));
    }

    /**
     * Four unmapped mappings take part. The "done" mapping is already mapped and is not counted.
     */
    @Test
    void u5AutoMappingChecksTheRightTwiceAndLinksEnabledAuditedUnitsByName() {
        admission("Mall A", "2", true, "2", "tenant");
        DynamicObject box = unit("box", "1", "C");
        unit("bag", "0", "C");
        unit("set", "1", "A");
        DynamicObject mBox = mapping("2", "box");
        DynamicObject mBag = mapping("2", "bag");
        DynamicObject mSet = mapping("2", "set");
        DynamicObject mPair = mapping("2", "pair");
        Host.insert("pmm_unitmapping", "platform", "2", "ecunit", "done", "mappingresult", "1");
        DynamicObject grant = users("49VAH47+NS/1");
        ListView list = Host.openList("pmm_unitmapping");

        // Without the right, the action is refused before any confirmation is asked.
        as(1L);
        list.clickItem("automapping");
        assertEquals("无“计量单位映射”的“自动映射”权限，请联系管理员。", last(list));
        assertTrue(list.confirms.isEmpty());

        as(2L);
        list.clickItem("automapping");
        // The count 4 covers box, bag, set and pair. "done" is skipped because its mappingresult
        // is "1".
        assertEquals("将取4条未映射的内容，与系统现有计量单位通过名称进行自动映射，是否继续？", list.lastConfirm().message);
        // The grant is removed between the confirmation and the answer. The refusal after Yes
        // shows the right is checked a second time when the answer arrives.
        Store.get().delete("perm_userperm", grant.getPkValue());
        list.answer(MessageBoxResult.Yes);
        assertEquals("无“计量单位映射”的“自动映射”权限，请联系管理员。", last(list));
        assertEquals("2", stored(mBox).getString("mappingresult"));

        as(3L);
        list.clickItem("automapping");
        list.answer(MessageBoxResult.Yes);
        // Only box matches an enabled ("1"), audited ("C") unit of the same name. bag's unit is
        // disabled, set's has status "A" and pair has none, so those three are reported. The
        // detail is sorted before comparing because only its contents are asserted, not its order.
        assertEquals("部分电商计量单位映射失败", last(list));
        assertEquals(List.of("bag", "pair", "set"), List.of(list.lastNotice().detail.split(",")).stream().sorted().collect(Collectors.toList()));
        assertEquals(box.getPkValue(), stored(mBox).getLong("unit_id"));
        assertEquals(3L, stored(mBox).getLong("modifier_id"));
        for (DynamicObject m : List.of(mBag, mSet, mPair)) {
            assertEquals("2", stored(m).getString("mappingresult"));
            assertNull(stored(m).get("unit"));
        }
    }

    @Test
    void u5AutoMappingUnitCreatesTheGroupAndUnitsForTheSelectedNamesThatHaveNone() {
        admission("Mall A", "2", true, "2", "tenant");
        unit("bag", "0", "C");
        DynamicObject mBag = mapping("2", "bag");
        DynamicObject mPair = mapping("2", "pair");
        DynamicObject mSet = mapping("2", "set");
        DynamicObject mSet5 = mapping("5", "set");
        // Only the selected mappings are handled here. For the first run the confirmation counts
        // 2, for bag and pair.
        users("49VAN3Y9RO79");
        ListView list = Host.openList("pmm_unitmapping");

        as(1L);
        list.clickItem("automappingunit");
        assertEquals("无“计量单位映射”的“自动映射并生成单位”权限，请联系管理员。", last(list));
        as(2L);
        list.select(mBag.getPkValue(), mPair.getPkValue());
        list.clickItem("automappingunit");
        assertTrue(list.lastConfirm().message.startsWith("将取2条未映射的内容"));
        list.answer(MessageBoxResult.Yes);
        // bag is the only failure reported: a unit named bag exists but is disabled, and no new
        // one is made for it. pair, which has no unit, gets one created.
        assertEquals("bag", list.lastNotice().detail);
        as(3L);
        // The same name "set" on platforms 2 and 5 is expected to produce one new unit, shared by
        // both mappings.
        list.select(mSet.getPkValue(), mSet5.getPkValue());
        list.clickItem("automappingunit");
        list.answer(MessageBoxResult.Yes);

        List<DynamicObject> groups = Store.get().all("bd_measureunitsgroup");
        // One group exists after two runs, so the second run reused the group the first one made.
        assertEquals(1, groups.size());
        assertEquals("SYS-DS|C|1", groups.get(0).getString("number") + "|" + groups.get(0).getString("status") + "|" + groups.get(0).getString("enable"));
        assertEquals(1, QueryServiceHelper.query("bd_measureunits", "id", new kd.bos.orm.query.QFilter("name", "=", "set").toArray()).size());
        for (DynamicObject m : List.of(mPair, mSet, mSet5)) {
            DynamicObject made = stored(m).getDynamicObject("unit");
            assertEquals("1", stored(m).getString("mappingresult"));
            assertEquals(m.getString("ecunit"), made.getString("name"));
            // A generated unit is numbered "DS-" followed by its own primary key.
            assertEquals("DS-" + made.getPkValue(), made.getString("number"));
            assertEquals(groups.get(0).getPkValue(), made.getDynamicObject("group").getPkValue());
        }
        assertEquals("2", stored(mBag).getString("mappingresult"));

        // Selecting only an already mapped record gives a notice instead of a confirmation.
        list.select(mPair.getPkValue());
        list.clickItem("automappingunit");
        assertEquals("当前计量单位已映射。", last(list));
    }

    @Test
    void u6ImportRefusesARowWithoutAnOpenAdmissionOfTheTenantAndSavesTheOthers() {
        admission("Mall A", "2", true, "2", "tenant");
        admission("Mall B", "5", true, "2", "tenant");
        admission("Off", "3", false, "2", "tenant");
        admission("Closed", "4", true, "1", "tenant");
        admission("Foreign", "6", true, "2", "other");
        // Platform 3 is disabled, 4 has openstatus "1", 6 belongs to another tenant and 7 has no
        // admission. Each of these rows is cancelled with a message naming the platform value.
        for (String platform : List.of("3", "4", "6", "7")) {
            FormView view = Host.importRow("pmm_unitmapping", row(platform, "u" + platform));
            assertEquals("引入失败：电商平台：电商平台" + platform + "，不存在，不允许引入。", view.getCancelMessage());
        }
        assertNull(Host.importRow("pmm_unitmapping", row("2", "pcs")).getCancelMessage());
        assertNull(Host.importRow("pmm_unitmapping", row("5", "box")).getCancelMessage());
        // Only the two accepted rows are stored, in import order.
        assertEquals(List.of("2:pcs", "5:box"), Store.get().all("pmm_unitmapping").stream()
                .map(r -> r.getString("platform") + ":" + r.getString("ecunit")).collect(Collectors.toList()));
    }

    /**
     * Builds an unmapped import row, matching what mapping() inserts.
     */
    private static Map<String, Object> row(String platform, String ecunit) {
        Map<String, Object> row = new HashMap<>();
        row.put("platform", platform);
        row.put("ecunit", ecunit);
        row.put("mappingresult", "2");
        return row;
    }
}
