package welroren.secsignersigg;

/**
 * One line of a verification report: the note's id names its label, whose text is catalogue entry
 * 60000000 + id; the value, if any, is shown beside it.
 */
class VerificationNote
{
    private final int id;
    private final String value;

    VerificationNote(int id)
    {
        this(id, (String) null);
    }

    VerificationNote(int id, String value)
    {
        this.id = id;
        this.value = value;
    }

    int getId()
    {
        return id;
    }

    String getLabel()
    {
        return Messages.getText(60000000 + id);
    }

    /* @return  The value text, or null for a line with a label only.
     */
    String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return (null == value) ? getLabel() : getLabel() + ": " + value;
    }
}
