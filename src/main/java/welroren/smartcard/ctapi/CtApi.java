package welroren.smartcard.ctapi;

import java.io.IOException;

import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.ptr.ByteByReference;
import com.sun.jna.ptr.ShortByReference;

/**
 * The three calls of the CT-API (CT_init, CT_data, CT_close) of a card-terminal driver.
 * {@link #createCtApi(String)} binds a native driver library; subclasses may reach a CT-API
 * another way.
 */
public abstract class CtApi {

  protected CtApi() {
  }

  /**
   * Binds the CT-API of a native library.
   * @param libName bare name ("ctdeutin"), file name ("libctdeuti.so", "CTORG64.dll") or absolute
   * path; searched on jna.library.path and the system's library path
   * @throws UnsatisfiedLinkError if the library or one of the three functions is missing
   */
  public static CtApi createCtApi(String libName) {
    NativeLibrary lib = NativeLibrary.getInstance(libName);
    return new NativeCtApi(lib.getFunction("CT_init"), lib.getFunction("CT_data"),
        lib.getFunction("CT_close"));
  }

  /**
   * Opens the terminal at port pn as card terminal number ctn.
   * @return 0, or a negative CT-API error code
   */
  public abstract int init(int ctn, int pn) throws IOException;

  /**
   * Sends lenc bytes of command to the destination dad.
   * @param lenr room in response
   * @return the length of the response, or a negative CT-API error code
   */
  public abstract int data(int ctn, byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response)
      throws IOException;

  /**
   * Closes card terminal number ctn.
   * @return 0, or a negative CT-API error code
   */
  public abstract int close(int ctn) throws IOException;

  /**
   * CT-API of a native library, called through JNA.
   */
  private static final class NativeCtApi extends CtApi {

    private final Function ctInit;
    private final Function ctData;
    private final Function ctClose;

    NativeCtApi(Function ctInit, Function ctData, Function ctClose) {
      this.ctInit = ctInit;
      this.ctData = ctData;
      this.ctClose = ctClose;
    }

    @Override
    public int init(int ctn, int pn) {
      return (Byte) ctInit.invoke(Byte.class, new Object[] {(short) ctn, (short) pn});
    }

    @Override
    public int data(int ctn, byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response) {
      // CT_data writes the reply length to *lenr and swaps dad and sad, which are not needed here.
      ShortByReference lr = new ShortByReference((short) lenr);
      int r = (Byte) ctData.invoke(Byte.class, new Object[] {(short) ctn, new ByteByReference(dad),
          new ByteByReference(sad), (short) lenc, command, lr, response});
      return r < 0 ? r : lr.getValue() & 0xFFFF;
    }

    @Override
    public int close(int ctn) {
      return (Byte) ctClose.invoke(Byte.class, new Object[] {(short) ctn});
    }
  }
}
