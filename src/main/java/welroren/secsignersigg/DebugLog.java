package welroren.secsignersigg;

/**
 * The name under which some classes write to the library's {@link Log}.
 */
class DebugLog extends Log
{
    private DebugLog()
    {
    }
}
