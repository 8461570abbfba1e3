/**
 * Packs an int into four bytes, most significant first, and reads an int back in either byte
 * order. It also works out one coordinate of a cubic Bezier curve from four points in fixed point,
 * where 256 stands for one. Each Bezier term builds its weight with three rounded multiplications.
 * Each is done in long, then 128 is added and the result is shifted right 8, so every step rounds
 * to the nearest 1/256: 100 scaled by 128 gives (12800 + 128) >> 8 = 50. The two middle terms use
 * 3 * t for the binomial factor. t is clamped only from above, so a negative t passes through
 * unchanged. writeIntBE of 0x01020304 gives the bytes 01 02 03 04, which readIntBE turns back into
 * 0x01020304 and readIntLE into 0x04030201. Masking each byte with 0xFF stops negative bytes from
 * sign-extending.
 */
final class ByteUtil 
{
	public static final void writeIntBE(int value, byte[] bytes, int start)
	{
		bytes[start + 0] = (byte) (value >>> 24);
		bytes[start + 1] = (byte) (value >>> 16);
		bytes[start + 2] = (byte) (value >>> 8);
		bytes[start + 3] = (byte) (value & 0xFF);
	}
	
	public static final int readIntBE(byte[] bytes, int start)
	{
		return (bytes[start] & 0xFF) << 24 | (bytes[start + 1] & 0xFF) << 16 | (bytes[start + 2] & 0xFF) << 8 | (bytes[start + 3] & 0xFF);
	}
	
	public static final int readIntLE(byte[] bytes, int start)
	{
		return (bytes[start + 3] & 0xff) << 24 | (bytes[start + 2] & 0xff) << 16 | (bytes[start + 1] & 0xff) << 8 | (bytes[start] & 0xff);
	}

    // Cubic Bezier blend of the four points' x in 8.8 fixed point, t clamped to texSize.
    public static int bezierX(int t, Point[] points)
    {
        if(t > GameCanvas.texSize)
            t = GameCanvas.texSize;
        int inv = GameCanvas.texSize - t;
        int term0 = (int) ((long) points[0].posX * inv + 128 >> 8);
        term0 = (int) ((long) term0 * inv + 128 >> 8);
        term0 = (int) ((long) term0 * inv + 128 >> 8);
        int term1 = (int) ((long) points[1].posX * (3 * t) + 128 >> 8);
        term1 = (int) ((long) term1 * inv + 128 >> 8);
        term1 = (int) ((long) term1 * inv + 128 >> 8);
        int term2 = (int) ((long) points[2].posX * (3 * t) + 128 >> 8);
        term2 = (int) ((long) term2 * t + 128 >> 8);
        term2 = (int) ((long) term2 * inv + 128 >> 8);
        int term3 = (int) ((long) points[3].posX * t + 128 >> 8);
        term3 = (int) ((long) term3 * t + 128 >> 8);
        term3 = (int) ((long) term3 * t + 128 >> 8);
        return term0 + term1 + term2 + term3;
    }

    // Cubic Bezier blend of the four points' y in 8.8 fixed point, t clamped to texSize.
    public static int bezierY(int t, Point[] points)
    {
        if(t > GameCanvas.texSize)
            t = GameCanvas.texSize;
        int inv = GameCanvas.texSize - t;
        int term0 = (int) ((long) points[0].posY * inv + 128 >> 8);
        term0 = (int) ((long) term0 * inv + 128 >> 8);
        term0 = (int) ((long) term0 * inv + 128 >> 8);
        int term1 = (int) ((long) points[1].posY * (3 * t) + 128 >> 8);
        term1 = (int) ((long) term1 * inv + 128 >> 8);
        term1 = (int) ((long) term1 * inv + 128 >> 8);
        int term2 = (int) ((long) points[2].posY * (3 * t) + 128 >> 8);
        term2 = (int) ((long) term2 * t + 128 >> 8);
        term2 = (int) ((long) term2 * inv + 128 >> 8);
        int term3 = (int) ((long) points[3].posY * t + 128 >> 8);
        term3 = (int) ((long) term3 * t + 128 >> 8);
        term3 = (int) ((long) term3 * t + 128 >> 8);
        return term0 + term1 + term2 + term3;
    }
}
