/*
 * Reads the "/Boxal.inf" resource as comma-separated lines keyed by the integer before the first
 * comma, then copies row 41's fields and row 102's presence into static fields. load must run
 * before those fields hold anything but their defaults. Afterwards the row table is dropped, so
 * the lookup helpers return null, -999 or false. getRowField keeps the last row it fetched in
 * lastKey and currentRow, so repeated reads of one row skip the table lookup. Missing and empty
 * fields read as -999.
 */
import java.io.InputStream;
import java.util.Hashtable;

final class ConfigTable {
    /**
     * Key of the row cached in currentRow, or -1 when no row is cached.
     */
    private static int lastKey = -1;
    private static String currentRow;
    private static Hashtable rows;

    static boolean row41Enabled = false;
    static int row41Col1 = 0;
    static int row41Col2 = 0;
    static int row41Col3 = 0;
    static int row41Col4 = 0;
    static int row41Col5 = 0;
    static int row41Col6 = 0;
    static int row41Col7 = 0;
    static int row41Col8 = 0;
    static int row41Col9 = 0;
    static int row41Col10 = 0;
    static int row41Col11 = 0;
    static int row41Col12 = 0;
    static int row41Col13 = 0;
    static int row41Col14 = 0;
    static int row41Col15 = 0;
    static int row41Col16 = 0;
    static int row41Col17 = 0;
    static int row41Col18 = 0;

    static boolean row102Enabled = false;

    /**
     * Field 0 is the key text, which cannot be empty for a stored row, so this is true exactly
     * when the row exists.
     */
    private static boolean hasRow(int rowNum) {
        boolean result = false;
        int id;

        if (rows == null) {
            return false;
        }

        id = -999;
        String v = getRowField(rowNum, 0);

        if (v != null) {
            if (v.equals("")) {
                id = -999;
            } else {
                id = 1;
            }
        }
        if (id != -999)
            result = true;
        return result;
    }

    /**
     * Returns -999 for a missing row, a missing field or an empty field; a non-numeric field
     * throws NumberFormatException to the caller.
     */
    private static int getRowInt(int rowNum, int pos) {
        int result = -999;
        if (rows == null) {
            return -999;
        }

        String value = getRowField(rowNum, pos);
        if (value != null) {
            if (value.equals("")) {
                result = -999;
            } else {
                result = Integer.valueOf(value).intValue();
            }
        }

        return result;
    }

    private static String getRowField(int rowNum, int index) {
        // Field 0 is the text before the first comma and field n the text after the nth comma,
        // trimmed. For "41, 3,,7": field 1 is "3", field 2 is "", field 3 is "7" and field 4 is
        // null.
        char separator = ',';

        if (rows == null) {
            return null;
        }
        // Only a change of key reads the table; a missing row also clears the cache.
        if (lastKey != rowNum) {
            currentRow = (String) rows.get(new Integer(rowNum));
            if (currentRow == null) {
                lastKey = -1;
                return null;
            }
            lastKey = rowNum;
        }
        int r = -1;

        // r ends on the comma before the wanted field, or stays -1 for field 0.
        for (int i = 0; i < index; ++i) {
            r = currentRow.indexOf(separator, r + 1);

            if (r == -1) {
                return null;
            }
        }

        int e = currentRow.indexOf(separator, r + 1);

        if (e == -1) {
            return currentRow.substring(r + 1).trim();
        }

        return currentRow.substring(r + 1, e).trim();
    }

