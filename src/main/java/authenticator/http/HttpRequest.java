package authenticator.http;

/**
 * This class holds the data of a HTTP request
 */
public class HttpRequest {

    /**
     * Supported HTTP request types
     */
    public static final int REQUEST_TYPE_GET = 0;
    /**
     * Types are compared by value with ==; any other number makes doHttpRequest throw an
     * IOException.
     */
    public static final int REQUEST_TYPE_POST = 1;

    /**
     * Type of the http request.
     */
    private int m_requestType;

    /**
     * URL of the requested website.
     */
    private String m_requestURL;

    /**
     * Request body.
     */
    private byte[] m_requestBody;

    /**
     * Constructor.
     * @param requestType type of the request
     * @param requestURL URL of the requested website
     * @param requestBody request body as byte array.
     */
    public HttpRequest(int requestType, String requestURL, byte[] requestBody) {
        m_requestType = requestType;
        m_requestURL = requestURL;
        // The array is stored, not copied, so changes made to it after construction alter what is
        // sent. Only POST reads the body; GET ignores it.
        m_requestBody = requestBody;
    }

    /**
     * Getter for the request Type.
     * @return The request type.
     */
    public int getRequestType() {
        return m_requestType;
    }

    /**
     * Getter for the request URL.
     * @return The request URL.
     */
    public String getRequestURL() {
        return m_requestURL;
    }

    /**
     * Getter for the request body.
     * @return The request body.
     */
    public byte[] getRequestBody() {
        // Returns the same array that was passed in.
        return m_requestBody;
    }
}
