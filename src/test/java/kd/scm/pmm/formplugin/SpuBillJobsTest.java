/*
 * Drives the SPU bill form through the Host, Store and FormView helpers, both opened on its own
 * and embedded in a goods page, and checks the values, locks, notices, confirmations, shown forms
 * and stored records that result. Before each test, records() stores one organisation, goods
 * class, two suppliers, currency, tax rate, two spec groups and six specs with their values, and
 * keeps each record id in a map keyed by name. The spu, skuRows and goods builders save bills from
 * those ids, and the tests then open them. Each test acts through clicks, field edits and message
 * box answers. The small static helpers at the end read entry columns, lookup offers, notices and
 * stored records back for the assertions.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The jobs of the SPU bill pmm_spu (PmmProdSpuEdit), on its own and embedded in a goods page. */
class SpuBillJobsTest extends HostTest {

    /**
     * Fixture records rebuilt by records() before every test; the builders and assertions read
     * their primary keys.
     */
    private DynamicObject org, cls, sup, sup2, cny, tax13;
    /**
     * Record ids keyed by plain name, filled by attr() with spec and value names alike, so every
     * name used in the fixtures must be unique or a later insert silently replaces the earlier id.
     */
    private final Map<String, Object> ids = new HashMap<>();

    /**
     * Runs before every test, so each test starts from the same six specs: Material, Weight and
     * Length are base specs (type "1", group Body), while Color, Size and Style are sale specs
     * (type "2", group Look).
     */
    @BeforeEach
    void records() {
        org = Host.insert("bos_org", "number", "O1", "fispurchase", true);
        // Makes O1 the current organisation, which a new SPU falls back to when no permitted
        // purchasing organisation exists.
        RequestContext.get().setOrgId((Long) org.getPkValue());
        cls = Host.insert("mdr_goodsclass", "number", "C1", "name", "Pens", "level", 3);
        sup = Host.insert("bd_malsupplier", "number", "S1", "mallstatus", "B", "status", "C", "enable", "1");
        sup2 = Host.insert("bd_malsupplier", "number", "S2", "mallstatus", "B", "status", "C", "enable", "1");
        cny = Host.insert("bd_currency", "number", "CNY", "priceprecision", 2);
        tax13 = Host.insert("bd_taxrate", "number", "T13", "taxrate", new BigDecimal("13"));
        DynamicObject body = Host.insert("pmm_prodattributegroup", "name", "Body", "status", "C", "enable", "1");
        DynamicObject look = Host.insert("pmm_prodattributegroup", "name", "Look", "status", "C", "enable", "1");
        attr("Material", "1", body, "Wood", "Steel");
        attr("Weight", "1", body, "10g");
        attr("Length", "1", body, "1cm");
        attr("Color", "2", look, "Red", "Blue", "Green");
        attr("Size", "2", look, "S", "L", "M");
        attr("Style", "2", look, "Slim");
    }

    @Test
    void p1NewSpuTakesOrgFromParamsOrHeaderFromParentGoods() {
        // O2 is a purchasing organisation and O3 is not.
        DynamicObject o2 = Host.insert("bos_org", "number", "O2", "fispurchase", true);
        DynamicObject o3 = Host.insert("bos_org", "number", "O3", "fispurchase", false);
        BillShowParameter p = new BillShowParameter();
        p.setFormId("pmm_spu");
        // O3 is listed first, so the expected result of O2 shows that the first purchasing
        // organisation in the "orgs" parameter wins, not simply the first entry.
        p.setCustomParam("orgs", "[" + o3.getPkValue() + "," + o2.getPkValue() + "]");
        assertEquals(o2.getPkValue(), Host.open(p).getModel().getValue("orgfield_id"));

        // Filling the goods header with mulmodel true opens an embedded SPU page, whose header is
        // then seeded from these goods fields.
        FormView goods = Host.open("pmm_prodmanage");
        Object[] head = {"name", "Pen", "category", cls.getPkValue(), "supplier", sup.getPkValue(), "createorg", o2.getPkValue(),
            "mulmodel", true};
        for (int i = 0; i < head.length; i += 2) {
            goods.getModel().setValue((String) head[i], head[i + 1]);
        }
        // The embedded SPU page is the last form the goods page showed, and its page id is kept in
        // the goods page cache under "skuPageId".
        FormView v = goods.lastShown().view;
        assertEquals(v.getPageId(), goods.getPageCache().get("skuPageId"));
        assertEquals("pmm_prodmanage", v.getFormShowParameter().getCustomParam("goodsspu"));
        IDataModel m = v.getModel();
        assertEquals(List.of("Pen", cls.getPkValue(), sup.getPkValue(), o2.getPkValue()),
                List.of(m.getValue("name"), m.getValue("group_id"), m.getValue("supplier_id"), m.getValue("orgfield_id")));
    }

    @Test
    void newSpuOrgIsTheFirstPermittedPurchasingOrgElseTheCurrentOrg() {
        // With no permission rows stored yet, the new SPU takes the current organisation O1.
        assertEquals(org.getPkValue(), Host.open("pmm_spu").getModel().getValue("orgfield_id"));
        DynamicObject o2 = Host.insert("bos_org", "number", "O2", "fispurchase", false);
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_spu", "permitem", "47150e89000000ac", "org", o2.getPkValue());
        // Once a permitted organisation exists but none of them is a purchasing one, the field
        // stays 0 instead of falling back to O1.
        assertEquals(0L, Host.open("pmm_spu").getModel().getValue("orgfield_id"));
        DynamicObject o3 = Host.insert("bos_org", "number", "O3", "fispurchase", true);
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_spu", "permitem", "47150e89000000ac", "org", o3.getPkValue());
        // Adding a permitted purchasing organisation O3 makes it the default.
        assertEquals(o3.getPkValue(), Host.open("pmm_spu").getModel().getValue("orgfield_id"));
    }

    @Test
    void p2LoadFillsTextsAndLocksByStatusOriginAndGoodsMode() {
        DynamicObject s = spu("SPU1", "A", "1");
        // Blanks every stored base spec text and the "L" value text of the Size row, so the
        // assertions below prove the texts are refilled from the linked records on load.
        s.getDynamicObjectCollection("baseattributeentry").forEach(r -> r.set("prodattributetext", ""));
        s.getDynamicObjectCollection("saleattributeentry").get(1).getDynamicObjectCollection("saleatrvalueentry").get(1)
                .set("saleprodattrvaluetext", "");
        Store.get().save(s);
        FormView v = Host.openBill("pmm_spu", s.getPkValue());
        assertEquals(List.of("Material", "Weight"), col(v, "baseattributeentry", "prodattributetext"));
        assertEquals(List.of("S", "L"), values(v, 1));
        // Status A with origin "1" opened standalone: base info is editable, entryresult is
        // required and price is hidden.
        assertTrue(v.isEnabled("fs_baseinfo") && v.isMustInput("entryresult") && !v.isVisible("price"));

        DynamicObject g1 = goods("G1", "A", "SPU2");
        // Status B SPU whose row 0 links G1 (status A) and row 1 links G2 (status B); rows 2 and 3
        // link no goods.
        DynamicObject s2 = skuRows(spu("SPU2", "B", "1"), "B", g1, goods("G2", "B", "SPU2"));
        v = Host.openBill("pmm_spu", s2.getPkValue());
        assertFalse(v.isEnabled("fs_baseinfo") || v.isEnabled("baseattributeentry"));
        // Standalone with status B, both the linked row 0 and the unlinked row 3 are locked.
        assertTrue(grid(v, "spuskumapentry").isRowLocked(0) && grid(v, "spuskumapentry").isRowLocked(3));

        // Embedded in G1's page, price becomes visible and skuname required, and the row for G1
        // itself stays editable while G2's row and its skunumber stay locked.
        FormView e = embedded(g1);
        assertTrue(e.isVisible("price") && e.isMustInput("skuname") && !e.isVisible("fs_baseinfo"));
        assertFalse(grid(e, "spuskumapentry").isRowLocked(0));
        assertTrue(grid(e, "spuskumapentry").isRowLocked(1));
        assertFalse(e.isEnabled("skunumber", 1));

        // Status E with origin "2" hides confirm and save and disables SKU generation.
        v = Host.openBill("pmm_spu", spu("SPU3", "E", "2").getPkValue());
        assertFalse(v.isEnabled("skumapinit") || v.isVisible("bar_audit") || v.isVisible("bar_save"));
    }

