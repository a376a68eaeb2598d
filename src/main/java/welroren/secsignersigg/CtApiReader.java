/*
 * Finds a usable smart-card terminal by trying a fixed series of native CT-API drivers, then wraps
 * the opened terminal in a driver-specific reader subclass. On each pass, open picks the first
 * driver that is still available in the ReaderPortState and that the spec names (or any such
 * driver once tried1st is set). It loads that driver's library and reserves a port through
 * selectPort and initCtApi, writing the taken-port bits back to the state even when this fails.
 * Any failure is caught, and the loop moves on to the next pass until the state reports it is
 * exhausted. After construction, an instance sends CT_data calls through data, maps negative
 * return codes in checkError, and is reached from its CtApiTransceiver through the back-reference
 * set in the constructor.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.util.LinkedList;

import welroren.smartcard.ctapi.CtApi;

/**
 * Card reader accessed through a CT-API driver.
 */
abstract class CtApiReader extends CardReader {
  
  /**
   * Set only after System.load succeeds. Because it is static, the extra library is loaded at most
   * once for every open call in this class loader; after a failed load it stays false, so a later
   * call tries again.
   */
  private static boolean libraryLoaded = false;
  private CtApi api;
  /**
   * Terminal number handed to CT-API; initCtApi uses the port number as the terminal number, so
   * this equals the port that selectPort reserved.
   */
  private int ctn;
  /**
   * Returned as this reader's ApduTransmitter; its transmit calls back into data on this reader.
   */
  private final CtApiTransceiver transceiver;
  
