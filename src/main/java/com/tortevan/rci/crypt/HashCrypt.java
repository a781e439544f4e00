/*
 * Computes repeated message-digest hashes of strings or byte arrays, returned as lowercase hex,
 * raw bytes or Base64. The string form passes each round's hex text into the next round, while the
 * byte form passes raw digest bytes, so after one round the two forms give different values.
 * Repeat counts are capped at MAX_HASH_REPEAT. certificate compares two passwords that were hashed
 * different numbers of times by hashing the less-hashed one forward until the counts match.
 */
package com.tortevan.rci.crypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * 文字列に対してデータハッシュ値を算出するクラス
 * 
 */
public class HashCrypt {

	/**
	 * ハッシュ計算最大数
	 * 
	 */
	protected static final int MAX_HASH_REPEAT = 1000;

	/**
	 * ハッシュ暗号化アルゴリズム（デフォルト）
	 * 
	 */
	protected String defaultAlgorithmName = "SHA-256";

	/**
	 * ハッシュ暗号化繰り返し数（デフォルト）
	 * 
	 */
	protected int repeatCount = 1;

	/**
	 * コンストラクタ
	 */
	public HashCrypt() {
		
	}

	/**
	 *ハッシュパスワード付き認証
	 * 
	 * @param hashAlgorithmName
	 * @param loginHashCount
	 * @param loginPassword
	 * @param registHashCount
	 * @param registPassword
	 * @return
	 */
	public boolean certificate(String hashAlgorithmName, int loginHashCount, String loginPassword, int registHashCount, String registPassword) {
		// Example: a login value hashed 5 times against a stored value hashed 3 times gives
		// roundCount 2, so the stored value is hashed twice more and compared. If the counts are
		// swapped, roundCount is -2 and the login value gets the 2 extra rounds. Equal counts
		// compare the values directly.
		int roundCount = loginHashCount - registHashCount;
		String password;

		//ハッシュ計算回数が指定回数以上の場合
		if (roundCount >= 0) {
			password = toEncryptedHashValue(hashAlgorithmName, registPassword, roundCount);

			//ハッシュ化された値が一致しない場合
			if (loginPassword.equals(password) == false) {
				return false;
			}
		// ハッシュ化回数が指定回数より少ない場合
		} else {
			roundCount *= -1;
			password = toEncryptedHashValue(hashAlgorithmName, loginPassword, roundCount);

			//ハッシュ化された値が一致しない場合
			if (registPassword.equals(password) == false) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 文字列をハッシュ化：デフォルトのアルゴリズムと繰り返し数
	 * 
	 * @param value
	 * @return
	 */
	public String toEncryptedHashValue(String value) {
		return toEncryptedHashValue(this.defaultAlgorithmName, value, this.repeatCount);
	}

	/**
	 * 文字列をハッシュ化：指定されたアルゴリズムと繰り返し数を使用
	 * 
	 * @param algorithmName
	 * @param value
	 * @param repeatCount
	 * @return
	 */
	public String toEncryptedHashValue(String algorithmName, String value, int repeatCount) {
		// The count is capped at 1000. Zero or a negative count runs no rounds and returns value
		// unchanged.
		int repeat = Math.min(repeatCount, HashCrypt.MAX_HASH_REPEAT);

		String val = value;
		for (int i=0 ; i<repeat ; i++) {
			// Each round hashes the hex text of the previous digest, not its raw bytes.
			val = toEncryptedHashValue(algorithmName, val);
		}
		
		return val;
	}

	/**
	 * バイト配列をハッシュ化：指定されたアルゴリズムと繰り返し数を使用
	 * 
	 * @param algorithmName
	 * @param value
	 * @param repeatCount
	 * @return
	 */
	public byte[] toEncryptedHashValue(String algorithmName, byte[] value, int repeatCount) {
		int repeat = Math.min(repeatCount, HashCrypt.MAX_HASH_REPEAT);

		byte[] val = value;
		for (int i=0 ; i<repeat ; i++) {
			val = toEncryptedHashValue(algorithmName, val);
		}

		return val;
	}

	/**
	 * 文字列をハッシュ化：指定されたアルゴリズムを使用
	 * 
	 * @param algorithmName
	 * @param value
	 * @return
	 */
	public String toEncryptedHashValue(String algorithmName, String value) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithmName);
		} catch (NoSuchAlgorithmException e) {
			// An unknown algorithm name becomes an unchecked IllegalArgumentException, so callers
			// need no throws clause.
			throw new IllegalArgumentException(e);
		}

