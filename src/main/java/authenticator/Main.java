/*
 * Runs a command-line authenticator driven by one or two arguments, matched without regard to
 * case, and keeps its state in a properties file in the working directory. INIT enrolls a new
 * authenticator through ServerCommunication and saves the returned Storage. SYNC loads that file,
 * fetches server time and rewrites the file with a new clock offset. GENERATE only loads the file.
 * INIT and SYNC end by printing the current code, as GENERATE does, through
 * printCurrentAuthenticatorCode, which builds a CodeCalculator from the stored key and offset.
 */
package authenticator;

import java.util.Date;

/**
 * Main class of the Mobile Authenticator application
 */
public class Main 
{
    /** The name of the configuration file */
    private static final String CONFIG_FILE = "authenticator.config";

    /**
     * Application start point.
     * 
     * Passed command line parameters:
     *      INIT EU / INIT US --> initializes a new authenticator for the region
     *      SYNC              --> resynchronizes authenticator to server time
     *      GENERATE          --> generates current authenticator code
     */
    public static void main(String[] args)
                    throws Exception
    {
        // Only INIT is recognised with two arguments; any other first word falls through silently
        // to the final exit.
        if (args.length == 2)
        {
            // Initialization necessary
            if (args[0].toUpperCase().equals("INIT"))
            {
                // Check if initialization already succeeded before
                boolean alreadyInitialized = false;
                // Loading doubles as the check for earlier setup: a missing file, a missing
                // property or an unparsable number all throw, and any of these counts as not
                // initialised, so INIT then writes a new file over whatever is there.
                try
                {
                    // initialized if this does not throw an exception
                    new Storage(CONFIG_FILE);
                    alreadyInitialized = true;
                }
                catch (Exception ex)
                {
                    // everything ok -> continue initialization
                }
                
                if (alreadyInitialized)
                {
                    // Already initialized
                    System.out.println("");
                    System.out.println("Initialization data already exist in file \"" + CONFIG_FILE + "\"!");
                    System.out.println("");
                    System.out.println("If you want a new initialization of the authenticator you have to");
                    System.out.println("delete the configuration file first!");
                    System.out.println("");
                    System.out.println("WARNING: This is only advised if you know exactly what you are doing!");
                }
                else
                {
                    // Initialize for which region?
                    int region = -1;
                    // Region indexes 0 and 1 follow the order of the per-region URL arrays in
                    // ServerCommunication, and the index is stored as a byte in the file for later
                    // SYNC calls.
                    if (args[1].toUpperCase().equals("EU"))
                    {
                        region = 0;
                    }
                    else if (args[1].toUpperCase().equals("US"))
                    {
                        region = 1;
                    }
                    else
                    {
                        System.out.println("");
                        System.out.println("Region parameter for initialization necessary!");
                        printUsageInformation();
                    }
                    
                    // Still -1 only when the region word was neither EU nor US, in which case the
                    // usage text has already been printed.
                    if (region != -1)
                    {
                        // Retrieve initialization data for the mobile authenticator
                        Storage storage = ServerCommunication.getAuthenticatorInitialization((byte)region);
                        
                        // Store initialization data
                        long localTime = System.currentTimeMillis();
                        // The offset was fixed inside the enrollment call, so the local time read
                        // just above only serves to show the two clocks side by side.
                        storage.storeToFile(CONFIG_FILE);
                        
                        System.out.println("");
                        System.out.println("Authenticator initialized!");
                        System.out.println("");
                        System.out.println("Authenticator serial number: " + storage.getSerialNumber());
                        System.out.println("Authenticator secret key: " + Util.byteArrayToHexString(storage.getSecretKey()));
                        System.out.println("");
                        System.out.println("Local time: " + (new Date(localTime)).toString());
                        System.out.println("Server time: " + (new Date(localTime + storage.getTimeDifference())).toString());
                        System.out.println("Calculated time difference: " + Long.toString(storage.getTimeDifference()) + " milliseconds");
                        System.out.println("");
                        
                        printCurrentAuthenticatorCode(storage);
                    }
                }
            }
        }
        else if (args.length == 1)
        {
            if (args[0].toUpperCase().equals("SYNC"))
            {
                // Calculate new synchronized storage data
                Storage storage = null;
                try
                {
                    storage = new Storage(CONFIG_FILE);
                }
                catch (Exception ex)
                {
                    System.out.println("");
                    System.out.println("Error: Could not load authenticator settings. Initialization necessary!");
                    // Rethrowing ends main with the loading error, so the System.exit at the end
                    // is not reached on this path.
                    throw ex;
                }
                
                // Retrieve current server time
                long serverTime = ServerCommunication.getServerTime(storage.getRegion());
                
                // Calculate new time difference
                long localTime = System.currentTimeMillis();
                // A positive value means the local clock is behind, e.g. server 1,000,030,000 ms
                // against local 1,000,000,000 ms gives 30,000.
                long timeDifference = serverTime - localTime;
                
                // Store new synchronized settings
                storage = new Storage(storage.getSecretKey(), 
                                        storage.getSerialNumber(),
                                        timeDifference,
                                        storage.getRegion());
                // Only the offset changes; key, serial and region are copied from the loaded file
                // and the file is overwritten in full.
                storage.storeToFile(CONFIG_FILE);
                
                System.out.println("");
                System.out.println("Authenticator synchronized!");
                System.out.println("");
                System.out.println("Local time: " + (new Date(localTime)));
                System.out.println("Server time: " + (new Date(serverTime)));
                System.out.println("New calculated time difference: " + Long.toString(timeDifference) + " milliseconds");
                System.out.println("");
                
                // Uses the rebuilt storage so the printed code already reflects the new offset.
                printCurrentAuthenticatorCode(storage);
            }
            // Generate authenticator code
            else if (args[0].toUpperCase().equals("GENERATE"))
            {
                Storage storage = null;
                try
                {
                    storage = new Storage(CONFIG_FILE);
                }
                catch (Exception ex)
                {
                    System.out.println("");
                    System.out.println("Error: Could not load authenticator settings. Initialization necessary!");
                    // Same loading guard as SYNC; GENERATE never contacts the server and relies
                    // entirely on the stored offset.
                    throw ex;
                }
                
                System.out.println("");
                printCurrentAuthenticatorCode(storage);
            }
            // Unknown parameter
            else
            {
                System.out.println("");
                System.out.println("Unknown parameter: " + args[0]);
                printUsageInformation();
            }
        }
        else
        {
            // Reached for zero arguments or more than two.
            System.out.println("");
            System.out.println("Command parameter necessary! Valid commands are:");
            printUsageInformation();
        }
        
        // Make sure program really terminates
        System.exit(0);
    }
    