  /**
   * Static and overwritten by every open call, so it switches logging for readers that are already
   * open as well.
   */
  private static boolean debugEnabled = false;

  
  /**
   * Searches the CT-API drivers for a usable card reader and opens it.
   * @param spec preferred reader; from index 11 on it may carry the port number,
   * followed by "slot&lt;n&gt; "
   * @param tryAllReaders if false, the search stops after the first failure
   * @param availablePortsBitmap ports in use per driver
   * @param spiContext informed about the progress of the search
   * @param libraryPath if not <code>null</code>, this library is loaded once before a driver
   * @param cyberJackIpcConfigFilePath configuration of the cyberJack IPC reader
   * @param debugEnabled log every CT-API call
   */
  public static CtApiReader open(
      String      spec, 
      boolean     tryAllReaders,
      ReaderPortState availablePortsBitmap,
      ReaderSearchListener spiContext,
      String      libraryPath,
      String      cyberJackIpcConfigFilePath,
      boolean     debugEnabled)
    throws SecPKIException 
  {
    // Set before the search starts, so any reader opened later and every reader already open use
    // the new value.
    CtApiReader.debugEnabled = debugEnabled;
    CtApi ctApi = null;
    // Defaults used when the spec carries no number that can be parsed: slot 1 and port 1.
    byte slotNr = 1;
    int rpn = 1;     // reader port number
    
    // Replacing null with an empty string lets the indexOf calls below run. An empty spec contains
    // none of the driver names, so on the first pass no branch is chosen by name; only tried1st
    // can select one.
    if (null == spec) spec = new String();
    
    // Worked example: eleven leading characters followed by "7 slot2 " give spIdx 12 and portStr
    // "7", so rpn is 7. The rest, "slot2 ", has its space at index 5, so slotNr is 2.
    if (null != spec && spec.length() > 11) {
      // The port number must end with a space. A spec that ends right after the port number is not
      // parsed, and rpn stays 1.
      int spIdx = spec.indexOf(' ', 11);   // the port number starts at index 11
      if (0 < spIdx) {
        String portStr = spec.substring(11, spIdx);
        try {
          // A port number that cannot be parsed jumps to the outer catch, so rpn stays 1 and the
          // slot is not parsed at all.
          rpn = Integer.parseInt(portStr);
          if (spec.length() > spIdx+1) {
            String slotStr = spec.substring(spIdx+1);
            if (slotStr.toLowerCase().startsWith("slot")) {
              // The slot number must also end with a space; "slot2" at the very end of the spec
              // leaves slotNr at 1.
              int sdIdx = slotStr.indexOf(' ', "slot".length());
              if (0 < sdIdx) {
                try {
                  // Values that are not digits or lie outside -128..127 are ignored and leave
                  // slotNr at 1. Of all the readers built here, only OrgaReader receives slotNr.
                  slotNr = Byte.parseByte(slotStr.substring("slot".length(), sdIdx));
                } catch (Exception x) {}
              }
            }
          }
        } catch (Exception x) {}
        
      }
      
    }

    // The os.name checks are exact string matches; any other system, such as Windows, takes the
    // final else branch in each driver block.
    boolean isLinux = false;
    String  osName = System.getProperty("os.name");
    if ("Linux".equals(osName)) isLinux = true;
    
    boolean isMac = false;
    if ("Mac OS X".equals(osName)) isMac = true;
    
    boolean isSolaris=false; 
    if ("Solaris".equals(osName)||
        "SunOS".equals(osName)) isSolaris=true;

    // If sun.arch.data.model is missing, the JVM is treated as 32-bit.
    boolean is64Bit = false;
    String  jvmBitness = System.getProperty("sun.arch.data.model");
    if (null != jvmBitness) is64Bit = jvmBitness.equals("64");
    
    Log.info("CT-API will try "+availablePortsBitmap.describe());
    Log.info("CT-API "+((is64Bit)?64:32)+" bit");
    
    // In search-all mode every branch is eligible from the first pass. Otherwise the first pass
    // considers only drivers the spec names, and the fallthrough near the end or the catch block
    // sets tried1st for the later passes.
    boolean tried1st = availablePortsBitmap.isSearchAll();
    
    // Each pass returns a reader, throws, or updates the driver's port bits in
    // availablePortsBitmap before the next pass. Ending the loop depends on isExhausted seeing
    // those updates.
    while (!availablePortsBitmap.isExhausted()) {
      
      // Every Throwable raised in a branch, except ThreadDeath, is handled by the catch at the
      // bottom, so one failing driver does not end the search when tryAllReaders is set.
      try {

        // The order of these blocks sets the priority: in search-all mode the first available
        // driver whose library loads and whose port initializes wins.
        if (!availablePortsBitmap.isCardManUnavailable() &&
          (spec.toLowerCase().indexOf("cardman") >= 0 || tried1st)) {

          // A one-element array, so that selectPort can hand back the updated bitmap even when it
          // throws; the finally block below stores it.
          BigInteger[] takenPorts = new BigInteger[1];
          takenPorts[0] = availablePortsBitmap.getCardManPorts();
          
          // The optional extra library has to be loaded before the driver library.
          loadLibrary(availablePortsBitmap, libraryPath);

          String libName;
          if (isLinux) libName = "libctdeuti.so";
          else if (isMac) {
            libName = "mac-os-not-tested-yet-for-CardMan";
          }
          else {
            libName = (is64Bit)? "64-bit-not-tested-yet-for-CardMan": "ctdeutin";
          }
          Log.info("load "+libName);
          try {
            ctApi = CtApi.createCtApi(libName);
          } catch (java.lang.UnsatisfiedLinkError ex) {
            // BigInteger -1 has every bit set in two's complement, so testBit is true for every
            // port and this driver counts as fully taken on later passes. The rethrow goes to the
            // Throwable catch.
            availablePortsBitmap.setCardManPorts(BigInteger.valueOf(-1));
            throw ex;
          }
          
          if (null != spiContext) spiContext.readerProgress(0, "Omnikey CardMan");
          int ctn;
          try {
          // With tryAllReaders, ports 1 to 300 are tried after rpn; otherwise only rpn is tried.
          int[] cardManPorts = new int[300];
          for (int j = 0; j < cardManPorts.length; j++) cardManPorts[j]=j+1;
          ctn = selectPort(ctApi, rpn, spiContext, takenPorts,  tryAllReaders ? cardManPorts: new int[]{});
          } finally {
            // The taken bits are stored even when no port worked, so the ports already tried are
            // skipped on later passes.
            availablePortsBitmap.setCardManPorts(takenPorts[0]);
          }
          OmnikeyCardManReader reader = new OmnikeyCardManReader(
              new CtApiTransceiver(), 
              ctApi, 
              ctn);
          if (null != spiContext) spiContext.readerProgress(1, "Omnikey CardMan");
          return reader;

        }

        // && binds tighter than ||, so this reads (reiner and port and no ipc) or tried1st. As a
        // result, search-all mode reaches this plain cyberJack branch, while the IPC branch below
        // needs a spec that names it.
        if (!availablePortsBitmap.isCyberJackUnavailable() &&
          (spec.toLowerCase().indexOf("reiner") >= 0 && 
           spec.toLowerCase().indexOf("port") >= 0    &&
           spec.toLowerCase().indexOf("ipc") < 0      ||
           tried1st)) {
          
          BigInteger[] takenPorts = new BigInteger[1];
          takenPorts[0] = availablePortsBitmap.getCyberJackPorts();
          
          loadLibrary(availablePortsBitmap, libraryPath);

          String libName = null;
          String libName2 = null;
          if (isLinux) {
            libName = "libctapi-cyberjack.so";
            // Only Linux has a second library name to fall back on.
            libName2 = "libctapi.so";
          }
          else if (isMac) {
            libName = "/Library/Frameworks/CyberJack_CTAPI.framework/Versions/Current/CyberJack_CTAPI"; 
          }
          else {
            libName = (is64Bit)? "ctrsct64": "ctrsct32";
          }

          try {
            Log.info("load "+libName);
            ctApi = CtApi.createCtApi(libName);
          } catch (java.lang.UnsatisfiedLinkError ex) {
            boolean ok = false;
            if (null != libName2) {
              Log.info("alt load "+libName2);
              try {
                ctApi = CtApi.createCtApi(libName2);
                ok = true;
              } catch (java.lang.UnsatisfiedLinkError x) {
                Log.logException(x);
              }
            }
            
            if (!ok)  {

              // Both names failed to load, so all cyberJack ports are marked taken.
              availablePortsBitmap.setCyberJackPorts(BigInteger.valueOf(-1));
              throw ex;
            }
            
          }

          if (null != spiContext) spiContext.readerProgress(0, "Reiner SCT cyberJack");
          int ctn;
          try {
            ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
          } finally {
            availablePortsBitmap.setCyberJackPorts(takenPorts[0]);
          }
          ReinerCyberJackReader reader = new ReinerCyberJackReader(
              new CtApiTransceiver(), ctApi, 
              ctn);
          if (null != spiContext) spiContext.readerProgress(1, "Reiner SCT cyberJack");
          return reader;
          
        }

        // tried1st plays no part here: the IPC driver is used only when the spec contains
        // "reiner", "port" and "ipc". It shares its availability flag with the plain cyberJack
        // branch above.
        if (!availablePortsBitmap.isCyberJackUnavailable() &&
            (spec.toLowerCase().indexOf("reiner") >= 0 && 
                spec.toLowerCase().indexOf("port") >= 0    &&
                spec.toLowerCase().indexOf("ipc") >= 0)
           ) {
          
          // This exception is also caught by the Throwable catch below, so it counts as one failed
          // driver.
          if (cyberJackIpcConfigFilePath == null) {
            throw new IllegalArgumentException("cyberJackIpcConfigFilePath must be set");
          }
          
          BigInteger[] takenPorts = new BigInteger[1];
          takenPorts[0] = availablePortsBitmap.getCyberJackIpcPorts();
          
          if (null != spiContext) spiContext.readerProgress(0, "Reiner SCT cyberJack IPC");
          CyberJackIpcCtApi ipcApi = new CyberJackIpcCtApi(cyberJackIpcConfigFilePath);
          ctApi = ipcApi;
          int ctn;
          try {
            // With an empty port list only rpn is tried, whatever tryAllReaders says.
            ctn = selectPort(ctApi, rpn, spiContext, takenPorts,  new int[]{});
          } catch (SecPKIException x) {
            // The IPC connection is released when no port could be initialized, before the failure
            // reaches the outer catch.
            ipcApi.disconnect();
            throw x;
          } finally {
            availablePortsBitmap.setCyberJackIpcPorts(takenPorts[0]);
          }
          ReinerCyberJackIpcReader reader = new ReinerCyberJackIpcReader(new CtApiTransceiver(), ipcApi, ctn);
          if (null != spiContext) spiContext.readerProgress(1, "Reiner SCT cyberJack IPC");
          return reader;
        }

        if (!availablePortsBitmap.isTowitokoUnavailable() &&
          (spec.toLowerCase().indexOf("towi") >= 0 || tried1st)) {

          BigInteger[] takenPorts = new BigInteger[1];
          takenPorts[0] = availablePortsBitmap.getTowitokoPorts();
          
          loadLibrary(availablePortsBitmap, libraryPath);

          String libName = "ctapiw32";
          
          Log.info("load "+libName);
          try {
            ctApi = CtApi.createCtApi(libName);
          } catch (java.lang.UnsatisfiedLinkError ex) {
            availablePortsBitmap.setTowitokoPorts(BigInteger.valueOf(-1));
            throw ex;
          }
          
          if (null != spiContext) spiContext.readerProgress(0, "Towitoko Chipdrive");
          int ctn;
          try {
          ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
          } finally {
            availablePortsBitmap.setTowitokoPorts(takenPorts[0]);
          }
          TowitokoChipdriveReader reader = new TowitokoChipdriveReader(new CtApiTransceiver(), ctApi, ctn);
          if (null != spiContext) spiContext.readerProgress(1, "Towitoko Chipdrive");
          return reader;

        }

        // The SCM, CCV and eHealth names are matched case-sensitively, unlike the lower-cased
        // checks in the other branches.
        if (!availablePortsBitmap.isScmPinpadUnavailable() &&
            (spec.indexOf("SCM Chipdrive Pinpad") >= 0 || tried1st)) {
            
            BigInteger[] takenPorts = new BigInteger[1];
            takenPorts[0] = availablePortsBitmap.getScmPinpadPorts();
            
            loadLibrary(availablePortsBitmap, libraryPath);

            String libName = "CTPCSC32";
            
            
            Log.info("load "+libName);
            try {
              ctApi = CtApi.createCtApi(libName);
            } catch (java.lang.UnsatisfiedLinkError ex) {
              availablePortsBitmap.setScmPinpadPorts(BigInteger.valueOf(-1));
              throw ex;
            }
            
            if (null != spiContext) spiContext.readerProgress(0, "SCM Chipdrive Pinpad");
            int ctn;
            try {
            ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
            } finally {
              availablePortsBitmap.setScmPinpadPorts(takenPorts[0]);
            }
            ScmChipdrivePinpadReader reader = new ScmChipdrivePinpadReader(new CtApiTransceiver(), ctApi, ctn);
            if (null != spiContext) spiContext.readerProgress(1, "SCM Chipdrive Pinpad");
            return reader;

          }

          if (!availablePortsBitmap.isScmDesktopProUnavailable() &&
              (spec.indexOf("SCM Chipdrive desktop pro") >= 0 || tried1st)) {
            
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getScmDesktopProPorts();
              
              loadLibrary(availablePortsBitmap, libraryPath);

              String libName = "CTPCSC31";
              
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setScmDesktopProPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "SCM Chipdrive desktop pro");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setScmDesktopProPorts(takenPorts[0]);
              }
              ScmChipdriveDesktopProReader reader = new ScmChipdriveDesktopProReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "SCM Chipdrive desktop pro");
              return reader;

            }

