package welroren.secsignersigg;

/**
 * A verification that could not be carried out.
 */
class VerificationException extends Exception
{
    VerificationException(String details)
    {
        super(details);
    }

    String getDetails()
    {
        return getMessage();
    }
}
