package welroren.secsignersigg;

/**
 * Reiner SCT cyberJack reader reached over IPC, see {@link CyberJackIpcCtApi}.
 */
class ReinerCyberJackIpcReader extends CtApiReader {

  private final CtApiTransceiver transceiver;

  ReinerCyberJackIpcReader(CtApiTransceiver transceiver, CyberJackIpcCtApi ctApi, int ctn) {
    super(transceiver, ctApi, ctn);
    this.transceiver = transceiver;
  }

  @Override
  public boolean isOpen() throws SecPKIException {
    return answersStatus(transceiver, (byte) 0);
  }

  @Override
  ApduTransmitter getApduTransmitter() {
    return transceiver;
  }
}
