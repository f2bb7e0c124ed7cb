package com.martiansoftware.chatkeeper.lib;

/**
 * STAND-IN for the maker's licence service, which can't be had here. It always answers that
 * this copy is not licensed; nothing changes that answer.
 */
public class LicenseStatus {

    private static final LicenseStatus instance = new LicenseStatus();

    public static LicenseStatus getInstance() {
        return instance;
    }

    public boolean isLicensed() {
        return false;
    }
}
