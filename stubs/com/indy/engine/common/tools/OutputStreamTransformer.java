// Stand-in for the Indy engine, which is not available here.
package com.indy.engine.common.tools;

import java.io.*;
import java.util.*;

public abstract class OutputStreamTransformer extends Properties {
	private final OutputStreamTransformerStatisticHandler statisticHandler = new OutputStreamTransformerStatisticHandler();

	public static class OutputStreamTransformerStatisticHandler extends TreeMap <String, Long> {
		public void increment(String name, long count) {
			merge(name, count, Long::sum);
		}
	}

	public OutputStreamTransformerStatisticHandler getStatisticHandler() {
		return statisticHandler;
	}

	public abstract void transform(InputStream inputStream, OutputStream outputStream) throws Exception;

	// the engine's part: args are the transformer class and its properties file
	public static void main(String[] args) throws Exception {
		OutputStreamTransformer transformer = (OutputStreamTransformer) Class.forName(args[0]).getConstructor().newInstance();
		transformer.load(new FileReader(args[1]));
		transformer.transform(System.in, System.out);
		System.err.println(transformer.statisticHandler);
	}
}
