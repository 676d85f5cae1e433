package authenticator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class stores the storage data and handles storage to file and loading
 * from file.
 */
public class Storage 
{
    /** The secret key used for calculation of sub sequent codes */
    private byte[] m_secretKey;
    
    /** The authenticator serial number */
    private String m_serialNumber;
    
    /** The time difference between server time and local time */
    private long m_timeDifference;
    
    /** The authenticator region */
    private byte m_region;


    /** Storage constructor initializing the storage variables with the given values */
    public Storage(byte[] secretKey, String serialNumber, long timeDifference, byte region)
    {
        m_secretKey = secretKey;
        m_serialNumber = serialNumber;
        m_timeDifference = timeDifference;
        m_region = region;
    }
    
    /**
     * Storage constructor loading the content of the storage from the file.
     * 
     * @param fileName Name of the storage file
     * 
     * @throws IOException Common IO exception
     */
    public Storage(String fileName)
                    throws IOException
    {
        Properties config = new Properties();
        FileInputStream configFile = new FileInputStream(fileName);
        try
        {
            // Load configuration file
            config.load(configFile);
        }
        finally
        {
            configFile.close();
        }

        // SecretKey
        String secretKeyString = config.getProperty("SecretKey");
        if (secretKeyString == null)
        {
            throw new IOException("SecretKey property not found");
        }
        if (secretKeyString.length() != 40)
        {
            throw new IOException("SecretKey property has wrong size");
        }
        m_secretKey = Util.hexStringToByteArray(secretKeyString);
        
        // SerialNumber
        m_serialNumber = config.getProperty("SerialNumber");
        if (m_serialNumber == null)
        {
            throw new IOException("SerialNumber property not found");
        }
        
        // TimeDifference
        String timeDiffString = config.getProperty("TimeDifference");
        if (timeDiffString == null)
        {
            throw new IOException("TimeDifference property not found");
        }
        m_timeDifference = Long.parseLong(timeDiffString);
        
        // Region
        String regionString = config.getProperty("Region");
        if (regionString == null)
        {
            throw new IOException("Region property not found");
        }
        m_region = Byte.parseByte(regionString);
    }    
    
    /** Returns the secret key */
    public byte[] getSecretKey()
    {
        return m_secretKey;
    }
    
    /** Returns the authenticator serial number */
    public String getSerialNumber()
    {
        return m_serialNumber;
    }
    
    /** Returns the time difference between server time and local time */
    public long getTimeDifference()
    {
        return m_timeDifference;
    }
    
    /** Returns the authenticator region */
    public byte getRegion()
    {
        return m_region;
    }
    
    /** Stores Storage content to config file */
    public void storeToFile(String fileName)
                    throws IOException
    {
        Properties config = new Properties();
        
        config.put("SecretKey", Util.byteArrayToHexString(m_secretKey));
        config.put("SerialNumber", m_serialNumber);
        config.put("TimeDifference", Long.toString(m_timeDifference));
        config.put("Region", Byte.toString(m_region));
        
        // Write file
        FileOutputStream configFile = new FileOutputStream(fileName);
        try
        {
            config.store(configFile, "Mobile Authenticator Settings");
        }
        finally
        {
            configFile.close();
        }
    }
}
