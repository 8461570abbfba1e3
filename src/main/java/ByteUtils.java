/**
 * Converts between an int and four bytes in an array, in big-endian or little-endian order.
 * Nothing checks bounds, so offset + 3 must be inside the array.
 */
final class ByteUtils {

    public static final void writeIntBigEndian(int value, byte[] array, int offset) {
        // The byte cast keeps only the low 8 bits, so >> and >>> give the same byte here.
        array[offset]     = (byte) (value >> 24);  // 取最高 8 位元
        array[offset + 1] = (byte) (value >>> 16); // 取次高 8 位元
        array[offset + 2] = (byte) (value >>> 8);  // 取次低 8 位元
        array[offset + 3] = (byte) value;          // 取最低 8 位元
    }

    public static final int readIntBigEndian(byte[] array, int offset) {
        // Masking with 0xFF stops sign extension; the bytes 0x12 0x34 0x56 0x78 give 0x12345678.
        return (array[offset]     & 0xFF) << 24 |
               (array[offset + 1] & 0xFF) << 16 |
               (array[offset + 2] & 0xFF) << 8 |
               (array[offset + 3] & 0xFF);
    }

    /**
     * The same four bytes read here give 0x78563412.
     */
    public static final int readIntLittleEndian(byte[] array, int offset) {
        return (array[offset + 3] & 0xFF) << 24 |
               (array[offset + 2] & 0xFF) << 16 |
               (array[offset + 1] & 0xFF) << 8 |
               (array[offset] & 0xFF);
    }
}
