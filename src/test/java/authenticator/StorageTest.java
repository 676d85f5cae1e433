/*
 * Round-trips a Storage through a file and checks that loading throws IOException when any one of
 * the four properties is absent or the key is too short. A failing write must also surface as
 * IOException. Each test works in its own temporary folder.
 */
package authenticator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks what Storage writes and what it refuses to load.
 */
public class StorageTest
{
    /** The folder holding the files */
    @TempDir
    Path m_folder;

    @Test
    void storedFileLoadsBack()
                    throws IOException
    {
        byte[] key = Util.hexStringToByteArray("00921e038b5cc196f0105419944ee385d92fc5fd");
        String file = m_folder.resolve("authenticator.config").toString();
        // A negative difference and region 1 check that the sign and a non-zero region survive the
        // round trip.
        new Storage(key, "US-1234-5678-9012", -4567L, (byte)1).storeToFile(file);

        Storage loaded = new Storage(file);

        assertArrayEquals(key, loaded.getSecretKey());
        assertEquals("US-1234-5678-9012", loaded.getSerialNumber());
        assertEquals(-4567L, loaded.getTimeDifference());
        assertEquals(1, loaded.getRegion());
    }

    @Test
    void failedWriteIsReported()
    {
        Storage storage = new Storage(new byte[20], "EU-1234-5678-9012", 0L, (byte)0);
        // Every write to /dev/full fails as on a full disk
        assertThrows(IOException.class, () -> storage.storeToFile("/dev/full"));
    }

    @Test
    void incompleteOrMalformedFileIsRefused()
                    throws IOException
    {
        String[] properties = {"SecretKey=00921e038b5cc196f0105419944ee385d92fc5fd", "SerialNumber=EU-1234-5678-9012",
                                "TimeDifference=0", "Region=0"};
        // Example: missing = 2 drops TimeDifference=0 and keeps the other three lines; the dropped
        // property then serves as the assertion message.
        for (int missing = 0; missing < properties.length; missing++)
        {
            StringBuilder content = new StringBuilder();
            for (int n = 0; n < properties.length; n++)
            {
                content.append(n == missing ? "" : properties[n] + "\n");
            }
            Path file = Files.writeString(m_folder.resolve("missing" + missing), content);
            assertThrows(IOException.class, () -> new Storage(file.toString()), properties[missing]);
        }

        // Ten hex digits give a 5-byte key instead of 20, which loading must refuse.
        Path shortKey = Files.writeString(m_folder.resolve("shortKey"),
                                "SecretKey=0011223344\nSerialNumber=EU-1234-5678-9012\nTimeDifference=0\nRegion=0\n");
        assertThrows(IOException.class, () -> new Storage(shortKey.toString()));
    }
}
