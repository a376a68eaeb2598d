package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * InitVector is provided and may be put on the wire.
 * Does PKCS5-like or ISO padding.
 */
class CbcEncryptOutputStream extends OutputStream
{
    /* The cipher device on which encryption is performed.
     */
    private BlockCipher cipher;

    /* The block size of the underlying BlockCipher algorithm.
     */
    private int blockSize;

    /* Whether the init vector has already been written or is not to be written.
     */
    private boolean started = false;

    /* Use ISO padding or pad count padding.
     */
   	private boolean isoPadding;

    /* Our random padding bytes.
     */
   	private byte[] randomPadding;

    /* Number of padding bytes, must be <= 255.
     */
   	private int padCount;

    /* The output buffer where the output data is accumulated.
     */
    private byte[] outBlock;

    /* The chaining block
     */
    private byte[] chainBlock;

    /* The number of bytes that are currently in the input buffer which
     * have yet to be encrypted and written to 'out'.
     */
    private int bufferPos = 0;

    /* Whether close has already padded and written the last block.
     */
    private boolean closed = false;

    /* The underlying OutputStream to which the encrypted data
     * is to be written to.
     */
    private OutputStream out;

    /* Create a new encryption stream attached to the given output stream
     * and using the given cipher and using the CBC mode.
     *
     * @param out The output stream on which encrypted data is to be written.
     * @param cipher A cipher instance for encrypting the data.
     */
    public CbcEncryptOutputStream(OutputStream out, BlockCipher cipher, byte[] initVector, boolean writeInitVector, boolean isoPadding) throws CryptoException
    {
        this(out, cipher, initVector, writeInitVector, isoPadding, null);
    }

    /* Create a new encryption stream attached to the given output stream
     * and using the given cipher and using the CBC mode.
     *
     * @param out The output stream on which encrypted data is to be written.
     * @param cipher A cipher instance for encrypting the data.
     */
    protected CbcEncryptOutputStream(OutputStream out, BlockCipher cipher, byte[] initVector, boolean writeInitVector, boolean isoPadding, byte[] randomizedPadding) throws CryptoException
    {
        this.out = out;
        this.cipher = cipher;
        this.blockSize = cipher.getBlockSize();
        this.isoPadding = isoPadding;
        this.outBlock = new byte[blockSize];
        if (initVector.length != blockSize)
            throw new CryptoException("Wrong init vector len: " + initVector.length + ". Use " + blockSize + ".");
        // The caller's array is kept as the first chaining block. Later blocks replace this
        // reference instead of writing into that array.
        this.chainBlock = initVector;
        // If writeInitVector is true, the init vector is written before the first data or in
        // close. If it is false, started is already true and this stream never writes the init
        // vector.
        started = !writeInitVector;

        // close copies up to blockSize padding bytes (a full block when bufferPos is 0), so fewer
        // than blockSize bytes are rejected.
        if ((null != randomizedPadding) &&
            (randomizedPadding.length < blockSize))
            throw new CryptoException("Not enough random padding bytes given: " + randomizedPadding.length + ". Need " + blockSize + ".");

        this.randomPadding = randomizedPadding;
    }

    /* Write the specified byte to the OutputStream.
     *
     * @param i the byte
     */
    @Override
    public void write(int i) throws IOException
    {
      if (!started)
      {
        started = true;
        out.write(chainBlock);
      }
      outBlock[bufferPos] = (byte) (i & 255);
      bufferPos++;
      if (bufferPos >= blockSize)
      {
            // The ciphertext just written becomes the chaining block for the next block.
            chainBlock = encryptBlock(outBlock);
            out.write(chainBlock);
            bufferPos = 0;
      }
    }

    /* Write some data in the given array to the stream.
     * @param b The buffer from which to write data.
     * @param offset The offset of the input data in the buffer to encrypt.
     * @param len The number of bytes to encrypt
     */
    @Override
    public void write(byte[] b, int offset, int len) throws IOException
    {
        if (!started)
        {
          started = true;
          out.write(chainBlock);
        }

        int c = 0;
        int bufleft;
        while (len > 0)
        {
          bufleft = blockSize - bufferPos;
          c = Math.min(len, bufleft);
          System.arraycopy(b, offset, outBlock, bufferPos, c);
          len -= c;
          offset += c;
          bufferPos += c;
          if (bufferPos >= blockSize)
          {
              chainBlock = encryptBlock(outBlock);
              out.write(chainBlock);
              bufferPos = 0;
          }
        }
    }

    /* Pads the last block, encrypts it and writes it to the underlying
     * OutputStream. The underlying stream is not closed. A second call does nothing.
     *
     * @exception IOException If an I/O error has occurred.
     */
    @Override
    public void close() throws IOException
    {
        if (closed)
            return;
        closed = true;
        // Even empty input yields the pending init vector plus one full padding block.
        if (!started)
        {
          started = true;
          out.write(chainBlock);
        }

        if (isoPadding)
        {
			// per ISO: pad w/ 0x80 followed by all 0x00
			outBlock[bufferPos] = (byte)0x80;
			bufferPos++;
			while (bufferPos < blockSize)
			{
				outBlock[bufferPos] = 0x00;
				bufferPos++;
			}
        }
        else
        {
			// pad by value = padding count
			padCount = blockSize - bufferPos;
			// Example: with block size 16 and 13 bytes buffered, 3 bytes of value 3 are appended.
			// With 0 bytes buffered, a full block of 16s is appended. Only block sizes above 255
			// can exceed the limit.
			if (padCount > 255)
				throw new RuntimeException("This padding method works only up to 255 padding bytes");
			// With random padding, the last byte does not hold the pad count. A reader must know
			// the count in advance, and CbcDecryptOutputStream accepts a fixed pad count for that
			// case.
			if (null != randomPadding)
			{
                // fill the rest of the block with the given padding bytes
                System.arraycopy(randomPadding, 0, outBlock, bufferPos, blockSize - bufferPos);
			}
			else
			{
				while (bufferPos < blockSize)
				{
					outBlock[bufferPos] = (byte)padCount;
					bufferPos++;
				}
			}
        }

        out.write(encryptBlock(outBlock));
    }

    private final byte[] encryptBlock(byte[] dataBlock)
    {
        // XOR with the chaining block, then encrypt
        byte intermed[] = new byte[blockSize];
        for (int i = 0; i < blockSize; i++)
            intermed[i] = (byte) (chainBlock[i] ^ dataBlock[i]);
        // Callers store the result as chainBlock, so each block is XORed with the ciphertext that
        // came before it.
        return cipher.encrypt(intermed);
    }
}
