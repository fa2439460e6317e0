/*
 * Drives the admission bill pmm_ecadmit, the business config form pmm_bizconfig and the carousel
 * form pmm_carousel through Host views, and checks required fields, hidden controls, lookup
 * contents, field reactions and save refusals against what the Store holds. Each test inserts its
 * reference records before opening the form or lookup that reads them. A mal_param row with
 * newmalversion false switches later opens to the old mall layout, so e1 checks the default layout
 * before inserting one. The static helpers reduce a view's state to a comma-joined string or a
 * list of numbers, so each expectation is a single equality.
 */
package kd.scm.pmm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;

/** Jobs E1-E4 (platform admission pmm_ecadmit), Z1-Z3 (business config) and C1 (carousel). */
class AdmissionConfigJobsTest extends HostTest {

    /**
     * Candidate must-input fields, in the order mustInput reports them. Every expected string in
     * e1 follows this order; for platform 3, for example, the result is
     * client_id,client_secret,invoicetype,malsupplier,paytype,mesureunits. A field added here must
     * also be placed at the matching position in each expected string.
     */
    private static final List<String> FIELDS = List.of("mallaccount", "mallpwd", "client_id", "client_secret",
            "invoicetype", "malsupplier", "paytype", "mesureunits", "invoiceorgcode");

    /**
     * Inserts an enabled admission record numbered EC plus the platform code and opens it as a
     * bill, so each call creates another record; e3 calls it twice and ends with two.
     */
    private static FormView admission(String platform) {
        DynamicObject record = Host.insert("pmm_ecadmit", "number", "EC" + platform, "name", "Mall " + platform,
                "platform", platform, "enable", true, "openstatus", "2", "tenantid", "tenant");
        return Host.openBill("pmm_ecadmit", record.getPkValue());
    }

    /**
     * Keeps the FIELDS entries the view marks as must-input, in FIELDS order; an empty string
     * means none is required.
     */
    private static String mustInput(FormView view) {
        return FIELDS.stream().filter(view::isMustInput).collect(Collectors.joining(","));
    }

    /**
     * Names, in this fixed order, those of the five controls that are not visible. e1 expects only
     * pl_config to be shown under the new version and only pl_config to be hidden under the old.
     */
    private static String hidden(FormView view) {
        return List.of("pl_config", "baritemap", "proxy", "saveproxy", "clearproxy").stream()
                .filter(k -> !view.isVisible(k)).collect(Collectors.joining(","));
    }

