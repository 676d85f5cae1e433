package authenticator.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Util class for connecting to a HTTP Server.
 */
public class HttpConnection {

    /**
     * Maximum accepted HTTP response body size.
     */
    private static final int MAX_ACCEPTED_BODY_SIZE = 1000;

    /**
     * Performs a HTTP request a returns the HTTP response.
     * @param request The request object.
     * @return The HTTP Response object.
     * @throws IOException Thrown if anything went wrong during the request.
     */
    public static HttpResponse doHttpRequest(HttpRequest request) throws IOException {
        URL url = new URL(request.getRequestURL());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        if (request.getRequestType() == HttpRequest.REQUEST_TYPE_GET) {
            connection.setRequestMethod("GET");
        }
        else if  (request.getRequestType() == HttpRequest.REQUEST_TYPE_POST) {
            // setDoOutput must be true before getOutputStream is called, or HttpURLConnection
            // throws a ProtocolException; getOutputStream also opens the connection, so method and
            // headers have to be set first.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/octet-stream");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(request.getRequestBody());
            outputStream.flush();
        }
        else {
            // Any other type value is rejected here, before any data is sent.
            throw new IOException("Unknown HTTP request type");
        }

        int responseCode = connection.getResponseCode();
        // For error status codes (400 and above) getInputStream throws, so such responses reach
        // the caller as an IOException rather than an HttpResponse.
        InputStream inputStream = connection.getInputStream();

        // The body is cut off at this limit; a 1500-byte body returns only its first 1000 bytes,
        // and the rest stays unread.
        int remainingBytes = MAX_ACCEPTED_BODY_SIZE;
        ByteArrayOutputStream responseBody = new ByteArrayOutputStream();

        try {
            // Read server response
            while (remainingBytes > 0) {
                int inputChar = inputStream.read();
                if (inputChar != -1) {
                    responseBody.write(inputChar);
                    remainingBytes--;
                }
                else {
                    // End of stream stops the loop early; an empty body yields an empty array.
                    remainingBytes = 0;
                }
            }
        }
        finally {
            inputStream.close();
        }

        return new HttpResponse(responseCode, responseBody.toByteArray());
    }
}