    @Test
    void p3SpecsArePickedThroughTheTextButtons() {
        FormView v = newSpu();
        pickSpecs(v);
        // Picking two specs through one lookup fills row 0 and adds row 1, and the group text
        // comes from each spec's group.
        assertEquals(List.of("Material", "Weight"), col(v, "baseattributeentry", "prodattributetext"));
        assertEquals(List.of(id("Material"), id("Weight")), col(v, "baseattributeentry", "prodattribute_id").stream()
                .map(Long::valueOf).collect(Collectors.toList()));
        assertEquals(List.of("Body", "Body"), col(v, "baseattributeentry", "prodattributegrouptext"));
        assertEquals(String.valueOf(id("10g")), col(v, "baseattributeentry", "prodattributevalue_id").get(1));
        assertEquals(List.of("Color", "Size"), col(v, "saleattributeentry", "saleprodattributetext"));
        assertEquals(List.of("S", "L"), values(v, 1));
        assertEquals(id("L"), v.getModel().getValue("saleprodattributevalue_id", 1));

        // With Material and Weight already used as base specs and Color, Size and Style being sale
        // specs, the tree lookup on row 0 offers only Length.
        v.clickRow("baseattributeentry", 0);
        v.clickButton("prodattributetext");
        assertEquals(List.of("Length"), offers(v.lastShown(), "name"));
        assertEquals("bos_treelistf7", v.lastShown().parameter.getFormId());
        v.clickItem("newentry_saleatr");
        v.clickRow("saleattributeentry", 2);
        // The new sale row 2 has no spec name, so clicking its value button must show no form (the
        // count stays equal) and only post a notice.
        int shown = v.shownForms.size();
        v.clickButton("saleprodattrvaluetext");
        assertEquals(shown, v.shownForms.size());
        assertTrue(last(v).contains("请先录入“规格名称”"));
    }

    @Test
    void p4BaseSpecTypingIsCheckedAndConfirmedBeforeSkuRowsGo() {
        // SPU1 with four unlinked SKU rows in status C, which the base spec edits below must clear
        // or keep.
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        IDataModel m = v.getModel();
        v.clickRow("baseattributeentry", 0);
        // Weight is already on base row 2 (1-based), so the edit is refused with a duplicate
        // notice naming that row.
        m.setValue("prodattributetext", "Weight", 0);
        assertTrue(last(v).contains("基本规格第2行存在重复"));
        // Color is the first sale spec, so a base row may not take it either.
        m.setValue("prodattributetext", "Color", 0);
        assertTrue(last(v).contains("销售规格第1行存在重复"));
        // The group text cannot move Material into Look because the spec record already belongs to
        // Body; the assertion below shows all three refused edits left the row unchanged.
        m.setValue("prodattributegrouptext", "Look", 0);
        assertTrue(last(v).contains("已存在关联的规格分组“Body”"));
        assertEquals(List.of("Material", "Body"), List.of(m.getValue("prodattributetext", 0), m.getValue("prodattributegrouptext", 0)));

        // A valid change that would invalidate SKU rows asks first; No restores the old text and
        // keeps the four rows.
        m.setValue("prodattributetext", "Length", 0);
        v.answer(MessageBoxResult.No);
        assertEquals("Material", m.getValue("prodattributetext", 0));
        assertEquals(4, m.getEntryRowCount("spuskumapentry"));
        // Answering Yes applies Length, resolves its id and clears all SKU rows.
        m.setValue("prodattributetext", "Length", 0);
        v.answer(MessageBoxResult.Yes);
        assertEquals(id("Length"), m.getValue("prodattribute_id", 0));
        assertEquals(0, m.getEntryRowCount("spuskumapentry"));

        // Regenerates SKU rows so the value change below also has rows to clear.
        v.clickItem("skumapinit");
        m.setValue("prodattributevaluetext", "1cm", 0);
        assertTrue(v.lastConfirm().message.contains("规格值将清空关联SKU"));
        v.answer(MessageBoxResult.Yes);
        assertEquals(id("1cm"), m.getValue("prodattributevalue_id", 0));
        assertEquals(0, m.getEntryRowCount("spuskumapentry"));
    }

    @Test
    void p5SaleSpecTypingAndTheGoodsModeUpdateDeleteOrCancel() {
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        IDataModel m = v.getModel();
        v.clickRow("saleattributeentry", 0);
        // Size is already sale row 2 (1-based), so it is refused as a duplicate.
        m.setValue("saleprodattributetext", "Size", 0);
        assertTrue(last(v).contains("销售规格第2行存在重复"));
        m.setValue("saleprodattributetext", "Style", 0);
        // Accepting the Style change also drops the row's old values and all SKU rows.
        v.answer(MessageBoxResult.Yes);
        assertEquals(id("Style"), m.getValue("saleprodattribute_id", 0));
        assertEquals(List.of(), values(v, 0));
        assertEquals(0, m.getEntryRowCount("spuskumapentry"));

        DynamicObject g1 = goods("G1", "A", "SPU2");
        DynamicObject g2 = goods("G2", "A", "SPU2");
        // Rows 0 and 1 link G1 and G2; rows 2 and 3 are unlinked, all in status C.
        skuRows(spu("SPU2", "A", "1"), "C", g1, g2);
        FormView e = embedded(g1);
        m = e.getModel();
        e.clickRow("saleattributeentry", 1);
        e.clickRow("saleatrvalueentry", 1);
        // XL matches no stored value record, and since linked SKUs exist the page asks to delete
        // them first rather than accept it.
        m.setValue("saleprodattrvaluetext", "XL", 1);
        assertTrue(last(e).contains("请删除关联SKU再修改"));
        m.setValue("saleprodattrvaluetext", "M", 1);
        // M exists, so a three-way confirm opens whose No button is labelled for deleting the
        // linked SKUs; Cancel leaves the values as they were.
        assertEquals("删除关联SKU", e.lastConfirm().buttonNames.get(MessageBoxResult.No.getValue()));
        e.answer(MessageBoxResult.Cancel);
        assertEquals(List.of("S", "L"), values(e, 1));
        m.setValue("saleprodattrvaluetext", "M", 1);
        // Yes renames the rows in place: every L becomes M, giving Red+S, Red+M, Blue+S, Blue+M,
        // and row 3's spumapids now holds M's id.
        e.answer(MessageBoxResult.Yes);
        assertEquals(List.of("Red+S", "Red+M", "Blue+S", "Blue+M"), col(e, "spuskumapentry", "atrvaluename"));
        assertTrue(col(e, "spuskumapentry", "spumapids").get(3).contains(String.valueOf(id("M"))));
        assertEquals(id("M"), m.getValue("saleprodattributevalue_id", 1));

        e.clickRow("saleattributeentry", 0);
        e.clickRow("saleatrvalueentry", 0);
        m.setValue("saleprodattrvaluetext", "Green", 0);
        // No takes the delete path: the rows containing Red (0 and 1) go, leaving Blue+S and
        // Blue+M, the value becomes Green, G2 is deleted from the store, and the parent goods G1
        // loses its multi-spec flag.
        e.answer(MessageBoxResult.No);
        assertEquals(List.of("Blue+S", "Blue+M"), col(e, "spuskumapentry", "atrvaluename"));
        assertEquals(id("Green"), m.getValue("saleprodattributevalue_id", 0));
        assertNull(stored("pmm_prodmanage", g2));
        assertEquals(false, e.getParentView().getModel().getValue("mulmodel"));
    }

