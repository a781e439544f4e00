/*
 * Creates an RSA key pair through the Bouncy Castle provider and keeps both keys as Base64 text of
 * gzip-compressed, Java-serialized key objects. Each encrypt or decrypt call turns a Base64 key
 * string back into a Key object and runs a new RSA cipher with no padding, so data encrypted with
 * one key is decrypted with the other. The static block registers the provider when the class
 * loads, before any getInstance call that names "BC". main generates a pair and round-trips a
 * sample message in both directions.
 */
package com.tortevan.rci.crypt;

import com.tortevan.rci.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/*
 * RSA鍵ペアによる暗号化・復号化
 */
public class RSAKeyPairCrypt {
    /**
     * Modulus size in bits. With no padding, each doFinal handles at most one modulus-sized block,
     * 256 bytes for 2048 bits.
     */
    protected static final int KeyLength = 2048;
 
    static {
        // Security.addProvider returns -1 without adding anything if a provider with the same name
        // is already installed.
        Security.addProvider(new BouncyCastleProvider());
    }

    protected String publicKey = null;

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	protected String secretKey = null;

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

    /**
     * （string型）公開鍵、秘密鍵の生成
     * 
     * @throws Exception
     */
    public void createKeyPairAsBase64() throws Exception {

        KeyPairGenerator generator;
        try {
            // On a missing algorithm or provider the error is logged and both key fields keep
            // their earlier values, null on a new instance.
            generator = KeyPairGenerator.getInstance("RSA", "BC");
        } catch (NoSuchAlgorithmException|NoSuchProviderException ex) {
            Logger.error("createKeyPairAsBase64 failed", ex);
            return;
        }

        SecureRandom random = new SecureRandom();
        generator.initialize(KeyLength, random);
        KeyPair pair = generator.generateKeyPair();

        // The keys are stored as serialized objects, not as standard key encodings, so only
        // decodeObjectFromBase64 can turn them back into keys.
        publicKey = encodeObjectAsBase64(pair.getPublic());
        secretKey = encodeObjectAsBase64(pair.getPrivate());
    }

    /**
     * 公開鍵で暗号化
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public byte[] encryptByPublicKey(byte[] data) throws Exception {
        return encryptByBase64Key(data, publicKey);
    }

    /**
     * 秘密鍵で暗号化
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public byte[] encryptBySecretKey(byte[] data) throws Exception {
        return encryptByBase64Key(data, secretKey);
    }

   /**
     * 公開鍵で復号
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public byte[] decryptByPublicKey(byte[] data) throws Exception {
        return decryptByBase64Key(data, publicKey);
    }

    /**
     * 秘密鍵で復号
     * 
     * @param data
     * @return
     * @throws Exception
     */
    public byte[] decryptBySecretKey(byte[] data) throws Exception {
        return decryptByBase64Key(data, secretKey);
    }

