/*
 * Inflates a complete GZIP byte array in memory, copying 4 KB at a time into a growing buffer
 * until the stream ends.
 */
package com.norlavex.manager.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class AGMGzipUtil {

	/**
	 * 解压GZIP数据
	 * @param data GZIP压缩数据
	 * @return 解压后的数据
	 * @throws IOException 数据不是GZIP格式或已损坏
	 */
	public static byte[] fromGzipData(byte[] data) throws IOException {
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// read returns -1 only at the end of the GZIP data; truncated data throws an EOFException
		// instead.
		while ((count = gis.read(buffer)) != -1) {
			bos.write(buffer, 0, count);
		}
		gis.close();
		return bos.toByteArray();
	}
}
