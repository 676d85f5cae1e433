package authenticator;

import authenticator.http.HttpConnection;
import authenticator.http.HttpRequest;
import authenticator.http.HttpResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * This class provides the functionality to communicate with Blizzard
 * Battle.net servers to retrieve initialization data for the mobile
 * authenticator.
 */
public class ServerCommunication 
{
    /** Mobile authenticator server URL for initialization request - divided by region */
    private static final String[] INITIALIZATION_URL = {
        "http://m.eu.mobileservice.blizzard.com/enrollment/enroll.htm",
        "http://m.us.mobileservice.blizzard.com/enrollment/enroll.htm"};
    
    /** Mobile authenticator server URL for time synchronization request - divided by region */
    private static final String[] TIME_URL = {
        "http://m.eu.mobileservice.blizzard.com/enrollment/time.htm",
        "http://m.us.mobileservice.blizzard.com/enrollment/time.htm"};
    
    /** The default region for which the authenticator is to be initialized */
    private static final String DEFAULT_REGION = "US";

    /** The default mobile phone model with which the authenticator is to be synchronized */
    private static final String DEFAULT_MOBILE_MODEL = "Motorola RAZR v3";
    
    /** Public RSA key modulus for data transfer with authenticator servers (128 bytes) */
    private static final BigInteger ms_modulus = new BigInteger("b3224b61e96138ff70ef8c3bcf23848b1dbeb098a8209de781a5b72e73594d2cd72c5b9590077061fe4578efd15a9a29da8598fac4c3eab303d8079bbf764b4f2436f910cc21992b951f41e74fd8e6665b8577013c1f9f306de5674aeb206505ca81610ed2b480168dcd5b1240416f4eb1d9aaea76ac856c4ca34ce81f0b4607", 16);

        /** Public RSA key exponent for data transfer with authenticator servers */
        private static final BigInteger ms_exponent = new BigInteger("257");
        

    /**
     * Connects to server to get current server time.
     * 
     * @param region the region index like used for initialization
     * 
     * @return Current server time in milliseconds
     * 
     * @throws IOException Common IO exception
     */
    public static long getServerTime(byte region)
                        throws IOException
    {
        HttpResponse response = HttpConnection.doHttpRequest(
                                            new HttpRequest(HttpRequest.REQUEST_TYPE_GET, TIME_URL[region], null));
        
        // Check HTTP status code
        if (response.getResponseCode() != 200)
        {
            throw new IOException("Time request returned HTTP error " + 
                                Integer.toString(response.getResponseCode()));
        }
        
        // Check HTTP body size
        if (response.getResponseBody().length != 8)
        {
            throw new IOException("Time request returned invalid HTTP body");
        }
        
        // Parse result (server time)
        return Util.byteArrayToLong(response.getResponseBody());
    }
    
    /**
     * Retrieves initialization data from authenticator server.
     * 
     * @param region the region for which is requested
     * 
     * @return Initialization data for the mobile authenticator
     * 
     * @throws IOException Common IO exception
     */
    public static Storage getAuthenticatorInitialization(byte region) 
                        throws IOException
    {
        // Create one-time-pad key
        byte[] oneTimePadKey = createPseudoOneTimePadKey();
        
        // Prepare region and model
        byte[] regionBytes = DEFAULT_REGION.getBytes();
        byte[] mobileModel = DEFAULT_MOBILE_MODEL.getBytes();
        
        // prepare unencrypted block
        byte[] unencryptedBlock = new byte[1 + oneTimePadKey.length + 
                                            regionBytes.length + mobileModel.length];
        unencryptedBlock[0] = 1;
        System.arraycopy(oneTimePadKey, 0, unencryptedBlock, 1, oneTimePadKey.length);
        System.arraycopy(regionBytes, 0, unencryptedBlock, 
                        1 + oneTimePadKey.length, regionBytes.length);
        System.arraycopy(mobileModel, 0, unencryptedBlock, 
                        1 + oneTimePadKey.length + regionBytes.length, mobileModel.length);
        
        // Encrypt unencrypted block
        RSAEngine rsaEngine = new RSAEngine();
        rsaEngine.init(true, new RSAKeyParameters(false, ms_modulus, ms_exponent));
        byte[] encryptedBlock = rsaEngine.processBlock(unencryptedBlock, 0, unencryptedBlock.length);
        
        // Create and do HTTP request to mobile authenticator URL
        HttpResponse response = HttpConnection.doHttpRequest(
                                            new HttpRequest(HttpRequest.REQUEST_TYPE_POST, 
                                            INITIALIZATION_URL[region], encryptedBlock));
        
        // Check HTTP status code
        if (response.getResponseCode() != 200)
        {
            throw new IOException("Initialization request returned HTTP error " + 
                                Integer.toString(response.getResponseCode()));
        }
        
        // Check HTTP body size
        if (response.getResponseBody().length != 45)
        {
            throw new IOException("Initialization request returned invalid HTTP body");
        }
        
        // Parse response result to extract server time
        byte[] timeBytes = new byte[8];
        System.arraycopy(response.getResponseBody(), 0, timeBytes, 0, 8);
        
        // Parse further body
        byte[] encryptedContent = new byte[response.getResponseBody().length - 8];
        System.arraycopy(response.getResponseBody(), 8, encryptedContent, 
                            0, encryptedContent.length);
        
        // Do final one time decryption
        byte[] contentDecrypted = doOneTimePadDecryption(encryptedContent, oneTimePadKey);
        
        // Collect storage variables
        byte[] storageKey = new byte[20];
        System.arraycopy(contentDecrypted, 0, storageKey, 0, 20);
        String storageSerial = new String(contentDecrypted, 20, contentDecrypted.length - 20);
        long storageDiff = Util.byteArrayToLong(timeBytes) - System.currentTimeMillis();
        
        // Create and return storage object
        return new Storage(storageKey, storageSerial, storageDiff, region);
    }
    


    /** Creates pseudo one time pad key for initialization purposes */
    private static byte[] createPseudoOneTimePadKey()
    {
        Random rand = new SecureRandom();
        byte[] inText1 = new byte[64];
        byte[] inText2 = new byte[64];
        for (int n = 63; n >= 0; n--)
        {
            inText1[n] = (byte)(Math.abs(rand.nextInt()) % 256);
        }
        for (int n = 63; n >= 0; n--)
        {
            inText2[n] = (byte)(Math.abs(rand.nextInt()) % 256);
        }        
                
        // Create first hash
        SHA1Digest md = new SHA1Digest();
        byte[] hashResult = new byte[40];
        
        md.update(inText1, 0, inText1.length);
        md.doFinal(hashResult, 0);
        md.update(inText2, 0, inText2.length);
        md.doFinal(hashResult, 0x14);
        
        byte[] result = new byte[37];
        System.arraycopy(hashResult, 0, result, 0, 37);
        
        return result;
    }
    
    /** Does one time XOR decryption */
    private static byte[] doOneTimePadDecryption(byte[] encryptedContent, byte[] keyContent)
    {
        byte[] contentDecrypted = new byte[encryptedContent.length];
        for (int n = 0; n < encryptedContent.length; n++)
        {
            contentDecrypted[n] = (byte)(encryptedContent[n] ^ keyContent[n]);
        }
        
        return contentDecrypted;
    }
}
