/*
 * Reads a JED fuse file into header values and a map of fuse blocks keyed by start address. It
 * then expands these into a flat fuse array on request. load splits the text into fields at '*'
 * and requires the first field to start with STX. It reads fields until ETX or the end of input
 * and ignores commands it does not know. getBitMap builds its result from the values the last load
 * left behind.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * JED file parser
 */
public class JedParser {

    protected int num_bits = 0;
    protected int num_pins = 0;
    protected boolean protection = false;
    protected boolean defaultFuse = false;
    /**
     * Fuse blocks from L fields, keyed by first fuse index; a repeated address replaces the
     * earlier block.
     */
    protected HashMap<Integer, List<Boolean>> blocks = new HashMap<>();
    private final char STX = 0x02;
    private final char ETX = 0x03;

    public int getNumPins(){
        return num_pins;
    }
    public int getNumBits(){
        return num_bits;
    }
    public boolean getProtection(){
        return protection;
    }
    /**
     * Fuses not covered by any block take the F default. E.g. with QF 8, F0 and a block 101 at
     * address 2, the result is 00101000.
     */
    public boolean[] getBitMap(){
        boolean bm[] = new boolean[num_bits];
        Arrays.fill(bm,defaultFuse);
        for(HashMap.Entry<Integer, List<Boolean>> e: blocks.entrySet()){
            int idx = e.getKey();
            for(Boolean b : e.getValue()){
                bm[idx++] = b;
            }
        }
        return bm;
    }
    public void clear(){
        num_bits = 0;
        num_pins = 0;
        protection = false;
        blocks.clear();
    }
    public void load(String filename) throws FileNotFoundException, InvalidFileFormatException{
        clear();
        Scanner sc = new Scanner(new BufferedReader(new FileReader(filename)));
        // Fields end at '*' with surrounding whitespace trimmed, so each token holds one field
        // such as QF2194.
        sc.useDelimiter("\\s*\\*\\s*");
        try{
            String sop = sc.next();
            if(sop.length() == 0 || sop.charAt(0) != STX) throw new InvalidFileFormatException("Missing STX");
            scanLoop:
            while(sc.hasNext()) {
                String token = sc.next();
                Scanner scs = new Scanner(token);
                // The letters before the first digit or whitespace form the command, e.g. L0032
                // 0101 gives L. The delimiter then switches to whitespace so the numbers after the
                // command can be read.
                scs.useDelimiter("[0-9\\s]");
                String cmd = scs.next();
                scs.useDelimiter("\\s");
                switch (cmd) {
                    case "QP":
                        num_pins = scs.nextInt();
                        break;
                    case "QF":
                        num_bits = scs.nextInt();
                        break;
                    case "F":
                        defaultFuse = scs.nextInt() == 1;
                        break;
                    case "G":
                        protection = scs.nextInt() == 1;
                        break;
                    // ETX ends parsing; nothing after it is read.
                    case ETX + "":
                        break scanLoop;
                    case "L":
                        // The address is read as decimal. All following whitespace-separated
                        // groups are appended, with each '1' becoming true and any other character
                        // false.
                        int addr = scs.nextInt();
                        List<Boolean> l = new ArrayList<>();
                        while(scs.hasNext()){
                            for(char c : scs.next().toCharArray()) l.add(c == '1');
                        }
                        blocks.put(addr,l);
                        break;
                }
            }
        } catch(NoSuchElementException e){
            throw new InvalidFileFormatException("Parsing error");
        } finally {
            sc.close();
        }

        // QF must be set. E.g. a 5-fuse block at 2190 exceeds QF 2194 because 2190+5=2195.
        if(num_bits == 0 ) throw new InvalidFileFormatException("Number of bits not set");
        for(HashMap.Entry<Integer, List<Boolean>> e: blocks.entrySet()){
            if(e.getKey()+e.getValue().size() > num_bits) throw new InvalidFileFormatException("Bit out of bounds");
        }
    }
}
