/*
 * Sends strings through an ordered chain of AesCrypt instances when AES mode is on, and returns
 * them unchanged when it is off. encrypt runs the chain front to back and then Base64-encodes the
 * result. decrypt Base64-decodes first and runs the chain back to front, so each layer is undone
 * in reverse order. An RSAKeyPairCrypt pair is created on the first getPublicKey call.
 */
package com.tortevan.rci.crypt;

import com.tortevan.rci.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

/**
 * 暗号化・複合化フィルタクラス
 * 
 */
public class CryptFilter {
/**
 * 公開鍵と秘密鍵
 * 
 */
	public RSAKeyPairCrypt pairCrypt = new RSAKeyPairCrypt();

	/**
	 * 共通鍵による暗号化クラスの配列
	 * 
	 */
	protected ArrayList<AesCrypt> aesCrypts = new ArrayList<AesCrypt>();

	/**
	 * 共通鍵による暗号化有効フラグ
	 * 
	 */
	protected boolean isAesCryptMode = false;

	public boolean isAesCryptMode() {
		return isAesCryptMode;
	}

	public void setAesCryptMode(boolean isAesCryptMode) {
		this.isAesCryptMode = isAesCryptMode;
	}

	/**
	 * AESによる暗号化メソッドを追加
	 * 
	 * @param aescrypt
	 */
	public void addAesCrypt(AesCrypt aescrypt) {
		aesCrypts.add(aescrypt);
	}

	/**
	 * 公開鍵をBase64文字列で取得
	 * @return
	 * @throws Exception 
	 */
	public String getPublicKey() throws Exception {
		// The key pair is generated only once. If generation fails, the key stays null and null is
		// returned.
		if (pairCrypt.getPublicKey() == null) {
			pairCrypt.createKeyPairAsBase64();
		}

		return pairCrypt.getPublicKey();
	}

	/**
	 * データの暗号化
	 * 
	 * @param data
	 * @return 暗号化されたデータ
	 * @throws IOException
	 */
	public String encrypt(String data) throws IOException {
		Logger.debug(data);

		String result = null;

		if (isAesCryptMode == true) {
			// getBytes here and new String below use the platform default charset, not the
			// encoding field of any AesCrypt.
			byte[] bytes = data.getBytes();
			try {
				for (int i=0 ; i<aesCrypts.size(); i++) {
					AesCrypt crypter = aesCrypts.get(i);
					bytes = crypter.encrypt(bytes);
				}
			} catch(Exception e) {
				throw new IOException("failed AES crypt", e);
			}

			result = new String(Base64.getEncoder().encode(bytes));
		} else {
			result = data;
		}

		Logger.verbose(result);
		return result;
	}

	/**
	 * データの復号化
	 *  
	 * @param data 暗号化された文字列
	 * @return 暗号化前の文字列
	 * @throws IOException
	 */
	public String decrypt(String data) throws IOException {
		Logger.verbose(data);

		String result = null;

		if (isAesCryptMode == true) {
			byte[] bytes = Base64.getDecoder().decode(data.getBytes());
			try {
				// Reverse order: the last layer added during encrypt must be removed first.
				for (int i=aesCrypts.size()-1 ; i>=0 ; i--) {
					AesCrypt crypter = aesCrypts.get(i);
					bytes = crypter.decrypt(bytes);
				}
			} catch(Exception e) {
				throw new IOException("failed AES decrypt", e);
			}

			result = new String(bytes);
		} else {
			result = data;
		}

		Logger.debug(result);
		return result;
	}
}
