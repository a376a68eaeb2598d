package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * InitVector is taken from the first block on the wire and not written out.
 * Does PKCS5-like or ISO padding.
 */
class CbcDecryptOutputStream extends OutputStream
{
    /* The cipher device on which decryption is performed.
     */
    private BlockCipher cipher;

    /* The block size of the underlying BlockCipher algorithm.
     */
    private int blockSize;

    /* Use ISO padding or a pad count.
     */
    private boolean isoPadding;

    /* A fixed pad count if not ISO, or negative to read it from the last byte.
     */
    private int fixedPadCount;

    /* An input buffer into which the input data is accumulated.
     */
    private byte[] inBlock;

    /* The output buffer where the output data is accumulated.
     */
    private byte[] outBlock;

    /* The chaining block
     */
    private byte[] chainBlock;

    /* The number of bytes that are currently in the input buffer which
     * have yet to be decrypted and written to 'out'.
     */
    private int bufferPos = 0;

    /* The first block is read into the chaining block and is not written out.
     */
    private boolean firstBlockDone = false;

    /* Whether close or finish has already written the last block.
     */
    private boolean finished = false;

    /* Hashing happens here so that we can get a hash over the plain data stream.
     */
    private Sha1Digest hasher;

    /* The underlying OutputStream to which the decrypted data
     * is to be written to.
     */
    private OutputStream out;

    /* Create a new decryption stream attached to the given output stream
     * and using the given cipher.
     *
     * @param out The output stream on which decrypted data is to be written.
     * @param cipher A cipher instance for decrypting the data.
     */
    public CbcDecryptOutputStream(OutputStream out, BlockCipher cipher, boolean useHash, boolean isoPadding)
    {
        // A pad count of -1 means the count is read from the last decrypted byte.
        this(out, cipher, useHash, isoPadding, -1);
    }

    /* Create a new decryption stream attached to the given output stream
     * and using the given cipher.
     *
     * @param out The output stream on which decrypted data is to be written.
     * @param cipher A cipher instance for decrypting the data.
     */
    protected CbcDecryptOutputStream(OutputStream out, BlockCipher cipher, boolean useHash, boolean isoPadding, int fixedPadCount)
    {
        this.out = out;
        this.cipher = cipher;
        blockSize = cipher.getBlockSize();

        this.isoPadding = isoPadding;
        this.fixedPadCount = fixedPadCount;

        outBlock = new byte[blockSize];
        inBlock = new byte[blockSize];
        chainBlock = new byte[blockSize];

        bufferPos = 0;

        if (useHash)
            hasher = new Sha1Digest();
    }

    /* Write the specified byte to the OutputStream.
     *
     * @param i the byte
     */
    @Override
    public void write(int i) throws IOException
    {
      // flush runs before the byte is stored, not after. The last complete block therefore stays
      // in inBlock until close or finish, where its padding can be removed.
      flush();
      inBlock[bufferPos] = (byte) (i & 255);
      bufferPos++;
    }

    /* Write some data in the given array to the stream.
     * @param b The buffer from which to write data.
     * @param offset The offset of the input data in the buffer to decrypt.
     * @param len The number of bytes to decrypt
     */
    @Override
    public void write(byte[] b, int offset, int len) throws IOException
    {
        int c = 0;
        int bufleft;
        while (len > 0)
        {
            // As in write(int), a block is only processed when more data follows, so after the
            // loop a full final block is still buffered.
            flush();
            bufleft = blockSize - bufferPos;
            c = Math.min(len, bufleft);
            System.arraycopy(b, offset, inBlock, bufferPos, c);
            len -= c;
            offset += c;
            bufferPos += c;
        }
    }

    /* Decrypt the last block, optionally remove the padding and write it
     * to the underlying OutputStream.
     *
     * @exception IOException If an I/O error has occurred or the padding is illegal.
     */
    private final void finishWithPadding(boolean doPadding) throws IOException
    {
        // A second close or finish writes nothing more.
        if (finished)
            return;
        finished = true;
        // The total input must be a nonzero multiple of blockSize. Empty input or a partial last
        // block fails here.
        if (bufferPos != blockSize)
            throw new IOException("CBCDecrytOutputStream can only be closed after a multiple of blockSize has been written.");

        int len = blockSize;
        outBlock = decryptBlock(inBlock);

        if (doPadding)
        {
            if (isoPadding)
            {
                // per ISO: look for 0x80 followed by all 0x00
                for (int i = blockSize - 1; i >= 0; i--)
                {
                    byte b = outBlock[i];
                    if (b == (byte)0x80)
                    {
                        len = i;
                        break;
                    }
                    else if (b != 0)
                        throw new IOException("Illegal byte in ISO padding = " + b + ". Incorrect key/password?");
                }
            }
            else
            {
                // pad by padding count in last byte
                int padCount = (fixedPadCount >= 0) ? fixedPadCount : (outBlock[blockSize-1] & 255);
                // Example: with block size 8 and a last byte of 3, len becomes 5. Counts up to
                // blockSize are accepted, so a whole block of padding can be dropped.
                if (padCount > blockSize)
                    throw new IOException("Illegal CBC pad count = " + padCount + ". Incorrect key/password?");
				len -= padCount;
            }
        }
        out.write(outBlock, 0, len);
        if (null != hasher)
        {
            // The hash covers only the plaintext actually written, with padding already removed.
            hasher.update(outBlock, 0, len);
        }
    }

    /* Removes the padding and writes the final block to the underlying
     * OutputStream. The underlying stream is not closed.
     *
     * @exception IOException If an I/O error has occurred.
     */
    @Override
    public void close() throws IOException
    {
        finishWithPadding(true); // true = pad
    }

    /* Writes the final block to the underlying OutputStream without
     * removing any padding.
     *
     * @exception IOException If an I/O error has occurred.
     */
    public void finish() throws IOException
    {
        finishWithPadding(false); // false = no pad
    }

    /* Returns the SHA-1 hash over the plain data written so far, or null if the
     * stream was created without hashing. Call it once, after close or finish.
     */
    public byte[] getHash()
    {
        return (null != hasher) ? hasher.digest() : null;
    }

    private final byte[] decryptBlock(byte[] inBlock)
    {
        byte ret[] = new byte[blockSize];
        // The XOR uses the previous ciphertext held in chainBlock, so the copy into chainBlock
        // must come afterwards. inBlock is reused by later writes, so its ciphertext has to be
        // copied rather than referenced.
        byte interm[] = cipher.decrypt(inBlock);
        for (int i = 0; i < blockSize; i++)
            ret[i] = (byte) (interm[i] ^ chainBlock[i]);
        // update chaining block
        System.arraycopy(inBlock, 0, chainBlock, 0, blockSize);
        return ret;
    }

    /* Processes a full input block: the first one becomes the chaining block,
     * later ones are decrypted and written to the underlying OutputStream.
     *
     * @exception IOException If an I/O error has occurred.
     */
    @Override
    public void flush() throws IOException
    {
        if (bufferPos >= blockSize)
        {
            if (!firstBlockDone)
            {
                // The first block is the init vector. It only becomes the chaining block and
                // produces no output.
                System.arraycopy(inBlock, 0, chainBlock, 0, blockSize);
                firstBlockDone = true;
            }
            else
            {
                outBlock = decryptBlock(inBlock);
                out.write(outBlock);
                if (null != hasher)
                    hasher.update(outBlock);
            }
            bufferPos = 0;
        }
    }
}
