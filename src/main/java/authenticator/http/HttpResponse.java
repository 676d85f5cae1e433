package authenticator.http;

/**
 * Holds the HTTP response of a request.
 */
public class HttpResponse {

    /**
     * Byte array of the HTTP response body.
     */
    private byte[] m_responseBody;

    /**
     * HTTP response code.
     */
    private int m_responseCode;

    /**
     * Constructor.
     * @param responseCode The HTTP response code.
     * @param responseBody The HTTP response body.
     */
    public HttpResponse(int responseCode, byte[] responseBody) {
        m_responseCode = responseCode;
        // When built by doHttpRequest, the body holds at most 1000 bytes and is stored without
        // copying.
        m_responseBody = responseBody;
    }

    /**
     * Getter for the response body.
     * @return The HTTP response body as byte array.
     */
    public byte[] getResponseBody() {
        return m_responseBody;
    }

    /**
     * Getter for the HTTP response code.
     * @return The HTTP response code.
     */
    public int getResponseCode() {
        // The code is read before the body, so it reflects the full response even when the body
        // was cut off.
        return m_responseCode;
    }

}
