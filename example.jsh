// The README's example: unit mapping of the purchase mall, run as a user would on the host stand-in.
// Run it with: mvn -q -B compile exec:exec
import kd.bos.host.*;
import kd.bos.servicehelper.QueryServiceHelper;

// A few records: two open platform admissions, a unit, two unmapped units of the platforms, and the
// current user (id 1) as a super user.
var mallA = Host.insert("pmm_ecadmit", "number", "EC01", "name", "Mall A", "platform", "2", "enable", true, "openstatus", "2", "tenantid", "tenant");
Host.insert("pmm_ecadmit", "number", "EC02", "name", "Mall B", "platform", "5", "enable", true, "openstatus", "2", "tenantid", "tenant");
var box = Host.insert("bd_measureunits", "number", "BOX", "name", "box", "enable", "1", "status", "C");
Host.insert("pmm_unitmapping", "platform", "2", "ecunit", "pcs", "mappingresult", "2");
Host.insert("pmm_unitmapping", "platform", "5", "ecunit", "box", "mappingresult", "2");
Host.insert("bos_user", "id", 1L, "number", "admin", "name", "admin", "superuser", true);

// Open the unit-mapping list by its id: its tree lists the platforms.
var list = Host.openList("pmm_unitmapping");
System.out.println("Tree: " + list.getTreeModel().getRoot().getText() + " -> "
        + list.getTreeModel().getRoot().getChildren().stream().map(n -> n.getText()).toList());
System.out.println("Rows at the root: " + list.getRows().size());

// Pick the first platform, then "new": the mapping dialog opens with the platform filled in.
list.clickTreeNode(String.valueOf(mallA.getPkValue()));
System.out.println("Rows of Mall A: " + list.getRows().size());
list.run("new");
var dialog = list.lastShown().view;
System.out.println("Dialog " + dialog.getFormId() + " opened with platform " + dialog.getModel().getValue("platform"));

// A unit name the platform already has is refused; a new one is saved and the dialog closes.
dialog.getModel().setValue("ecunit", "pcs");
dialog.getModel().setValue("unit", box.getPkValue());
dialog.run("save");
System.out.println("Dialog showed: " + dialog.notices);
dialog.getModel().setValue("ecunit", "carton");
dialog.run("save");
System.out.println("Dialog closed: " + dialog.isClosed() + "; rows of Mall A now: " + list.getRows().size());

// Automatic mapping of the rest: confirm, then the unit "box" is matched by name.
list.clickItem("automapping");
System.out.println("Confirm: " + list.lastConfirm().message);
list.answer(kd.bos.form.MessageBoxResult.Yes);
System.out.println("Saved mappings:");
for (var r : QueryServiceHelper.query("pmm_unitmapping", "platform,ecunit,unit.name,mappingresult", null)) {
    System.out.println("  platform " + r.getString("platform") + ": " + r.getString("ecunit") + " -> "
            + r.getString("unit.name") + " (mapped: " + r.getString("mappingresult") + ")");
}
/exit
