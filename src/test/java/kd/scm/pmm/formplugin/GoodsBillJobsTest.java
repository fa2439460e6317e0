/*
 * Exercises the goods bill pmm_prodmanage in single and multi spec mode, together with its
 * embedded SPU page. Tests open Host views, change model values, run operations and answer
 * confirms, then read the Store. The goods and spu helpers write records straight to the Store to
 * build a starting state. The type, multiSpec, sku and skuSpecs helpers fill a view the way a user
 * would, and spuPage finds the embedded SPU view through the skuPageId page-cache key. Tests that
 * insert a mal_param with newmalversion false do so after their default-version checks, since
 * every later open uses the old layout.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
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
import kd.bos.form.control.RichTextEditor;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.fulltext.utils.PbdMalElasticSearchUtils;

/** Jobs J1-J16: the goods bill pmm_prodmanage (GoodsManageEdit), single and multi spec. */
class GoodsBillJobsTest extends HostTest {

    private static final String GOODS = "pmm_prodmanage";
    /**
     * Permission item written into the perm_userperm rows that j3 and j15 insert to give user 5
     * access by organisation.
     */
    private static final String VIEW = "47150e89000000ac";

    /**
     * Reset by records before each test. Only cat owns attributes; cat2 owns none, which j7 and j9
     * rely on when switching to it.
     */
    private DynamicObject cat;
    private DynamicObject cat2;
    private DynamicObject sup;
    private DynamicObject sup2;
    private DynamicObject pcs;
    /**
     * Size is type 1 with no group, and Colour is type 2 in group Look, which is why expected spec
     * strings read 1Size/ and 2Colour/Look.
     */
    private DynamicObject atSize;
    private DynamicObject atColour;
    /**
     * Big belongs to Size's class and Red and Blue to Colour's, so a value lookup on a Colour row
     * offers Red and Blue only.
     */
    private DynamicObject vBig;
    private DynamicObject vRed;
    private DynamicObject vBlue;

    @BeforeEach
    void records() {
        // Org1 is the parent of Org2 and Org3, and Org3 is not a purchase org, so purchase-org
        // lookups never offer it.
        Host.insert("bos_org", "id", 1L, "name", "Org1", "fispurchase", true);
        Host.insert("bos_org", "id", 2L, "name", "Org2", "fispurchase", true, "parent", 1L);
        Host.insert("bos_org", "id", 3L, "name", "Org3", "fispurchase", false, "parent", 1L);
        // The admin superuser sees every purchase org until a test switches the current user id.
        Host.insert("bos_user", "id", 1L, "name", "admin", "superuser", true);
        cat = Host.insert("mdr_goodsclass", "name", "Cat1", "longnumber", "A.C1");
        cat2 = Host.insert("mdr_goodsclass", "name", "Cat2", "longnumber", "A.C2");
        sup = Host.insert("bd_malsupplier", "name", "Sup1");
        sup2 = Host.insert("bd_malsupplier", "name", "Sup2");
        pcs = Host.insert("bd_measureunits", "name", "pcs");
        // Attribute classes and the Look group are approved and enabled, like the attributes and
        // values below, so typed names can resolve to them.
        Object size = Host.insert("pmm_prodattributeclass", "name", "Size", "status", "C", "enable", "1").getPkValue();
        Object colour = Host.insert("pmm_prodattributeclass", "name", "Colour", "status", "C", "enable", "1").getPkValue();
        Object look = Host.insert("pmm_prodattributegroup", "name", "Look", "status", "C", "enable", "1").getPkValue();
        atSize = Host.insert("pmm_prodattribute", "name", "Size", "prodattributename", size, "attributetype", "1",
                "group", cat.getPkValue(), "status", "C", "enable", "1");
        atColour = Host.insert("pmm_prodattribute", "name", "Colour", "prodattributename", colour, "prodattributegroup", look,
                "attributetype", "2", "group", cat.getPkValue(), "status", "C", "enable", "1");
        vBig = Host.insert("pmm_prodattributevalue", "name", "Big", "group", size, "status", "C", "enable", "1");
        vRed = Host.insert("pmm_prodattributevalue", "name", "Red", "group", colour, "status", "C", "enable", "1");
        vBlue = Host.insert("pmm_prodattributevalue", "name", "Blue", "group", colour, "status", "C", "enable", "1");
    }

    // ---- helpers ----

    private static FormView open(Object pk, Object... params) {
        // Custom params come as name, value pairs; the test passes null as the key for a new bill.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(GOODS);
        parameter.setPkId(pk);
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(parameter);
    }

    /**
     * Stores a goods of Cat1 and Sup1 from org 1 with the given status, spec mode and SPU number.
     * The trailing specs are read in attribute, value pairs, and each pair becomes a spec row that
     * also carries both names as text, as the audit tests need.
     */
    private DynamicObject goods(String number, String status, boolean mul, String spu, DynamicObject... specs) {
        DynamicObject goods = Host.insert(GOODS, "number", number, "name", "Goods " + number, "status", status,
                "category", cat.getPkValue(), "supplier", sup.getPkValue(), "createorg", 1L, "mulmodel", mul,
                "spunumber", spu, "unit", pcs.getPkValue());
        for (int i = 0; i < specs.length; i += 2) {
            DynamicObject row = goods.getDynamicObjectCollection("prodattributeentry").addNew();
            row.set("prodattribute", specs[i].getPkValue());
            row.set("prodattributetext", specs[i].getString("name"));
            row.set("prodattributevalue", specs[i + 1].getPkValue());
            row.set("prodattributevaluetext", specs[i + 1].getString("name"));
        }
        // The spec rows were added after insert, so the record is saved again to keep them.
        Store.get().save(goods);
        return goods;
    }

    /** An SPU of Cat1: base spec Size=Big, SKU rows Red and Blue linked to the given goods. */
    private DynamicObject spu(String number, Object red, Object blue) {
        // Built from metadata and saved directly, so no SPU form logic runs while it is created.
        DynamicObject spu = new DynamicObject(Metadata.get("pmm_spu").getType());
        spu.set("number", number);
        spu.set("status", "A");
        spu.set("group", cat.getPkValue());
        spu.set("supplier", sup.getPkValue());
        DynamicObject base = spu.getDynamicObjectCollection("baseattributeentry").addNew();
        base.set("prodattribute", atSize.getPkValue());
        base.set("prodattributevalue", vBig.getPkValue());
        // Each pair joins a sale value to the goods its SKU row links to; null leaves the row
        // unlinked, so audit can link a goods to it later.
        Object[][] rows = {{vRed, red}, {vBlue, blue}};
        for (Object[] r : rows) {
            DynamicObject row = spu.getDynamicObjectCollection("spuskumapentry").addNew();
            row.set("goods", r[1]);
            row.set("skuname", ((DynamicObject) r[0]).getString("name"));
            // The SKU number is built from the row's seq. j12 later expects audit to replace it
            // with the linked goods' number.
            row.set("skunumber", number + "-" + row.getInt("seq"));
            row.set("taxprice", BigDecimal.TEN);
            row.set("thumbnail", "t.png");
            DynamicObject detail = row.getDynamicObjectCollection("spuatrdetailentry").addNew();
            detail.set("saleprodattributeid", atColour.getPkValue());
            detail.set("saleprodattributevalueid", ((DynamicObject) r[0]).getPkValue());
        }
        Store.get().save(spu);
        return spu;
    }

