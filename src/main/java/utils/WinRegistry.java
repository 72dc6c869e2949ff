package utils;

import java.io.IOException;

public class WinRegistry {
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    /**
     * Runs reg query and returns the value from its "valueName    REG_SZ    value" line, or null
     * when the output holds no such line (reg prints an error line when the key or value is missing).
     */
    public static String readString(int hkey, String key, String valueName) throws IOException {
        if (hkey != HKEY_LOCAL_MACHINE) throw new IllegalArgumentException("Unsupported hkey: " + hkey);

        String output = ShellScript.runCommand("reg query \"HKLM\\" + key + "\" /v " + valueName);
        for (String line : output.split("\n")) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length == 3 && parts[0].equals(valueName) && parts[1].equals("REG_SZ")) return parts[2];
        }
        return null;
    }
}
