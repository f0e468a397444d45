/*
 * Reads one hole's binary resource in a fixed order: three counts, the int table, the packed
 * shorts, two-byte rows, then two header bytes and two footer bytes. It turns the packed shorts
 * into a per-row bitmask table and a cell-to-value Hashtable, whose layout matches what
 * PathPlanner.cellCost reads. The getters hand out the structures the constructor built. The
 * static helpers need no loaded hole: getPattern and randomStep pick among fixed values by index,
 * and getPar works from course and hole numbers alone.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

/**
 * Loads one hole from /data/<course>_<hole>.dat and keeps its tables.
 */
public class MapDataLoader {
    private int[] intTable;
    private short[] shortTable;
    private byte[][] byteRows;
    private byte[] headerBytes;
    private byte[] footerBytes;
    private int itemCount;
    private Hashtable lookupTable;
    public static final String courseNames[] = {
        "Birchwood", "Glen Waters"
    };

    public MapDataLoader(int course, int hole) {
        try {
            // Any failure from here on, such as a missing resource or a stream that ends early,
            // lands in the empty catch. Fields not yet assigned at that point stay null.
            InputStream resource = getClass().getResourceAsStream("/data/" + course + "_" + hole + ".dat");
            DataInputStream in = new DataInputStream(resource);
            int intCount = in.readInt();
            itemCount = in.readInt();
            int rowCount = in.readInt();
            intTable = new int[intCount];
            for(int n = 0; n < intCount; n++)
                intTable[n] = in.readInt();

            // The packed shorts are only a staging buffer. They are decoded after the trailing
            // header and footer bytes have been read, because the stream holds those after them.
            short packed[] = new short[itemCount];
            for(int n = 0; n < itemCount; n++)
                packed[n] = in.readShort();

            byteRows = new byte[rowCount][2];
            for(int row = 0; row < rowCount; row++)
            {
                for(int col = 0; col < byteRows[row].length; col++)
                    byteRows[row][col] = in.readByte();

            }

            headerBytes = new byte[2];
            headerBytes[0] = in.readByte();
            headerBytes[1] = in.readByte();
            footerBytes = new byte[2];
            footerBytes[0] = in.readByte();
            footerBytes[1] = in.readByte();
            lookupTable = new Hashtable(itemCount);
            shortTable = new short[intTable.length];
            // Each entry packs x in bits 10-14, y in bits 5-9 and the value in bits 0-4.
            for(int n = 0; n < packed.length; n++)
            {
                int x = packed[n] >> 10 & 0x1f;
                int y = packed[n] >> 5 & 0x1f;
                // Bits are added with += rather than set, so each (x, y) pair must appear once,
                // and y must be below intCount. Example: packed 3143 gives x 3, y 2, value 7, so
                // shortTable[2] gains 8 and key 35 maps to 7.
                shortTable[y] += 1 << x;
                // The key (y << 4) + x is unique only while x stays below 16.
                lookupTable.put(new Integer((y << 4) + x), new Integer(packed[n] & 0x1f));
            }

            resource.close();
            packed = null;
            in = null;
            resource = null;
            Runtime.getRuntime().gc();
        }
        catch(Exception exception) { }
    }

    /**
     * These getters return the loader's own arrays and table, not copies, so a write through one
     * is seen by every holder.
     */
    public int[] getIntTable() {
        return intTable;
    }

    public byte[] getFooterBytes() {
        return footerBytes;
    }

    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    public byte[][] getByteRows() {
        return byteRows;
    }

    public short[] getShortTable() {
        return shortTable;
    }

    public Hashtable getLookupTable() {
        return lookupTable;
    }

    public short[] getPattern(int i) {
        // Each call returns a new 15-element array. Index 0 and index 1 have their own patterns,
        // and any other index gets the third.
        switch(i) {
        case 0:
            return (new short[] {
                0, 5, 5, 5, 2, 8, 4, 4, 4, 6,
                1, 7, 7, 7, 3
            });

        case 1:
            return (new short[] {
                0, 5, 5, 5, 2, 1, 4, 4, 4, 6,
                13, 11, 7, 7, 3
            });
        }
        return (new short[] {
            13, 13, 0, 5, 2, 0, 5, 4, 7, 3,
            1, 7, 9, 13, 13
        });
    }

    public static int randomStep(int i) {
        // nextInt() % 2 is -1, 0 or 1, so Math.abs leaves j at 0 or 1 and each branch chooses one
        // of its two values. A new Random is created on every call.
        int j = Math.abs((new Random()).nextInt() % 2);
        switch(i) {
        case 0:
            return j == 0 ? 8 : 6;

        case 1:
            return j == 0 ? 7 : 8;

        default:
            return j == 0 ? 3 : 6;
        }
    }

    /**
     * Returns the hole's par. Course 0 has par 5 on holes 5, 9 and 11 and par 3
     * on holes 3, 6 and 12. Every other course has par 5 on holes 7 and 14 and par 3 on holes 8
     * and 13. All remaining holes are par 4.
     */
    public static int getPar(int course, int hole) {
        switch(course) {
        case 0:
            switch(hole) {
            case 5:
            case 9:
            case 11:
                return 5;

            default:
                return 4;

            case 3:
            case 6:
            case 12:
                return 3;
            }

        default:
            return hole != 7 && hole != 14 ? hole != 8 && hole != 13 ? 4 : 3 : 5;
        }
    }
}
