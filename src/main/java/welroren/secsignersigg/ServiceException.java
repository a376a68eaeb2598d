package welroren.secsignersigg;

/**
 * A check that could not be carried out, e.g. a signature without the data it covers.
 */
class ServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    ServiceException(String message)
    {
        super(message);
    }
}
