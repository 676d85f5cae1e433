/*
 * STAND-IN for the regional mobile service that authenticators enrol with; the real service can't be
 * reached from here. It runs with the JDK alone:
 *
 *     java stubs/MobileService.java PORT
 *
 * and listens on 127.0.0.1:PORT as an HTTP proxy would be reached, so the program's own URLs come here
 * through the JVM's proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It holds the
 * private half of the RSA key whose modulus stands in authenticator.ServerCommunication.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Answers the time and enrollment requests of the mobile authenticator.
 */
public class MobileService
{
    /** RSA modulus, the one in authenticator.ServerCommunication */
    private static final BigInteger MODULUS = new BigInteger("b3224b61e96138ff70ef8c3bcf23848b1dbeb098a8209de781a5b72e73594d2cd72c5b9590077061fe4578efd15a9a29da8598fac4c3eab303d8079bbf764b4f2436f910cc21992b951f41e74fd8e6665b8577013c1f9f306de5674aeb206505ca81610ed2b480168dcd5b1240416f4eb1d9aaea76ac856c4ca34ce81f0b4607", 16);

    /** RSA private exponent belonging to the public exponent 257 */
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger("14e91bb9bf99cae30c2fe28c75d0592f1e5dfab72c874b35eb4625521f6511f947ef43780ed20d1e5d6eb576a3e4b957900b9c5111fcf88872014f94abc418ba5920e8805b61e653cd9a969ff2393466a3102c8aa41a015fcec66edbb13cabb3320dc7c495861774dd501ab4a7e2c17e2d785d0451942da7719635014952e431", 16);

    /** Length of the one-time-pad key that follows the leading 1 of the decrypted block */
    private static final int PAD_KEY_LENGTH = 37;

    /** Source of secret keys and serial numbers */
    private static final SecureRandom ms_random = new SecureRandom();

    /** Starts the service on 127.0.0.1 at the port given as the only argument */
    public static void main(String[] args)
                    throws IOException
    {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/enrollment/time.htm", exchange -> send(exchange, 200, timeBytes()));
        server.createContext("/enrollment/enroll.htm", MobileService::enroll);
        server.start();
        System.out.println("Mobile service stand-in listening on 127.0.0.1:" + port);
    }

    /** Decrypts the enrollment block and answers with time, then secret key and serial XOR the pad key */
    private static void enroll(HttpExchange exchange)
                    throws IOException
    {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] block = new BigInteger(1, body).modPow(PRIVATE_EXPONENT, MODULUS).toByteArray();
        if (body.length != 128 || block.length < 1 + PAD_KEY_LENGTH || block[0] != 1)
        {
            send(exchange, 400, new byte[0]);
            return;
        }

        String host = exchange.getRequestHeaders().getFirst("Host");
        String serial = (host != null && host.startsWith("m.eu.") ? "EU" : "US")
                        + String.format("-%04d-%04d-%04d", ms_random.nextInt(10000),
                                        ms_random.nextInt(10000), ms_random.nextInt(10000));
        byte[] content = new byte[PAD_KEY_LENGTH];
        byte[] secretKey = new byte[20];
        ms_random.nextBytes(secretKey);
        System.arraycopy(secretKey, 0, content, 0, 20);
        System.arraycopy(serial.getBytes(StandardCharsets.US_ASCII), 0, content, 20, 17);

        ByteBuffer answer = ByteBuffer.allocate(8 + PAD_KEY_LENGTH).put(timeBytes());
        for (int n = 0; n < PAD_KEY_LENGTH; n++)
        {
            answer.put((byte)(content[n] ^ block[1 + n]));
        }
        send(exchange, 200, answer.array());
    }

    /** Returns this service's clock in milliseconds, big-endian */
    private static byte[] timeBytes()
    {
        return ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array();
    }

    /** Sends the status and body and ends the exchange */
    private static void send(HttpExchange exchange, int status, byte[] body)
                    throws IOException
    {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
