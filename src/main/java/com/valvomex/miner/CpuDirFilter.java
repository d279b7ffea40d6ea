package com.valvomex.miner;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the per-core entries of /sys/devices/system/cpu/ (cpu0, cpu1, ...).
 */
class CpuDirFilter implements FileFilter {
    /**
     * The settings screen passes itself, but the filter needs nothing from it.
     */
    CpuDirFilter(SettingsActivity activity) {
    }

    @Override
    public boolean accept(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
