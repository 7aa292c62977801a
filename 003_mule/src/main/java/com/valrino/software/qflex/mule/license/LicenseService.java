package com.valrino.software.qflex.mule.license;

import com.valrino.software.qflex.mule.policies.common.KeyLoader;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * This class contains the API to decode
 * a qflex message using RSA with a PublicKey.
 */
public class LicenseService {
    /**
     * This static method decodes a qflex message, using the String
     * passed as RSA PublicKey
     *
     * @param encodedLicense The encrypted message
     * @param publicKeyString The publicKey, in String format
     * @return The plainText (or null if a problem occurred)
     */
    public static String decode(String encodedLicense, String publicKeyString) {     
        try {
            Key publicKey = KeyLoader.createRSAPublicKeySpec(KeyLoader.decodePEMFormatFromString(publicKeyString));

        	// Registers BouncyCastle so the "BC" lookup below can find it; addProvider leaves the
        	// provider list unchanged when a provider of that name is already installed.
        	Security.addProvider(new BouncyCastleProvider());
            Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            rsaCipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] content = Base64.getDecoder().decode(encodedLicense);
            int chunk = rsaCipher.getBlockSize();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int currentIndex = 0;
            // The ciphertext is decrypted one block at a time, and the last chunk takes whatever
            // bytes remain. An empty decoded license still runs one pass with a zero-length chunk.
            do {
            	// With 512 bytes and a 256-byte block this gives two full chunks; 300 bytes would
            	// give 256 and then 44.
            	if (currentIndex + chunk < content.length)
            		chunk = rsaCipher.getBlockSize();
            	else
            		chunk = content.length - currentIndex;
            	byte[] chunkData = new byte[chunk];
                System.arraycopy(content, currentIndex, chunkData, 0, chunk);
            	currentIndex += chunk;
            	byte[] decrypted = rsaCipher.doFinal(chunkData);
            	baos.write(decrypted , 0, decrypted.length);
            }
            while (currentIndex<content.length);
            
            // An empty or all-zero result indexes below zero here, and the catch below turns that
            // into null.
            byte[] allBytes = baos.toByteArray();  //strip trailing zero bytes
            
            int m = allBytes.length;
            while (allBytes[m-1] == 0) {
            	m--;
            }
            
            byte[] baTrimmed = Arrays.copyOf(allBytes, m);
            
            // Uses the platform default charset.
            String plainText = new String(baTrimmed);
            return plainText;
        } catch (Exception e) {
        	return null;
        }
    }
}
