/*
 * Command-line front end for a GAL programmer driven through a JD2XX device. It parses options,
 * builds a GPIO back end and runs the chosen operations on a GALProgrammer. The static jd handle
 * is opened in getProgrammerInterface and closed before exiting once hardware has been used. After
 * power-on the steps run in a fixed order: info, signature check, read, erase with blank check,
 * write with verify, then verify. Each step runs only while retop is still true, so the first
 * failure skips all later steps and makes the final exit code 1.
 */
import java.io.FileNotFoundException;
import java.util.Arrays;

import jd2xx.JD2XX;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

public class JFTGAL {

    protected static JD2XX jd;

    /**
     * Prints the fuses as one line of 0 and 1 characters, e.g. {true,false,true} prints 101, or
     * prints NULL when there is no array.
     */
    private static void dumpBits(boolean[] bits) {
        System.out.println("Bits:");
        if(bits != null) {
            for (int i = 0; i < bits.length; i++) {
                System.out.print((bits[i] ? '1' : '0'));
            }
            System.out.println();
        } else {
            System.out.println("NULL");
        }
    }

    /**
     * Returns the expanded fuse map, or null after printing the cause when the file is missing or
     * malformed; callers treat null as failure.
     */
    public static boolean[] loadJedFile(String fn) {
        JedParser jp = new JedParser();
        try{
            jp.load(fn);
        } catch (FileNotFoundException e){
            System.out.println("File not found!");
            return null;
        } catch (InvalidFileFormatException e){
            System.out.println("Invalid file format: " + e.getMessage());
            return null;
        }
        return jp.getBitMap();
    }

    /**
     * The file name is ignored; the fuses are only printed to standard output.
     */
    public static void saveJedFile(String fn, boolean[] b) {
        System.out.println("Unfortunately, there is no support for writing the JED files. :(");
        System.out.println("But I can give You raw bit stream. Hope it helps. :)");
        dumpBits(b);
    }

    /**
     * Opens device index 0 at baud 6250 before the interface name is checked. FTSynced uses the
     * device directly, while FTAsync wraps it in GPIOSynchronizer so each read is paired with a
     * write. Any other name returns null.
     */
    protected static AbstractSynchronizedGPIO getProgrammerInterface(String interfaceName) throws Exception{
        jd = new JD2XX();
        jd.open(0);
        jd.setBaudRate(6250);
        switch(interfaceName){
            case "FTSynced":
                return new FTSynchronousGPIO(jd,GALProgrammer.OUTPUT_MASK);
            case "FTAsync":
                return new GPIOSynchronizer(new FTAsynchronousGPIO(jd,GALProgrammer.OUTPUT_MASK));
            default:
                return null;
        }

    }