    /**
     * 鍵を使って暗号化
     * 
     * @param data
     * @param base64Key
     * @return
     * @throws Exception
     */
    public byte[] encryptByBase64Key(byte[] data, String base64Key) throws Exception {
        try {
            // The key string is decoded again on every call. A null base64Key fails inside Base64
            // decoding before any cipher is made.
            Key myKey = (Key) decodeObjectFromBase64(base64Key);
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.ENCRYPT_MODE, myKey, new SecureRandom());
            return cipher.doFinal(data);
        } catch (IOException|NoSuchAlgorithmException|NoSuchProviderException|NoSuchPaddingException|IllegalBlockSizeException|
            BadPaddingException|InvalidKeyException ex) {
                // The exception is rethrown unchanged, so callers see its original type.
                throw ex;
        }
    }

    /**
     * 鍵を使って復号化
     * 
     * @param data
     * @param base64Key
     * @return
     * @throws Exception
     */
    public byte[] decryptByBase64Key(byte[] data, String base64Key) throws Exception {
        try {
            Key myKey = (Key) decodeObjectFromBase64(base64Key);
            Cipher cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, myKey, new SecureRandom());
            return cipher.doFinal(data);
        } catch (IOException|NoSuchAlgorithmException|NoSuchProviderException|NoSuchPaddingException|IllegalBlockSizeException|
            BadPaddingException|InvalidKeyException ex)
        {
            throw ex;
        }
    }

    /**
     * OBJECT→Base64文字列
     * 
     * @param o
     * @return
     */
    protected String encodeObjectAsBase64(Object o) {
        // The object stream writes into the gzip stream, which writes into the byte buffer.
        // Closing the object stream also closes the gzip stream, which writes the gzip trailer. An
        // IOException returns null instead of throwing.
        try (ByteArrayOutputStream byteos = new ByteArrayOutputStream(); GZIPOutputStream gos = new GZIPOutputStream(byteos);) {
            // 圧縮データを確定させるため、ObjectOutputStreamを閉じてから取り出す
            try (ObjectOutputStream objos = new ObjectOutputStream(gos);) {
                objos.writeObject(o);
            }
            return Base64.getEncoder().encodeToString(byteos.toByteArray());
        } catch (IOException ex) {
            Logger.warn("catch exception", ex);
            return null;
        }
    }

    /**
     * Base64文字列→OBJECT
     * 
     * @param s
     * @return object
     */
    protected Object decodeObjectFromBase64(String s) throws IOException {
        // Reverses encodeObjectAsBase64: Base64 decode, then gunzip, then deserialize. Invalid
        // Base64 throws IllegalArgumentException, and data that is not gzip throws a ZipException,
        // which is an IOException.
        byte[] bytes = Base64.getDecoder().decode(s);
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ObjectInputStream objis = new ObjectInputStream(gis);) {
            return objis.readObject();
        } catch (ClassNotFoundException ex) {
            Logger.warn("catch exception", ex);
            return null;
        }
    }
 
    public static void main(String[] argv) {
        try {
            RSAKeyPairCrypt sample = new RSAKeyPairCrypt();
 
            //KeyPairの生成
            System.out.println("【KeyPairの生成】");
            System.out.println(new Date());
            System.out.println("---生成中...---");
            sample.createKeyPairAsBase64();
            System.out.println(new Date());
            System.out.println("----------------------------------------");
            System.out.println("公開鍵 ＞ " + sample.getPublicKey());
            System.out.println("秘密鍵 ＞ " + sample.getSecretKey());
            System.out.println("----------------------------------------");
 
            //生成したKeyPairの検証
            System.out.println("【生成したKeyPairの検証】");
            //秘密鍵で暗号化⇒公開鍵で復号化
            String message = "＜RSAKeyPair暗号化の動作確認＞";
            // The message is encrypted with the private key and decrypted with the public key,
            // then the other way round.
            byte[] encryptBytes = sample.encryptByBase64Key(message.getBytes(), sample.getSecretKey());
            System.out.println("【平文】");
            System.out.println(message);
            System.out.println("【秘密鍵で暗号化】");
            // encodeObjectAsBase64 prints the serialized, gzipped byte array, not plain Base64 of
            // the raw ciphertext.
            System.out.println(sample.encodeObjectAsBase64(encryptBytes));
            byte[] decryptBytes = sample.decryptByBase64Key(encryptBytes, sample.getPublicKey());
            System.out.println("【公開鍵で復号化】");
            System.out.println(new String(decryptBytes));
 
            //公開鍵で暗号化⇒秘密鍵で復号化
            System.out.println("【公開鍵で暗号化】");
            encryptBytes = sample.encryptByPublicKey(message.getBytes());
            System.out.println(sample.encodeObjectAsBase64(encryptBytes));
            System.out.println("【秘密鍵で復号化】");
            decryptBytes = sample.decryptBySecretKey(encryptBytes);
            System.out.println(new String(decryptBytes));
 
        } catch (Exception e) {
            // Any failure, such as key generation leaving the keys null, ends the demo with a
            // stack trace.
            e.printStackTrace();
        }
 
    }
}
