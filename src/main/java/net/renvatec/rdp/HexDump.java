/*
 * Formats bytes as hex dumps on standard output or in files in the working directory. encode
 * prints offset and hex columns directly, while dump, dumpBuffer and dumpToFile call convert,
 * which uses printLine to build offset, hex and ASCII columns in the static outBuffer. That buffer
 * and runningCount are reset by every convert call, so all dumps share them. The two files open
 * lazily and stay open until closeFile.
 */
package net.renvatec.rdp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import net.renvatec.utils.DataView;

public class HexDump {

    private final static int BYTES_PER_LINE = 16;
    private final static int PADDING = 4;

    /**
     * Prints msg, then for each 16 bytes the offset as eight zero-padded hex digits, a colon and
     * each byte as two hex digits; e.g. len 20 gives lines starting 00000000: and 00000010:, the
     * second holding four bytes.
     */
    public static void encode(byte[] buffer, int len, String msg) {

        int current = 0;
        String line;
        String hex;
        int column;

        System.out.println(msg);
        while (current < len) {
            line = Integer.toHexString(current);

            switch (line.length()) {
            case 1:
                line = "0000000".concat(line);
                break;

            case 2:
                line = "000000".concat(line);
                break;

            case 3:
                line = "00000".concat(line);
                break;

            case 4:
                line = "0000".concat(line);
                break;

            case 5:
                line = "000".concat(line);
                break;

            case 6:
                line = "00".concat(line);
                break;

            case 7:
                line = "0".concat(line);
                break;

            case 8:
                break;

            default:

                return;
            }
            line += ": ";
            column = 0;

            while ((column < BYTES_PER_LINE) && (current < len)) {

                int c = buffer[current] & 0xff;
                hex = Integer.toHexString(c);

                switch (hex.length()) {
                case 1:
                    hex = "0".concat(hex);
                    break;

                case 2:
                    break;

                default:

                    System.out.println(line);
                    return;
                }
                line += hex + " ";
                current++;
                column++;
            }
            System.out.println(line);
        }
    }

    /**
     * Maps 0..15 to a lowercase hex digit, e.g. 11 to b.
     */
    private static char charFromHexDigit(int hex) {

        if (hex >= 0 && hex <= 9) {
            return (char) (hex + '0');
        }
        return (char) (hex - 10 + 'a');
    }

    private static int runningCount = 0;

    private static StringBuilder outBuffer = new StringBuilder();

    private static void printLine(byte[] inLine, int offset, int length) {

        // Print the offset count:
        for (int sPos = 0; sPos < 8; sPos++) {
            // Takes hex digits most significant first; a negative remainder is shifted back into
            // 0..15.
            int digitValue = (runningCount >> (4 * (7 - sPos))) % 16;
            outBuffer.append(charFromHexDigit((digitValue >= 0) ? digitValue : (16 + digitValue)));
        }
        outBuffer.append("  ");

        // Print the bytes in hex and ascii format
        for (int sPos = 0; sPos < length; sPos++) {
            // Converts the signed byte to 0..255, e.g. -16 becomes 240, printed as f0.
            int unsignedValue = inLine[sPos + offset] >= 0 ? inLine[sPos + offset] : 256 + inLine[sPos + offset];

            outBuffer.append(charFromHexDigit(unsignedValue / 16));
            outBuffer.append(charFromHexDigit(unsignedValue % 16));
            outBuffer.append(' ');
        }

        // Space over to where a full-sized display would put the ascii decode
        for (int filler = 0; filler < PADDING + (3 * (BYTES_PER_LINE - length)); filler++) {
            outBuffer.append(' ');
        }
        // Write the ascii decode
        for (int sPos = 0; sPos < length; sPos++) {
            char c = (char) (inLine[sPos + offset]);
            // A negative byte cast to char lands above 127, so it also prints as a dot.
            if (c < 32 || c >= 127) {
                outBuffer.append('.');
            } else {
                outBuffer.append(c);
            }
        }
        outBuffer.append('\n');
    }

    public static void dump(byte buffer[], int len, String msg) {

        System.out.println(msg);
        convert(buffer, len);
        System.out.println(outBuffer);
    }

    public static void dumpBuffer(DataView buffer, String msg) {

        // Uses the view's end mark, or its capacity when the end is below 1.
        int length = buffer.getEnd();
        if (length < 1) {
            length = buffer.getCapacity();
        }
        dump(buffer.getData(), length, msg);
    }

    /**
     * Length 40 yields full lines at offsets 0 and 0x10 and an 8-byte line at 0x20; length 0
     * leaves outBuffer empty.
     */
    private static void convert(byte[] inBuf, int length) {

        runningCount = 0;
        outBuffer.setLength(0);
        int bytesCovered = 0;
        int bytesToWrite = length;
        while (bytesToWrite >= BYTES_PER_LINE) {
            printLine(inBuf, bytesCovered, BYTES_PER_LINE);
            bytesCovered += BYTES_PER_LINE;
            bytesToWrite -= BYTES_PER_LINE;
            runningCount += BYTES_PER_LINE;
        }
        if (bytesToWrite > 0) {
            printLine(inBuf, bytesCovered, bytesToWrite);
        }
    }

    private static FileOutputStream fos;
    private static FileWriter fw;
    private static int dumpCount = 0;

    /**
     * Writes msg plus a running count, e.g. recv3, then the dump to rdp.txt, which is truncated on
     * first open; errors are printed, not thrown.
     */
    public static void dumpToFile(byte buffer[], int len, String msg) {

        if (fw == null) {
            try {
                fw = new FileWriter("rdp.txt", false);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            fw.write(msg + dumpCount++ + "\n");
            convert(buffer, len);
            fw.write(outBuffer.toString() + "\n");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void dumpToBinaryFile(byte buffer[], int offset, int len) throws IOException {

        if (fos == null) {
            fos = new FileOutputStream(new File("rdp.out"));
        }

        fos.write(buffer, offset, len);
    }

    /**
     * Clearing the fields makes the next dump reopen, and so truncate, its file.
     */
    public static void closeFile() throws IOException {

        if (fw != null) {
            fw.flush();
            fw.close();
            fw = null;
        }

        if (fos != null) {
            fos.flush();
            fos.close();
            fos = null;
        }
    }
}
