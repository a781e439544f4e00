/*
 * Wraps a pair of AES ciphers built from one key and IV so byte arrays or strings can be encrypted
 * and decrypted, optionally several rounds and optionally through Base64 text. The key and IV
 * start as random alphanumeric bytes, and init builds both ciphers lazily on the first encrypt or
 * decrypt call. setSecretKey and setIvs overwrite those bytes in place and drop both ciphers, so
 * the next call rebuilds them. The static Algorithm field is shared by all instances and also
 * decides whether userSpacePadding pads the input. main applies the class to files from the
 * command line.
 */
package com.tortevan.rci.crypt;

import com.tortevan.rci.util.FileUtil;

import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * AES暗号化・複合化管理クラス
 * 
 */
public class AesCrypt {

	/**
	 * 文字列変換形式
	 */
	protected String encoding =  System.getProperty("file.encoding");

	/**
	 * 暗号化鍵長
	 * 
	 */
	public static int keyLength = 16;

	/**
	 * 暗号化クラス
	 * 
	 */
	protected Cipher encrypter = null;

	/**
	 * 復号化クラス
	 * 
	 */
	protected Cipher decrypter = null;
	
	/**
	 * 暗号化鍵
	 * 
	 */
	protected byte[] secretKey = RandomStringUtils.random(keyLength, 0, 0, true, true, null, new SecureRandom()).getBytes(); 

	/**
	 * 初期化ベクター
	 * 
	 */
	protected byte[] ivs = RandomStringUtils.randomAlphanumeric(16).getBytes();

	/**
	 * 暗号化アルゴリズム
	 * 
	 */
	public static String Algorithm = "AES/CBC/NOPADDING";

	/**
	 * コンストラクタ
	 *
	 */
	public AesCrypt() {
		super();
	}

	/**
	 * コンストラクタ
	 * 文字列変換形式を指定
	 * 
	 * @param encoding
	 */
	public AesCrypt(String encoding) {
		super();
		
		this.setEncoding(encoding);
	}

	/**
	 * コンストラクタ
	 * 暗号化鍵と初期化ベクターを指定
	 * 
	 * @param secretKey 暗号化鍵
	 * @param ivs 初期化ベクター
	 * @throws Exception
	 */
	public AesCrypt(byte[] secretKey, byte[] ivs) throws Exception {
		super();
		
		// The caller's arrays are stored as they are, without a copy, so later setSecretKey or
		// setIvs calls write into those same arrays.
		this.secretKey = secretKey;
		this.ivs = ivs;
	}

	/**
	 * 暗号化・復号化クラスの生成
	 * 
	 * @throws Exception
	 */
	protected void init() throws Exception {
		// Cipher.init rejects a key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes,
		// so the lengths of secretKey and ivs must already suit AES-CBC here.
		IvParameterSpec iv = new IvParameterSpec(ivs);
		SecretKeySpec key = new SecretKeySpec(secretKey, "AES");

		//暗号化オブジェクト作成
		this.encrypter = Cipher.getInstance(Algorithm);

		//初期化
		this.encrypter.init(Cipher.ENCRYPT_MODE, key, iv);

		//復号化オブジェクト作成
		this.decrypter = Cipher.getInstance(Algorithm);

		//初期化
		this.decrypter.init(Cipher.DECRYPT_MODE, key, iv);
	}

	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public byte[] getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(byte[] secretKey) {
		// Copies only as many bytes as both arrays hold, so the key keeps its current length: with
		// a 32-byte key and a 16-byte argument, bytes 16 to 31 keep their old values.
		for (int i=0; i<secretKey.length && i<this.secretKey.length ; i++) {
			this.secretKey[i] = secretKey[i];
		}

		// Dropping both ciphers makes the next encrypt or decrypt call run init again with the
		// changed key.
		this.encrypter = null;
		this.decrypter = null;
	}

	public byte[] getIvs() {
		return ivs;
	}

	public void setIvs(byte[] ivs) {
		for (int i=0; i<ivs.length && i<this.ivs.length ; i++) {
			this.ivs[i] = ivs[i];
		}

		this.encrypter = null;
		this.decrypter = null;
	}

	/**
	 * バイト列を暗号化
	 * 
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] bytes) throws Exception {
		return encrypt(bytes, 1);
	}

	/**
	 * バイト列を暗号化
	 * 
	 * @param bytes
	 * @param repeat
	 * @return
	 * @throws Exception
	 */
	public byte[] encrypt(byte[] bytes, int repeat) throws Exception {
		// Only encrypter is checked, but init builds both ciphers, so decrypt can reuse them
		// afterwards.
		if (encrypter == null) {
			init();
		}

		// Padding runs once, before the loop. Under NOPADDING each round's output stays
		// block-aligned, so later rounds need no more padding. Under a padding mode, each round
		// adds up to one extra block.
		byte[] result = userSpacePadding(bytes);
		for (int i=0 ; i<repeat ; i++) {
			result = encrypter.doFinal(result);
		}

		return result;
	}
	
	/**
	 * スペースパディング
	 * 
	 * @param in
	 * @return
	 */
	protected byte[] userSpacePadding(byte[] in) {
		byte[] out = in;
		// indexOf > 0 matches when NOPADDING comes after the first character, as in the default.
		// Example: 20 input bytes give amari 4, so out is 32 bytes, ending in 12 spaces (0x20).
		// decrypt leaves these spaces in its output.
		if (AesCrypt.Algorithm.toUpperCase().indexOf("NOPADDING") > 0) {
			int amari = in.length % 16;
			if (amari != 0 ) {
				out = new byte[in.length + (16 - amari)];
				System.arraycopy(in, 0, out, 0, in.length);
				for (int i = in.length; i < out.length; i++) {
					out[i] = 0x20;
				}
			}
		}
		
		return out;
	}

