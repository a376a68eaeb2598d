package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Display texts for the attribute certificates (roles) of a signer.
 */
class RoleFormatter
{
    private RoleFormatter()
    {
    }

    /* One text per role: the signer's name with the holder serial the role is bound to.
     */
    static String[] format(SecPKICertificate signer, Enumeration roles)
    {
        ArrayList<String> texts = new ArrayList<String>();
        String holder = (null == signer) ? "" : signer.getSubject().getCommonName() + ", ";
        while (roles.hasMoreElements())
            texts.add(holder + "attribute certificate for serial " + ((AttributeCertificate) roles.nextElement()).getHolderSerialNumber());
        return texts.toArray(new String[0]);
    }
}