    /**
     * Numbers of the records the lookup offers, in the order returned, so a list comparison also
     * checks their order.
     */
    private static List<String> offered(ListShowParameter lookup) {
        return Host.lookupRecords(lookup).stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Text of the newest notice, or null when the view has shown none.
     */
    private static String last(FormView view) {
        return view.lastNotice() == null ? null : view.lastNotice().text;
    }

    @Test
    void e1RequiredFieldsAndHiddenControlsFollowMallVersionAndPlatform() {
        // Fields required on every platform under the new version. Each map entry adds account,
        // password and client fields by platform code, and among these platforms only 2 also needs
        // invoiceorgcode; platform 1 needs only the base.
        String base = "invoicetype,malsupplier,paytype,mesureunits";
        Map<String, String> byPlatform = Map.of(
                "2", "mallaccount,mallpwd,client_id,client_secret," + base + ",invoiceorgcode",
                "3", "client_id,client_secret," + base,
                "6", "mallaccount,mallpwd," + base,
                "9", "mallaccount,client_id,client_secret," + base,
                "1", base);
        // Map.of gives no iteration order, but each platform opens its own record and view, so the
        // checks do not depend on one another.
        byPlatform.forEach((platform, expected) -> {
            FormView view = admission(platform);
            assertEquals(expected, mustInput(view), platform);
            assertEquals("baritemap,proxy,saveproxy,clearproxy", hidden(view));
        });

        // From here the old version applies: even platform 3 then requires only the account,
        // password and client credentials, and the hidden controls flip so that only pl_config is
        // hidden.
        Host.insert("mal_param", "newmalversion", false);
        FormView old = admission("3");
        assertEquals("mallaccount,mallpwd,client_id,client_secret", mustInput(old));
        assertEquals("pl_config", hidden(old));
    }

    @Test
    void e2CompanyOnARowFillsItsInvoiceOrgWithTheCompanyName() {
        // Two companies on two rows show that each row's invoice org takes its own company's name.
        DynamicObject one = Host.insert("bos_org", "number", "C1", "name", "Company One");
        DynamicObject two = Host.insert("bos_org", "number", "C2", "name", "Company Two");
        FormView view = admission("2");
        view.run("newentry");
        view.run("newentry");
        view.getModel().setValue("companyorg", one.getPkValue(), 0);
        view.getModel().setValue("companyorg", two.getPkValue(), 1);
        assertEquals("Company One", view.getModel().getValue("invoiceorg", 0));
        assertEquals("Company Two", view.getModel().getValue("invoiceorg", 1));
        // Clearing a row's company leaves its invoice org text as it was, so the test expects the
        // reaction only to fill.
        view.getModel().setValue("companyorg", null, 1);
        assertEquals("Company Two", view.getModel().getValue("invoiceorg", 1));
    }

    @Test
    void e3LookupsFollowThePlatformTheMallStatusAndTheCompaniesInUse() {
        // One record per lookup matches platform 5 and one does not, so a lookup that ignored the
        // platform would offer both.
        Host.insert("pbd_invoicetype", "number", "I2", "emaltype", "2");
        Host.insert("pbd_invoicetype", "number", "I5", "emaltype", "5");
        // Pay types reach the platform through their entry's mall pay type, whose emaltype is what
        // the paytype lookup filters on.
        payType("P2", Host.insert("pbd_emalpaytype", "number", "EP2", "emaltype", "2"));
        payType("P5", Host.insert("pbd_emalpaytype", "number", "EP5", "emaltype", "5"));
        // Only SB, with mall status B, is expected in the supplier lookup; SA is the excluded
        // case.
        Host.insert("bd_malsupplier", "number", "SB", "mallstatus", "B");
        Host.insert("bd_malsupplier", "number", "SA", "mallstatus", "A");
        DynamicObject one = Host.insert("bos_org", "number", "C1");
        Host.insert("bos_org", "number", "C2");
        FormView view = admission("5");
        assertEquals(List.of("I5"), offered(view.openLookup("invoicetype", -1)));
        assertEquals(List.of("P5"), offered(view.openLookup("paytype", -1)));
        assertEquals(List.of("SB"), offered(view.openLookup("malsupplier", -1)));
        view.run("newentry");
        view.run("newentry");
        // With no row holding a company yet, row 0 is offered both companies.
        assertEquals(List.of("C1", "C2"), offered(view.openLookup("companyorg", 0)));
        view.getModel().setValue("companyorg", one.getPkValue(), 0);
        // Once row 0 holds C1, row 1 is offered only C2, so a company already used on another row
        // is left out.
        assertEquals(List.of("C2"), offered(view.openLookup("companyorg", 1)));
        // A platform-2 record offers I2 instead, confirming the invoice-type filter follows the
        // record's platform.
        assertEquals(List.of("I2"), offered(admission("2").openLookup("invoicetype", -1)));
    }

    /**
     * Builds a pbd_paytype whose entry points at the given mall pay type; the entry row must be
     * filled before saving so the paytype lookup can reach emaltype through it.
     */
    private static void payType(String number, DynamicObject emalPayType) {
        DynamicObject payType = new DynamicObject(Metadata.get("pbd_paytype").getType());
        payType.set("number", number);
        payType.getDynamicObjectCollection("entryentity").addNew().set("emalpaytypenumber_id", emalPayType.getPkValue());
        Store.get().save(payType);
    }

    @Test
    void e4UpdateTokenSavesFirstAndSaysWhetherItWorked() {
        FormView view = admission("6");
        view.getModel().setValue("token", "T1");
        // With platform 6's required fields still empty, the run reports the failure notice, and
        // the stored token stays empty although T1 was typed.
        view.run("updatetoken");
        assertEquals("失效日期更新失败，请再次尝试或联系管理员处理。", last(view));
        assertEquals("", Store.get().all("pmm_ecadmit").get(0).get("token"));

        // Platform 6 needs account, password, units, invoice type, pay type and supplier, as e1
        // lists. Once these are set, the second run reports success and T1 reaches the store.
        view.getModel().setValue("mallaccount", "acc");
        view.getModel().setValue("mallpwd", "pwd");
        view.getModel().setValue("mesureunits", "pcs");
        view.getModel().setValue("invoicetype", Host.insert("pbd_invoicetype", "number", "I6").getPkValue());
        view.getModel().setValue("paytype", Host.insert("pbd_paytype", "number", "P6").getPkValue());
        view.getModel().setValue("malsupplier", Host.insert("bd_malsupplier", "number", "S6").getPkValue());
        view.run("updatetoken");
        assertEquals("失效日期更新成功。", last(view));
        assertEquals("T1", Store.get().all("pmm_ecadmit").get(0).get("token"));
        // The proxy save and clear actions each answer with their own success notice; only the
        // newest notice is checked.
        view.run("saveproxy");
        assertEquals("保存代理配置成功。", last(view));
        view.run("clearproxy");
        assertEquals("清除代理配置成功。", last(view));
    }

    @Test
    void z1EmptyCurrencyOnNewDataAndAddedRowsGetsTheDefault() {
        DynamicObject cny = Host.insert("bd_currency", "number", "CNY");
        DynamicObject usd = Host.insert("bd_currency", "number", "USD");
        // The default currency comes from the mal_param row, so it must exist before the form is
        // opened.
        Host.insert("mal_param", "newmalversion", true, "currency", cny.getPkValue());
        FormView view = Host.open("pmm_bizconfig");
        // The first row of new data has no currency, so it gets CNY.
        assertEquals(cny.getPkValue(), currency(view, 0));
        // Row 0 is set to USD by hand and keeps it; only the two added rows receive CNY, giving
        // USD, CNY, CNY.
        view.getModel().setValue("curr", usd.getPkValue(), 0);
        view.run("newentry");
        view.run("newentry");
        assertEquals(List.of(usd.getPkValue(), cny.getPkValue(), cny.getPkValue()), List.of(currency(view, 0), currency(view, 1), currency(view, 2)));
    }

    /**
     * The currency's primary key on the given row, or null when it is empty.
     */
    private static Object currency(FormView view, int row) {
        Object curr = view.getModel().getValue("curr", row);
        return curr == null ? null : ((DynamicObject) curr).getPkValue();
    }

    @Test
    void z2GroupAndPriceAreUniqueAcrossRowsAndAGroupFillsItsLongNumber() {
        DynamicObject g1 = Host.insert("bd_materialgroup", "number", "G1", "longnumber", "A.G1");
        DynamicObject g2 = Host.insert("bd_materialgroup", "number", "G2", "longnumber", "A.G2");
        FormView view = Host.open("pmm_bizconfig");
        view.run("newentry");
        view.run("newentry");
        // Price is set before group on row 0, and choosing the group fills mglongnumber from the
        // group's long number, with no notice.
        view.getModel().setValue("price", new BigDecimal("100"), 0);
        view.getModel().setValue("materialgroup", g1.getPkValue(), 0);
        assertEquals("A.G1", view.getModel().getValue("mglongnumber", 0));
        assertTrue(view.notices.isEmpty());

        // Row 1 repeats row 0's group and price 100. The duplicate notice follows, and the group
        // just chosen is cleared, not the price.
        view.getModel().setValue("price", new BigDecimal("100"), 1);
        view.getModel().setValue("materialgroup", g1.getPkValue(), 1);
        assertEquals("不能存在相同的品类和金额阈值。", last(view));
        assertNull(view.getModel().getValue("materialgroup", 1));
        // A different group on the same price is accepted and fills its own long number, A.G2.
        view.getModel().setValue("materialgroup", g2.getPkValue(), 1);
        assertEquals("A.G2", view.getModel().getValue("mglongnumber", 1));

        // Row 2 sets the group first and then price 100.00. Equal in value to row 0's 100 despite
        // the different scale, it is cleared with a second notice, so the pair is compared by
        // value.
        view.getModel().setValue("materialgroup", g1.getPkValue(), 2);
        view.getModel().setValue("price", new BigDecimal("100.00"), 2);
        assertNull(view.getModel().getValue("price", 2));
        assertEquals(2, view.notices.size());
        // A distinct price of 200 is kept and adds no notice, so the count stays 2.
        view.getModel().setValue("price", new BigDecimal("200"), 2);
        assertEquals(new BigDecimal("200"), view.getModel().getValue("price", 2));
        assertEquals(2, view.notices.size());
    }

    @Test
    void z3MaterialLookupsOfferOnlyDisposableMaterials() {
        // M2 is the only non-disposable material, and both material lookups leave it out, keeping
        // the insert order M1, M3.
        Host.insert("bd_material", "number", "M1", "isdisposable", "1");
        Host.insert("bd_material", "number", "M2", "isdisposable", "0");
        Host.insert("bd_material", "number", "M3", "isdisposable", "1");
        FormView view = Host.open("pmm_bizconfig");
        assertEquals(List.of("M1", "M3"), offered(view.openLookup("jdmaterial", -1)));
        assertEquals(List.of("M1", "M3"), offered(view.openLookup("feematerial", -1)));
    }

    @Test
    void c1SavingMoreThanSixImagesIsRefusedWithATip() {
        FormView view = Host.open("pmm_carousel");
        view.getModel().setValue("number", "CA1");
        // Seven rows, one more than the save allows; each picture name carries its row index so
        // the stored order can be compared.
        for (int i = 0; i < 7; i++) {
            view.run("newentry");
            view.getModel().setValue("picture", "img" + i + ".png", i);
        }
        // The refused save stores nothing, so the Store has no carousel.
        view.run("save");
        assertEquals("轮播图新增不能超过六张。", last(view));
        assertTrue(Store.get().all("pmm_carousel").isEmpty());

        // Removing the seventh row, index 6, leaves six pictures for the second save.
        view.selectRows("entryentity", 6);
        view.run("deleteentry");
        view.run("save");
        // The notice count is still 1, so the accepted save shows no notice of its own.
        assertEquals(1, view.notices.size());
        List<Object> pictures = new ArrayList<>();
        Store.get().all("pmm_carousel").get(0).getDynamicObjectCollection("entryentity").forEach(r -> pictures.add(r.get("picture")));
        // The stored rows keep the entry order img0 to img5.
        assertEquals(List.of("img0.png", "img1.png", "img2.png", "img3.png", "img4.png", "img5.png"), pictures);
    }
}