    @Test
    void p6SpecRowsAndValuesAreAddedAndDeletedWithTheirChecks() {
        FormView v = Host.open("pmm_spu");
        // On a new SPU without a goods class neither add button adds a row; both only post the
        // empty-class notice.
        v.clickItem("newentry");
        v.clickItem("newentry_saleatr");
        assertEquals(0, v.getModel().getEntryRowCount("baseattributeentry") + v.getModel().getEntryRowCount("saleattributeentry"));
        assertTrue(last(v).contains("商品分类不能为空"));

        DynamicObject s = skuRows(spu("SPU1", "A", "1"), "C");
        // Marks Red+S as status A, which blocks deleting the Red value below.
        s.getDynamicObjectCollection("spuskumapentry").get(0).set("confirmstatus", "A");
        Store.get().save(s);
        v = Host.openBill("pmm_spu", s.getPkValue());
        IDataModel m = v.getModel();
        v.clickRow("saleattributeentry", 0);
        v.clickRow("saleatrvalueentry", 0);
        v.clickItem("deleteentry_saleval");
        assertTrue(last(v).contains("[Red]规格值已使用且待确认/已确认，不允许删除"));
        v.clickRow("saleattributeentry", 1);
        v.clickRow("saleatrvalueentry", 1);
        // L is used only by status C rows, so after Yes both L rows go, leaving Red+S and Blue+S.
        v.clickItem("deleteentry_saleval");
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of("S"), values(v, 1));
        assertEquals(List.of("Red+S", "Blue+S"), col(v, "spuskumapentry", "atrvaluename"));
        // Adding a sale spec while SKU rows exist asks first: No adds nothing, Yes adds row 3 and
        // clears the SKU map.
        v.clickItem("newentry_saleatr");
        v.answer(MessageBoxResult.No);
        assertEquals(2, m.getEntryRowCount("saleattributeentry"));
        v.clickItem("newentry_saleatr");
        v.answer(MessageBoxResult.Yes);
        assertEquals(3, m.getEntryRowCount("saleattributeentry"));
        assertEquals(0, m.getEntryRowCount("spuskumapentry"));

