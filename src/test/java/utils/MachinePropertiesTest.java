/*
 * Tests MachineProperties: a generated UUID cached in ~/experitest/.uuid, reused and printed by
 * main; fresh UUIDs when the cache is invalid; and the name and UUID branches chosen by os.name.
 * Each test starts with no cache file. os.name is put back after each test because System
 * properties are shared by the whole JVM.
 */
package utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class MachinePropertiesTest {
    private final Path cache = Path.of(System.getProperty("user.home"), "experitest", ".uuid");
    private final String osName = System.getProperty("os.name");

    @BeforeEach
    void removeCache() throws Exception {
        Files.deleteIfExists(cache);
    }

    @AfterEach
    void restoreOs() {
        System.setProperty("os.name", osName);
    }

    /** This machine's id as the stand-ins in stubs/ report it, upper-case. */
    private static String machineId() throws Exception {
        // Splits the 32 characters of /etc/machine-id into 8-4-4-4-12 groups joined by hyphens,
        // giving a 36-character upper-case UUID string.
        return Files.readString(Path.of("/etc/machine-id")).trim().toUpperCase()
                .replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
    }

    @Test
    void generatedUuidIsCachedAndPrinted() throws Exception {
        String uuid = MachineProperties.getMachineUUID();
        assertTrue(uuid.matches(MachineProperties.UUID_PATTERN));
        // The cache may hold lower case, so it is upper-cased before it is compared with the
        // returned UUID.
        assertEquals(uuid, Files.readString(cache).toUpperCase());
        // A second call must return the cached value, not a new one.
        assertEquals(uuid, MachineProperties.getMachineUUID());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main's output is captured by swapping System.out, and the finally block restores it even
        // if main throws.
        System.setOut(new PrintStream(printed));
        try {
            MachineProperties.main(new String[0]);
        }
        finally {
            System.setOut(out);
        }
        assertEquals(uuid, printed.toString().trim());
    }

    @Test
    void invalidCacheGivesFreshUuidsAndIsKept() throws Exception {
        Files.createDirectories(cache.getParent());
        Files.writeString(cache, "not a uuid");
        String first = MachineProperties.getMachineUUID();
        assertTrue(first.matches(MachineProperties.UUID_PATTERN));
        // An unreadable cache is neither used nor overwritten, so each call makes a new UUID.
        assertNotEquals(first, MachineProperties.getMachineUUID());
        assertEquals("not a uuid", Files.readString(cache));
    }

    @Test
    void unsupportedOsGivesDefaultName() {
        // With the JVM's own os.name left in place, the expected result is the default name.
        assertEquals("My Machine", MachineProperties.getMachineName());
    }

    @Test
    void macOsBranchReadsHardwareUuidAndComputerName() throws Exception {
        System.setProperty("os.name", "Mac OS X");
        assertEquals(machineId(), MachineProperties.getMachineUUID());
        assertEquals(Files.readString(Path.of("/proc/sys/kernel/hostname")), MachineProperties.getMachineName());
    }

    @Test
    void windowsBranchReadsMachineGuid() throws Exception {
        // The JDK picks its process launcher from os.name once, at the first process start.
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", "Windows 10");
        String key = "SOFTWARE\\Microsoft\\Cryptography";
        // The registry gives the GUID in lower case, while getMachineUUID below returns it
        // upper-cased.
        assertEquals(machineId().toLowerCase(), WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key, "MachineGuid"));
        assertNull(WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, key, "NoSuchValue"));
        assertEquals(machineId(), MachineProperties.getMachineUUID());
    }
}
