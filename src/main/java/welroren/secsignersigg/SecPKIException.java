package welroren.secsignersigg;

import welroren.secpki.types.SecPKIStatus;

/**
 * A failure of a SecPKI operation, with its status code from {@link SecPKIStatus}.
 */
class SecPKIException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    SecPKIException(String message)
    {
        this(SecPKIStatus.ERROR, message);
    }

    SecPKIException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    int getErrorCode()
    {
        return errorCode;
    }
}