	/**
	 * バイト列を複合化
	 * 
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] bytes) throws Exception {
		return decrypt(bytes, 1);
	}

	/**
	 * バイト列を複合化
	 * 
	 * @param bytes
	 * @param repeat
	 * @return
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] bytes, int repeat) throws Exception {
		if (decrypter == null) {
			init();
		}

		byte[] result = bytes;
		for (int i=0 ; i<repeat; i++) {
			// Each doFinal undoes one encryption round and resets the cipher for reuse, so repeat
			// must equal the round count used to encrypt.
			result = decrypter.doFinal(result);
		}

		return result;
	}

	/**
	 * データのBase64文字列への暗号化
	 * 
	 * @param text
	 * @return
	 * @throws Exception
	 */
	public String encrypt(String text) throws Exception {
		return encrypt(text, 1);
	}

	/**
	 * 指定回数データを暗号化し、Base64文字列で返す
	 * 
	 * @param text
	 * @param repeat
	 * @return
	 * @throws Exception
	 */
	public String encrypt(String text, int repeat) throws Exception {

		// Each call to encrypt(byte[]) runs one round. The text is turned into bytes, and the
		// Base64 result back into a string, using the encoding field.
		byte[] bytes = text.getBytes(encoding);
		for (int i=0; i<repeat ; i++) {
			bytes = encrypt(bytes);
		}

		byte[] str64 = Base64.getEncoder().encode(bytes);

		return new String(str64, encoding);
	}

	/**
	 * バイト列の暗号化とBase64文字列への変換
	 * 
	 * @param bytes
	 * @return
	 * @throws Exception
	 */
	public String encryptToBase64(byte[] bytes) throws Exception {

		byte[] crypt = encrypt(bytes);
		byte[] str64 = Base64.getEncoder().encode(crypt);

		return new String(str64, encoding);
	}

	/**
	 * データのBase64文字列からの復号化
	 * 
	 * @param str64
	 * @return
	 * @throws Exception
	 */
	public String decrypt(String str64) throws Exception {
		return decrypt(str64, 1);
	}

	/**
	 * 暗号化されたデータのBase64文字列を指定回数復号化し、文字列で返す
	 * 
	 * @param str64
	 * @param repeat
	 * @return
	 * @throws Exception
	 */
	public String decrypt(String str64, int repeat) throws Exception {

		// The Base64 text is turned into bytes with the encoding field before decoding, which
		// mirrors encrypt(String, int).
		byte[] bytes = Base64.getDecoder().decode(str64.getBytes(encoding)); 
		for (int i=0; i<repeat ; i++) {
			bytes = decrypt(bytes);
		}

		return new String(bytes, encoding);
	}

	/**
	 * Base64文字列の複合化とバイト列への変換
	 * 
	 * @param str64
	 * @return
	 * @throws Exception
	 */
	public byte[] decryptFromBase64(String str64) throws Exception {

		byte[] str = Base64.getDecoder().decode(str64.getBytes(encoding));
		return decrypt(str);
	}

	/**
	 * ファイルの暗号化・復号化
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String usage = "usage:AesCrypt -e|-d|-eb|-bd COMMON_KEY INITIAL_VECTOR IN_FILE_PATH OUT_FILE_PATH";
		if (args.length != 5) {
			System.out.println(usage);
			System.exit(1);
		}

		// Setting this static field switches every AesCrypt in the JVM to PKCS5 padding. It also
		// turns off userSpacePadding, because the name no longer contains NOPADDING.
		AesCrypt.Algorithm = "AES/CBC/PKCS5Padding";
		int repeat = 1;
		// These arrays fix the sizes. The key argument fills at most 32 bytes and the IV argument
		// at most 16, and any shorter argument leaves the rest zero, so a 16-character key still
		// gives a 32-byte AES-256 key.
		byte[] secretKey = new byte[32];
		byte[] iniVec = new byte[16];
		try {
			AesCrypt crypt = new AesCrypt(secretKey, iniVec);
			crypt.setSecretKey(args[1].getBytes());
			crypt.setIvs(args[2].getBytes());

			if (args[0].equals("-e")) {
				byte[] inData = FileUtil.loadFile(args[3]);
				byte[] outData = crypt.encrypt(inData, repeat);
				
				FileUtil.saveFile(args[4], outData);
			} else if (args[0].equals("-d")) {
				byte[] inData = FileUtil.loadFile(args[3]);
				byte[] outData = crypt.decrypt(inData, repeat);
				
				FileUtil.saveFile(args[4], outData);
			} else if (args[0].equals("-eb")) {
				byte[] inData = FileUtil.loadFile(args[3]);
				String outData = crypt.encryptToBase64(inData);
				
				// -eb writes the Base64 text of the ciphertext; -bd reads such text back and
				// writes the decrypted bytes.
				FileUtil.saveFile(args[4], outData.getBytes());
			} else if (args[0].equals("-bd")) {
				byte[] inData = FileUtil.loadFile(args[3]);
				byte[] outData = crypt.decryptFromBase64(new String(inData));
				
				FileUtil.saveFile(args[4], outData);
			} else {
				System.out.println(usage);
				System.exit(1);
			}
		} catch(Exception e) {
			System.out.println(usage);
			e.printStackTrace();
			// Exit codes: 1 for wrong arguments, 3 for any exception, 0 for success.
			System.exit(3);
		}

		System.exit(0);
	}
}
