/*
 * Writes text to a buffered Writer, usually a file, and accepts DataArray blocks only when their
 * data type shares a bit with this stream's mask. Every write path ends in writeToFile(String,
 * String), which puts a timestamp in front of each new line when the mask is 255 and flushes after
 * each write when autoflush is on. End markers (item number -1) use up the mask's set bits one at
 * a time, and writeBytesFromBuffer returns -1 once none are left, which is how ClientOutput
 * decides to drop a dumper. In comment mode, accepted blocks are written one whole line at a time,
 * later lines beginning with '#'.
 */
package tonga.util.output;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public final class FileOutputStream implements
		OutputDataBufferDumper, OutputStreamDataSeparator {
	private Writer writer;

	// Bit mask of accepted data types
	protected int dataType = 0;

	/**
	 * Starts equal to the mask and loses one set bit for each accepted end marker.
	 */
	protected int numWriters = 0;

	/**
	 * Kept between calls so a line split across writes gets one timestamp: true means the next
	 * character starts a line.
	 */
	private boolean newline = true;

	private boolean dumpBuffersAsComments = false;

	/**
	 * Holds an unfinished comment line between writeBytesFromBuffer calls; null means the next
	 * character starts a new '#' line.
	 */
	private StringBuffer lastCommentBuff = null;

	private boolean autoflush;

	public FileOutputStream(String file, int dType) throws IOException {
		this(file, dType, false);
	}

	public FileOutputStream(String file, int dType, boolean append)
			throws IOException {
		this(new File(file), dType, append);
	}

	public FileOutputStream(File file, int dType, boolean append)
			throws IOException {
		// File output goes through RecoverableOutputStream and UnbreakableFileOutputStream and
		// then the Writer constructor, which turns autoflush on; the two-argument file constructor
		// truncates rather than appends.
		this(new OutputStreamWriter(new RecoverableOutputStream(
				new UnbreakableFileOutputStream(file, append))), dType);
	}

	public FileOutputStream(Writer fos, int dType) {
		this(fos, dType, true);
	}

	public FileOutputStream(Writer fos, int dType, boolean autoflush) {
		writer = new BufferedWriter(fos);
		numWriters = dType;
		dataType = dType;
		this.autoflush = autoflush;
	}

	public void setCommentsOutput() {
		dumpBuffersAsComments = true;
	}

	public void writeBytes(char[] buffer, int offset, int length)
			throws IOException {
		writeBytes(buffer, offset, length, Logger.getLogTimeStamp());
	}

	public void writeBytes(char[] buffer, int offset, int length,
			String timestampString) throws IOException {
		writeToFile(buffer, offset, length, timestampString);
	}

	public void writeString(String str) throws IOException {
		writeString(str, Logger.getLogTimeStamp());
	}

	public void writeString(String str, String timestampString)
			throws IOException {
		char[] chArr = new char[str.length()];
		str.getChars(0, str.length(), chArr, 0);
		writeToFile(chArr, 0, chArr.length, timestampString);
	}

	public void close() throws IOException {
		writer.close();
	}
	
	public void flush() throws IOException{
		writer.flush();
	}

	public int writeBytesFromBuffer(DataArray da) throws IOException {
		return writeBytesFromBuffer(da, Logger.getLogTimeStamp());
	}

	public int writeBytesFromBuffer(DataArray da,
			String timestampString) throws IOException {
		// The masks must share a bit: a type 1 block passes a mask of 255 (1 & 255 = 1) but not a
		// mask of 2 (1 & 2 = 0), and rejected blocks return 0.
		if ((da.getDataType() & dataType) > 0) {
			int iNum = da.getItemNumber();
			if (iNum == -1) {
				numWriters = adjustWriterNum(numWriters);
				if (numWriters == 0) {
					return -1;
				}
				return 0;
			}
			char[] buff = (char[]) da.getDataArray();
			if (!dumpBuffersAsComments) {
				writeToFile(buff, 0, iNum, timestampString);
			} else {
				writeToFileAsComments(buff, 0, iNum, timestampString);
			}
		}
		return 0;
	}

	public void print(String str) throws IOException {
		writeToFile(str);
	}

	public void println(String str) throws IOException {
		writeToFile(str + "\n");
	}

	public void setNextSeparator(OutputStreamDataSeparator sep) {
	}

	public void setStream(Writer wStream) {
	}

	private void writeToFileAsComments(char[] buff, int offset, int length,
			String timestampString) throws IOException {
		// Nothing is written for a null buffer, zero length, or a range past the array's end; for
		// "ab\ncd" from an empty buffer, "ab\n" is written now and "#cd" waits for the next call.
		if (buff == null || length == 0 || offset + length > buff.length) {
			return;
		}
		int counter = offset;
		if (lastCommentBuff == null) {
			lastCommentBuff = new StringBuffer();
		}
		while (counter < length) {
			if (lastCommentBuff == null) {
				lastCommentBuff = new StringBuffer("#");
			}
			switch (buff[counter]) {
			case '\n':
				lastCommentBuff.append(buff[counter]);
				writeToFile(lastCommentBuff.toString(), timestampString);
				lastCommentBuff = null;
				break;
			default:
				lastCommentBuff.append(buff[counter]);
				break;
			}
			counter++;
		}
	}

	private void writeToFile(char[] buff, int start, int offset)
			throws IOException {
		writeToFile(buff, start, offset, Logger.getLogTimeStamp());
	}

	private void writeToFile(char[] buff, int start, int offset,
			String timestampString) throws IOException {
		writeToFile(new String(buff, start, offset), timestampString);
	}

	private void writeToFile(String str) throws IOException {
		writeToFile(str, Logger.getLogTimeStamp());
	}

	private void writeToFile(String str, String timestampString)
			throws IOException {
		// the stream taking all data types prefixes each line with a timestamp
		if (dataType == 255) {
			StringBuffer sb = new StringBuffer(str);
			// Trace with newline true and "a\nb": "[t] " goes at 0, the '\n' is found mid-string
			// so "[t] " goes after it, then no further '\n' leaves newline false; a later "c\n"
			// gets no prefix and, ending on '\n', sets newline for the next call.
			int pos = -1;
			while (true) {
				if (newline) {
					sb.insert(pos + 1, "[" + timestampString + "] ");
				}
				pos = sb.indexOf("\n", pos + 1);
				newline = pos != -1;
				if (newline && pos != sb.length() - 1) {
				} else {
					break;
				}
			}
			writer.write(sb.toString());
		} else {
			writer.write(str);
		}
		if (autoflush) {
			writer.flush();
		}
	}

	// shifts past the lowest set bit, leaving the remaining writer bits
	private int adjustWriterNum(int num) {
		// Each call removes one set bit, so a mask of 255 needs eight end markers to reach 0 (255,
		// 127, 63, ... 1, 0), and a mask of 4 needs one (4 shifts to 1, then 1 >> 1 = 0).
		if (num == 0) {
			return num;
		}
		while ((num & 0x01) != 0x01) {
			num >>= 1;
		}

		return num >> 1;
	}

}
