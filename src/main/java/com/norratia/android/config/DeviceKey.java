/*
 * An enum with no fields or methods, one constant per device in the built-in recording table. A
 * device is named here only by its constant's name and position.
 */
package com.norratia.android.config;

/**
 * The devices the built-in recording table knows, by the device name Build.DEVICE reports.
 */
public enum DeviceKey {
    /**
     * Names mix camel-case models with lower-case codes. Enum.valueOf is case-sensitive, so a
     * lookup by name must match this spelling exactly.
     */
    xperiaSP, xperiaAX, dm015k, xperiaZ2, sht22, note3, samsungGalaxyS5, samsungGalaxyS5Msm,
    xperiaZ2tab, htcOneM8, sh05f, f05e, htcOneM7, f05f, sbm201f, xx203sh, zfjl22, xperiaA2, sh10d,
    so03e, a301f, sh02e, sh02f, f04e, optimusG, t02d, htcOneMax, xx302sh, kyl22, sbm200sh,
    htcOneXPlus, fjt21_jp_kdi, mediasXn04e, dm016sh, xx304sh, l02e, droidDna, kyy24, f02e, kyy22,
    kyy23, kyy21, sh07e, f03f, lgl22, lgl23, lgl24, f10d, xperiaA, note2, xperiaZ, wx10k, xperiaV,
    shl21, shl22, shl23, shl24, shl25, sbm205sh, vegaPtl21, xperiaZL, infobarA02, scl21, sh04e,
    samsungGalaxyS4, samsungGalaxyS4Msm, f02f, xperiaZ1, xperiaZ3, huaweiMediaPadX, f01f, sh08e,
    l05d, xx303sh, motoG, sh01e, sh01f, nexus10, mediasXn06e, motoX, wx04sh, samsungGalaxyMega6pt3,
    n03e, htl23, htl22, htl21, sh09d, a202f, dignoR, elugaX, elugaP, fjl21, optimusIt, crystal305SH,
    xperiaZ1f, sh06e, sh06f, noteEdge, droidMaxx, optimusGPro, xperiaZUltra, xperiaZL2, huaweiH60,
    sc05d, n05e, f07e, droidMini, sbm206sh, xperiaGX, butterfly, xperiaUL, nexus5, nexus4, nexus7,
    nexus7HD, sbm101f, so05d, n07d, f06e, f06f, samsungGalaxyS3Msm, samsungGalaxyS3, mi2, sol21,
    ducati2fhd;
}
