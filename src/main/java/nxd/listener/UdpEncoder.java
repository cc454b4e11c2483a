/*
 * Converts text to and from the padded Base64 form used on the node UDP link. encode
 * Base64-encodes the text, puts four random letters in front and inserts two more before the last
 * two characters. decode removes the inner pair, then the front four, then Base64-decodes what is
 * left. main round-trips three sample commands.
 */
package nxd.listener;

import java.util.Base64;
import java.util.Random;

public class UdpEncoder {
    private final int headNoiseLen = 4;
    private final int tailNoiseLen = 2;
    private final int tailKeepLen = 2;
    private final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private Base64.Encoder encoder = null;
    private Base64.Decoder decoder = null;

    public UdpEncoder() {
        this.encoder = Base64.getEncoder();
        this.decoder = Base64.getDecoder();
    }

    // Inserts two random letters before the last two characters.
    private String addNoise(String orig) {
        // Splits two characters from the end: "abcdEFGH" becomes "abcdEF" + noise + "GH". Input
        // shorter than two characters makes substring throw.
        int pos = orig.length() - 2;
        String left = orig.substring(0, pos);
        String right = orig.substring(pos);
        String noise = randomString(2);
        return left + noise + right;
    }

    // Drops the two letters inserted by addNoise.
    private String removeNoise(String orig) {
        // Cuts the pair just before the last two characters. For "abcdEFxyGH" (length 10),
        // pos_left is 6, giving "abcdEF" + "GH".
        int pos_left = orig.length() - 2 - 2;
        String left = orig.substring(0, pos_left);
        String right = orig.substring(pos_left + 2);
        return left + right;
    }

    // Base64 with four random letters in front and two more near the end.
    synchronized public String encode(String inStr) {
        // Both getBytes() here and new String in decode use the platform default charset, so
        // non-ASCII text round-trips only when both ends share that default.
        byte[] bs = encoder.encode(inStr.getBytes());
        String encStr = new String(bs);
        String noiseStr = randomString(4);
        String messed = noiseStr + encStr;
        return addNoise(messed);
    }

    synchronized public String decode(String inStr) {
        try {
            inStr = removeNoise(inStr);
            String newStr = inStr.substring(4, inStr.length());
            byte[] bs = decoder.decode(newStr.getBytes());
            return new String(bs);
        } catch (Exception err) {
            System.out.println("UdpEncoder.decode, " + err.toString());
            System.out.println("UdpEncoder.decode, " + inStr);
        }
        return "";
    }

    private String randomString(int len) {
        StringBuilder sb = new StringBuilder();
        char ch;
        // A new Random is made per call; the bound of 52 matches the length of letters.
        Random rand = new Random();
        int pos;
        for (int i = 0; i < len; i++) {
            pos = rand.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length());
            ch = letters.charAt(pos);
            sb.append(ch);
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        UdpEncoder encoder = new UdpEncoder();
        String str = encoder.encode("/PING");
        System.out.println(str);
        System.out.println(encoder.decode(str));
        System.out.println("");

        str = encoder.encode("/ALX 9900test");
        System.out.println(str);
        System.out.println(encoder.decode(str));
        System.out.println("");

        str = encoder.encode("/ALX 9900한글 test");
        System.out.println(str);
        System.out.println(encoder.decode(str));
    }
}
