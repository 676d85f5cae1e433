/*
 * Checks that a request with an unknown type code is refused with an IOException carrying an exact
 * message.
 */
package authenticator.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Checks that HttpConnection refuses request types other than GET and POST.
 */
public class HttpConnectionTest
{
    @Test
    void unknownRequestTypeIsRefused()
    {
        // Type code 2 is neither GET nor POST.
        IOException thrown = assertThrows(IOException.class,
                        () -> HttpConnection.doHttpRequest(new HttpRequest(2, "http://localhost/", null)));

        assertEquals("Unknown HTTP request type", thrown.getMessage());
    }
}
