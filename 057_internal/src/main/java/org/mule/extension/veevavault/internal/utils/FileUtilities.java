package org.mule.extension.veevavault.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;

/**
* Util class that provides different File reader utility to read input file 
*/
public class FileUtilities {
		
	/**
	 * 
	 * @param filePath A java string representing the path of the file
	 * @return the binary content of the file read
	 */
	public TypedValue<InputStream> readFile(String filePath) throws IOException {
		// Opens the file as a raw stream, tagged binary whatever its extension. A missing file
		// throws FileNotFoundException, and the caller owns and must close the returned stream.
		final File file = new File(filePath);	
		InputStream content = new FileInputStream(file);
		return new TypedValue<>(content,
				DataType.builder().type(InputStream.class).mediaType(MediaType.BINARY).build());

	}
   
}
