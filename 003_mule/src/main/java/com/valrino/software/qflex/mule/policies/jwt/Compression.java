/*
 * Compresses and decompresses byte arrays with zlib deflate ("def") or gzip. The algorithm name is
 * trimmed and lowercased, so " GZIP " selects gzip. A null, empty or unknown name returns the
 * input array itself unchanged, so callers cannot tell an unknown name from a deliberate
 * pass-through. Each call builds its own streams and shares no state.
 */
package com.valrino.software.qflex.mule.policies.jwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class Compression {
	private static final String ALGORITHM_DEFLATE = "def";
	private static final String ALGORITHM_GZIP = "gzip";

	public byte[] compress(byte[] payload, String algorithm) throws IOException {
		if (algorithm == null || algorithm.isEmpty())
			return payload;

		algorithm = algorithm.trim().toLowerCase();

		OutputStream compressionStream;

		// The initial 1024 bytes is only a starting capacity; the buffer grows as the compressor
		// writes.
		ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream(1024);

		if (algorithm.equals(ALGORITHM_DEFLATE)) {
			compressionStream = new DeflaterOutputStream(outputByteStream);
		} else if (algorithm.equals(ALGORITHM_GZIP)) {
			compressionStream = new GZIPOutputStream(outputByteStream);
		} else {
			return payload;
		}
		try {
			compressionStream.write(payload);
			compressionStream.flush();
		} finally {
			// Closing finishes the stream, writing the final deflate block and, for gzip, the
			// trailer, so the bytes are read only after close.
			compressionStream.close();
		}
		return outputByteStream.toByteArray();
	}

	/**
	 * Reads the whole stream into memory, so the size of the output is bounded only by what the
	 * compressed data expands to.
	 */
	protected byte[] decompress(byte[] compressedPayload, String algorithm) throws IOException {
		if(algorithm == null || algorithm.isEmpty()) return compressedPayload;
		
		algorithm = algorithm.trim().toLowerCase();
		
		InputStream inputStream;
		
		if(algorithm.equals(ALGORITHM_DEFLATE)){					
			inputStream = new InflaterInputStream(new ByteArrayInputStream(compressedPayload));
		} else if (algorithm.equals(ALGORITHM_GZIP)){			
			inputStream = new GZIPInputStream(new ByteArrayInputStream(compressedPayload));			
		} else {
			return compressedPayload;
		}
		
		byte[] buffer = new byte[1024];		
		ByteArrayOutputStream outputByteStream = new ByteArrayOutputStream(buffer.length);
		
		try{
			// Copies 1024-byte reads until end of stream; malformed or truncated data throws
			// IOException from read.
			for(int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)){
				outputByteStream.write(buffer, 0, read);
			}			
		}finally{
			if(inputStream != null){
				inputStream.close();
			}
		}
		return outputByteStream.toByteArray();
	}
}
