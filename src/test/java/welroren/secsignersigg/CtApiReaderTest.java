/*
 * Opens CtApiReader instances from spec strings against simulated CT-API driver libraries on
 * jna.library.path, and checks what the search reports and records. Listener callbacks land in
 * events as "kind phase name" strings. Ports tried land as bits in a ReaderPortState, port n
 * setting bit n-1, so port 2 reads as 2 and ports 1 to 4 together as 0xF. talkToTerminalAndCard
 * runs one fixed command sequence for both a directly loaded and an IPC reader; the reader must be
 * open when it starts, and the helper closes it. Driver failures are expected as SecPKIException
 * whose message is "CT-API: " plus the return code's name.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import welroren.smartcard.ctapi.CtApi;

/**
 * Against the CT-API stand-ins of stubs/ctapi (built into jna.library.path): a simulated terminal
 * on port 2 with a card in ICC1, as the cyberJack and the Orga driver, and its IPC peer.
 */
class CtApiReaderTest {

  /**
   * The two terminal commands are transmitted with 1 as the second argument and the two card
   * commands with 0; the card commands fail until REQUEST_ICC has run, as
   * ctApiErrorsBecomeSecPKIExceptions shows.
   */
  private static final byte[] RESET_CT = {0x20, 0x11, 0x00, 0x00, 0x00};
  private static final byte[] REQUEST_ICC = {0x20, 0x12, 0x01, 0x01, 0x00};
  private static final byte[] SELECT_2F02 = {0x00, (byte) 0xA4, 0x02, 0x0C, 0x02, 0x2F, 0x02};
  private static final byte[] READ_4_AT_2 = {0x00, (byte) 0xB0, 0x00, 0x02, 0x04};

  /**
   * JUnit makes a new test instance for each method, so the list starts empty in every test and
   * whole sequences can be compared with List.of.
   */
  private final List<String> events = new ArrayList<>();
  private final ReaderSearchListener listener = new ReaderSearchListener() {
    public void readerProgress(int phase, String readerName) { events.add("reader " + phase + " " + readerName); }
    public void portProgress(int phase, String portName) { events.add("port " + phase + " " + portName); }
    public void preferredReaderFailed(String spec) { events.add("failed " + spec); }
  };

  /**
   * Spaces are dropped so that an expectation can keep data apart from status, as in "80276001
   * 9000"; parseHex throws IllegalArgumentException on an odd digit count.
   */
  private static byte[] hex(String s) {
    return java.util.HexFormat.of().parseHex(s.replace(" ", ""));
  }

  /** Job 16: open from the spec, terminal and card commands, close. */
  private void talkToTerminalAndCard(CtApiReader reader) throws Exception {
    ApduTransmitter t = reader.getApduTransmitter();
    assertArrayEquals(hex("9000"), t.transmit(RESET_CT, (byte) 1));
    // REQUEST_ICC answers with the ATR followed by two status bytes, so the checks read the first
    // byte and the last two.
    byte[] atr = t.transmit(REQUEST_ICC, (byte) 1);
    assertEquals(0x3B, atr[0]);
    assertArrayEquals(hex("9001"), Arrays.copyOfRange(atr, atr.length - 2, atr.length));
    assertArrayEquals(hex("9000"), t.transmit(SELECT_2F02, (byte) 0));
    // Reading four bytes from offset 2 returns the four data bytes followed by the two status
    // bytes, six bytes in all.
    assertArrayEquals(hex("80276001 9000"), t.transmit(READ_4_AT_2, (byte) 0));
    assertTrue(reader.isOpen());
    reader.close();
    assertFalse(reader.isOpen());
    // The transmitter fetched before close is still used afterwards, and the driver answers
    // ERR_INVALID, showing that close ends the channel behind it.
    SecPKIException x = assertThrows(SecPKIException.class, () -> t.transmit(RESET_CT, (byte) 1));
    assertEquals("CT-API: ERR_INVALID", x.getMessage());
  }

  @Test
  void opensReaderFromSpecAndSendsToTerminalAndCard() throws Exception {
    ReaderPortState state = new ReaderPortState(false);
    // The spec names port 2, so only that port is tried: the events show one port, and only bit 1
    // (value 2) is set in the state afterwards.
    CtApiReader reader = CtApiReader.open("Reiner SCT 2 port", false, state, listener, null, null, false);
    try {
      assertInstanceOf(ReinerCyberJackReader.class, reader);
      assertEquals(List.of("reader 0 Reiner SCT cyberJack", "port 1 CT-API Port 2", "reader 1 Reiner SCT cyberJack"),
          events);
      assertEquals(BigInteger.TWO, state.getCyberJackPorts());
      talkToTerminalAndCard(reader);
    } finally {
      reader.close();
    }
  }

  @Test
  void specSlotReachesOrgaReader() throws Exception {
    // The spec carries a slot and a trailing space, and no listener is passed; open still returns
    // a reader object even though it is not open, and the finally block closes it all the same.
    CtApiReader reader = CtApiReader.open("ORGA 930 M 2 slot3 ", false, new ReaderPortState(false), null, null, null, false);
    try {
      assertInstanceOf(OrgaReader.class, reader);
      // the simulated terminal has two ICC interfaces, so it refuses the status of slot 3
      assertFalse(reader.isOpen());
    } finally {
      reader.close();
    }
  }