            if (!availablePortsBitmap.isCherryUnavailable() &&
                (spec.toLowerCase().indexOf("cherry") >= 0 || tried1st)) {

              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getCherryPorts();
              
              loadLibrary(availablePortsBitmap, libraryPath);

              String libName = "ChyCTApiSp";
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setCherryPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "Cherry SmartBoard");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setCherryPorts(takenPorts[0]);
              }
              CherrySmartBoardReader reader = new CherrySmartBoardReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "Cherry SmartBoard");
              return reader;

            }
            
            if (!availablePortsBitmap.isTelematicsUnavailable() &&
               (spec.toLowerCase().indexOf("telemat") >= 0 || tried1st)) {
              
              // Here the array is filled only after the library has loaded (see below); no code in
              // between reads it.
              BigInteger[] takenPorts = new BigInteger[1];
              
              loadLibrary(availablePortsBitmap, libraryPath);

              String libName;
              if (isLinux) libName = "lib-UNKNOWN-YET.so";
              else if (isMac) {
                libName = "/Library/Frameworks/UNKNOWN-YET"; 
              }
              else {
                libName = (is64Bit)? "ctgt900.dll": "ctgt900";
              }
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setTelematicsPorts(BigInteger.valueOf(-1));
                throw ex;
              }

              if (null != spiContext) spiContext.readerProgress(0, "German Telematics");
              takenPorts[0] = availablePortsBitmap.getTelematicsPorts();
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setTelematicsPorts(takenPorts[0]);
              }
              GermanTelematicsReader reader = new GermanTelematicsReader(
                new CtApiTransceiver(), 
                ctApi, 
                ctn);
              if (null != spiContext) spiContext.readerProgress(1, "German Telematics");
              return reader;

            }

            if (!availablePortsBitmap.isOrgaUnavailable() &&
               (spec.toLowerCase().indexOf("orga") >= 0 || tried1st)) {
              
              BigInteger[] takenPorts = new BigInteger[1];
              
              loadLibrary(availablePortsBitmap, libraryPath);

              String libName;
              if (isLinux) libName = "libCTORGT1.so";
              else if (isMac) {
                libName = "/Library/Frameworks/Ctorg32.framework/Versions/Current/Ctorg32"; 
              }
              else {
                libName = (is64Bit)? "CTORG64.dll": "CTORG32";
              }
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setOrgaPorts(BigInteger.valueOf(-1));
                throw ex;
              }

              if (null != spiContext) spiContext.readerProgress(0, "Orga");
              takenPorts[0] = availablePortsBitmap.getOrgaPorts();
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setOrgaPorts(takenPorts[0]);
              }
              // The only reader constructed with the slot number parsed from the spec.
              OrgaReader reader = new OrgaReader(
                new CtApiTransceiver(), 
                ctApi, 
                ctn, slotNr);
              if (null != spiContext) spiContext.readerProgress(1, "Orga");
              return reader;

            }
            

            if (!availablePortsBitmap.isScmEHealthUnavailable() &&
                (spec.indexOf("SCM eHealth") >= 0 || tried1st)) {
              
              loadLibrary(availablePortsBitmap, libraryPath);
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getScmEHealthPorts();
              
              String libName = "CT_eHealth";
              
              // The log line appends ".dll", but createCtApi receives the name without it.
              Log.info("load "+libName+".dll");
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setScmEHealthPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "SCM eHealth");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setScmEHealthPorts(takenPorts[0]);
              }
              ScmEHealthReader reader = new ScmEHealthReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "SCM eHealth");
              return reader;

            }

            if (!availablePortsBitmap.isCcvUnavailable() &&
                (spec.indexOf("CCV Card Star Medic 2") >= 0 || tried1st)) {
              
              loadLibrary(availablePortsBitmap, libraryPath);
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getCcvPorts();
              
              String libName;
              if (isLinux) libName = "libctapi-celetronic.so";
              else libName = "ct_api_usb.dll";
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setCcvPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "CCV Card Star Medic 2");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setCcvPorts(takenPorts[0]);
              }
              CcvCardStarMedic2Reader reader = new CcvCardStarMedic2Reader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "CCV Card Star Medic 2");
              return reader;

            }

            // A spec containing "CCV Card Star Medic 2 COM" also contains "CCV Card Star Medic 2",
            // so the preceding branch takes it first while that driver is available.
            if (!availablePortsBitmap.isCcvComUnavailable() &&
                (spec.indexOf("CCV Card Star Medic 2 COM") >= 0 || tried1st)) {
              
              loadLibrary(availablePortsBitmap, libraryPath);
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getCcvComPorts();
              
              String libName = "ct_api_com";
              
              Log.info("load "+libName+".dll");
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setCcvComPorts(BigInteger.valueOf(-1));
                throw ex;
              } catch (Exception ex) {
                availablePortsBitmap.setCcvComPorts(BigInteger.valueOf(-1));
                Log.info("Unexpected Exception Type: "+ex);
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "CCV Card Star Medic 2 COM");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setCcvComPorts(takenPorts[0]);
              }
              CcvCardStarMedic2ComReader reader = new CcvCardStarMedic2ComReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "CCV Card Star Medic 2 COM");
              return reader;

            }

            
            if (!availablePortsBitmap.isKobilKaanUnavailable() &&
                (spec.toLowerCase().indexOf("kaan") >= 0   || tried1st)) {
              
              loadLibrary(availablePortsBitmap, libraryPath);
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getKobilKaanPorts();
              
              
              String libName;
              // The non-short-circuit | gives the same result as || for these two booleans.
              if (isSolaris|isLinux) {
                libName = "libct.so";
              }
              else {
                libName = "ct32";
              }
              
              Log.info("load "+libName);
              try {
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {
                availablePortsBitmap.setKobilKaanPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "Kobil Kaan");
              int ctn;
              try {
              ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
              } finally {
                availablePortsBitmap.setKobilKaanPorts(takenPorts[0]);
              }
              KobilKaanReader reader = new KobilKaanReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "Kobil Kaan");
              return reader;

            }            

            if (!availablePortsBitmap.isHypercomUnavailable() &&
                (spec.toLowerCase().indexOf("hypercom") >= 0 || tried1st)) {
              
              loadLibrary(availablePortsBitmap, libraryPath);
              String libName;
              if (isLinux) {
            	libName = "libcthyc.so";
              } else if (isMac) {
                libName = "libcthyc.dylib";
              } else {
                libName = (is64Bit)? "cthyc64.dll": "cthyc32.dll";
              }
              
              Log.info("load "+libName); 
              try {              
                ctApi = CtApi.createCtApi(libName);
              } catch (java.lang.UnsatisfiedLinkError ex) {

                availablePortsBitmap.setHypercomPorts(BigInteger.valueOf(-1));
                throw ex;
              }
              
              if (null != spiContext) spiContext.readerProgress(0, "Hypercom");
              BigInteger[] takenPorts = new BigInteger[1];
              takenPorts[0] = availablePortsBitmap.getHypercomPorts();
              int ctn;
              try {
                // Builds the Hypercom port list. After adding 4, i jumps to 0x2F, and the loop's
                // increment makes it 0x30, which gives [1, 2, 3, 4, 48, 49, 50, 51], eight ports.
                LinkedList<Integer> list = new LinkedList<>();
                for (int i = 1; i <= 0x33; i++) {
                  list.add(i);
                  if(i==0x04) {
                    i = 0x2F; // continue with port 0x30
                  }
                }
                int[] hypercomPorts = new int[list.size()];
                for (int i=0; i < hypercomPorts.length; i++) hypercomPorts[i] = list.get(i);
                ctn = selectPort(ctApi, rpn, spiContext, takenPorts, tryAllReaders ? hypercomPorts: new int[]{});
              } finally {
                availablePortsBitmap.setHypercomPorts(takenPorts[0]);
              }
              HypercomReader reader = new HypercomReader(new CtApiTransceiver(), ctApi, ctn);
              if (null != spiContext) spiContext.readerProgress(1, "Hypercom");
              return reader;

            }

            // Omnikey 8751
            if (availablePortsBitmap.isOmnikey8751Unavailable() || 
               (spec.toLowerCase().indexOf("8751") < 0 && !tried1st)) {
              // Reached when no earlier branch returned. If the 8751 driver is unavailable, or was
              // not named on a pass where tried1st is still false, the next pass considers every
              // driver. Without tryAllReaders the search ends here.
              tried1st = true;
              // The listener hears of the failed preference only when a non-empty spec was
              // preferred outside search-all mode and a listener exists.
              if (availablePortsBitmap.isSearchAll() || spec.length() <= 0 || null == spiContext) {}
              else spiContext.preferredReaderFailed(spec);
              if (!tryAllReaders) {
                throw new SecPKIException("The prefered reader was not found.");
              }
              continue;
            }
            
            loadLibrary(availablePortsBitmap, libraryPath);

            String libName;
            
            if (isLinux) libName = "lib-UNKNOWN-YET.so";
            else if (isMac) {
              libName = "/Library/Frameworks/UNKNOWN-YET"; 
            }
            else {
              libName = "ct8751";
            }
            
            Log.info("load "+libName);
            try {
              ctApi = CtApi.createCtApi(libName);
            } catch (java.lang.UnsatisfiedLinkError ex) {
              availablePortsBitmap.setOmnikey8751Ports(BigInteger.valueOf(-1));
              throw ex;
            }

            if (null != spiContext) spiContext.readerProgress(0, "Omnikey 8751 eHealth");
            BigInteger[] takenPorts = new BigInteger[1];
            takenPorts[0] = availablePortsBitmap.getOmnikey8751Ports();
            int ctn;
            try {
            // ctn is the port reserved here, which becomes the terminal number of the
            // Omnikey8751Reader.
            ctn = selectPortOrInit(ctApi, rpn, tryAllReaders, spiContext, takenPorts);
            } finally {
              availablePortsBitmap.setOmnikey8751Ports(takenPorts[0]);
            }
            Omnikey8751Reader reader = new Omnikey8751Reader(
              new CtApiTransceiver(), 
              ctApi, 
              ctn);
            if (null != spiContext) spiContext.readerProgress(1, "Omnikey 8751 eHealth");
            return reader;

      } catch (ThreadDeath td) {
        throw td;
      } catch (java.lang.Throwable ct) {
        Log.logException(ct);
        tried1st = true;
        Log.info("Reader preference "+spec+" was no success. "+ct.toString());
        if (spec.length() > 0 && 
           !availablePortsBitmap.isSearchAll() &&
            null != spiContext) 
              spiContext.preferredReaderFailed(spec); 
        // Checked after each failure, so a cancelled search ends before the next driver is tried.
        if (isSearchCanceled()) {
          throw new SecPKIException("ctapi search canceled");
        }
        if (!tryAllReaders) {
          throw new SecPKIException("The prefered reader was not found.");
        }
        
      } // try
       
    } // while
    
    // Reached only once the port state reports exhausted.
    throw new SecPKIException("No supported card reader found at any CT-API driver");
  }

  private static int selectPortOrInit(CtApi ctApi, int rpn,
      boolean tryAllReaders, ReaderSearchListener spiContext, BigInteger[] takenPorts)
      throws SecPKIException {
    // The fallback list for these drivers is ports 1 to 4 after rpn; without tryAllReaders it is
    // empty, so only rpn is tried.
    return selectPort(ctApi, rpn, spiContext, takenPorts, tryAllReaders? new int[]{1,2,3,4}: new int[0]);
  }

  protected CtApiReader(
      CtApiTransceiver ctApiTransceiver,
      CtApi ctApi,
      int ctn)
  {
    // The back-reference is set before the fields; transmit on this transceiver calls data, which
    // needs api and ctn, so it works only after the constructor has finished.
    ctApiTransceiver.setReader(this);
    this.transceiver = ctApiTransceiver;
    this.api = ctApi;
    this.ctn = ctn;
  }

  /**
   * A failure notifies the port state and becomes a SecPKIException, which the catch in open
   * treats like a failed driver.
   */
  private static void loadLibrary(
      ReaderPortState availablePortsBitmap,
      String libraryPath)
      throws SecPKIException {
    if (!libraryLoaded && null != libraryPath) {
      try {
        Log.info("Load lib: "+libraryPath);
        System.load(libraryPath);
        libraryLoaded = true;
      } catch (UnsatisfiedLinkError ex) {
        availablePortsBitmap.libraryLoadFailed();
        throw new SecPKIException("Cannot load "+libraryPath+": "+ex.toString());
      }
    }
  }
  
  /**
   * Tries the preferred port rpn first, then each entry of inPorts in order, and returns the first
   * port whose CT_init succeeds. In takenPorts[0], bit pn-1 set means port pn is taken.
   * The one-element array lets the caller store the updated bits in a finally block even when this
   * method throws.
   */
  private static int selectPort(
      CtApi ctApi,
      int rpn,
      ReaderSearchListener spiContext,
      BigInteger[] takenPorts,
      int[] inPorts)
      throws SecPKIException 
  {
    
    // -1 means no port has been initialized yet; it stays negative if every candidate is taken or
    // fails.
    int r = -1;
    int pn;
    
    BigInteger taken = takenPorts[0];
    
    // Index -1 stands for the preferred port rpn, so rpn is always tried first when its bit is
    // clear.
    for (int i = -1; i < inPorts.length; i++) {
      
      pn = (i < 0)? rpn: inPorts[i];                  // the first: the prefered port
      
      // Skipping set bits also drops duplicates, such as an inPorts entry equal to rpn. For
      // example, with taken 0b101 ports 1 and 3 are skipped. pn must be at least 1, because
      // testBit with a negative index throws ArithmeticException.
      if (taken.testBit(pn -1)) continue;             // port already in use
      
      try {

        if (null != spiContext) spiContext.portProgress(1, "CT-API Port "+pn);
        // The bit is set before CT_init, so a port that fails init also stays reserved and is not
        // tried again in later passes.
        taken = taken.setBit(pn -1);                  // reserve the port
        initCtApi(ctApi, pn);
        r = pn;
        break;
      } catch(SecPKIException x) {
        Log.info("CT_init pn="+pn+", "+x.toString());
      }
      
    }
    
    // Written back before the throw below, so the caller's finally block stores ports that were
    // tried without success.
    takenPorts[0] = taken;

    if (r < 0) {
      throw new SecPKIException("No usable CT-API port");
    }
    
    return r;
    
  }

  private static void initCtApi(
      CtApi ctApi, 
      int pn) 
    throws SecPKIException {
    
    // The terminal number is the port number, so a later close(ctn) refers to the same terminal
    // that was initialized here.
    final int ctn = pn;
    int r;
    Log.info("ct.init-> ctn="+ctn);
    try {
      r = ctApi.init(ctn, pn);
    } catch (IOException x) {
      throw new SecPKIException(x.getMessage());
    }
    // A negative return from CT_init becomes a SecPKIException, which selectPort catches so it can
    // try the next port.
    checkError(r);
    
  }

  @Override
  abstract public boolean isOpen() throws SecPKIException;

  @Override
  synchronized public void close()  {
    
    // Does nothing when no API is set. A CT-API error or exception is printed to standard error
    // instead of being thrown.
    if (null == api) return;
    
    try {
      Log.info("ct.close-> ctn="+ctn);
      // With debug enabled, the stack trace shows which code closed the terminal.
      if (debugEnabled) Thread.dumpStack();
      checkError(api.close(ctn)); 
    } catch (Exception x) {
      System.err.println(x);
    }
    
  }

  /**
   * Synchronized like close, so a CT_data call and a close on the same reader never overlap. The
   * raw return code is passed back; callers such as CtApiTransceiver.transmit check it with
   * checkError.
   */
  protected synchronized int data(byte dad, byte sad, int lenc, byte[] command, int lenr, byte[] response) throws SecPKIException {
    
      int r;
      int rr;
      
      String s = "ct.data-> ctn="+ctn+", dad="+dad+", sad="+sad+", lenc="+lenc+", command="+HexEncoder.toHex(command);
      trace(s);
      
      if (debugEnabled) Log.info(s);
      
      try {
        
        r = api.data(ctn, dad, sad, lenc, command, lenr, response);
        // A negative return is an error code, not a length. Clamping it to 0 keeps the hex dump
        // below empty; for example r = -10 logs an empty resp, and r stays -10.
        rr = (r < 0)? 0: r;
        
      } catch (Exception x) {
        Log.logException(x);
        throw new SecPKIException("CT-API.data: "+x);
      }

      s = "ct.data<- ret="+r
          +", lenr="+lenr
          +", resp="+HexEncoder.toHex(response, 0, rr);
      trace(s);

      if (debugEnabled) Log.info(s);   
      
      return r;
  }

  protected int getCtn() {
    return ctn;
  }

  /**
   * Non-negative values mean success and, for data, the response length. Codes not listed below
   * are shown in hex: for example -5 gives "ERR_UNKNOWN fffffffb".
   */
  protected static void checkError(int r) throws SecPKIException {
    if (r >= 0) return;
    
    final String h = "CT-API: ";
    switch (r) {
      
    case -8:  throw new SecPKIException(h+"ERR_CT"     );
    case -1:  throw new SecPKIException(h+"ERR_INVALID");
    case -10: throw new SecPKIException(h+"ERR_TRANS"  );
    case -11: throw new SecPKIException(h+"ERR_MEMORY" );
    case -127: throw new SecPKIException(h+"ERR_HOST"  );
    case -128: throw new SecPKIException(h+"ERR_HTSI"  );
    
    default: 
      String hex = Integer.toHexString(r);
      throw new SecPKIException(h+"ERR_UNKNOWN "+hex);
      
    }
    
  }

  @Override
  public boolean isNotWindows() {
    
    String osName = System.getProperty("os.name");
    // True when os.name is missing or does not contain "Windows".
    return osName == null? true: osName.indexOf("Windows") >= 0? false: true;
    
  }
  
  @Override
  ApduTransmitter getApduTransmitter() {
    // The transceiver that was linked to this reader in the constructor.
    return transceiver;
  }

  /**
   * Asks the terminal for the status of one of its units (CT-BCS GET STATUS: 0 the terminal, n
   * ICC interface n).
   * @return true if it answers 90 00; false if it refuses, or the CT-API does (e.g. after close)
   */
  protected boolean answersStatus(byte unit) {
    try {
      // CT-BCS command with CLA 0x20, INS 0x13 (GET STATUS), P1 the unit, P2 0x80 and Le 0x00,
      // sent to destination address 1, the terminal itself.
      byte[] r = transceiver.transmit(new byte[] {0x20, 0x13, unit, (byte) 0x80, 0x00}, (byte) 1);
      // The last two bytes are the status word. A reply shorter than two bytes counts as a
      // refusal.
      return r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
    } catch (SecPKIException x) {
      return false;
    }
  }

}
