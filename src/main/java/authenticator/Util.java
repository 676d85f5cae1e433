package authenticator;

/**
 * Class containing utility functions.
 */
public class Util
{
    /** Converts a long number to a byte array (big endian) */
    public static byte[] longToByteArray(long value)
    {
        byte[] returnValue = new byte[8];
        for (int n = 0; n < 8; n++)
        {
            returnValue[n] = (byte)(value >>> (56 - (8 * n)));
        }
        return returnValue;
    }
    
    /**
     * Converts a part of a byte array to a number. Represented value will
     * be read as big endian.
     * 
     * @param data  Byte array containing the data
     * @param offset    Position where to start reading
     */
    public static int byteArrayToInt(byte[] data, int offset)
    {
        return ((data[offset] & 0xFF) << 24) + ((data[offset+1] & 0xFF) << 16) +
                ((data[offset+2] & 0xFF) << 8) + (data[offset+3] & 0xFF);
    }
    
    /** Converts the whole a byte array to a number as long */
    public static long byteArrayToLong(byte[] data)
    {
        return (((long)data[0] & 0xFF) << 56) + (((long)data[1] & 0xFF) << 48) +
               (((long)data[2] & 0xFF) << 40) + (((long)data[3] & 0xFF) << 32) +
               (((long)data[4] & 0xFF) << 24) + (((long)data[5] & 0xFF) << 16) +
               (((long)data[6] & 0xFF) << 8)  + ((long)data[7] & 0xFF);
    }
    
    /** Converts the whole a byte array to a hex string */
    public static String byteArrayToHexString(byte[] data)
    {
        String result = "";
        for (int n = 0; n < data.length; n++)
        {
            String resultTemp = Integer.toHexString(data[n] & 0xFF);
            if (resultTemp.length() < 2)
            {
                result = new StringBuffer(result).append("0").toString();
            }
            result = new StringBuffer(result).append(resultTemp).toString();
        }
        
        return result;
    }
    
    /** Converts a hex string to a byte array */
    public static byte[] hexStringToByteArray(String data)
    {
        byte[] result = new byte[(data.length() + 1) / 2];
        for (int n = result.length - 1; n >= 0; n--)
        {
            result[n] = (byte)Integer.parseInt(data.substring(Math.max(0, data.length() - 2)), 16);
            data = data.substring(0, Math.max(0, data.length() - 2));
        }
        
        return result;
    }
}