  @Test
  // a port state that never reports exhaustion makes the search loop forever
  @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void searchTriesEveryDriverAndEndsWhenNoneAnswers() throws Exception {
    // No terminal answers at port 3, so the preferred search fails, and its last callback is
    // preferredReaderFailed with the spec exactly as given.
    SecPKIException x = assertThrows(SecPKIException.class, () -> CtApiReader.open("Reiner SCT 3 port", false,
        new ReaderPortState(false), listener, null, null, false));
    assertEquals("The prefered reader was not found.", x.getMessage());
    assertEquals("failed Reiner SCT 3 port", events.get(events.size() - 1));

    // port 2 of both simulated drivers is taken, as by readers opened before
    ReaderPortState state = new ReaderPortState(false);
    state.setCyberJackPorts(BigInteger.TWO);
    state.setOrgaPorts(BigInteger.TWO);
    events.clear();
    // An empty spec with true searches the drivers in turn. Port 2 is skipped at both because its
    // bit is preset; ports 1, 3 and 4 fail and their bits join it: 2 + 1 + 4 + 8 = 0xF.
    x = assertThrows(SecPKIException.class, () -> CtApiReader.open("", true, state, listener, null, null, false));
    assertEquals("No supported card reader found at any CT-API driver", x.getMessage());
    assertTrue(state.isExhausted());
    assertEquals(BigInteger.valueOf(0xF), state.getCyberJackPorts());
    assertEquals(BigInteger.valueOf(0xF), state.getOrgaPorts());
    // The two remaining drivers produce no events and read -1, which in BigInteger's two's
    // complement has every bit set.
    assertEquals(BigInteger.valueOf(-1), state.getCardManPorts());
    assertEquals(BigInteger.valueOf(-1), state.getOmnikey8751Ports());
    assertEquals(List.of("reader 0 Reiner SCT cyberJack", "port 1 CT-API Port 1", "port 1 CT-API Port 3",
        "port 1 CT-API Port 4", "reader 0 Orga", "port 1 CT-API Port 1", "port 1 CT-API Port 3",
        "port 1 CT-API Port 4"), events);
  }

  @Test
  void ipcReaderGoesThroughPeer(@TempDir Path dir) throws Exception {
    Process peer = new ProcessBuilder(System.getProperty("jna.library.path") + "/ctapi-ipc-peer").start();
    try {
      // The peer prints its port on the first line of its output after a five-character prefix;
      // the properties file written next points the IPC readers at that port.
      String port = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine().substring(5);
      Path cfg = Files.writeString(dir.resolve("cyberjack-ipc.properties"), "port=" + port + "\n");
      // the peer serves one connection at a time: one left open (by a failed open, or by isOpen after
      // close) blocks the next open for good
      assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
        // This failing open runs first, so the opens after it succeed only if it released the
        // peer's connection.
        assertThrows(SecPKIException.class, () -> CtApiReader.open("Reiner SCT 3 port ipc", false,
            new ReaderPortState(false), null, null, cfg.toString(), false));
        CtApiReader reader = CtApiReader.open("Reiner SCT 2 port ipc", false, new ReaderPortState(false), listener,
            null, cfg.toString(), false);
        assertInstanceOf(ReinerCyberJackIpcReader.class, reader);
        assertEquals("reader 1 Reiner SCT cyberJack IPC", events.get(events.size() - 1));
        talkToTerminalAndCard(reader);
        // Opening the same spec again after talkToTerminalAndCard closed the first reader works
        // only if that close freed the connection.
        CtApiReader again = CtApiReader.open("Reiner SCT 2 port ipc", false, new ReaderPortState(false), null,
            null, cfg.toString(), false);
        assertTrue(again.isOpen());
        again.close();
      });
    } finally {
      peer.destroy();
    }
  }

  @Test
  void ctApiErrorsBecomeSecPKIExceptions() throws Exception {
    assertThrows(UnsatisfiedLinkError.class, () -> CtApi.createCtApi("libctapi-absent.so"));
    assertThrows(UnsatisfiedLinkError.class, () -> CtApi.createCtApi("libc.so.6"));   // no CT_init

    CtApi api = CtApi.createCtApi("libctapi-cyberjack.so");
    // checkError turns init's return code into the exception; the simulated driver rejects these
    // arguments with ERR_CT.
    SecPKIException x = assertThrows(SecPKIException.class, () -> CtApiReader.checkError(api.init(9, 9)));
    assertEquals("CT-API: ERR_CT", x.getMessage());

    CtApiReader reader = CtApiReader.open("Reiner SCT 2 port", false, new ReaderPortState(false), null, null, null, false);
    try {
      ApduTransmitter t = reader.getApduTransmitter();
      // Only the terminal is reset; REQUEST_ICC is left out, so the card command that follows
      // finds no active card.
      t.transmit(RESET_CT, (byte) 1);
      x = assertThrows(SecPKIException.class, () -> t.transmit(SELECT_2F02, (byte) 0));
      assertEquals("CT-API: ERR_TRANS", x.getMessage());   // the card is not activated
      byte[] response = new byte[20];
      // data is called directly with a response length of 10 although the array holds 20, so the
      // length passed is what limits the answer.
      x = assertThrows(SecPKIException.class,
          () -> CtApiReader.checkError(reader.data((byte) 1, (byte) 2, 5, REQUEST_ICC, 10, response)));
      assertEquals("CT-API: ERR_MEMORY", x.getMessage());  // ATR and status do not fit in 10 bytes
    } finally {
      reader.close();
    }
  }
}