    /** Method printing out the current authenticator code on console */
    private static final void printCurrentAuthenticatorCode(Storage storage)
    {
        // A fresh calculator is built per call because its HMAC is keyed in the constructor; the
        // code comes from local time shifted by the stored offset.
        String authenticatorCode = (new CodeCalculator(storage.getSecretKey(), 
                                    storage.getTimeDifference())).calculateCurrentCode(
                                    System.currentTimeMillis());
         
        System.out.println("Authenticator: " + storage.getSerialNumber());
        System.out.println("CURRENT AUTHENTICATOR CODE: " + authenticatorCode);
        System.out.println("");
        // Each of these lines reads the clock again rather than reusing one timestamp.
        System.out.println("Assumed server time: " + (new Date(System.currentTimeMillis() + 
                                                storage.getTimeDifference())));
        // Interval numbers count 30-second steps of adjusted time, e.g. adjusted 1,000,012,345 ms
        // gives interval 33,333.
        long currentKeyInterval = ((System.currentTimeMillis() + storage.getTimeDifference()) / 30000);
        // Remainder into the current step subtracted from 30,000: for 1,000,012,345 the remainder
        // is 22,345, leaving 7,655 ms, always between 1 and 30,000.
        long nextKeyIntervalMillis = 30000 - ((System.currentTimeMillis() + 
                                        storage.getTimeDifference()) % 30000);
        // Integer division truncates, so 7,655 ms prints as 7 seconds and anything under a second
        // prints as 0.
        System.out.println("Key interval: " + Long.toString(currentKeyInterval) + " - Next interval will start in " + 
                    Long.toString(nextKeyIntervalMillis / 1000) + " seconds.");
        System.out.println("");
    }
       
    /** Method printing out usage information on console */
    private static final void printUsageInformation()
    {
        // Lists the three commands accepted by main; the region word for INIT must be EU or US
        // exactly, apart from case.
        System.out.println("");
        System.out.println("INIT EU - initializes the authenticator for European accounts and stores data to \"" + CONFIG_FILE + "\"");
        System.out.println("INIT US - initializes the authenticator for US accounts and stores data to \"" + CONFIG_FILE + "\"");
        System.out.println("");
        System.out.println("SYNC - synchronizes the authenticator time again to server time");
        System.out.println("");
        System.out.println("GENERATE - shows the current authenticator code");
        System.out.println("");
    }
}
