package kd.scm.common.ecapi.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The e-commerce platforms a mall connects to, by the platform code that admissions
 * (pmm_ecadmit.platform) and mall goods (source) carry.
 */
public enum EcPlatformEnum {
    PLATFORM_1("1"), PLATFORM_2("2"), PLATFORM_3("3"), PLATFORM_4("4"), PLATFORM_5("5"),
    PLATFORM_6("6"), PLATFORM_7("7"), PLATFORM_8("8"), PLATFORM_9("9");

    private final String val;

    EcPlatformEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return ResManager.loadKDString("电商平台{0}", "EcPlatformEnum_0", "scm-common", val);
    }

    /** The platform of a code, or null for an unknown code. */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum platform : values()) {
            if (platform.val.equals(val)) {
                return platform;
            }
        }
        return null;
    }
}