    /**
     * Types a spec row: adds a row when the index is past the end, clicks it so it is the current
     * row, then sets type, name and value text in that order. The order matters because a value
     * typed before its name is refused, as j8 shows. Only one row is added per call, so row must
     * be at most the current count.
     */
    private static void type(FormView view, int row, String type, String name, String value) {
        IDataModel model = view.getModel();
        if (model.getEntryRowCount("prodattributeentry") <= row) {
            model.createNewEntryRow("prodattributeentry");
        }
        view.clickRow("prodattributeentry", row);
        model.setValue("attributetypetext", type, row);
        model.setValue("prodattributetext", name, row);
        model.setValue("prodattributevaluetext", value, row);
    }

    /**
     * The embedded SPU view is reached by the page id the goods view keeps under skuPageId; there
     * is none until multi spec is shown.
     */
    private static FormView spuPage(FormView goods) {
        return (FormView) goods.getView(goods.getPageCache().get("skuPageId"));
    }

    /**
     * Names of the records the lookup offers, in returned order.
     */
    private static List<String> offered(Object lookup) {
        return Host.lookupRecords((ListShowParameter) lookup).stream().map(r -> r.getString("name"))
                .collect(Collectors.toList());
    }

    /**
     * Newest notice as text, or as text plus ": " plus the trimmed detail when a detail is
     * present, which is how the operation failures below are matched.
     */
    private static String last(FormView view) {
        FormView.Notice notice = view.lastNotice();
        return notice == null ? null : notice.detail == null ? notice.text : notice.text + ": " + notice.detail.trim();
    }

    private static DynamicObject stored(String entity, Object pk) {
        return Store.get().load(entity, pk);
    }

    /**
     * One name=value pair per spec row, joined by commas; an empty value gives Colour= for
     * example.
     */
    private static String specs(IDataModel model) {
        return model.getEntryEntity("prodattributeentry").stream()
                .map(r -> r.getString("prodattributetext") + "=" + r.getString("prodattributevaluetext"))
                .collect(Collectors.joining(","));
    }

    // ---- one test per job ----

    @Test
    void j1OpenLaysOutByVersionSpecModeAndStatus() {
        // A new goods has no SPU page, an editable spec-mode switch, a hidden mall status and no
        // child form.
        FormView fresh = Host.open(GOODS);
        assertFalse(fresh.isVisible("spucontent"));
        assertTrue(fresh.isVisible("mulmodel") && fresh.isEnabled("mulmodel"));
        assertFalse(fresh.isVisible("mallstatus"));
        assertTrue(fresh.shownForms.isEmpty());

        // A draft multi-spec goods with SPU number SPU1 embeds that SPU, marked with goodsspu, and
        // locks the spec mode and supplier.
        DynamicObject spu = spu("SPU1", null, null);
        FormView draft = Host.openBill(GOODS, goods("G1", "A", true, "SPU1").getPkValue());
        FormView embedded = spuPage(draft);
        assertEquals(spu.getPkValue(), embedded.getModel().getDataEntity().getPkValue());
        assertEquals("pmm_prodmanage", embedded.getFormShowParameter().getCustomParams().get("goodsspu"));
        assertFalse(draft.isEnabled("mulmodel"));
        assertFalse(draft.isEnabled("supplier"));

        // An audited goods (status C) shows no embedded page even with mulmodel set.
        FormView audited = Host.openBill(GOODS, goods("G2", "C", true, "SPU1").getPkValue());
        assertTrue(audited.shownForms.isEmpty());

        // Under the old version, the protocol button is hidden, mall status is shown and createorg
        // is locked.
        Host.insert("mal_param", "newmalversion", false);
        FormView old = Host.open(GOODS);
        assertFalse(old.isVisible("bar_queryprotocol"));
        assertTrue(old.isVisible("mallstatus"));
        assertFalse(old.isEnabled("createorg"));
    }

    @Test
    void j2NewSkuFromSpuSetMulSkuAndCopiedGoods() {
        // atrMap is JSON mapping attribute id to value id, here Size to Big and Colour to Red.
        String atrMap = "{\"" + atSize.getPkValue() + "\":\"" + vBig.getPkValue() + "\",\""
                + atColour.getPkValue() + "\":\"" + vRed.getPkValue() + "\"}";
        // With operate setmulsku, the params fill category, supplier, org 2 and SPU number, and
        // lock supplier and category.
        FormView sku = open(null, "categoryId", cat.getString("id"), "orgId", "2", "supplierId", sup.getString("id"),
                "number", "SPU1", "atrMap", atrMap, "operate", "setmulsku");
        IDataModel model = sku.getModel();
        assertEquals(cat.getPkValue(), model.getValue("category_id"));
        assertEquals(sup.getPkValue(), model.getValue("supplier_id"));
        assertEquals(2L, model.getValue("createorg_id"));
        assertEquals("SPU1", model.getValue("spunumber"));
        assertEquals(true, model.getValue("mulmodel"));
        assertFalse(sku.isEnabled("supplier") || sku.isEnabled("category"));
        // Sorted so the check ignores row order: type, name, group after the slash, then value id.
        List<String> rows = model.getEntryEntity("prodattributeentry").stream()
                .map(r -> r.getString("attributetypetext") + r.getString("prodattributetext") + "/"
                        + r.getString("prodattributegrouptext") + "=" + r.getLong("prodattributevalue_id"))
                .sorted().collect(Collectors.toList());
        assertEquals(List.of("1Size/=" + vBig.getPkValue(), "2Colour/Look=" + vRed.getPkValue()), rows);

        // Opening from a category node gives a multi-spec goods whose SPU page takes that category
        // as group.
        FormView node = open(null, "node", cat2.getPkValue(), "operate", "setmulsku",
                "createOrgFilterValueList", List.of("3", "2"));
        assertEquals(true, node.getModel().getValue("mulmodel"));
        assertTrue(node.isVisible("spucontent"));
        assertEquals(cat2.getPkValue(), spuPage(node).getModel().getValue("group_id"));
        // The org list holds 3 then 2, and the goods gets org 2; Org3 is the seeded non-purchase
        // org.
        assertEquals(2L, node.getModel().getValue("createorg_id"));

        Host.insert("mal_param", "newmalversion", false);
        // Under the old version, a confirmed supplier request links Sup2 to org 2, and copying a
        // Sup2 goods gives the copy org 2 and primary key 0.
        Host.insert("ent_suprequest", "supplier", sup2.getPkValue(), "cfmstatus", "B", "org", 2L);
        DynamicObject requested = goods("G9", "C", false, "");
        requested.set("supplier", sup2.getPkValue());
        Store.get().save(requested);
        FormView copy = Host.openBill(GOODS, requested.getPkValue());
        copy.run("copy");
        assertEquals(0L, copy.getModel().getDataEntity().getPkValue());
        assertEquals(2L, copy.getModel().getValue("createorg_id"));
        // A copy of a Sup1 goods, which has no request, gets org 1 even after the source was set
        // to org 2 in the view.
        FormView plain = Host.openBill(GOODS, goods("G8", "C", false, "").getPkValue());
        plain.getModel().setValue("createorg", 2L);
        plain.run("copy");
        assertEquals(1L, plain.getModel().getValue("createorg_id"));
    }

