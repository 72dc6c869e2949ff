/*
 * Finds an identifier and a display name for the current machine. getMachineUUID tries three
 * sources in order: the value cached in the .uuid file under the user's home directory, then a
 * hardware ID from the OS (macOS through ShellScript, Windows through WinRegistry), then a freshly
 * generated random UUID that is written to the cache file. Each candidate must pass verifyUUID
 * before it is returned upper-cased. getMachineName asks the OS in the same way and falls back to
 * a fixed name.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.UUID;

import javax.ws.rs.NotSupportedException;

import org.apache.log4j.Logger;

public class MachineProperties {
    /**
     * Upper-case hex only; verifyUUID upper-cases its input first, so lower-case IDs are accepted.
     */
    public static final String UUID_PATTERN = "[A-F0-9]{8}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{4}-[A-F0-9]{12}";
    private static Logger log = Logger.getLogger(MachineProperties.class);
    /**
     * getCachedUUID reads this file and cacheUUID writes it; only generated UUIDs are stored here,
     * never the OS hardware ID.
     */
    private static final File uuidFile = new File(new File(new File(System.getProperty("user.home")), "experitest"), ".uuid");

    public static String getMachineUUID()  {
        String uuidStr = getCachedUUID();
        // Checking the cache first means the OS probe runs only when no valid cached value exists.
        if (verifyUUID(uuidStr)) return uuidStr.toUpperCase();

        try {
            String OS = System.getProperty("os.name").toLowerCase();
            // awk prints the third field of the line containing UUID; trim drops the newline that
            // ShellScript appends to each line.
            if (OS.contains("os x")) uuidStr = ShellScript.runCommand("system_profiler SPHardwareDataType | awk '/UUID/ { print $3; }'").trim();
            else if (OS.contains("win")) uuidStr = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography", "MachineGuid");
            else throw new NotSupportedException("Not supported OS: " + OS);
        }
        catch (Exception ex) {
            // Failures and unsupported systems are only logged, and uuidStr keeps its earlier
            // value (cached text or null) for the check below.
            log.error("Unable to resolve machine unique ID", ex);
        }
        if (verifyUUID(uuidStr)) return uuidStr.toUpperCase();

        // System branch did not resolve UUID. Cache generated uuid in <user home>/experitest/.uuid and return its value.
        uuidStr = cacheUUID();
        // randomUUID yields lower-case hex, which passes once upper-cased.
        if (verifyUUID(uuidStr)) return uuidStr.toUpperCase();
        throw new RuntimeException("Machine UUID has unexpected format: " + uuidStr);
    }

    private static String cacheUUID() {
        try {
            String uuidStr = UUID.randomUUID().toString();

            // If the file already exists (its content was invalid or unreadable), it is left
            // unchanged and the new UUID is returned without being cached.
            if (!uuidFile.exists()) {
                uuidFile.getParentFile().mkdirs();
                uuidFile.createNewFile();
                // Written with no trailing newline, so readLine in getCachedUUID returns exactly
                // the UUID.
                try (FileWriter fw = new FileWriter(uuidFile, false)) {
                    fw.write(uuidStr);
                }
            }
            return uuidStr;
        }
        catch (Exception exp) {
            throw new RuntimeException("Cannot generate machine UUID", exp);
        }
    }

    private static String getCachedUUID() {
        if (uuidFile.exists()) {
            try {
                try (FileReader fr = new FileReader(uuidFile);
                     BufferedReader br = new BufferedReader(fr)) {
                    // Only the first line counts; an empty file gives null, which verifyUUID
                    // rejects.
                    return br.readLine();
                }
            }
            catch (Exception exp) {
                // unreadable cache is treated as missing
            }
        }
        return null;
    }

    private static boolean verifyUUID(String uuidStr) {
        // No trimming is done, so surrounding whitespace makes the check fail.
        return (uuidStr != null && uuidStr.toUpperCase().matches(UUID_PATTERN));
    }

    public static String getMachineName() {
        try {
            String OS = System.getProperty("os.name").toLowerCase();
            // The scutil output is returned untrimmed, so it ends with the newline added by
            // ShellScript.
            if (OS.contains("os x")) return ShellScript.runCommand("scutil --get ComputerName");
            else if (OS.contains("win")) {
                InetAddress addr = InetAddress.getLocalHost();
                return addr.getHostName();
            }
            else throw new NotSupportedException("Not supported OS: " + OS);
        }
        catch (Exception ex) {
            log.error("Unable to resolve machine name", ex);
        }

        // Returned when the OS is neither macOS nor Windows, or when the lookup throws.
        return  "My Machine";
    }

    public static void main(String[] args) {
        System.out.println(getMachineUUID());
    }
}
