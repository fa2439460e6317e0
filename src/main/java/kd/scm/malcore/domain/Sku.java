/*
 * Holds a goods as a SKU; PmmProdManageAuditServiceImpl reads it to link the goods into a SKU row
 * of its SPU.
 */
package kd.scm.malcore.domain;

import java.util.Set;

/**
 * A goods as a SKU of an SPU: its ids, SPU number and the attribute values of its specs.
 */
public class Sku {
    /**
     * Goods id written into the matched SPU row's goods field.
     */
    private long id;
    private long createOrg;
    private String number;
    /**
     * Number of the SPU, matched against pmm_spu number when linking.
     */
    private String spu;
    /**
     * Supplier id; linking fails unless it equals the SPU's supplier_id.
     */
    private long supplier;
    /**
     * Must contain every base attribute value of the SPU; extra values are allowed.
     */
    private Set<Long> baseAttributeValues;
    /**
     * Must equal exactly the sale attribute values of one SKU row of the SPU.
     */
    private Set<Long> saleAttributeValues;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSpu() {
        return spu;
    }

    public void setSpu(String spu) {
        this.spu = spu;
    }

    public long getSupplier() {
        return supplier;
    }

    public void setSupplier(long supplier) {
        this.supplier = supplier;
    }

    public Set<Long> getBaseAttributeValues() {
        return baseAttributeValues;
    }

    public void setBaseAttributeValues(Set<Long> baseAttributeValues) {
        this.baseAttributeValues = baseAttributeValues;
    }

    public Set<Long> getSaleAttributeValues() {
        return saleAttributeValues;
    }

    public void setSaleAttributeValues(Set<Long> saleAttributeValues) {
        this.saleAttributeValues = saleAttributeValues;
    }
}
