/*
 * Signs and reads HS256 JWTs that carry a client id and secret, using a Base64-encoded shared
 * secret as the HMAC key. generateJWTCredential builds a token from an input map and returns it
 * under "JWT Token". getCredentialFromJWT verifies such a token with the same secret and maps the
 * claims back to the same key names the generator reads. Both methods are static and share no
 * state. Only the operation "Claim ClientID/Secret" fills the result, and any other value gives an
 * empty map.
 */
package org.mule.extension.jwt.acqua.internal.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.SignatureException;

import java.security.Key;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.mule.extension.jwt.acqua.internal.error.exception.JWTException;

public class JWTManager {


    public static HashMap<String, Object> getCredentialFromJWT(String secretKey, String operation, String jwtToken) throws JWTException {
        HashMap<String,Object> returnValue = new HashMap<>();
        Claims claims;

        try {
            // The secret is decoded from Base64 here as well, so the same string given to the
            // generator verifies the signature; an expired exp claim fails here.
            claims = Jwts.parser()
                    .setSigningKey(DatatypeConverter.parseBase64Binary(secretKey))
                    .parseClaimsJws(jwtToken).getBody();

            switch (operation){
                case "Claim ClientID/Secret":
                    returnValue.put("Client Id",claims.get("client_id",String.class));
                    returnValue.put("Client Secret",claims.get("client_secret",String.class));
                    // tokenExpiration holds the time-to-live in milliseconds, not an absolute
                    // time; the real deadline is the standard exp claim.
                    returnValue.put("JWT Expiration Time",claims.get("tokenExpiration",Long.class));
                    break;
            }
        } catch (ExpiredJwtException ex){
            throw new JWTException("Error Processing Token: " + ex.getMessage());
        } catch ( MalformedJwtException | UnsupportedJwtException | SignatureException | IllegalArgumentException ex){
            // Both catch blocks build the same message text; only the message is kept, not the
            // cause.
            throw new JWTException("Error Processing Token: " + ex.getMessage());
        }
        return  returnValue;
    }

    public static HashMap<String, Object> generateJWTCredential(String secretKey, String operation, HashMap<String, Object> credential) {
        HashMap<String,Object> returnValue = new HashMap<>();

        Object ttlValue = credential.get("JWT Expiration Time");
        // A missing value becomes 0, meaning no exp claim; a present value must be a Number, e.g.
        // 60000 for one minute.
        long ttlMillis = ttlValue == null ? 0 : ((Number) ttlValue).longValue();

        //The JWT signature algorithm we will be using to sign the token
        SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

        long nowMillis = System.currentTimeMillis();
        Date now = new Date(nowMillis);


        //We will sign our JWT with our ApiKey secret
        byte[] apiKeySecretBytes = DatatypeConverter.parseBase64Binary(secretKey);
        Key signingKey = new SecretKeySpec(apiKeySecretBytes, signatureAlgorithm.getJcaName());


        //Let's set the JWT Claims based on the Operation to return
        JwtBuilder builder = null;
        switch (operation) {
            case "Claim ClientID/Secret":
                // The id, subject and issuer are fixed literals, identical in every token.
                builder = Jwts.builder().setId("1231231")
                        .setIssuedAt(now)
                        .setSubject("Subject")
                        .setIssuer("Issue")
                        .claim("client_id", credential.get("Client Id"))
                        .claim("client_secret", credential.get("Client Secret"))
                        .claim("tokenExpiration",ttlMillis)
                        .signWith(signingKey, signatureAlgorithm);

                //if it has been specified, let's add the expiration
                if (ttlMillis > 0) {
                    // Example: issued at 1,000,000 ms with ttlMillis 60,000 gives exp at 1,060,000
                    // ms.
                    long expMillis = nowMillis + ttlMillis;
                    Date exp = new Date(expMillis);
                    builder.setExpiration(exp);
                }


                // compact() signs and serializes the token as header.payload.signature in
                // Base64URL.
                returnValue.put("JWT Token",builder.compact());
                break;
        }
        // This map is empty when the operation matched no case.
        return returnValue;
    }
}
