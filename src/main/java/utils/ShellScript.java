/*
 * Runs one command line through the platform shell (cmd /C on Windows, bash -c elsewhere) and
 * returns everything it printed as a single string.
 */
package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.lang.SystemUtils;

public class ShellScript {
    static String runCommand(String command) throws IOException {
        ProcessBuilder builder;

        if (SystemUtils.IS_OS_WINDOWS) {
            builder = new ProcessBuilder(
                    "cmd", "/C", command);
        }
        else {
            builder = new ProcessBuilder(
                    "/bin/bash", "-c", command);
        }

        // Merging stderr into stdout lets one reader drain both streams, so error text also ends
        // up in the result.
        builder.redirectErrorStream(true);
        Process process = builder.start();

        StringBuilder buf = new StringBuilder();
        try (InputStreamReader in = new InputStreamReader(process.getInputStream(), "UTF-8");
             BufferedReader reader = new BufferedReader(in);) {
            String readLine;
            // Reading stops at end of stream; every line gets "\n" appended, so non-empty output
            // always ends with a newline, and callers trim it.
            while ((readLine = reader.readLine()) != null) {
                buf.append(readLine + "\n");
            }
        }

        return buf.toString();
    }
}
