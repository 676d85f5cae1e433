package authenticator;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * This class is responsible for calculating the current code of the
 * authenticator depending on the current time and a secret key.
 */
public class CodeCalculator 
{
    /** The difference between local time and server time */
    private long m_timeDifference;

    /**
     * Constructor with the given secret key
     * 
     * @param secretKey     the secret key
     * @param timeDifference    difference between local time and server time
     */
    public CodeCalculator(byte[] secretKey, long timeDifference)
    {
        m_hMac.init(new KeyParameter(secretKey));
        
        m_timeDifference = timeDifference;
    }
    
    
    
    private HMac m_hMac = new HMac(new SHA1Digest());
    
    
    
    /**
     * Calculates the current authenticator code for given local system time.
     * 
     * @param timestamp current local system time
     * @return  current authenticator code
     */
    public String calculateCurrentCode(long timestamp)
    {
        String result =  Integer.toString(calculateCurrentCodeAsInt(
                                    (timestamp + m_timeDifference) / 30000));
        
        // Add leading zeroes if necessary
        while (result.length() < 8)
        {
            result = new StringBuffer("0").append(result).toString();
        }
        
        return result;
    }
    
    /**
     * Calculates the current int value of this authenticator for given key 
     * interval number.
     * 
     * @param keyInterval   Key interval number to calculate authenticator code for
     * 
     * @return int value of current authenticator code
     */
    private int calculateCurrentCodeAsInt(long keyInterval)
    {
        m_hMac.update(Util.longToByteArray(keyInterval), 0, 8);
        byte[] result = new byte[m_hMac.getMacSize()];
        m_hMac.doFinal(result, 0);
        return selectIntFromMacResult(result) % 100000000;
    }
    
    /**
     * Does some calculation with the generated MAC result in order to create
     * a non-negative int value of it. The value is read at an offset taken
     * from the low four bits of the last MAC byte.
     * 
     * @param macResult MAC result
     * 
     * @return Calculation result as int.
     */
    private static int selectIntFromMacResult(byte[] macResult)
    {
        int offset = macResult[macResult.length - 1] & 0x0F;
        
        return Util.byteArrayToInt(macResult, offset) & 0x7FFFFFFF;
    }
}