    public static void main(String[] args) throws Exception {
        // An anonymous subclass registers the options in an instance initializer. The defaults for
        // -d and -I mean valueOf returns a value for them even when they are not given.
        OptionParser opt = new OptionParser() {
            {
                accepts("h", "show help").forHelp();
                accepts("d", "set device type").withRequiredArg().describedAs("device").defaultsTo("16V8A");
                accepts("i", "GAL info");
                accepts("E", "erase");
                accepts("w", "write").withRequiredArg().describedAs("file");
                accepts("r", "read").withRequiredArg().describedAs("file");
                accepts("v", "verify").withRequiredArg().describedAs("file");
                accepts("I", "set programmer interface").withRequiredArg().describedAs("interface").defaultsTo("FTSynced");
                accepts("C", "calibrate");
            }
        };
        OptionSet optionSet = null;
        try {
            // A malformed command line prints the parser's message and exits with 1 before any
            // device is opened.
            optionSet = opt.parse(args);
        } catch (OptionException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        if (optionSet.has("h")) {
            opt.printHelpOn(System.out);
            System.exit(0);
        }

        AbstractSynchronizedGPIO programmerBackEnd = getProgrammerInterface(optionSet.valueOf("I").toString());
        if(programmerBackEnd == null){
            System.out.println("Unknown programmer interface. See the code (getProgrammerInterface) for the list of all supported interfaces.");
            System.exit(1);
        }
        GALProgrammer galp = new GALProgrammer(programmerBackEnd);
        galp.setProgressEvent(new ConsoleGALProgressEvent());
        galp.initHardware();

        // An unknown device name is rejected here, before the user is asked to insert a chip.
        if(!galp.selectGAL(optionSet.valueOf("d").toString())){
            System.out.println("Unsupported GAL device. See the code (getBitDislocator) for the list of all supported devices.");
            System.exit(1);
        }

        // Calibration first has the pin set to 12V with no chip present. It then reads the PES
        // from an inserted chip and has the pin set to the voltage that PES reports. It exits with
        // 0 without running any other option.
        if(optionSet.has("C")) {
            System.out.println("I hope that there was no device in the programmer. Please remove it if it is not the case.");
            // System.in.read blocks until a byte arrives, so each prompt waits for ENTER.
            System.in.read();
            galp.powerOn();
            System.out.println("Adjust pin 2 to 12V and press ENTER.");
            System.in.read();
            System.out.println("Powering off...");
            galp.powerOff();
            System.out.println("Insert the GAL and press ENTER.");
            System.in.read();
            galp.powerOn();
            System.out.println("Reading PES...");
            // The chip is powered only while PES is read and is powered off before the result is
            // checked.
            GALPES pes = galp.getPES();
            galp.powerOff();
            if(pes==null){
                System.out.println("Error reading PES!");
                System.exit(1);
            }
            System.out.println("PES:");
            System.out.println(pes);
            System.out.println("Remove the GAL and press ENTER.");
            System.in.read();
            galp.powerOn();
            System.out.println("Adjust pin 2 to " + pes.programmingVPP + "V and press ENTER.");
            System.in.read();
            galp.powerOff();
            System.out.println("The programmer is now calibrated!");
            jd.close();
            System.exit(0);
        }

        System.out.println("Ubaci GAL-a i lupi po tipci ENTER!");
        System.in.read();
        galp.powerOn();
        // retop holds whether every step so far succeeded; it gates each later step and picks the
        // exit code.
        boolean retop = true;
        if(retop && optionSet.has("i")) {
            System.out.println("Pes:");
            System.out.println(galp.getPES());
        }

        // The signature check runs whether or not -i was given, so a mismatch stops read, erase,
        // write and verify.
        if(retop && !galp.checkPES()) {
            System.out.println("Device signature missmatch!");
            retop = false;
        }

        if(retop && optionSet.has("r")) {
            System.out.println("Reading...");
            // Reading never clears retop; dumpBits prints NULL if nothing came back.
            boolean[] bits = galp.readFuses();
            saveJedFile(optionSet.valueOf("r").toString(), bits);
        }

        if(retop && optionSet.has("E")) {
            System.out.println("Erasing...");
            galp.eraseFuses();
            System.out.println("Blank checking...");
            boolean[] bits = galp.readFuses();
            // an erased device reads back with every fuse set
            boolean blank = true;
            if(bits != null) {
                for(boolean bit : bits) {
                    if(!bit) blank = false;
                }
            }
            if(!blank){
                retop = false;
                System.out.println("Problem: Neuspjelo brisanje!");
            } else {
                System.out.println("Erased OK!");
            }
        }

        if(retop && optionSet.has("w")) {
            // A file that fails to load prints its own cause inside loadJedFile; here it only
            // clears retop.
            boolean[] bits = loadJedFile(optionSet.valueOf("w").toString());
            if(bits!=null){
                System.out.println("Programming...");
                galp.writeFuses(bits);
                System.out.println("Verifying...");
                // Arrays.equals checks length and every element, so a read of a different size, or
                // a null read, fails verification.
                if(Arrays.equals(galp.readFuses(),bits)) {
                    System.out.println("Sve OK! :)");
                } else {
                    System.out.println("Nije prosla provjera. :(");
                    retop = false;
                }
            }  else {
                retop = false;
            }
        }

        // Verification reuses the write step's load and comparison but does not program the chip.
        if(retop && optionSet.has("v")) {
            boolean[] bits = loadJedFile(optionSet.valueOf("v").toString());
            if(bits!=null){
                System.out.println("Verifying...");
                if(Arrays.equals(galp.readFuses(),bits)) {
                    System.out.println("Bitovi se poklapaju! :)");
                } else {
                    System.out.println("Nije prosla provjera. :(");
                    retop = false;
                }
            }  else {
                retop = false;
            }
        }
        // Power is removed before the user is told to pull the chip.
        galp.powerOff();
        System.out.println("Izvuci GAL-a i lupi po tipci ENTER!");
        System.in.read();
        jd.close();
        System.exit(retop ? 0 : 1);
    }
}