    @Test
    void j3PurchaseOrgLookupOffersOnlyPermittedPurchaseOrgs() {
        // As superuser, admin is offered both purchase orgs, Org1 and Org2.
        assertEquals(List.of("Org1", "Org2"), offered(Host.open(GOODS).openLookup("createorg", -1)));

        // User 5 holds the permission on orgs 2 and 3, but Org3 is not a purchase org, so only
        // Org2 is offered, and createorg is left empty.
        Host.insert("bos_user", "id", 5L, "name", "buyer");
        RequestContext.get().setCurrUserId(5L);
        Host.insert("perm_userperm", "user", 5L, "entity", GOODS, "permitem", VIEW, "org", 2L);
        Host.insert("perm_userperm", "user", 5L, "entity", GOODS, "permitem", VIEW, "org", 3L);
        FormView buyer = Host.open(GOODS);
        assertEquals(List.of("Org2"), offered(buyer.openLookup("createorg", -1)));
        assertNull(buyer.getModel().getValue("createorg"));

        // User 6 has no permission rows, so the lookup is empty.
        RequestContext.get().setCurrUserId(6L);
        assertEquals(List.of(), offered(Host.open(GOODS).openLookup("createorg", -1)));
    }

    @Test
    void j4PriceAndTaxPriceKeptInStepAlsoOnImport() {
        // The default currency has price precision 2, which sets the two decimals of the computed
        // amounts.
        Host.insert("mal_param", "newmalversion", true, "currency",
                Host.insert("bd_currency", "name", "Yuan", "priceprecision", 2).getPkValue());
        IDataModel model = Host.open(GOODS).getModel();
        // Price 100 at 13% gives tax price 100 × 1.13 = 113.00.
        model.setValue("taxrate", new BigDecimal("13"));
        model.setValue("price", new BigDecimal("100"));
        assertEquals(new BigDecimal("113.00"), model.getValue("taxprice"));
        // With the default tax type, tax price 226 gives price 226 × (1 − 0.13) = 196.62.
        model.setValue("taxprice", new BigDecimal("226"));
        assertEquals(new BigDecimal("196.62"), model.getValue("price"));
        // With tax type 1, the price is tax price ÷ (1 + rate): 339 ÷ 1.13 = 300.00. A rate change
        // recomputes it: 339 ÷ 1.06 = 319.81.
        model.setValue("taxtype", "1");
        model.setValue("taxprice", new BigDecimal("339"));
        assertEquals(new BigDecimal("300.00"), model.getValue("price"));
        model.setValue("taxrate", new BigDecimal("6"));
        assertEquals(new BigDecimal("319.81"), model.getValue("price"));

        // An imported row with tax price 50 and no rate is stored with price 50.00 and a shop
        // price equal in value to 50.
        FormView imported = Host.importRow(GOODS, new java.util.HashMap<>(Map.of("name", "Imp", "taxprice", "50")));
        DynamicObject saved = stored(GOODS, imported.getModel().getDataEntity().getPkValue());
        assertEquals(new BigDecimal("50.00"), saved.getBigDecimal("price"));
        assertEquals(0, new BigDecimal("50").compareTo(saved.getBigDecimal("shopprice")));
    }

    @Test
    void j5SwitchSingleMultiSpecWithConfirm() {
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        // Without a category the switch is refused with a notice and reverted.
        model.setValue("mulmodel", true);
        assertEquals("请录入基本信息：商品分类。", last(view));
        assertEquals(false, model.getValue("mulmodel"));

        model.setValue("category", cat.getPkValue());
        // With a spec row present, switching asks under callback mulmodel. No keeps single spec
        // with the row and opens nothing.
        type(view, 0, "1", "Size", "Big");
        model.setValue("mulmodel", true);
        assertEquals("mulmodel", view.lastConfirm().listener.getCallBackId());
        view.answer(MessageBoxResult.No);
        assertEquals(false, model.getValue("mulmodel"));
        assertEquals(1, model.getEntryRowCount("prodattributeentry"));
        assertTrue(view.shownForms.isEmpty());

        // Yes clears the spec rows and shows the SPU page with the goods' category as its group.
        model.setValue("mulmodel", true);
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, model.getEntryRowCount("prodattributeentry"));
        assertTrue(view.isVisible("spucontent"));
        assertEquals(cat.getPkValue(), spuPage(view).getModel().getValue("group_id"));

