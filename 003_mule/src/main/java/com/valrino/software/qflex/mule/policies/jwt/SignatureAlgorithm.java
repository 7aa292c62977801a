package com.valrino.software.qflex.mule.policies.jwt;

/**
 * JWS "alg" values with the JCA algorithm that computes each. The ES* names give the R||S
 * signature form that JWS asks for.
 */
public enum SignatureAlgorithm {
	NONE("none", null),
	HS256("HS256", "HmacSHA256"),
	HS384("HS384", "HmacSHA384"),
	HS512("HS512", "HmacSHA512"),
	RS256("RS256", "SHA256withRSA"),
	RS384("RS384", "SHA384withRSA"),
	RS512("RS512", "SHA512withRSA"),
	ES256("ES256", "SHA256withECDSAinP1363Format"),
	ES384("ES384", "SHA384withECDSAinP1363Format"),
	ES512("ES512", "SHA512withECDSAinP1363Format"),
	PS256("PS256", "RSASSA-PSS"),
	PS384("PS384", "RSASSA-PSS"),
	PS512("PS512", "RSASSA-PSS");

	private final String value;
	private final String jcaName;

	SignatureAlgorithm(String value, String jcaName) {
		this.value = value;
		this.jcaName = jcaName;
	}

	public String getValue() {
		return value;
	}

	public String getJcaName() {
		return jcaName;
	}

	public boolean isHmac() {
		return name().startsWith("HS");
	}

	/**
	 * Case-insensitive; an unknown name throws JwtException.
	 */
	public static SignatureAlgorithm forName(String value) {
		for (SignatureAlgorithm algorithm : values()) {
			if (algorithm.value.equalsIgnoreCase(value)) {
				return algorithm;
			}
		}
		throw new JwtException("Unsupported signature algorithm '" + value + "'");
	}
}
