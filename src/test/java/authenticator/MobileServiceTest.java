/*
 * Starts the local mobile service from stubs/MobileService.java once for the whole class, in its
 * own JVM on a free port, and points each child JVM at it through HTTP proxy options, so the
 * program's own URLs reach it. Each test runs Main through MainTest.runMain in a fresh temporary
 * folder, then checks the printed values and the authenticator.config file read back through
 * Storage. INIT is checked for enrolment, for agreement with GENERATE and for leaving an existing
 * file alone; SYNC is checked for storing a near-zero time difference.
 */
package authenticator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs INIT and SYNC as users run them, against the mobile service stand-in of stubs/, both in child JVMs.
 */
public class MobileServiceTest
{
    /** The stand-in's process */
    private static Process ms_service;

    /** JVM options that send the program's URLs to the stand-in */
    private static List<String> ms_proxy;

    /** The folder the program runs in */
    @TempDir
    Path m_folder;

    @BeforeAll
    static void startService()
                    throws Exception
    {
        // Binding port 0 makes the OS pick a free port; the socket is closed again so the service
        // can bind that same port.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        // No working directory is set, so the relative path stubs/ resolves against the test JVM's
        // own working directory.
        ms_service = new ProcessBuilder(MainTest.JAVA, "stubs/MobileService.java", Integer.toString(port))
                        .redirectErrorStream(true).start();
        // Blocks until the service prints its first line, which main prints only after
        // server.start(); because stderr is merged, a startup error becomes the assert message.
        String line = new BufferedReader(new InputStreamReader(ms_service.getInputStream())).readLine();
        assertTrue(line != null && line.contains("listening"), "stand-in did not start: " + line);
        // Only http.* properties are set, so only plain HTTP requests are sent to the service.
        ms_proxy = List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + port);
    }

    @AfterAll
    static void stopService()
    {
        ms_service.destroy();
    }

    @Test
    void initEnrolsOnceAndGenerateGivesTheSameCode()
                    throws Exception
    {
        // INIT and GENERATE have to fall into one 30-second interval
        long left = 30000 - System.currentTimeMillis() % 30000;
        // Example: at 25000 ms into an interval, left is 5000, so the test sleeps 5500 ms and
        // starts 500 ms into the next interval.
        if (left < 10000)
        {
            Thread.sleep(left + 500);
        }
        // The service picks the EU or US serial prefix from the Host header, so region 0 and an EU
        // serial are expected.
        MainTest.Run init = MainTest.runMain(m_folder, ms_proxy, "INIT", "EU");

        assertEquals(0, init.m_exitCode, init.m_output);
        assertTrue(init.m_output.contains("Authenticator initialized!"), init.m_output);
        String serial = init.value("Authenticator serial number");
        String key = init.value("Authenticator secret key");
        assertTrue(serial.matches("EU-\\d{4}-\\d{4}-\\d{4}"), serial);
        // Forty lowercase hex digits are the 20-byte key.
        assertTrue(key.matches("[0-9a-f]{40}"), key);
        Storage stored = new Storage(m_folder.resolve("authenticator.config").toString());
        assertEquals(key, Util.byteArrayToHexString(stored.getSecretKey()));
        assertEquals(serial, stored.getSerialNumber());
        assertEquals(0, stored.getRegion());

        MainTest.Run generate = MainTest.runMain(m_folder, ms_proxy, "GENERATE");
        // Both runs read the same file within one interval, so both must print the same code.
        assertEquals(init.value("CURRENT AUTHENTICATOR CODE"), generate.value("CURRENT AUTHENTICATOR CODE"));

        byte[] before = Files.readAllBytes(m_folder.resolve("authenticator.config"));
        // A second INIT with another region must leave the file byte for byte unchanged.
        MainTest.Run again = MainTest.runMain(m_folder, ms_proxy, "INIT", "US");
        assertTrue(again.m_output.contains("Initialization data already exist"), again.m_output);
        assertArrayEquals(before, Files.readAllBytes(m_folder.resolve("authenticator.config")));
    }

    @Test
    void initWithUnknownRegionWritesNoFile()
                    throws Exception
    {
        MainTest.Run run = MainTest.runMain(m_folder, ms_proxy, "INIT", "XX");

        assertTrue(run.m_output.contains("Region parameter for initialization necessary!"), run.m_output);
        // An unknown region must stop INIT before any file is written.
        assertFalse(Files.exists(m_folder.resolve("authenticator.config")));
    }

    @Test
    void syncStoresDifferenceToServiceClock()
                    throws Exception
    {
        byte[] key = Util.hexStringToByteArray("00112233445566778899aabbccddeeff0a1b2c3d");
        String file = m_folder.resolve("authenticator.config").toString();
        // A stored difference of one hour (3600000 ms) shows that SYNC replaces the value rather
        // than keeping it.
        new Storage(key, "US-1234-5678-9012", 3600000L, (byte)1).storeToFile(file);

        MainTest.Run run = MainTest.runMain(m_folder, ms_proxy, "SYNC");

        assertEquals(0, run.m_exitCode, run.m_output);
        Storage synced = new Storage(file);
        // the stand-in runs on this machine's clock, so the difference is near zero
        assertTrue(Math.abs(synced.getTimeDifference()) < 5000, run.m_output);
        // SYNC may change only the time difference; the key, serial and region must come back as
        // stored.
        assertArrayEquals(key, synced.getSecretKey());
        assertEquals("US-1234-5678-9012", synced.getSerialNumber());
        assertEquals(1, synced.getRegion());
    }
}