        // Going back to single spec asks as well; No keeps multi spec, and Yes hides the SPU page
        // and shows advconap.
        model.setValue("mulmodel", false);
        view.answer(MessageBoxResult.No);
        assertEquals(true, model.getValue("mulmodel"));
        model.setValue("mulmodel", false);
        view.answer(MessageBoxResult.Yes);
        assertFalse(view.isVisible("spucontent"));
        assertTrue(view.isVisible("advconap"));
    }

    @Test
    void j6GoodsEditsCopiedIntoEmbeddedSpuPage() {
        // The goods is row 0 of SPU1's SKU rows and G2 is row 1, so edits must reach row 0 only.
        DynamicObject g1 = goods("G1", "A", true, "SPU1");
        spu("SPU1", g1.getPkValue(), goods("G2", "A", true, "SPU1").getPkValue());
        FormView view = Host.openBill(GOODS, g1.getPkValue());
        IDataModel model = view.getModel();
        IDataModel spu = spuPage(view).getModel();
        model.setValue("name", "Shirt");
        model.setValue("taxprice", new BigDecimal("50"));
        model.setValue("packinglist", "1 box");
        model.setValue("guarantee", "2 years");
        model.setValue("thumbnail", "a.png");
        ((RichTextEditor) view.getControl("richtexteditorap")).setText("<p>about</p>");
        // The editor's text is set first, and the edit reaches the SPU row only when the editor is
        // focused; content and content_tag both receive it.
        view.focus("richtexteditorap");
        model.setValue("createorg", 2L);
        model.setValue("supplier", sup2.getPkValue());
        // Row 0 takes the new name while row 1 keeps Blue.
        assertEquals("Shirt", spu.getValue("skuname", 0));
        assertEquals("Blue", spu.getValue("skuname", 1));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) spu.getValue("taxprice", 0)));
        // Setting price 40 makes the row's tax price 40 as well.
        model.setValue("price", new BigDecimal("40"));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) spu.getValue("taxprice", 0)));
        assertEquals("1 box|2 years|a.png|<p>about</p>|<p>about</p>", spu.getValue("packinglist", 0) + "|"
                + spu.getValue("guarantee", 0) + "|" + spu.getValue("thumbnail", 0) + "|" + spu.getValue("content", 0)
                + "|" + spu.getValue("content_tag", 0));
        // Org and supplier go to the SPU header, as orgfield and supplier, not to the row.
        assertEquals(2L, spu.getValue("orgfield_id"));
        assertEquals(sup2.getPkValue(), spu.getValue("supplier_id"));

        // On a new multi-spec goods, the name fills the SPU's own name.
        FormView fresh = Host.open(GOODS);
        fresh.getModel().setValue("category", cat.getPkValue());
        fresh.getModel().setValue("mulmodel", true);
        fresh.getModel().setValue("name", "Fresh");
        assertEquals("Fresh", spuPage(fresh).getModel().getValue("name"));
    }

    @Test
    void j7CategoryChangeWithConfirm() {
        // In single spec, a category change clears the spec rows without asking and fills the new
        // long number.
        FormView single = Host.open(GOODS);
        single.getModel().setValue("category", cat.getPkValue());
        type(single, 0, "1", "Size", "Big");
        single.getModel().setValue("category", cat2.getPkValue());
        assertEquals("A.C2", single.getModel().getValue("catlongnumber"));
        assertEquals(0, single.getModel().getEntryRowCount("prodattributeentry"));

        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("category", cat.getPkValue());
        model.setValue("mulmodel", true);
        IDataModel spu = spuPage(view).getModel();
        // A base spec row on the SPU page is what makes the category change ask under callback
        // category.
        spu.createNewEntryRow("baseattributeentry");
        model.setValue("category", cat2.getPkValue());
        assertEquals("category", view.lastConfirm().listener.getCallBackId());
        // No restores Cat1 and keeps the base row; Yes clears the base rows and moves the SPU
        // group to Cat2.
        view.answer(MessageBoxResult.No);
        assertEquals(cat.getPkValue(), model.getValue("category_id"));
        assertEquals(1, spu.getEntryRowCount("baseattributeentry"));
        model.setValue("category", cat2.getPkValue());
        view.answer(MessageBoxResult.Yes);
        assertEquals(0, spu.getEntryRowCount("baseattributeentry"));
        assertEquals(cat2.getPkValue(), spu.getValue("group_id"));

        // Once the SPU has a SKU row, the change is refused outright and the category stays Cat2.
        spu.createNewEntryRow("spuskumapentry");
        model.setValue("category", cat.getPkValue());
        assertEquals("已存在关联SKU分录，不允许修改商品分类。", last(view));
        assertEquals(cat2.getPkValue(), model.getValue("category_id"));
    }

    @Test
    void j8SpecEntryTypedOrPickedWithChecksFiltersAndLinks() {
        // Weight is a third type-1 attribute of Cat1, so the lookups have three names to offer.
        DynamicObject weight = Host.insert("pmm_prodattribute", "name", "Weight", "attributetype", "1", "status", "C",
                "enable", "1", "group", cat.getPkValue(),
                "prodattributename", Host.insert("pmm_prodattributeclass", "name", "Weight").getPkValue());
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("category", cat.getPkValue());
        // A value typed with an empty name is refused and cleared.
        type(view, 0, "1", "", "Big");
        assertEquals("请先录入“规格名称”，再录入规格值。", last(view));
        assertEquals("", model.getValue("prodattributevaluetext", 0));
        // Typed names resolve to the seeded Size and Big records.
        type(view, 0, "1", "Size", "Big");
        assertEquals(atSize.getPkValue(), model.getValue("prodattribute_id", 0));
        assertEquals(vBig.getPkValue(), model.getValue("prodattributevalue_id", 0));

        // Repeating Size on row 1 is refused with a notice naming the first row, where it already
        // exists, and the name is cleared.
        type(view, 1, "2", "Size", "");
        assertEquals("商品规格第1行存在重复的规格名称，请修改。", last(view));
        assertEquals("", model.getValue("prodattributetext", 1));
        // The row lookup offers all three Cat1 attributes; with no attribute on the row, there is
        // no value lookup, hence null.
        assertEquals(List.of("Size", "Colour", "Weight"), offered(view.openLookup("prodattribute", 1)));
        assertNull(view.openLookup("prodattributevalue", 1));

        // The name button's picker offers only Colour, unlike the plain lookup above.
        view.clickButton("prodattributetext");
        FormView.ShownForm lookup = view.lastShown();
        assertEquals(List.of("Colour"), offered(lookup.parameter));
        // Picking two attributes fills row 1 and appends row 2, both without values; the row types
        // and Colour's group come from the records.
        view.closeShown(lookup, Host.pick("pmm_prodattribute", atColour.getPkValue(), weight.getPkValue()));
        assertEquals("Size=Big,Colour=,Weight=", specs(model));
        assertEquals("2Look1", model.getValue("attributetypetext", 1) + "" + model.getValue("prodattributegrouptext", 1)
                + model.getValue("attributetypetext", 2));
        // The value picker for row 1 offers only Colour's values.
        view.clickRow("prodattributeentry", 1);
        view.clickButton("prodattributevaluetext");
        assertEquals(List.of("Red", "Blue"), offered(view.lastShown().parameter));
        view.closeShown(view.lastShown(), Host.pick("pmm_prodattributevalue", vBlue.getPkValue()));
        assertEquals(vBlue.getPkValue(), model.getValue("prodattributevalue_id", 1));

        // The value hyperlink opens the value record's own bill at the linked primary key.
        view.clickHyperLink("prodattributeentry", "prodattributevaluetext", 1);
        assertEquals("pmm_prodattributevalue", view.lastShown().getFormId());
        assertEquals(vBlue.getPkValue(), ((BillShowParameter) view.lastShown().parameter).getPkId());
    }

    @Test
    void j9MaterialLookupLimitedByCategoryMapping() {
        Object m1 = Host.insert("bd_material", "name", "M1").getPkValue();
        Host.insert("bd_material", "name", "M2");
        // The mapping ties Cat1 to M1 only.
        DynamicObject mapping = new DynamicObject(Metadata.get("pmm_prodmatmapping").getType());
        mapping.set("category", cat.getPkValue());
        mapping.getDynamicObjectCollection("entryentity").addNew().set("material", m1);
        Store.get().save(mapping);
        FormView view = Host.open(GOODS);
        // With no category, or with Cat2, which has no mapping, both materials are offered; with
        // Cat1, only M1.
        assertEquals(List.of("M1", "M2"), offered(view.openLookup("materiel", -1)));
        view.getModel().setValue("category", cat.getPkValue());
        assertEquals(List.of("M1"), offered(view.openLookup("materiel", -1)));
        view.getModel().setValue("category", cat2.getPkValue());
        assertEquals(List.of("M1", "M2"), offered(view.openLookup("materiel", -1)));
    }

    /** A new multi-spec goods whose SPU page has a base spec Size and the given SKU rows. */
    private FormView multiSpec(String... skuNumbers) {
        // Name, category, unit and supplier are set before switching to multi spec, since the
        // switch needs a category.
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("name", "Shirt");
        model.setValue("category", cat.getPkValue());
        model.setValue("unit", pcs.getPkValue());
        model.setValue("supplier", sup.getPkValue());
        model.setValue("mulmodel", true);
        FormView spu = spuPage(view);
        // The base row gets the name Size but no value, so the save tests meet the empty-value
        // check first.
        spu.run("newentry_base");
        spu.getModel().setValue("prodattributetext", "Size", 0);
        for (int i = 0; i < skuNumbers.length; i++) {
            spu.getModel().createNewEntryRow("spuskumapentry");
            sku(view, i, "skunumber", skuNumbers[i]);
            sku(view, i, "skuname", "Shirt " + i);
            sku(view, i, "taxprice", new BigDecimal("30"));
            sku(view, i, "thumbnail", i + ".png");
        }
        return view;
    }

    /** Fills a SKU row of the embedded SPU page (its own plug-in's reactions are not this bill's jobs). */
    private static void sku(FormView goods, int row, String field, Object value) {
        // Sets the entity field directly, not through setValue, so no change event runs for the
        // SPU page.
        spuPage(goods).getModel().getEntryRowEntity("spuskumapentry", row).set(field, value);
    }

    @Test
    void j10SaveOfMultiSpecGoodsConfirmsSkuGenerationAndReRuns() {
        FormView view = multiSpec("SH-1", "SH-2");
        spuPage(view).getModel().setValue("prodattributevaluetext", "Big", 0);
        // Save first asks under callback batchsavesku with the count 2; No leaves the Store
        // without goods or SPU.
        view.run("save");
        assertEquals("batchsavesku", view.lastConfirm().listener.getCallBackId());
        assertTrue(view.lastConfirm().message.contains("2"));
        view.answer(MessageBoxResult.No);
        assertTrue(Store.get().all(GOODS).isEmpty() && Store.get().all("pmm_spu").isEmpty());

        // Yes stores the goods as status A and one SPU named after the goods, with its supplier
        // and both SKU numbers in row order.
        view.run("save");
        view.answer(MessageBoxResult.Yes);
        DynamicObject saved = stored(GOODS, view.getModel().getDataEntity().getPkValue());
        assertEquals("A", saved.getString("status"));
        assertEquals("Shirt", saved.getString("name"));
        List<DynamicObject> spus = Store.get().all("pmm_spu");
        assertEquals(1, spus.size());
        assertEquals("Shirt|" + sup.getPkValue() + "|SH-1,SH-2", spus.get(0).getString("name") + "|"
                + spus.get(0).getLong("supplier_id") + "|" + spus.get(0).getDynamicObjectCollection("spuskumapentry")
                        .stream().map(r -> r.getString("skunumber")).collect(Collectors.joining(",")));
    }

    @Test
    void j11SaveResolvesTypedSpecTextsIntoAttributeRecords() {
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("category", cat.getPkValue());
        // Small is not yet a Size value, and Material, Fabric and Cotton are not seeded at all.
        type(view, 0, "1", "Size", "Small");
        type(view, 1, "2", "Material", "Cotton");
        model.setValue("prodattributegrouptext", "Fabric", 1);
        view.run("save");

        DynamicObject saved = stored(GOODS, model.getDataEntity().getPkValue());
        DynamicObject size = saved.getDynamicObjectCollection("prodattributeentry").get(0);
        DynamicObject material = saved.getDynamicObjectCollection("prodattributeentry").get(1);
        assertEquals(atSize.getPkValue(), size.getLong("prodattribute_id"));
        // Save creates Small under the Size class, approved (C), with origin 2.
        assertEquals("Small|Size|C|2", size.getString("prodattributevalue.name") + "|"
                + size.getString("prodattributevalue.group.name") + "|" + size.getString("prodattributevalue.status") + "|"
                + size.getString("prodattributevalue.origin"));
        DynamicObject attribute = material.getDynamicObject("prodattribute");
        // An unknown name becomes a new attribute of the typed type and group, with a new class of
        // the same name.
        assertEquals("Material|2|Fabric|Material|C", attribute.getString("name") + "|" + attribute.getString("attributetype")
                + "|" + attribute.getString("prodattributegroup.name") + "|" + attribute.getString("prodattributename.name")
                + "|" + attribute.getString("status"));
        assertEquals("Cotton", material.getString("prodattributevalue.name"));

        FormView known = Host.open(GOODS);
        known.getModel().setValue("category", cat.getPkValue());
        // Known Colour and Red are reused, while Gloss and Matte are new. That makes 4 attributes
        // (Size, Colour, Material, Gloss) and 6 values (Big, Red, Blue, Small, Cotton, Matte).
        type(known, 0, "2", "Colour", "Red");
        type(known, 1, "1", "Gloss", "Matte");
        known.clickRow("prodattributeentry", 0);
        known.run("save");
        assertEquals(4, Store.get().all("pmm_prodattribute").size());
        assertEquals(6, Store.get().all("pmm_prodattributevalue").size());
        assertEquals(vRed.getPkValue(), stored(GOODS, known.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("prodattributeentry").get(0).get("prodattributevalue_id"));

        FormView twin = Host.open(GOODS);
        twin.getModel().setValue("category", cat.getPkValue());
        // " Length " is trimmed to Length. The same value text 10 on two attributes makes a
        // separate value record under each one's class.
        type(twin, 0, "1", " Length ", "10");
        type(twin, 1, "1", "Width", "10");
        twin.run("save");
        assertEquals("Length=10 of Length,Width=10 of Width", stored(GOODS, twin.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("prodattributeentry").stream().map(r -> r.getString("prodattribute.name") + "="
                        + r.getString("prodattributevalue.name") + " of " + r.getString("prodattributevalue.group.name"))
                .collect(Collectors.joining(",")));
    }

    @Test
    void j12AuditWritesSkusBackToSpu() {
        // The SPU's rows start unlinked; each goods has Size=Big plus one Colour.
        DynamicObject spu = spu("SPU1", null, null);
        DynamicObject blue = goods("G3", "B", false, "SPU1", atSize, vBig, atColour, vBlue);
        DynamicObject red = goods("G4", "B", false, "SPU1", atSize, vBig, atColour, vRed);
        // Blue is audited first, yet each goods is linked to the row whose sale value it matches,
        // not to the next free row.
        Host.openBill(GOODS, blue.getPkValue()).run("audit");
        FormView view = Host.openBill(GOODS, red.getPkValue());
        view.run("audit");
        assertEquals("C", view.getModel().getValue("status"));
        assertTrue(view.notices.isEmpty());
        List<String> rows = stored("pmm_spu", spu.getPkValue()).getDynamicObjectCollection("spuskumapentry").stream()
                .map(r -> r.getString("skunumber") + ":" + r.getLong("goods_id") + ":" + r.getString("confirmstatus"))
                .collect(Collectors.toList());
        // Audit writes the goods' number and id into the row and sets confirm status B, so row 0
        // (Red) reads G4.
        assertEquals(List.of("G4:" + red.getPkValue() + ":B", "G3:" + blue.getPkValue() + ":B"), rows);
    }

    @Test
    void j13ViewSkusOpensSpuMapWhenOtherSkusExist() {
        DynamicObject g1 = goods("G1", "C", true, "SPU1");
        spu("SPU1", g1.getPkValue(), goods("G2", "C", true, "SPU1").getPkValue());
        FormView view = Host.openBill(GOODS, g1.getPkValue());
        // With G2 also linked, viewskus opens the SPU map with the SPU number.
        view.clickItem("viewskus");
        assertEquals("pmm_spumap", view.lastShown().getFormId());
        assertEquals("SPU1", view.lastShown().getCustomParams().get("spuNumber"));

        // An SPU whose only linked goods is this one gives a notice and opens nothing.
        DynamicObject alone = goods("G3", "C", true, "SPU3");
        spu("SPU3", alone.getPkValue(), null);
        FormView only = Host.openBill(GOODS, alone.getPkValue());
        only.clickItem("viewskus");
        assertEquals("没有其他SKU数据。", last(only));
        assertTrue(only.shownForms.isEmpty());
    }

    @Test
    void j14PreviewOpensProductDetailPage() {
        DynamicObject goods = goods("G1", "C", false, "");
        FormView view = Host.openBill(GOODS, goods.getPkValue());
        view.clickItem("bar_preview");
        assertEquals("mal_newproductdetail", view.lastShown().getFormId());
        // The new detail page gets the goods id as a string and origin pur.
        assertEquals(Map.of("productSelfId", goods.getString("id"), "origin", "pur"), view.lastShown().getCustomParams());
        Host.insert("mal_param", "newmalversion", false);
        FormView old = Host.openBill(GOODS, goods.getPkValue());
        old.clickItem("bar_preview");
        // Under the old version, the older detail page is opened instead.
        assertEquals("mal_productdetail", old.lastShown().getFormId());
    }

    @Test
    void j15QueryProtocolChecksPermissionThenListsProtocols() {
        // P3 is not on the goods, so it never appears; P1 and P2 are in orgs 1 and 2.
        Object p1 = Host.insert("pmm_protocol", "name", "P1", "org", 1L).getPkValue();
        Object p2 = Host.insert("pmm_protocol", "name", "P2", "org", 2L).getPkValue();
        Host.insert("pmm_protocol", "name", "P3", "org", 2L);
        DynamicObject goods = goods("G1", "C", false, "");
        goods.getDynamicObjectCollection("protocolentry").addNew().set("protocol", p1);
        goods.getDynamicObjectCollection("protocolentry").addNew().set("protocol", p2);
        Store.get().save(goods);
        FormView view = Host.openBill(GOODS, goods.getPkValue());
        view.clickItem("bar_queryprotocol");
        assertEquals("pmm_protocol_bd", view.lastShown().getFormId());
        assertEquals(List.of("P1", "P2"), offered(view.lastShown().parameter));

        // User 5 has no protocol permission, so a notice replaces the form and the shown-form
        // count stays at the first one.
        RequestContext.get().setCurrUserId(5L);
        view.clickItem("bar_queryprotocol");
        assertEquals("无“协议签订”的“查询”权限，请联系管理员。", last(view));
        assertEquals(1, view.shownForms.size());
        // Granting org 2 only limits the list to P2, the protocol of that org.
        Host.insert("perm_userperm", "user", 5L, "entity", "pmm_protocol", "permitem", VIEW, "org", 2L);
        view.clickItem("bar_queryprotocol");
        assertEquals(List.of("P2"), offered(view.lastShown().parameter));
    }

    @Test
    void j16DeleteSyncsGoodsToSearchIndexFirst() {
        // Each goods is deleted and gone from the Store, yet its search document holds its number,
        // so the index was written before the delete.
        for (String number : List.of("G1", "G2")) {
            DynamicObject goods = goods(number, "A", false, "");
            FormView view = Host.openBill(GOODS, goods.getPkValue());
            view.run("delete");
            assertNull(stored(GOODS, goods.getPkValue()));
            Map<String, Object> document = PbdMalElasticSearchUtils.document((Long) goods.getPkValue());
            assertNotNull(document);
            assertEquals(number, document.get("number"));
        }
    }

    /** Fills the goods' SPU page: SPU-1 with Size=Big and the SKU rows Red (the goods' own) and Blue (G2). */
    private static void skuSpecs(FormView view) {
        FormView spu = spuPage(view);
        IDataModel spuModel = spu.getModel();
        spuModel.setValue("number", "SPU-1");
        // One base row Size=Big, then one sale attribute Colour with the two values Red and Blue.
        spu.clickItem("newentry");
        spuModel.setValue("prodattributetext", "Size", 0);
        spuModel.setValue("prodattributevaluetext", "Big", 0);
        spu.clickItem("newentry_saleatr");
        spuModel.setValue("saleprodattributetext", "Colour", 0);
        spu.clickItem("newentry_atrval");
        spu.clickItem("newentry_atrval");
        spuModel.setValue("saleprodattrvaluetext", "Red", 0);
        spuModel.setValue("saleprodattrvaluetext", "Blue", 1);
        // skumapinit builds one SKU row per sale value, Red then Blue. Row 1 is then numbered G2,
        // and the thumbnails are set by row.
        spu.clickItem("skumapinit");
        spuModel.setValue("skunumber", "G2", 1);
        spuModel.setValue("thumbnail", "red.png", 0);
        spuModel.setValue("thumbnail", "blue.png", 1);
    }

    @Test
    void j17SpuSaveGeneratesAndLinksTheSkuGoods() {
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("number", "G1");
        model.setValue("name", "Shirt");
        model.setValue("category", cat.getPkValue());
        model.setValue("supplier", sup.getPkValue());
        model.setValue("unit", pcs.getPkValue());
        model.setValue("taxprice", new BigDecimal("30"));
        model.setValue("mulmodel", true);
        skuSpecs(view);
        // Both rows lack goods on a new bill, so the confirm counts 2.
        view.clickItem("batchsave");
        assertEquals("将按规格自动生成2个SKU商品，是否继续？", view.lastConfirm().message);
        view.answer(MessageBoxResult.Yes);

        DynamicObject g1 = stored(GOODS, view.getModel().getDataEntity().getPkValue());
        DynamicObject g2 = Store.get().all(GOODS).get(1);
        // The bill's goods gets the SPU number and multi spec, as PmmSpuSaveOp sets them.
        assertEquals("SPU-1|true", g1.getString("spunumber") + "|" + g1.getBoolean("mulmodel"));
        // G2 takes its number, thumbnail and tax price from row 1. Its name Shirt Blue comes from
        // the row, and its supplier comes from the goods.
        assertEquals("G2|Shirt Blue|A|SPU-1|blue.png|30|" + sup.getPkValue(), g2.getString("number") + "|" + g2.getString("name")
                + "|" + g2.getString("status") + "|" + g2.getString("spunumber") + "|" + g2.getString("thumbnail") + "|"
                + g2.getBigDecimal("taxprice") + "|" + g2.getLong("supplier_id"));
        // G2's specs are built as newSku does: base specs first, then the row's sale value, with
        // group text only for Colour.
        assertEquals(List.of("1Size=Big:" + vBig.getPkValue(), "2Colour/Look=Blue:" + vBlue.getPkValue()),
                g2.getDynamicObjectCollection("prodattributeentry").stream().map(r -> r.getString("attributetypetext")
                        + r.getString("prodattributetext") + (r.getString("prodattributegrouptext").isEmpty() ? "" : "/"
                        + r.getString("prodattributegrouptext")) + "=" + r.getString("prodattributevaluetext") + ":"
                        + r.getLong("prodattributevalue_id")).collect(Collectors.toList()));
        // Both SKU rows now link to a goods, in row order.
        List<Object> linked = List.of(g1.getPkValue(), g2.getPkValue());
        assertEquals(linked, Store.get().all("pmm_spu").get(0).getDynamicObjectCollection("spuskumapentry").stream()
                .map(r -> r.get("goods_id")).collect(Collectors.toList()));
        IDataModel refreshed = spuPage(view).getModel();
        assertEquals("SPU-1|2", refreshed.getValue("number") + "|" + refreshed.getEntryRowCount("spuskumapentry"));

        // With every row linked, a second save asks nothing and creates no third goods.
        int confirms = view.confirms.size();
        assertTrue(view.run("save").isSuccess());
        assertEquals(confirms, view.confirms.size());
        assertEquals(2, Store.get().all(GOODS).size());
    }

    // ---- rules, branches and error paths ----

    @Test
    void specTypeChangeAsksFirstAndYesClearsTheWholeRow() {
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("category", cat.getPkValue());
        // Colour brings its group Look into the group text.
        type(view, 0, "2", "Colour", "Red");
        assertEquals("Look", model.getValue("prodattributegrouptext", 0));
        // The group of a known attribute cannot be changed; the notice names both, and Look is
        // restored.
        model.setValue("prodattributegrouptext", "Other", 0);
        assertEquals("规格名称“Colour”已存在关联的规格分组“Look”。", last(view));
        assertEquals("Look", model.getValue("prodattributegrouptext", 0));

        // Changing the type asks, and No restores type 2.
        model.setValue("attributetypetext", "1", 0);
        view.answer(MessageBoxResult.No);
        assertEquals("2", model.getValue("attributetypetext", 0));
        int notices = view.notices.size();
        // Yes empties group, name and value text and the attribute link, and adds no notice.
        model.setValue("attributetypetext", "1", 0);
        view.answer(MessageBoxResult.Yes);
        assertEquals("||", model.getValue("prodattributegrouptext", 0) + "|" + model.getValue("prodattributetext", 0)
                + "|" + model.getValue("prodattributevaluetext", 0));
        assertNull(model.getValue("prodattribute", 0));
        assertEquals(notices, view.notices.size());
        type(view, 0, "1", "Size", "Big");
        assertEquals(atSize.getPkValue(), model.getValue("prodattribute_id", 0));
    }

    @Test
    void singleSpecSaveChecksSpecRows() {
        FormView view = Host.open(GOODS);
        IDataModel model = view.getModel();
        model.setValue("category", cat.getPkValue());
        type(view, 0, "1", "Size", "Big");
        // Row 2 has a name but no value, so save and submit each fail naming that row, with
        // 1-based numbering.
        type(view, 1, "2", "Colour", "");
        view.run("save");
        assertEquals("保存失败: 请填写“商品规格”第2行：“规格值”。", last(view));
        view.run("submit");
        assertEquals("提交失败: 请填写“商品规格”第2行：“规格值”。", last(view));
        model.setValue("prodattributevaluetext", "Red", 1);
        // Set on the entity so no reaction repairs it: the group no longer fits Colour, and save
        // reports it.
        model.getEntryRowEntity("prodattributeentry", 1).set("prodattributegrouptext", "Other");
        view.run("save");
        assertEquals("处理失败: 商品规格第2行分录规格名称与规格分组无法对应，请修改。", last(view));
        // With the unknown name Hue, Red no longer fits the name, and a different check reports
        // it; nothing has been stored.
        model.getEntryRowEntity("prodattributeentry", 1).set("prodattributetext", "Hue");
        view.run("save");
        assertEquals("处理失败: 商品规格第2行分录规格值与规格名称无法对应，请修改。", last(view));
        assertTrue(Store.get().all(GOODS).isEmpty());
    }

    @Test
    void multiSpecSaveChecksSpuPageCodeRuleAndSkuRows() {
        FormView empty = Host.open(GOODS);
        empty.getModel().setValue("category", cat.getPkValue());
        empty.getModel().setValue("mulmodel", true);
        // Multi spec without base rows is refused before any SKU check.
        empty.run("save");
        assertEquals("请先维护基本规格分录。", last(empty));
        FormView noSku = multiSpec();
        // batchsave with base rows but no SKU rows is refused.
        noSku.run("batchsave");
        assertEquals("关联SKU分录为空，请生成关联SKU后再保存。", last(noSku));

        // Checks run in order: base value, missing SKU number, duplicate numbers, then price and
        // picture. Each fix exposes the next.
        FormView view = multiSpec("", "SH");
        view.run("save");
        assertEquals("处理失败: 基本规格第1行、“规格值”不能为空。", last(view));
        IDataModel spu = spuPage(view).getModel();
        spu.setValue("prodattributevaluetext", "Big", 0);
        view.run("save");
        assertEquals("关联SKU第1行,请填写商品编码。", last(view));
        sku(view, 0, "skunumber", "SH");
        view.run("save");
        // Both duplicate rows are reported in one notice, with the messages joined by a newline.
        assertEquals("处理失败: 关联SKU第1行,商品编码重复，请修改。\n关联SKU第2行,商品编码重复，请修改。", last(view));
        sku(view, 1, "taxprice", BigDecimal.ZERO);
        sku(view, 1, "thumbnail", "");
        // Once a code rule is enabled for goods, the duplicate numbers are no longer reported, and
        // the zero price and empty picture of row 2 are.
        Host.insert("bos_coderule", "bizobject", GOODS, "enable", true);
        view.run("save");
        assertEquals("处理失败: 关联SKU第2行,结算价不能为空，请填写。\n关联SKU第2行,商品主图不能为空，请填写。", last(view));
        assertTrue(view.confirms.isEmpty());
        assertTrue(Store.get().all(GOODS).isEmpty());
    }

    @Test
    void sharedFieldChangeAsksHowFarToUpdateAndReRunsTheOperation() {
        DynamicObject g1 = goods("G1", "A", true, "SPU1");
        Object g2 = goods("G2", "A", true, "SPU1").getPkValue();
        Object spuId = spu("SPU1", g1.getPkValue(), g2).getPkValue();
        FormView view = open(g1.getPkValue(), "operate", "setmulsku");
        IDataModel model = view.getModel();
        // An unchanged save asks nothing.
        view.run("save");
        assertTrue(view.confirms.isEmpty() && view.notices.isEmpty());
        // Changing a shared field asks under callback fieldcompare; Cancel stops the save, so the
        // stored keyword stays empty.
        model.setValue("keyword", "tee");
        view.run("save");
        assertEquals("fieldcompare", view.lastConfirm().listener.getCallBackId());
        view.answer(MessageBoxResult.Cancel);
        assertEquals("", stored(GOODS, g1.getPkValue()).getString("keyword"));

        // For submit, Yes updates only this goods: status B, and updatefield part leaves G2's
        // keyword empty.
        view.run("submit");
        view.answer(MessageBoxResult.Yes);
        assertEquals("tee|B", stored(GOODS, g1.getPkValue()).getString("keyword") + "|"
                + stored(GOODS, g1.getPkValue()).getString("status"));
        assertEquals("part", view.getPageCache().get("updatefield"));
        assertEquals("", stored(GOODS, g2).getString("keyword"));

        // For batchsave, No stores updatefield all. PmmSpuSaveOp then copies the shared fields,
        // keyword among them, to G2, and the renamed SKU row is saved with the SPU.
        sku(view, 1, "skuname", "Renamed");
        model.setValue("keyword", "shirt");
        view.clickItem("batchsave");
        view.answer(MessageBoxResult.No);
        assertEquals("all", view.getPageCache().get("updatefield"));
        assertEquals("shirt|shirt", stored(GOODS, g1.getPkValue()).getString("keyword") + "|" + stored(GOODS, g2).getString("keyword"));
        assertEquals("Renamed", stored("pmm_spu", spuId).getDynamicObjectCollection("spuskumapentry").get(1)
                .getString("skuname"));
    }

    @Test
    void setMulSkuGoodsKeepsItsNewSpuAndSubmitSubmitsTheGeneratedGoods() {
        DynamicObject g1 = goods("G1", "A", false, "");
        g1.set("taxprice", BigDecimal.TEN);
        g1.set("price", BigDecimal.TEN);
        Store.get().save(g1);
        FormView view = open(g1.getPkValue(), "operate", "setmulsku");
        skuSpecs(view);
        // Row 0 is the goods' own row, so only G2 is generated and the confirm counts 1.
        view.run("submit");
        assertEquals("将按规格自动生成1个SKU商品，是否继续？", view.lastConfirm().message);
        view.answer(MessageBoxResult.Yes);
        // Submit flows through: the goods and the generated G2 both reach status B, and G2 takes
        // tax price 10 from the goods.
        assertEquals("SPU-1|B", stored(GOODS, g1.getPkValue()).getString("spunumber") + "|"
                + stored(GOODS, g1.getPkValue()).getString("status"));
        assertEquals("G2|B|10", Store.get().all(GOODS).get(1).getString("number") + "|"
                + Store.get().all(GOODS).get(1).getString("status") + "|" + Store.get().all(GOODS).get(1).getBigDecimal("taxprice"));
        // The view keeps SPU-1 as its SPU, and the page reloads with both rows.
        assertEquals("SPU-1|SPU-1|2", view.getModel().getValue("spunumber") + "|" + spuPage(view).getModel().getValue("number")
                + "|" + spuPage(view).getModel().getEntryRowCount("spuskumapentry"));
    }

    @Test
    void auditThatCannotLinkTellsWhy() {
        spu("SPU1", null, null);
        DynamicObject first = goods("G3", "B", false, "SPU1", atSize, vBig, atColour, vBlue);
        Host.openBill(GOODS, first.getPkValue()).run("audit");
        // G5 has the same Size=Big, Colour=Blue as G3, whose audit took the Blue row, so its audit
        // notice gives the reason it was not linked.
        FormView taken = Host.openBill(GOODS, goods("G5", "B", false, "SPU1", atSize, vBig, atColour, vBlue).getPkValue());
        taken.run("audit");
        assertEquals("商品未自动关联SPU，如需关联请手动处理。: 商品G5：SPU对应的规格已关联其他商品。", last(taken));
        // G6 matches the free Red row but belongs to Sup2, not the SPU's Sup1; the audit still
        // succeeds with status C.
        DynamicObject other = goods("G6", "B", false, "SPU1", atSize, vBig, atColour, vRed);
        other.set("supplier", sup2.getPkValue());
        Store.get().save(other);
        FormView supplier = Host.openBill(GOODS, other.getPkValue());
        supplier.run("audit");
        assertEquals("商品未自动关联SPU，如需关联请手动处理。: 商品G6：所属商家与SPU不一致。", last(supplier));
        assertEquals("C", supplier.getModel().getValue("status"));
    }

    @Test
    void infoChangeBillOnlyClearsSpecRowsOnCategoryChange() {
        FormView view = Host.open("pmm_prodinfochange");
        IDataModel model = view.getModel();
        // On the info-change bill the spec type is not required, and a category change clears the
        // rows and fills the long number without a confirm or a form.
        assertFalse(view.isMustInput("attributetypetext"));
        model.setValue("category", cat.getPkValue());
        model.createNewEntryRow("prodattributeentry");
        model.setValue("category", cat2.getPkValue());
        assertEquals(0, model.getEntryRowCount("prodattributeentry"));
        assertEquals("A.C2", model.getValue("catlongnumber"));
        assertTrue(view.confirms.isEmpty() && view.shownForms.isEmpty());
    }
}
