package welroren.secsignersigg;

import java.util.HashSet;

/**
 * The operators of PDF content streams, looked up by their packed bytes (last byte lowest).
 */
final class KeyCodes {
    private static final String OPERATORS = "b B b* B* BDC BI BMC BT BX c cm CS cs d d0 d1 Do DP EI EMC ET EX f F f* "
            + "G g gs h i ID j J K k l m M MP n q Q re RG rg ri s S SC sc SCN scn sh T* Tc Td TD Tf Tj TJ TL Tm Tr Ts "
            + "Tw Tz v w W W* y ' \"";
    private static final HashSet<Integer> CODES = new HashSet<Integer>();

    static {
        for (final String operator : OPERATORS.split(" ")) {
            int packed = 0;
            for (int i = 0; i < operator.length(); i++) {
                packed = packed << 8 | operator.charAt(i);
            }
            CODES.add(packed);
        }
    }

    private KeyCodes() {
    }

    /** The packed value itself if it is an operator ("ri" gives 29289), else -1. */
    static int lookup(final int packed) {
        return CODES.contains(packed) ? packed : -1;
    }
}
