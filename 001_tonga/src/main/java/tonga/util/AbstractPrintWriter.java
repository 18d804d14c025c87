/*
 * A print writer whose underlying output is System.out. Like the separator base, it drops the
 * stream name from writeBytes and writeString and forwards to the overloads without it.
 */
package tonga.util;

import java.io.IOException;
import java.io.PrintWriter;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public abstract class AbstractPrintWriter extends PrintWriter implements
		Serializable, DataArray, OutputStreamDataSeparator, ChannelDepended {

	public AbstractPrintWriter() {
		super(System.out);
	}

	public void writeBytes(char[] data, int startIndex, int length,
			String streamName) throws IOException {
		writeBytes(data, startIndex, length);
	}

	public void writeString(String str, String streamName) throws IOException {
		writeString(str);
	}

}
