/*
 * Supplies stream-named overloads of writeBytes and writeString that ignore the stream name and
 * forward to the overloads without it.
 */
package tonga.util;

import java.io.IOException;

import tonga.util.output.interfaces.OutputStreamDataSeparator;

public abstract class AbstractOutputStreamDataSeparator implements
		OutputStreamDataSeparator {

	public void writeBytes(char[] data, int startIndex, int length,
			String streamName) throws IOException {
		writeBytes(data, startIndex, length);
	}

	public void writeString(String str, String streamName) throws IOException {
		writeString(str);
	}

}
