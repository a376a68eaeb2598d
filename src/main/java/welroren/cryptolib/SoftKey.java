/*
 * Pairs an encrypted key with DER certificate bytes; both arrays are stored and returned as given,
 * without copying.
 */
package welroren.cryptolib;

public class SoftKey {


	private byte[] encryptedKey;
	private byte[] certificateDER;

	public SoftKey(byte[] encryptedKey, byte[] certificateDER) {
	    this.encryptedKey = encryptedKey;
	    this.certificateDER = certificateDER;
    }
	
	public byte[] getEncryptedKey() {
		return this.encryptedKey;
	}
	
	public byte[] getCertificateDER() {
		return this.certificateDER;
	}
}
