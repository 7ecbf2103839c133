/*
 * Runs the transformer against an in-memory MongoDB server and checks its output, followed by its
 * statistics, for insert, find, count, update, interrupt and settings errors.
 */
package com.torrimex.mongodb;

import static org.junit.Assert.*;

import com.indy.engine.core.UtilsService;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import java.io.*;
import org.junit.Test;

public class MongoDBOutputStreamTransformerTest {
	/**
	 * The server is static and shared by all tests, so each test uses its own collection name.
	 */
	static String url = new MongoServer(new MemoryBackend()).bindAndGetConnectionString();
	MongoDBOutputStreamTransformer transformer = new MongoDBOutputStreamTransformer();

	String run(String input, String properties) throws Exception {
		return run(new ByteArrayInputStream(input.getBytes()), properties);
	}

	// the output, then the statistics
	String run(InputStream input, String properties) throws Exception {
		// Properties.load adds to the keys already loaded, so settings from earlier runs in the
		// same test carry over. The URL goes in as an encrypted ENC(...) value.
		transformer.load(new StringReader("database=db\nmongoDbUrl=ENC(" + UtilsService.getSecretService().encryptString(url) + ")\n" + properties));
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		transformer.transform(input, output);
		// Statistics accumulate over all runs in a test, since the handler belongs to the
		// transformer.
		return output + "" + transformer.getStatisticHandler();
	}

	@Test
	public void insertedLinesAreFound() throws Exception {
		assertEquals("{inserted=5}", run("{_id: 1}\n{_id: 2}\n\n{_id: 3}\n{_id: 4}\n{_id: 5}", "collection=items\nbatchSize=2"));
		String found = "{\"_id\": 3}\n{\"_id\": 4}\n{\"_id\": 5}\n{found=";
		assertEquals(found + "3, inserted=5}", run("", "operator=find\nfindQuery={_id: {$gt: 2}}"));
		// Reuses operator=find and findQuery from the previous load; the same three documents
		// match again, so found rises to 6.
		assertEquals(found + "6, inserted=5}", run("", "applySkipLimit=true"));
	}

	@Test
	public void updateReplacesTheDocumentsMatchingOnEveryKey() throws Exception {
		run("{sku: 1, shop: 'a'}\n{sku: 1, shop: 'b'}", "collection=prices");
		// The first line matches the stored sku 1, shop 'a' document on both keys and replaces it;
		// the second matches nothing.
		run("{sku: 1, shop: 'a', price: 2}\n{sku: 2, shop: 'b'}", "operator=update\nupdateKeys=sku,shop\nbatchSize=1");
		// 2 stored + 2 updated − 1 deleted leaves 3 documents.
		assertEquals("{\"count\": 3}\n{deleted=1, inserted=4}", run("", "operator=find\nfindQuery={}\nuseCount=true"));
	}

	@Test
	public void interruptStopsReadingTheInput() throws Exception {
		assertEquals("{inserted=2}", run(new ByteArrayInputStream("{}\n{}\n{}\n".getBytes()) {
			// Each read returns at most three bytes, one line; any read after the first sets the
			// interrupt, so the second line is still read and the third never is.
			public int read(byte[] buffer, int offset, int length) {
				if (pos > 0)
					transformer.interrupt();
				return super.read(buffer, offset, 3);
			}

			public int available() {
				return 0;
			}
		}, "collection=lines"));
	}

	@Test
	public void settingsChecksFailWithTheirMessages() {
		assertEquals("Mandatory property \"collection\" is missing", assertThrows(RuntimeException.class, () -> run("", "")).getMessage());
		assertEquals("UserPassword needs mongoPort", assertThrows(RuntimeException.class,
				() -> run("", "collection=c\nmongoConnectionMethod=UserPassword\nmongoHost=h")).getMessage());
	}
}
