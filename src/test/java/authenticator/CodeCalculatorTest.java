package authenticator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Checks the code rules against the SHA-1 test vectors of RFC 6238.
 */
public class CodeCalculatorTest
{
    /** The RFC's 20-byte SHA-1 key */
    private static final byte[] KEY = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    @Test
    void matchesRfcVectorsWithEightDigits()
    {
        assertEquals("94287082", new CodeCalculator(KEY, 0).calculateCurrentCode(59000L));
        // leading zero kept
        assertEquals("07081804", new CodeCalculator(KEY, 0).calculateCurrentCode(1111111109000L));
    }

    @Test
    void timeDifferenceMovesToShiftedInterval()
    {
        long difference = 1111111109000L - 59000L;

        assertEquals("07081804", new CodeCalculator(KEY, difference).calculateCurrentCode(59000L));
    }
}
