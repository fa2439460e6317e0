package kd.scm.common.plugin;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * The base of the mall's bill plug-ins.
 */
public abstract class AbstractMalFormPlugin extends AbstractBillPlugIn {
}