    /**
     * Returns false when the resource is missing or any read or parse fails.
     */
    static boolean load() {
        try {
            // The class of a string literal is String; the leading '/' makes the path absolute.
            InputStream src = "/Boxal.inf".getClass().getResourceAsStream("/Boxal.inf");
            int read;

            if (src == null) {
                System.out.println("no stream");
                return false;
            }

            try {
                StringBuffer strBuf = new StringBuffer();
                rows = new Hashtable();

                // Bytes are taken one at a time as characters, so only single-byte text keeps its
                // meaning; a last line without a trailing newline is never stored.
                while ((read = src.read()) != -1) {
                    char c = (char) read;

                    if (c == '\n') {
                        int end;
                        String record = strBuf.toString();
                        int commaIndex = record.indexOf(',');
                        if (commaIndex == -1) {
                            // Without a comma, the last character is cut from the key, which drops
                            // the CR of a CR LF line, so "263\r" gives 263. The stored record
                            // keeps its CR, and trim removes it from the last field.
                            end = record.length() - 1;
                        } else {
                            end = commaIndex;
                        }

                        String keyText = record.substring(0, end);
                        // A duplicate key replaces the earlier line.
                        rows.put(new Integer(Integer.parseInt(keyText)), record);
                        strBuf.delete(0, strBuf.length());
                    } else {
                        strBuf.append(c);
                    }
                }

                src.close();

                hasRow(1);
                hasRow(2);
                getRowInt(2, 1);
                hasRow(3);
                hasRow(11);
                getRowInt(11, 1);
                hasRow(12);
                hasRow(13);
                hasRow(21);
                getRowInt(21, 1);
                getRowInt(21, 2);
                hasRow(22);
                hasRow(23);
                getRowInt(23, 1);

                // Each column is -999 when absent or empty; a non-numeric one throws, and load
                // then returns false.
                row41Enabled = hasRow(41);
                row41Col1 = getRowInt(41, 1);
                row41Col2 = getRowInt(41, 2);
                row41Col3 = getRowInt(41, 3);
                row41Col4 = getRowInt(41, 4);
                row41Col5 = getRowInt(41, 5);
                row41Col6 = getRowInt(41, 6);
                row41Col7 = getRowInt(41, 7);
                row41Col8 = getRowInt(41, 8);
                row41Col9 = getRowInt(41, 9);
                row41Col10 = getRowInt(41, 10);
                row41Col11 = getRowInt(41, 11);
                row41Col12 = getRowInt(41, 12);
                row41Col13 = getRowInt(41, 13);
                row41Col14 = getRowInt(41, 14);
                row41Col15 = getRowInt(41, 15);
                row41Col16 = getRowInt(41, 16);
                row41Col17 = getRowInt(41, 17);
                row41Col18 = getRowInt(41, 18);

                hasRow(42);
                hasRow(43);
                hasRow(60);
                hasRow(61);
                getRowInt(61, 1);
                hasRow(63);
                getRowInt(63, 1);
                hasRow(65);
                getRowInt(65, 1);
                getRowInt(65, 2);
                hasRow(68);
                getRowInt(68, 1);
                getRowInt(68, 2);
                getRowInt(68, 3);
                getRowInt(68, 4);
                hasRow(73);
                hasRow(74);
                getRowInt(74, 1);
                hasRow(76);
                hasRow(77);
                hasRow(78);
                hasRow(79);
                hasRow(80);
                hasRow(81);
                hasRow(82);
                hasRow(83);
                hasRow(263);
                hasRow(85);
                getRowInt(101, 1);

                row102Enabled = hasRow(102);

                hasRow(103);
                getRowInt(103, 1);
                hasRow(208);
                hasRow(86);
                hasRow(258);
                hasRow(259);
                hasRow(260);
                hasRow(261);
                hasRow(262);
                hasRow(221);
                hasRow(111);
                hasRow(112);
                hasRow(113);
                hasRow(114);
                hasRow(115);
                getRowField(200, 0);
                hasRow(214);
                hasRow(222);
                hasRow(131);
                getRowInt(131, 1);
                getRowInt(131, 1);
                getRowInt(131, 1);
                // With the table dropped, later lookups return null, -999 or false, while the
                // static fields keep their values.
                rows = null;

                return true;

            } catch (Exception e) {
                System.out.println(e.toString());
                src.close();
                return false;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }
}
