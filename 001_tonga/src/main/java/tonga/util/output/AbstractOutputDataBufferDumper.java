/*
 * Lets dumpers ignore the timestamp: the two-argument writeBytesFromBuffer drops it and calls the
 * one-argument form.
 */
package tonga.util.output;

import java.io.IOException;

import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;

public abstract class AbstractOutputDataBufferDumper 
		implements  OutputDataBufferDumper{

	public int writeBytesFromBuffer(DataArray da, String timestamp)
		throws IOException{
		return writeBytesFromBuffer(da);
	}
	
}
