package app.maintenance;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 
 * Calculating CIDR range
 */
public class CidrRange {
    
    private final String cidr;
    
    private InetAddress baseAddress;
    
    private InetAddress firstAddress;
    
    private InetAddress lastAddress;
    
    private final int prefixLength;

    /**
     * Expects "address/prefix"; throws IllegalArgumentException without a slash and
     * NumberFormatException for a non-numeric prefix.
     */
    public CidrRange(String cidr) throws UnknownHostException {
        this.cidr = cidr;
        if (!this.cidr.contains("/")) {
            throw new IllegalArgumentException("not an valid CIDR format!");
        }
        int idx = this.cidr.indexOf("/");
        String addressPart = this.cidr.substring(0, idx);
        String networkPart = this.cidr.substring(idx + 1);

        baseAddress = InetAddress.getByName(addressPart);
        prefixLength = Integer.parseInt(networkPart);
        computeRange();
    }
    
    // ****** PRIVATE METHODS ******
    /**
     * Calculates the first and last address for the current base address and prefix length.
     */
    private void computeRange() throws UnknownHostException {
        ByteBuffer buffer;
        int size;
        if (baseAddress.getAddress().length == 4) {
            buffer = ByteBuffer.allocate(4).putInt(-1);
            size = 4;
        } else {
            buffer = ByteBuffer.allocate(16).putLong(-1L).putLong(-1L);
            size = 16;
        }
        // Mask keeps the top prefixLength bits: not() of an all-ones value gives zero here, and
        // shiftRight fills from the left, e.g. a /24 on IPv4 leaves 24 one bits and eight zero
        // bits.
        BigInteger mask = (new BigInteger(1, buffer.array())).not().shiftRight(this.prefixLength);

        ByteBuffer baseBuffer = ByteBuffer.wrap(baseAddress.getAddress());
        BigInteger baseIp = new BigInteger(1, baseBuffer.array());

        BigInteger start = baseIp.and(mask);
        BigInteger end = start.add(mask.not());

        // BigInteger.toByteArray may add a leading sign byte or drop leading zero bytes, so both
        // arrays are cut or padded to exactly 4 or 16 bytes before getByAddress.
        byte[] startBytes = padBytes(start.toByteArray(), size);
        byte[] endBytes = padBytes(end.toByteArray(), size);

        this.firstAddress = InetAddress.getByAddress(startBytes);
        this.lastAddress = InetAddress.getByAddress(endBytes);
    }

    /**
     * Pads the specified byte array to the given length, splitting off a potential sign byte.
     * @param bytes The byte array to convert.
     * @param size The final array length. Pads with zeros if original length is shorter.
     * @return The padded byte array.
     */
    private byte[] padBytes(byte[] bytes, int size) {
        List<Byte> byteList = new ArrayList<>();
        // Reduce length to size if bytes is longer than size.
        for (int i = 0; i < size; i++) {
            if ((bytes.length - 1 - i) >= 0) {
            	// insert, not add.
                byteList.add(0, bytes[(bytes.length - 1 - i)]);
            } else {
                break;
            }
        }

        // Pad if bytes is shorter than size.
        int isize = byteList.size(); // set variable size, so not continuously retrieved.
        for (int i = 0; i < (size - isize); i++) {
        	// insert, not add.
            byteList.add(0, (byte) 0);
        }

        // convert the java.util.List<Byte> into a byte[]
        byte[] result = new byte[byteList.size()];
        for (int i = 0; i < byteList.size(); i++) {
            result[i] = byteList.get(i);            
        }
        return result;
    }
    
    // ****** PUBLIC METHODS ******
    /**
     * Getter for the first address - originates from the base address and the network prefix.
     * @return The first address of the range as text.
     */
    public String getFirstAddress() {
        return this.firstAddress.getHostAddress();
    }
    /**
     * Getter for the last address - originates from the base address and the network prefix.
     * @return The last address of the range as text.
     */
    public String getLastAddress() {
        return this.lastAddress.getHostAddress();
    }
    /**
     * Checks whether the specified address is within the range of addresses.
     * @param ipAddressStr The address to test.
     * @return True if the passed address is equal to the first or last one or lies between them.
     * False otherwise.
     * @throws UnknownHostException when parsing of passed IP address fails.
     */
    public boolean contains(String ipAddressStr) throws UnknownHostException {
        InetAddress ipAddress = InetAddress.getByName(ipAddressStr);
        BigInteger begin = new BigInteger(1, this.firstAddress.getAddress());
        BigInteger end = new BigInteger(1, this.lastAddress.getAddress());
        BigInteger test = new BigInteger(1, ipAddress.getAddress());
        int left = begin.compareTo(test);
        int right = test.compareTo(end);
        // Inclusive on both ends; an address of a different family is compared as a plain unsigned
        // number.
        return (left == -1 || left == 0) && (right == -1 || right == 0);
    }
    
}