        DynamicObject g1 = goods("G1", "A", "SPU2");
        skuRows(spu("SPU2", "A", "1"), "C", g1);
        FormView e = embedded(g1);
        // Embedded, a base row cannot be deleted while any SKU row links goods, and neither can a
        // sale row whose values the SKU rows use.
        e.selectRows("baseattributeentry", 1);
        e.clickItem("deleteentry");
        assertTrue(last(e).contains("基本规格第2行,已存在对应规格的关联SKU"));
        e.selectRows("saleattributeentry", 0);
        e.clickItem("deleteentry_saleatr");
        assertTrue(last(e).contains("销售规格第1行,已存在关联SKU分录中"));
        // The freshly added sale row 2 has no values, so it deletes without a check, leaving two
        // base and two sale rows.
        e.clickItem("newentry_saleatr");
        e.selectRows("saleattributeentry", 2);
        e.clickItem("deleteentry_saleatr");
        assertEquals(List.of(2, 2), List.of(e.getModel().getEntryRowCount("baseattributeentry"),
                e.getModel().getEntryRowCount("saleattributeentry")));
    }

    @Test
    void p7SkuRowsAreTheProductOfTheSaleValuesFilledFromTheParentGoods() {
        FormView v = Host.openBill("pmm_spu", spu("SPU1", "A", "1").getPkValue());
        // Generation forms the product of the sale values with the first spec outermost: Red×(S,
        // L) then Blue×(S, L).
        v.clickItem("skumapinit");
        assertEquals(List.of("Red+S", "Red+L", "Blue+S", "Blue+L"), col(v, "spuskumapentry", "atrvaluename"));
        // spumapids lists key/value pairs of spec id and value id in sale row order; row 3 is
        // Color=Blue, Size=L.
        assertEquals("[{\"key\":" + id("Color") + ",\"value\":" + id("Blue") + "},{\"key\":" + id("Size") + ",\"value\":"
                + id("L") + "}]", col(v, "spuskumapentry", "spumapids").get(3));
        // Every combination already exists, so a second run only posts a notice.
        v.clickItem("skumapinit");
        assertTrue(last(v).contains("没有可以生成的规格值组合"));

        // G1 has an empty spunumber, so it is free to become the first SKU of the embedded SPU.
        DynamicObject g1 = goods("G1", "A", "");
        FormView e = embedded(g1);
        pickSpecs(e);
        e.clickItem("skumapinit");
        // Embedded generation links row 0 to the parent goods and leaves the other rows unlinked
        // (id 0).
        assertEquals(List.of(String.valueOf(g1.getPkValue()), "0", "0", "0"), col(e, "spuskumapentry", "goods_id"));
        assertEquals("G1", e.getModel().getValue("skunumber", 0));
        // The SKU name joins the goods name with the row's values: "Pen G1" + "Blue" + "L"; the
        // tax price 11.30 and tax rate come from the parent goods.
        assertEquals("Pen G1 Blue L", e.getModel().getValue("skuname", 3));
        assertEquals(new BigDecimal("11.30"), e.getModel().getValue("taxprice", 3));
        assertEquals(tax13.getPkValue(), e.getModel().getValue("taxrateid_id", 3));
        // Two SPUs are stored: SPU1 from the first half and the one the embedded generation saved.
        assertEquals(2, Store.get().all("pmm_spu").size());
    }

    @Test
    void skuGenerationNeedsNamedSaleSpecsWithValuesAndSkipsExistingCombinations() {
        FormView v = newSpu();
        v.clickItem("skumapinit");
        // The checks run in order: no sale rows at all, then a sale row without a name, then a
        // named spec without values.
        assertTrue(last(v).contains("请先添加规格"));
        v.clickItem("newentry_saleatr");
        v.clickItem("skumapinit");
        assertTrue(last(v).contains("第1行规格名称为空"));
        v.getModel().setValue("saleprodattributetext", "Color", 0);
        v.clickItem("skumapinit");
        assertTrue(last(v).contains("Color请先添规格值"));
        // None of the refused generations stored an SPU.
        assertTrue(Store.get().all("pmm_spu").isEmpty());

        v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        v.clickRow("saleattributeentry", 1);
        v.clickItem("newentry_atrval");
        // M is typed as text into the new value row 2 of Size and resolved to its record id during
        // generation.
        v.getModel().setValue("saleprodattrvaluetext", "M", 2);
        v.clickItem("skumapinit");
        assertEquals(id("M"), v.getModel().getValue("saleprodattributevalue_id", 2));
        // Existing rows are kept and only the two missing combinations are appended at the end.
        assertEquals(List.of("Red+S", "Red+L", "Blue+S", "Blue+L", "Red+M", "Blue+M"), col(v, "spuskumapentry", "atrvaluename"));
    }

    @Test
    void p8AnExistingGoodsIsLinkedThroughAFilteredLookupAndUnlinked() {
        // Goods fixtures for the lookup: GA matches Red+S and is unbound; GB is bound to another
        // SPU; GC lacks the 10g value; GD is bound to SPU1 and has an extra Green value; GE
        // matches Blue+L but belongs to supplier S2.
        DynamicObject ga = goods("GA", "A", "", "Wood", "10g", "Red", "S");
        goods("GB", "A", "OTHER", "Wood", "10g", "Red", "S");
        goods("GC", "A", "", "Wood", "Red", "S");
        goods("GD", "A", "SPU1", "Wood", "10g", "Blue", "L", "Green");
        DynamicObject ge = goods("GE", "A", "", "Wood", "10g", "Blue", "L");
        ge.set("supplier", sup2);
        Store.get().save(ge);
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        // Row 0 (Red+S) offers only GA, and row 3 (Blue+L) only GD, so an extra value and a
        // binding to this same SPU do not exclude a goods.
        assertEquals(List.of("GA"), offers(v.openLookup("goods", 0), "number"));
        assertEquals(List.of("GD"), offers(v.openLookup("goods", 3), "number"));
        IDataModel m = v.getModel();
        // Linking GA copies its number, name, thumbnail and tax price into the row and sets the
        // row status to C.
        m.setValue("goods", ga.getPkValue(), 0);
        assertEquals(List.of("GA", "Pen GA", "GA.png", "C"), List.of(m.getValue("skunumber", 0), m.getValue("skuname", 0),
                m.getValue("thumbnail", 0), m.getValue("confirmstatus", 0)));
        assertEquals(new BigDecimal("11.30"), m.getValue("taxprice", 0));
        // Row 2 (Blue+S) has no matching goods, so its lookup offers nothing.
        assertEquals(List.of(), offers(v.openLookup("goods", 2), "number"));

        ga.set("spunumber", "SPU1");
        Store.get().save(ga);
        // Clearing the link empties the row's SKU number and also frees the stored GA: multi-spec
        // flag false and spunumber empty.
        m.setValue("goods", null, 0);
        assertEquals("", m.getValue("skunumber", 0));
        DynamicObject freed = stored("pmm_prodmanage", ga);
        assertEquals(false, freed.get("mulmodel"));
        assertEquals("", freed.get("spunumber"));
    }

    @Test
    void p9NewGoodsForASkuRowOpensTheGoodsPageAndItsCloseRefreshes() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "A", g1).getPkValue());
        v.clickRow("spuskumapentry", 0);
        // Row 0 already links G1, so creating a new goods there is refused.
        v.clickItem("newsku");
        assertTrue(last(v).contains("已关联SKU，不支持新增SKU"));
        v.clickRow("spuskumapentry", 3);
        v.clickItem("newsku");
        FormView.ShownForm shown = v.lastShown();
        assertEquals("pmm_prodmanage", shown.getFormId());
        IDataModel gm = shown.view.getModel();
        // The new goods page is seeded from the SPU header, bound to SPU1 in multi-spec mode.
        assertEquals(List.of(cls.getPkValue(), sup.getPkValue(), org.getPkValue(), "SPU1", true), List.of(gm.getValue("category_id"),
                gm.getValue("supplier_id"), gm.getValue("createorg_id"), gm.getValue("spunumber"), gm.getValue("mulmodel")));
        // Its spec entry holds the SPU's base values plus row 3's sale values, compared sorted
        // because their order is not fixed.
        assertEquals(List.of(id("Wood"), id("10g"), id("Blue"), id("L")).stream().sorted().collect(Collectors.toList()),
                gm.getEntryEntity("prodattributeentry").stream().map(r -> r.getLong("prodattributevalue_id")).sorted()
                        .collect(Collectors.toList()));
        // An unsaved edit that the close callback must discard, proving the SPU page reloaded.
        v.getModel().setValue("note", "unsaved", 3);
        shown.view.close();
        assertEquals("", v.getModel().getValue("note", 3));
    }

    @Test
    void p10SkuRowsAreDeletedUnlessBlockedAndDraftGoodsGoWithThem() {
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        // Status B on row 1 makes the whole selection 0,1 undeletable, even though row 0 is status
        // C.
        v.getModel().setValue("confirmstatus", "B", 1);
        v.selectRows("spuskumapentry", 0, 1);
        v.clickItem("deleteentry_map");
        assertTrue(last(v).contains("部分行待确认/已确认，不允许删除"));
        v.selectRows("spuskumapentry", 0, 2);
        // Rows 0 and 2 (Red+S, Blue+S) are deletable, so both go and the L rows remain.
        v.clickItem("deleteentry_map");
        assertEquals(List.of("Red+L", "Blue+L"), col(v, "spuskumapentry", "atrvaluename"));

        DynamicObject g1 = goods("G1", "A", "SPU2");
        DynamicObject g2 = goods("G2", "A", "SPU2");
        // Rows 0 and 1 link G1 and G2 in status A, row 2 links G3 in status B.
        DynamicObject s = skuRows(spu("SPU2", "A", "1"), "C", g1, g2, goods("G3", "B", "SPU2"));
        FormView e = embedded(g1);
        e.selectRows("spuskumapentry", 1, 2);
        e.clickItem("deleteentry_map");
        // Row 3 (1-based) links goods not in the saved status, so the deletion is refused.
        assertTrue(last(e).contains("第3行非保存状态的商品"));
        e.selectRows("spuskumapentry", 0, 1);
        e.clickItem("deleteentry_map");
        // After Yes the SPU is saved with two rows, G2 is deleted from the store, and G1, the
        // goods the page is embedded in, is kept but loses its multi-spec flag.
        e.answer(MessageBoxResult.Yes);
        assertEquals(List.of("Blue+S", "Blue+L"), col(e, "spuskumapentry", "atrvaluename"));
        assertEquals(2, stored("pmm_spu", s).getDynamicObjectCollection("spuskumapentry").size());
        assertNull(stored("pmm_prodmanage", g2));
        assertEquals(false, stored("pmm_prodmanage", g1).get("mulmodel"));
    }

    @Test
    void p11PriceAndTaxPriceFollowEachOtherOnSkuRows() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        skuRows(spu("SPU1", "A", "1"), "C", g1);
        FormView e = embedded(g1);
        IDataModel m = e.getModel();
        // Tax type "1" with the 13% rate: 20 × 1.13 = 22.60, and going back, 33.90 / 1.13 = 30.00.
        m.setValue("taxtype", "1", 1);
        m.setValue("taxrateid", tax13.getPkValue(), 1);
        m.setValue("price", new BigDecimal("20"), 1);
        assertEquals(new BigDecimal("22.60"), m.getValue("taxprice", 1));
        m.setValue("taxprice", new BigDecimal("33.90"), 1);
        assertEquals(new BigDecimal("30.00"), m.getValue("price", 1));
        // Row 1 links no goods, yet its thumbnail still reaches the parent goods page.
        m.setValue("thumbnail", "new.png", 1);
        assertEquals("new.png", e.getParentView().getModel().getValue("thumbnail"));
        // Row 2 has no tax rate, so the tax price equals the price, scaled to the currency's two
        // decimals: 5.00.
        m.setValue("price", new BigDecimal("5"), 2);
        assertEquals(new BigDecimal("5.00"), m.getValue("taxprice", 2));
    }

    @Test
    void priceRulesFollowTheTaxTypeAndTheCurrencyPrecision() {
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C").getPkValue());
        IDataModel m = v.getModel();
        m.setValue("taxrateid", tax13.getPkValue(), 0);
        // Without tax type "1", 100 at 13% gives 100 × (1 − 0.13) = 87.00.
        m.setValue("taxprice", new BigDecimal("100"), 0);
        assertEquals(new BigDecimal("87.00"), m.getValue("price", 0));
        m.setValue("taxtype", "1", 1);
        m.setValue("taxrateid", tax13.getPkValue(), 1);
        // With tax type "1" the same 100 gives 100 / 1.13 = 88.495…, rounded to 88.50.
        m.setValue("taxprice", new BigDecimal("100"), 1);
        assertEquals(new BigDecimal("88.50"), m.getValue("price", 1));
        // Without a currency the two-decimal precision is gone: 1 × 1.13 comes back with six
        // decimals.
        m.setValue("curr", null);
        m.setValue("price", new BigDecimal("1"), 1);
        assertEquals(new BigDecimal("1.130000"), m.getValue("taxprice", 1));
    }

    @Test
    void p12PicturesOfASkuRowGoToTheParentGoodsPage() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        skuRows(spu("SPU1", "A", "1"), "C", g1);
        FormView e = embedded(g1);
        e.getModel().setValue("thumbnail", "new.png", 0);
        e.getModel().setValue("picture2", "p2.png", 0);
        IDataModel parent = e.getParentView().getModel();
        assertEquals(List.of("new.png", "p2.png"), List.of(parent.getValue("thumbnail"), parent.getValue("picture2")));
    }

    @Test
    void p13ClickingASkuRowSwitchesTheGoodsTheParentShows() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        // Row 2 links G3 in status B, which the parent page must show but not allow editing.
        skuRows(spu("SPU1", "A", "1"), "C", g1, goods("G2", "A", "SPU1"), goods("G3", "B", "SPU1"));
        FormView e = embedded(g1);
        FormView parent = (FormView) e.getParentView();
        IDataModel pm = parent.getModel();
        // Selecting row 2 loads G3's thumbnail and packing list into the parent and disables its
        // flexpanelap panel.
        e.clickRow("spuskumapentry", 2);
        assertEquals(List.of("G3.png", "box G3"), List.of(pm.getValue("thumbnail"), pm.getValue("packinglist")));
        assertFalse(parent.isEnabled("flexpanelap"));
        // Edited while G3 is shown; on switching back to G1 the parent's guarantee is empty and
        // the value is kept on row 2.
        pm.setValue("guarantee", "1 year");
        e.clickRow("spuskumapentry", 0);
        assertEquals(List.of("G1.png", "box G1", ""), List.of(pm.getValue("thumbnail"), pm.getValue("packinglist"), pm.getValue("guarantee")));
        assertEquals("1 year", e.getModel().getValue("guarantee", 2));
        assertTrue(parent.isEnabled("flexpanelap"));
    }

    @Test
    void p14ASupplierChangeClearsTheSkuMapOnlyWhenConfirmed() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C", g1).getPkValue());
        IDataModel m = v.getModel();
        m.setValue("supplier", sup2.getPkValue());
        // No reverts the supplier to S1 and keeps all four rows.
        v.answer(MessageBoxResult.No);
        assertEquals(List.of(sup.getPkValue(), 4), List.of(m.getValue("supplier_id"), m.getEntryRowCount("spuskumapentry")));
        m.setValue("supplier", sup2.getPkValue());
        // Yes takes S2, clears the SKU map and unlinks the stored G1.
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of(sup2.getPkValue(), 0), List.of(m.getValue("supplier_id"), m.getEntryRowCount("spuskumapentry")));
        assertEquals(false, stored("pmm_prodmanage", g1).get("mulmodel"));
        // With no SKU rows left the change needs no confirmation, so the count stays at the two
        // already asked.
        m.setValue("supplier", sup.getPkValue());
        assertEquals(2, v.confirms.size());
    }

    @Test
    void p15SavingResolvesOrCreatesTheTypedSpecRecords() {
        FormView v = newSpu();
        IDataModel m = v.getModel();
        v.clickItem("newentry");
        v.clickItem("newentry");
        // Triples of field, text and row: row 0 brings a new spec Finish, a new group Surface and
        // a new value Matte; row 1 types Style as a base spec in Body, which matches no stored
        // record because the stored Style is a sale spec in Look.
        Object[] typed = {"prodattributetext", "Finish", 0, "prodattributegrouptext", "Surface", 0, "prodattributevaluetext", "Matte", 0,
            "prodattributetext", "Style", 1, "prodattributegrouptext", "Body", 1, "prodattributevaluetext", "Slim", 1};
        for (int i = 0; i < typed.length; i += 3) {
            m.setValue((String) typed[i], typed[i + 1], (int) typed[i + 2]);
        }
        v.clickItem("newentry_saleatr");
        m.setValue("saleprodattributetext", "Color", 0);
        v.clickItem("newentry_atrval");
        v.clickItem("newentry_atrval");
        m.setValue("saleprodattrvaluetext", "Red", 0);
        m.setValue("saleprodattrvaluetext", "Purple", 1);
        // Saving resolves each typed text to a record, creating any that are missing.
        v.run("save");
        String attrs = QueryServiceHelper.query("pmm_prodattribute", "name,attributetype,prodattributegroup.name,status", null)
                .stream().map(r -> r.getString("name") + r.getString("attributetype") + r.getString("prodattributegroup.name")
                        + r.getString("status")).collect(Collectors.joining(","));
        // Each record is flattened as name, type, group name and status, so "Finish1SurfaceC" is a
        // new base spec in group Surface with status C.
        assertTrue(attrs.contains("Finish1SurfaceC") && attrs.contains("Style1BodyC") && attrs.contains("Style2LookC"), attrs);
        assertEquals("C", QueryServiceHelper.queryOne("pmm_prodattributegroup", "status", new QFilter("name", "=", "Surface")
                .toArray()).getString("status"));
        // The six spec classes from records() plus one for Finish; the new base Style reuses the
        // existing Style class.
        assertEquals(7, QueryServiceHelper.query("pmm_prodattributeclass", "id", null).size());
        DynamicObject spu = Store.get().all("pmm_spu").get(0);
        assertEquals(List.of("Finish=Matte", "Style=Slim"), spu.getDynamicObjectCollection("baseattributeentry").stream()
                .map(r -> r.getString("prodattribute.name") + "=" + r.getString("prodattributevalue.name")).collect(Collectors.toList()));
        // Purple is created under the Color class, while Slim resolves to its stored id.
        DynamicObject purple = spu.getDynamicObjectCollection("saleattributeentry").get(0).getDynamicObjectCollection("saleatrvalueentry")
                .get(1).getDynamicObject("saleprodattributevalue");
        assertEquals(List.of("Purple", "Color", "C"), List.of(purple.getString("name"), purple.getString("group.name"),
                purple.getString("status")));
        assertEquals(id("Slim"), m.getValue("prodattributevalue_id", 1));

        FormView w = newSpu();
        IDataModel n = w.getModel();
        w.clickItem("newentry");
        // Leading and trailing spaces are trimmed, so the spec is stored as "Shade".
        n.setValue("prodattributetext", " Shade ", 0);
        n.setValue("prodattributevaluetext", "Dark", 0);
        w.clickItem("newentry_saleatr");
        n.setValue("saleprodattributetext", "Tint", 0);
        w.clickItem("newentry_atrval");
        n.setValue("saleprodattrvaluetext", "Dark", 0);
        w.clickItem("newentry_saleatr");
        n.setValue("saleprodattributetext", "Pattern", 1);
        // Saved twice; the assertions below show the second save leaves the resolved records as
        // they were.
        w.run("save");
        w.run("save");
        DynamicObject shade = ((DynamicObject) n.getValue("prodattributevalue", 0));
        DynamicObject tint = n.getEntryEntity("saleattributeentry").get(0).getDynamicObjectCollection("saleatrvalueentry").get(0)
                .getDynamicObject("saleprodattributevalue");
        // The same value text Dark becomes two records, one under class Shade and one under class
        // Tint, and the sale spec Pattern is created even without values.
        assertEquals(List.of("Shade", "Dark", "Shade", "Dark", "Tint", "Pattern"), List.of(((DynamicObject) n.getValue("prodattribute", 0))
                .getString("name"), shade.getString("name"), shade.getString("group.name"), tint.getString("name"), tint.getString("group.name"),
                ((DynamicObject) n.getValue("saleprodattribute", 1)).getString("prodattributename.name")));
    }

    @Test
    void p16SelectedSkuRowsAreSubmittedAndUnsubmitted() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        DynamicObject s = skuRows(spu("SPU1", "A", "1"), "C", g1, goods("G2", "A", "SPU1"));
        FormView v = Host.openBill("pmm_spu", s.getPkValue());
        // Row 2 links no goods, so one row submits and one fails, with the reason in the notice
        // detail.
        v.selectRows("spuskumapentry", 0, 2);
        v.clickItem("bar_submit");
        assertTrue(last(v).contains("提交成功1条，失败1条") && v.lastNotice().detail.contains("第3行未关联商品"));
        v.selectRows("spuskumapentry", 1);
        v.clickItem("bar_submit");
        // Submitting a row moves it from C to A and the SPU status to B.
        assertEquals("B", stored("pmm_spu", s).getString("status"));
        assertEquals(List.of("A", "A", "C", "C"), statuses(stored("pmm_spu", s)));
        v.selectRows("spuskumapentry", 0, 3);
        v.clickItem("bar_unsubmit");
        // Row 3 (0-based) is still C, so only row 0 is withdrawn and row 3 is reported.
        assertTrue(v.lastNotice().detail.contains("第4行不是待确认状态"));
        v.selectRows("spuskumapentry", 1);
        v.clickItem("bar_unsubmit");
        // Withdrawing the last pending row returns the SPU status to A and every row to C.
        assertEquals("A", stored("pmm_spu", s).getString("status"));
        assertEquals(List.of("C", "C", "C", "C"), statuses(stored("pmm_spu", s)));
    }

    @Test
    void submitRefusesDisabledOrIncompleteSpusAndConfirmsPurchaserSpusAtOnce() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        // Origin "2" SPU, for which submitting confirms rows at once.
        DynamicObject s = skuRows(spu("SPU1", "A", "2"), "C", g1);
        FormView v = Host.openBill("pmm_spu", s.getPkValue());
        v.selectRows("spuskumapentry", 0);
        v.run("submit");
        // Row 0 goes straight from C to B, and a second submit is refused as already submitted or
        // confirmed.
        assertEquals(List.of("B", "C"), statuses(stored("pmm_spu", s)).subList(0, 2));
        v.run("submit");
        assertTrue(v.lastNotice().detail.contains("已提交或已确认"));

        DynamicObject off = spu("SPU2", "A", "1");
        off.set("enable", "0");
        // A disabled SPU whose base row 2 has no value, so two different checks can refuse it in
        // turn.
        off.getDynamicObjectCollection("baseattributeentry").get(1).set("prodattributevalue", null);
        FormView d = Host.openBill("pmm_spu", skuRows(off, "C", g1).getPkValue());
        d.selectRows("spuskumapentry", 0);
        d.run("submit");
        assertTrue(d.lastNotice().detail.contains("SPU已禁用"));
        d.getModel().setValue("enable", "1");
        // Once enabled, submit stops at the empty base value instead, and row 0 stays C.
        d.run("submit");
        assertTrue(d.lastNotice().detail.contains("基本规格第2行的规格值为空"));
        assertEquals("C", statuses(stored("pmm_spu", off)).get(0));
    }

    @Test
    void p17ConfirmSetsTheStatusStampsTheGoodsAndTracesOrOpensTheConfirmDialog() {
        // The user with id 1 that the trace record names as operator.
        Host.insert("bos_user", "id", 1L, "number", "admin");
        DynamicObject g1 = goods("G1", "A", "");
        DynamicObject g2 = goods("G2", "A", "");
        DynamicObject s = skuRows(spu("SPU1", "B", "1"), "A", g1, g2, goods("G3", "A", ""));
        FormView v = Host.openBill("pmm_spu", s.getPkValue());
        // Result "0" on row 1 makes its confirmation end in D instead of B.
        v.getModel().setValue("entryresult", "0", 1);
        v.selectRows("spuskumapentry", 0, 1);
        v.clickItem("bar_audit");
        assertTrue(last(v).contains("审批成功"));
        // Confirming rows 0 and 1 gives B and D, and only the row confirmed to B stamps its goods
        // with the SPU number.
        assertEquals(List.of("B", "D", "A", "A"), statuses(stored("pmm_spu", s)));
        assertEquals(List.of("SPU1", ""), List.of(stored("pmm_prodmanage", g1).getString("spunumber"),
                stored("pmm_prodmanage", g2).getString("spunumber")));
        // Only one trace row is expected, for G1 confirmed by user 1.
        DynamicObject trace = QueryServiceHelper.queryOne("srm_storedatatrace", "entityname,dataid,operator", null);
        assertEquals(List.of("pmm_prodmanage", g1.getPkValue(), 1L), List.of(trace.get("entityname"), trace.get("dataid"),
                trace.get("operator")));

        // Confirming row 2 alone opens the confirm dialog, passing the SPU id and the row's entry
        // id as strings.
        v.selectRows("spuskumapentry", 2);
        v.clickItem("bar_audit");
        FormView.ShownForm cfm = v.lastShown();
        assertEquals("pmm_spuauditcfm", cfm.getFormId());
        assertEquals(String.valueOf(s.getPkValue()), cfm.getCustomParams().get("ids"));
        assertEquals(String.valueOf(s.getDynamicObjectCollection("spuskumapentry").get(2).getPkValue()),
                cfm.getCustomParams().get("entryIds"));
        v.getModel().setValue("note", "unsaved", 2);
        // Closing the dialog reloads the page and discards the unsaved note.
        v.closeShown(cfm, null);
        assertEquals("", v.getModel().getValue("note", 2));
    }

    @Test
    void confirmNeedsAnEnabledSpuSelectedRowsAndAsksWhenSomeRowsAreNotPending() {
        DynamicObject s = skuRows(spu("SPU1", "B", "1"), "A", goods("G1", "A", ""));
        // Row 3 is already B, so it is not pending.
        s.getDynamicObjectCollection("spuskumapentry").get(3).set("confirmstatus", "B");
        Store.get().save(s);
        FormView v = Host.openBill("pmm_spu", s.getPkValue());
        // With nothing selected the page only asks for a selection.
        v.clickItem("bar_audit");
        assertTrue(last(v).contains("请先勾选关联SKU分录"));
        v.selectRows("spuskumapentry", 3);
        v.clickItem("bar_audit");
        assertTrue(last(v).contains("审核失败") && v.lastNotice().detail.contains("第4行分录确认状态不是待确认"));
        v.getModel().setValue("entryresult", "0", 1);
        // A selection mixing pending rows with the B row asks first; Cancel changes nothing.
        v.selectRows("spuskumapentry", 0, 1, 3);
        v.clickItem("bar_audit");
        v.answer(MessageBoxResult.Cancel);
        assertEquals(List.of("A", "A", "A", "B"), statuses(stored("pmm_spu", s)));
        v.clickItem("bar_audit");
        // Yes confirms only the pending rows: B and D, while row 3 stays B.
        v.answer(MessageBoxResult.Yes);
        assertEquals(List.of("B", "D", "A", "B"), statuses(stored("pmm_spu", s)));
        // A disabled SPU refuses confirmation outright.
        v.getModel().setValue("enable", "0");
        v.clickItem("bar_audit");
        assertTrue(last(v).contains("数据已禁用"));
    }

    @Test
    void p18HyperlinksOpenTheGoodsOrTheSpecRecord() {
        DynamicObject g1 = goods("G1", "A", "SPU1");
        FormView v = Host.openBill("pmm_spu", skuRows(spu("SPU1", "A", "1"), "C", g1).getPkValue());
        // Row 1 links no goods, so its link opens nothing.
        v.clickHyperLink("spuskumapentry", "skunumber", 1);
        assertTrue(v.shownForms.isEmpty());
        v.clickHyperLink("spuskumapentry", "skunumber", 0);
        FormView goods = v.lastShown().view;
        // Row 0 opens G1's page with source "spulink".
        assertEquals(List.of("G1", "spulink"), List.of(goods.getModel().getValue("number"), goods.getFormShowParameter()
                .getCustomParam("source")));
        v.clickRow("baseattributeentry", 1);
        v.clickHyperLink("baseattributeentry", "prodattributevaluetext", 1);
        v.clickRow("saleattributeentry", 1);
        v.clickHyperLink("saleattributeentry", "saleprodattributetext", 1);
        v.clickRow("saleatrvalueentry", 1);
        v.clickHyperLink("saleatrvalueentry", "saleprodattrvaluetext", 1);
        // shownForms[0] is the goods page; entries 1–3 are the spec value and spec records opened
        // by id.
        assertEquals(List.of("pmm_prodattributevalue" + id("10g"), "pmm_prodattribute" + id("Size"), "pmm_prodattributevalue" + id("L")),
                v.shownForms.subList(1, 4).stream().map(f -> f.getFormId() + ((BillShowParameter) f.parameter).getPkId())
                        .collect(Collectors.toList()));
    }

    @Test
    void p19LookupsOfferTheFittingSuppliersOrgsSpecsAndValues() {
        // S3 has mallstatus "A" instead of "B", so the supplier lookup leaves it out.
        Host.insert("bd_malsupplier", "number", "S3", "mallstatus", "A", "status", "C", "enable", "1");
        DynamicObject o2 = Host.insert("bos_org", "number", "O2", "fispurchase", true);
        Host.insert("perm_userperm", "user", 1L, "entity", "pmm_spu", "permitem", "47150e89000000ac", "org", o2.getPkValue());
        FormView v = Host.openBill("pmm_spu", spu("SPU1", "A", "1").getPkValue());
        assertEquals(List.of("S1", "S2"), offers(v.openLookup("supplier", -1), "number"));
        // Only O2 is offered: it is permitted and purchasing, while O1 has no permission row.
        assertEquals(List.of("O2"), offers(v.openLookup("orgfield", -1), "number"));
        // Row 0 is Material, and Weight is used on row 1, so both base ones are left out.
        assertEquals(List.of("Length", "Color", "Size", "Style"), offers(v.openLookup("prodattribute", 0), "name"));
        v.clickRow("baseattributeentry", 0);
        assertEquals(List.of("Wood", "Steel"), offers(v.openLookup("prodattributevalue", 0), "name"));
        v.clickRow("saleattributeentry", 0);
        // The Color row already uses Red and Blue, so only Green remains.
        assertEquals(List.of("Green"), offers(v.openLookup("saleprodattributevalue", 0), "name"));
        v.clickItem("newentry");
        v.clickRow("baseattributeentry", 2);
        // A base row without a spec name opens no lookup and posts a notice instead.
        assertNull(v.openLookup("prodattributevalue", 2));
        assertTrue(last(v).contains("请先录入“规格名称”"));
    }

    @Test
    void p20ClosingSkipsTheUnsavedChangesCheck() {
        FormView v = Host.openBill("pmm_spu", spu("SPU1", "A", "1").getPkValue());
        // An unsaved change that close() would otherwise ask about.
        v.getModel().setValue("name", "changed");
        v.close();
        assertTrue(v.isClosed());
        assertFalse(v.isCheckDataChange());
    }

    /**
     * Creates a spec class, a spec of the given type and group, and value records that belong to
     * the class rather than to the spec; the spec and its values share the name-keyed id map.
     */
    private void attr(String name, String type, DynamicObject group, String... values) {
        Object c = Host.insert("pmm_prodattributeclass", "name", name, "status", "C", "enable", "1").getPkValue();
        ids.put(name, Host.insert("pmm_prodattribute", "name", name, "prodattributename", c, "prodattributegroup",
                group.getPkValue(), "attributetype", type, "group", cls.getPkValue(), "status", "C", "enable", "1").getPkValue());
        for (String value : values) {
            ids.put(value, Host.insert("pmm_prodattributevalue", "name", value, "group", c, "status", "C", "enable", "1").getPkValue());
        }
    }

    /**
     * Returns null for an unknown name, which then flows silently into fields and assertions.
     */
    private Object id(String name) {
        return ids.get(name);
    }

    /** A stored SPU: base Material=Wood, Weight=10g; sale Color (Red, Blue), Size (S, L). */
    private DynamicObject spu(String number, String status, String origin) {
        DynamicObject spu = new DynamicObject(Metadata.get("pmm_spu").getType());
        Object[] head = {"number", number, "name", "Pen", "status", status, "origin", origin, "enable", "1", "group", cls,
            "supplier", sup, "orgfield", org, "curr", cny};
        for (int i = 0; i < head.length; i += 2) {
            spu.set((String) head[i], head[i + 1]);
        }
        // Base rows: Material=Wood and Weight=10g, both in group Body.
        for (String[] b : new String[][]{{"Material", "Wood"}, {"Weight", "10g"}}) {
            DynamicObject row = spu.getDynamicObjectCollection("baseattributeentry").addNew();
            row.set("prodattribute", id(b[0]));
            row.set("prodattributetext", b[0]);
            row.set("prodattributegrouptext", "Body");
            row.set("prodattributevalue", id(b[1]));
            row.set("prodattributevaluetext", b[1]);
        }
        // Sale rows: the first element is the spec and the rest are its values, so Color gets Red
        // and Blue and Size gets S and L.
        for (String[] s : new String[][]{{"Color", "Red", "Blue"}, {"Size", "S", "L"}}) {
            DynamicObject row = spu.getDynamicObjectCollection("saleattributeentry").addNew();
            row.set("saleprodattribute", id(s[0]));
            row.set("saleprodattributetext", s[0]);
            row.set("saleprodattrgrouptext", "Look");
            for (int i = 1; i < s.length; i++) {
                DynamicObject value = row.getDynamicObjectCollection("saleatrvalueentry").addNew();
                value.set("saleprodattributevalue", id(s[i]));
                value.set("saleprodattrvaluetext", s[i]);
            }
        }
        Store.get().save(spu);
        return spu;
    }

    /** Adds the four SKU rows (Red+S, Red+L, Blue+S, Blue+L) in the confirm status, row i linked to goods[i]. */
    private DynamicObject skuRows(DynamicObject spu, String status, DynamicObject... goods) {
        String[][] combos = {{"Red", "S"}, {"Red", "L"}, {"Blue", "S"}, {"Blue", "L"}};
        for (int i = 0; i < 4; i++) {
            DynamicObject row = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            row.set("atrvaluename", combos[i][0] + "+" + combos[i][1]);
            // The same key/value JSON form generation writes, Color first and Size second.
            row.set("spumapids", "[{\"key\":" + id("Color") + ",\"value\":" + id(combos[i][0]) + "},{\"key\":" + id("Size")
                    + ",\"value\":" + id(combos[i][1]) + "}]");
            row.set("confirmstatus", status);
            // One detail row per sale spec, holding the spec and value ids of the combination.
            for (int j = 0; j < 2; j++) {
                DynamicObject detail = row.getDynamicObjectCollection("spuatrdetailentry").addNew();
                detail.set("saleprodattributeid", id(j == 0 ? "Color" : "Size"));
                detail.set("saleprodattributevalueid", id(combos[i][j]));
            }
            if (i < goods.length) {
                row.set("goods", goods[i]);
                row.set("skunumber", goods[i].getString("number"));
                row.set("thumbnail", goods[i].getString("thumbnail"));
                row.set("packinglist", goods[i].getString("packinglist"));
            }
        }
        Store.get().save(spu);
        return spu;
    }

    /**
     * Every goods item shares class, supplier, organisation and currency with the SPU and is saved
     * in multi-spec mode; 11.30 is 10 at tax type "1" and 13%, and the optional values become spec
     * entry rows used by the goods lookup.
     */
    private DynamicObject goods(String number, String status, String spuNumber, String... values) {
        DynamicObject goods = Host.insert("pmm_prodmanage", "number", number, "name", "Pen " + number, "status", status,
                "category", cls.getPkValue(), "supplier", sup.getPkValue(), "createorg", org.getPkValue(), "curr",
                cny.getPkValue(), "mulmodel", true, "spunumber", spuNumber, "price", new BigDecimal("10"), "taxprice",
                new BigDecimal("11.30"), "taxrateid", tax13.getPkValue(), "taxtype", "1", "thumbnail", number + ".png", "packinglist", "box " + number);
        for (String value : values) {
            goods.getDynamicObjectCollection("prodattributeentry").addNew().set("prodattributevalue", id(value));
        }
        Store.get().save(goods);
        return goods;
    }

    /** The SPU page a goods page embeds when the stored multi-spec goods is opened. */
    private static FormView embedded(DynamicObject goods) {
        // Opening a stored multi-spec goods shows its SPU page as the last shown form.
        return Host.openBill("pmm_prodmanage", goods.getPkValue()).lastShown().view;
    }

    private FormView newSpu() {
        // Sets only number, class and supplier and does not save, so nothing is stored until a
        // test saves or generates.
        FormView v = Host.open("pmm_spu");
        v.getModel().setValue("number", "SPU9");
        v.getModel().setValue("group", cls.getPkValue());
        v.getModel().setValue("supplier", sup.getPkValue());
        return v;
    }

    /** Picks base Material=Wood, Weight=10g and sale Color (Red, Blue), Size (S, L) through the text buttons. */
    private void pickSpecs(FormView v) {
        // One base row is added, and picking two specs into it fills row 0 and adds row 1.
        v.clickItem("newentry");
        v.clickRow("baseattributeentry", 0);
        pick(v, "prodattributetext", "pmm_prodattribute", "Material", "Weight");
        pick(v, "prodattributevaluetext", "pmm_prodattributevalue", "Wood");
        v.clickRow("baseattributeentry", 1);
        pick(v, "prodattributevaluetext", "pmm_prodattributevalue", "10g");
        v.clickItem("newentry_saleatr");
        v.clickRow("saleattributeentry", 0);
        pick(v, "saleprodattributetext", "pmm_prodattribute", "Color", "Size");
        // For each sale row, one value row is added and picking two values fills it and adds a
        // second.
        for (int i = 0; i < 2; i++) {
            v.clickRow("saleattributeentry", i);
            v.clickItem("newentry_atrval");
            v.clickRow("saleatrvalueentry", 0);
            pick(v, "saleprodattrvaluetext", "pmm_prodattributevalue", i == 0 ? "Red" : "S", i == 0 ? "Blue" : "L");
        }
    }

    /**
     * Clicks the text button, then closes the lookup it opened with the named records as if the
     * user had picked them.
     */
    private void pick(FormView v, String button, String entity, String... names) {
        v.clickButton(button);
        v.closeShown(v.lastShown(), Host.pick(entity, List.of(names).stream().map(this::id).toArray()));
    }

    /**
     * Reads every row's field as a string, so ids and numbers come back as text.
     */
    private static List<String> col(FormView v, String entry, String field) {
        return v.getModel().getEntryEntity(entry).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /** The value texts of a sale spec row. */
    private static List<String> values(FormView v, int saleRow) {
        return v.getModel().getEntryEntity("saleattributeentry").get(saleRow).getDynamicObjectCollection("saleatrvalueentry")
                .stream().map(r -> r.getString("saleprodattrvaluetext")).collect(Collectors.toList());
    }

    /**
     * Accepts either a shown lookup form or the parameter openLookup returns, and lists the
     * records that lookup would offer.
     */
    private static List<String> offers(Object lookup, String field) {
        ListShowParameter parameter = lookup instanceof FormView.ShownForm
                ? (ListShowParameter) ((FormView.ShownForm) lookup).parameter : (ListShowParameter) lookup;
        return Host.lookupRecords(parameter).stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    /**
     * Returns "" when no notice was posted, so contains checks fail instead of throwing.
     */
    private static String last(FormView v) {
        return v.lastNotice() == null ? "" : v.lastNotice().text;
    }

    private static List<String> statuses(DynamicObject spu) {
        return spu.getDynamicObjectCollection("spuskumapentry").stream().map(r -> r.getString("confirmstatus"))
                .collect(Collectors.toList());
    }

    /**
     * Entry grids are found by their entry key.
     */
    private static EntryGrid grid(FormView v, String entry) {
        return v.getControl(entry);
    }

    /**
     * Reloads from the store, so assertions see saved data rather than the objects the test holds.
     */
    private static DynamicObject stored(String entity, DynamicObject record) {
        return Store.get().load(entity, record.getPkValue());
    }
}