		// The input bytes use the platform default charset. %02x writes each digest byte as two
		// lowercase hex digits, so SHA-256 gives 64 characters.
		md.update(value.getBytes());
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			String hex = String.format("%02x", b);
			sb.append(hex);
		}

		return sb.toString();
	}

	/**
	 * バイト配列をハッシュ化：指定されたアルゴリズムを使用
	 * 
	 * @param algorithmName
	 * @param value
	 * @return
	 */
	public byte[] toEncryptedHashValue(String algorithmName, byte[] value) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance(algorithmName);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}

		md.update(value);

		return md.digest();
	}
	
	/**
	 * 文字列をハッシュ化し、Base64文字列に変換
	 * 
	 * @param algorithmName
	 * @param text
	 * @return
	 */
	public String toEncryptedHashBase64Value(String algorithmName, String text) {
		// One round only: the text's default-charset bytes are digested once and the raw digest is
		// Base64-encoded.
		byte[] hashed = toEncryptedHashValue(algorithmName, text.getBytes());

		return toBase64String(hashed);
	}

	/**
	 * バイト配列を16進文字列で取得
	 * 
	 * @param value
	 * @return
	 */
	public String toHexString(byte[] value) {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<value.length; i++) {
			String hex = String.format("%02x", value[i]);
			sb.append(hex);
		}
		
		return sb.toString();
	}

	/**
	 * バイト配列をBase64文字列に変換
	 * 
	 * @param value
	 * @return
	 */
	protected String toBase64String(byte[] value) {
		return new String(Base64.getEncoder().encode(value));
	}

	public String getDefaultAlgorithmName() {
		return defaultAlgorithmName;
	}

	public void setDefaultAlgorithmName(String defaultAlgorithmName) {
		this.defaultAlgorithmName = defaultAlgorithmName;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	/**
	 * 文字列のハッシュ値を出力
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String usage = "usage:HashCrypt TEXT HASH_REPEAT_COUNT [ALGORITHM(MD2 | MD5 | SHA-1 | SHA-256 | SHA-384 | SHA-512)] [IS_BASE64(true|false)]";
		try {
			if (args.length < 2) {
				System.out.println(usage);
				System.exit(1);
			}

			boolean isBase64 = false;
			HashCrypt hc = new HashCrypt();
			String algo = "SHA-256";
			// A non-numeric count throws NumberFormatException, which the catch reports with the
			// usage text.
			int max = Integer.parseInt(args[1]);
			String value = args[0];

			if (args.length >= 3) {
				algo = args[2];
			}
			if (args.length >= 4) {
				if ("true".equals(args[3]) == true) {
					isBase64 = true;
				}
			}
			// The loop runs here instead of in toEncryptedHashValue, so MAX_HASH_REPEAT does not
			// cap it. In Base64 mode each round hashes the previous round's Base64 text.
			for (int i=0 ; i<max ; i++) {
				if (isBase64 == true) {
					value = hc.toEncryptedHashBase64Value(algo, value);
				} else {
					value = hc.toEncryptedHashValue(algo, value);
				}
			}

			System.out.println(value);
		} catch (Exception e) {
			System.out.println(usage);
			e.printStackTrace();
			System.exit(1);
		}

		System.exit(0);
	}

}
