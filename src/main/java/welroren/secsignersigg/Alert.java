package welroren.secsignersigg;

/**
 * A TLS alert: level (1 warning, 2 fatal) and description.
 */
class Alert
{
    private final int description;
    private final int level;

    private Alert(int description, int level)
    {
        this.description = description;
        this.level = level;
    }

    static Alert of(int description, int level)
    {
        return new Alert(description, level);
    }

    int getLevel()
    {
        return level;
    }

    /* The wire form: level, description.
     */
    byte[] toBytes()
    {
        return new byte[] {(byte) level, (byte) description};
    }
}
