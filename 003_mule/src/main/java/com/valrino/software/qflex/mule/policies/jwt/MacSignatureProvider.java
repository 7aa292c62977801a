/*
 * Signs and verifies data with HMAC through a JCA Mac named by the algorithm's JCA name, using the
 * algorithm and key held by SignatureProvider. Verification signs the data again and compares the
 * result with the given signature.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class MacSignatureProvider extends SignatureProvider {

    public MacSignatureProvider(SignatureAlgorithm algorithm, Key key) {
        super(algorithm, key);
    }
	
	@Override
	public byte[] sign(byte[] data) {
		try {
            // A new Mac is made for each call, so instances share no Mac state between calls.
            Mac mac = Mac.getInstance(algorithm.getJcaName());
            mac.init(key);
            return mac.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            String msg = "Unable to obtain JCA MAC algorithm '" + algorithm.getJcaName() + "': " + e.getMessage();
            throw new JwtException(msg, e);
        } catch (InvalidKeyException e) {
            // Raised when the key does not suit the Mac, e.g. a non-secret key.
            String msg = "The specified signing key is not a valid " + algorithm.name() + " key: " + e.getMessage();
            throw new JwtException(msg, e);
        }
	}

	@Override
	public boolean isValid(byte[] data, byte[] signature) {
		byte[] computed = sign(data);
        // Compares the full byte arrays with MessageDigest.isEqual, so any length mismatch returns
        // false.
        return MessageDigest.isEqual(computed, signature);
	}
}
