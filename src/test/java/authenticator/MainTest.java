package authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs authenticator.Main as users run it: in a child JVM, in a folder of its own.
 */
public class MainTest
{
    /** The java command of the JVM running the tests */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /** The folder the program runs in */
    @TempDir
    Path m_folder;

    /** Output and exit code of one run of the program */
    static class Run
    {
        /** Standard output and error */
        String m_output;

        /** Exit code */
        int m_exitCode;

        /** Returns the value printed after the given label */
        String value(String label)
        {
            Matcher matcher = Pattern.compile(Pattern.quote(label) + ": (\\S+)").matcher(m_output);
            assertTrue(matcher.find(), "no \"" + label + "\" in:\n" + m_output);
            return matcher.group(1);
        }
    }

    /** Runs Main in a child JVM in the given folder, with the JVM options and then the arguments */
    static Run runMain(Path folder, List<String> jvmOptions, String... args)
                    throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(JAVA);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(jvmOptions);
        command.add("authenticator.Main");
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        Run run = new Run();
        run.m_output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run.m_exitCode = process.waitFor();
        return run;
    }

    /** Computes the code on its own: HMAC-SHA1 of the 30-second interval of local time plus difference */
    static String expectedCode(byte[] key, long localTime, long timeDifference)
                    throws Exception
    {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong((localTime + timeDifference) / 30000).array());
        int offset = hash[19] & 0x0F;
        int value = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 100000000;
        return String.format("%08d", value);
    }

    @Test
    void generatePrintsCodeOfStoredKeyAndDifference()
                    throws Exception
    {
        byte[] key = new byte[20];
        new java.util.Random().nextBytes(key);
        long difference = 7 * 60 * 1000 + 12345;
        new Storage(key, "EU-1111-2222-3333", difference, (byte)0)
                    .storeToFile(m_folder.resolve("authenticator.config").toString());

        long before = System.currentTimeMillis();
        Run run = runMain(m_folder, List.of(), "GENERATE");
        long after = System.currentTimeMillis();

        assertEquals(0, run.m_exitCode, run.m_output);
        assertEquals("EU-1111-2222-3333", run.value("Authenticator"));
        String code = run.value("CURRENT AUTHENTICATOR CODE");
        assertTrue(code.equals(expectedCode(key, before, difference)) || code.equals(expectedCode(key, after, difference)),
                    code + " is not the code of the stored key and difference");
    }

    @Test
    void generateWithoutConfigAsksForInitialization()
                    throws Exception
    {
        Run run = runMain(m_folder, List.of(), "GENERATE");

        assertNotEquals(0, run.m_exitCode);
        assertTrue(run.m_output.contains("Initialization necessary!"), run.m_output);
    }

    @Test
    void missingOrUnknownCommandPrintsValidCommands()
                    throws Exception
    {
        for (String[] args : new String[][] {{}, {"FROBNICATE"}})
        {
            Run run = runMain(m_folder, List.of(), args);

            assertEquals(0, run.m_exitCode, run.m_output);
            for (String command : new String[] {"INIT EU - ", "INIT US - ", "SYNC - ", "GENERATE - "})
            {
                assertTrue(run.m_output.contains(command), run.m_output);
            }
        }
    }
}
