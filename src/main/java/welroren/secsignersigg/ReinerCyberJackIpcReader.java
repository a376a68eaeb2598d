package welroren.secsignersigg;

/**
 * Reiner SCT cyberJack reader reached over IPC, see {@link CyberJackIpcCtApi}.
 */
class ReinerCyberJackIpcReader extends CtApiReader {

  ReinerCyberJackIpcReader(CtApiTransceiver transceiver, CyberJackIpcCtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus((byte) 0);
  }
}
