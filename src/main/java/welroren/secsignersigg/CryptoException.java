package welroren.secsignersigg;

/**
 * Thrown when a cipher cannot be set up or is used with wrong parameters.
 */
class CryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    CryptoException(String message)
    {
        super(message);
    }
}
