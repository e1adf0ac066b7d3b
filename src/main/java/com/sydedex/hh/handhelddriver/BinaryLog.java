package com.sydedex.hh.handhelddriver;

import android.util.Log;

import com.sydedex.hh.utils.ArrayUtil;
import com.sydedex.hh.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Frames are stored back to back in one byte buffer, and indices holds the start offset of each
 * frame. A frame ends where the next one starts, or at count for the last one.
 */
public class BinaryLog {
	String name;
	int count;
	byte[] buffer;
	List<Long> timestamps;
	List<Integer> indices;

	public BinaryLog(String name) {
		this.name = name;
		count = 0;
		buffer = new byte[1024];
		timestamps = new ArrayList<Long>();
		indices = new ArrayList<Integer>();
	}

	public void appendLog(byte[] b) {
		// Check if we need to expand the buffer
		if(buffer.length < count + b.length) {
			// The buffer at least doubles in size, so a run of appends costs amortised linear
			// time. For example, a buffer of 1024 bytes holding 1000 bytes grows to 2048 for a
			// 100-byte frame, and to 3000 for a 2000-byte frame.
			buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + b.length));
		}

		// Copy the frame to the buffer
		System.arraycopy(b, 0, buffer, count, b.length);

		// Store the timestamp and the index where the frame begins
		timestamps.add(System.currentTimeMillis());
		// The offset is recorded before count is advanced, so it points to the first byte of this
		// frame.
		indices.add(count);

		// Adjust the count
		count += b.length;
	}

	public int getLogCount() {
		return timestamps.size();
	}

	/**
	 * Return a single buffered item from the list
	 *
	 * @param index
	 *	Zero based index
	 * @return
	 *	The LogSegment or NULL if the index is past the end
	 */
	public LogSegment getLog(int index) {
		// A negative index is not rejected and makes indices.get throw.
		if(index > getLogCount() - 1) {
			return null;
		}

		int startIndex = indices.get(index);
		// An empty frame gives equal start and end offsets and an empty segment.
		int endIndex = (indices.size() > index + 1) ? indices.get(index + 1) : count;

		byte[] subArray = Arrays.copyOfRange(buffer, startIndex, endIndex);

		LogSegment cap = new LogSegment();

		cap.data = subArray;
		cap.length = subArray.length;
		cap.timeStamp = timestamps.get(index);

		return cap;

	}

	/**
	 * The buffer keeps its size and old bytes; only count and the lists are reset, and later
	 * frames overwrite the old bytes.
	 */
	public void clear() {
		count = 0;
		timestamps.clear();
		indices.clear();
	}

	public class LogSegment
	{
		public int length;
		public byte[] data;
		public long timeStamp;

		@Override
		public String toString() {

			return String.format("%s\t%s\t%s",
			                     new SimpleDateFormat("HH:mm:ss.S").format(timeStamp),
			                     new String(data, 0, Math.min(30, data.length), Charset.defaultCharset()),
			                     ArrayUtil.arrayToString(data, 0, 10));
		}
	}

	/**
	 * The layout is an int count of timestamps, then each timestamp as a long, then an int count
	 * of indices, then each index as an int, then the count bytes in use. All numbers are
	 * big-endian. For example, 2 frames of 3 and 5 bytes give 4+16+4+8+8 = 40 bytes.
	 */
	public byte[] serialize() throws IOException
	{
		// Open an output stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Write # of time stamps, followed by the values of each time stamp
		dos.writeInt(timestamps.size());
		for(int n = 0; n < timestamps.size(); n++)
		{
			dos.writeLong(timestamps.get(n));
		}

		// Write # of indices, followed by the values of each index
		dos.writeInt(indices.size());
		for(int n = 0; n < indices.size(); n++)
		{
			dos.writeInt(indices.get(n));
		}

		// Write the buffer
		dos.write(buffer, 0, count);

		// Return the byte array
		return baos.toByteArray();
	}


	public void saveSummary() {
		try {
			// Nothing is written for an empty log, so no empty file is created.
			if(timestamps.size() == 0 ||
					indices.size() == 0 ||
					count == 0) {
				return;
			}

			File file = LogUtil.getFile("scannerLog_" + name + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".bin");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(serialize());
			}
			Log.d(getClass().getName(), "Saved binary log to " + file.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Print the entire object contents to the logcat
	 */
	public void printSummary() {
		StringBuilder sb = new StringBuilder();;

		sb.append("\n");
		sb.append("Binary Log - ");
		sb.append(name);
		sb.append("\n");

		sb.append("Time\tASCII\tDecimal\n====\t=====\t=======\n");
		// The timestamps and indices lists are always appended together, so both bounds are equal.
		for (int n = 0; n < getLogCount() && n < indices.size(); n++) {
			LogSegment lc = getLog(n);
			sb.append(lc.toString());
			sb.append("\n");

			// The logcat can't handle very long messages, so the output is
			// flushed once the buffer exceeds 4000 characters.
			if(sb.length() > 4000) {
				Log.d(getClass().getName(), sb.toString());
				sb = new StringBuilder();
			}
		}

		sb.append("\n\n");
		Log.d(getClass().getName(), sb.toString());
	}
}
