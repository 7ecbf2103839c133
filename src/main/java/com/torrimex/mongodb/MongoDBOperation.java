/*
 * Runs one MongoDB operation per execute call against a connection URL that is either given as is
 * or built from user, password, host and port. Find writes the matching documents, or only their
 * count, as JSON lines to the output. Insert and update read JSON lines from the input and write
 * them in batches, after optionally dropping or emptying the collection. Update first removes
 * stored documents that equal an incoming one on every update key, using UpdateBatch and
 * DeleteMatchedDocument. Counts go to the subclass's handler under "inserted", "deleted" and
 * "found". interrupt may come from another thread and is checked between lines and documents.
 */
package com.torrimex.mongodb;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.indy.engine.common.tools.OutputStreamTransformer.OutputStreamTransformerStatisticHandler;
import com.mongodb.Block;
import com.mongodb.client.*;

import java.io.*;
import java.net.URLEncoder;
import java.util.*;

import org.bson.Document;

public abstract class MongoDBOperation {

	public enum Operator { insert, update, find }

	private final String url, database, collection, updateKeys, findQuery;
	private final Operator operator;
	private final int batchSize;
	private final boolean dropCollection, deleteCollection, applySkipLimit, useCount;
	/**
	 * Volatile so that a call to interrupt from another thread is seen by the loops in execute and
	 * find.
	 */
	private volatile boolean interrupted;

	public MongoDBOperation(String mongoDbUrl, String mongoHost, String mongoPort, String mongoUser, String mongoPassword, String mongoAuthDatabase,
			String mongoConnectionMethod, String database, String collection, String updateKeys, Operator operator, String findQuery, int batchSize,
			boolean dropCollection, boolean deleteCollection, boolean applySkipLimit, boolean useCount) {
		// User and password are URL-encoded, so a password "p@ss" goes in as "p%40ss"; a null auth
		// database falls back to admin.
		this.url = mongoConnectionMethod.contentEquals("URL") ? mongoDbUrl : "mongodb://" + URLEncoder.encode(mongoUser, UTF_8) + ":" + URLEncoder.encode(mongoPassword, UTF_8)
				+ "@" + mongoHost + ":" + mongoPort + "/?authSource=" + (mongoAuthDatabase == null ? "admin" : mongoAuthDatabase);
		this.database = database;
		this.collection = collection;
		this.updateKeys = updateKeys;
		this.operator = operator;
		this.findQuery = findQuery;
		this.batchSize = batchSize;
		this.dropCollection = dropCollection;
		this.deleteCollection = deleteCollection;
		this.applySkipLimit = applySkipLimit;
		this.useCount = useCount;
	}

	/**
	 * Every counter the operation produces is added to this handler, so the subclass decides where
	 * the statistics accumulate.
	 */
	public abstract OutputStreamTransformerStatisticHandler getHandler();

	public void interrupt() {
		interrupted = true;
	}

	public void execute(InputStream inputStream, String inputEncoding, OutputStream outputStream, String outputEncoding) throws Exception {
		try (MongoClient client = MongoClients.create(url)) {
			final MongoDatabase databaseObject = client.getDatabase(database);
			final MongoCollection <Document> collectionObject = databaseObject.getCollection(collection);
			if (operator == Operator.find) {
				// Find returns here, so the input stream and the drop and delete flags play no
				// part in it.
				find(collectionObject, new OutputStreamWriter(outputStream, outputEncoding));
				return;
			}
			if (dropCollection)
				collectionObject.drop();
			if (deleteCollection)
				collectionObject.deleteMany(new Document());
			final UpdateBatch update = operator == Operator.update ? new UpdateBatch(databaseObject, collectionObject, updateKeys) : null;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, inputEncoding));
			final List <Document> batch = new ArrayList<Document>();
			String line;
			do {
				// An interrupt is treated like the end of input, so the batch collected so far is
				// still written.
				line = interrupted ? null : reader.readLine();
				// Blank lines are skipped and not parsed.
				if (line != null && !line.isBlank())
					batch.add(Document.parse(line));
				// Writes when the batch is full or the input has ended. With batchSize 2 and five
				// lines, batches of 2, 2 and 1 are written. A batchSize of zero or less is never
				// reached, so everything is written in one batch at the end.
				if (!batch.isEmpty() && (line == null || batch.size() == batchSize)) {
					if (update != null)
						update.apply(batch);
					else
						collectionObject.insertMany(batch);
					// In update mode the whole batch is re-inserted as well, so "inserted" counts
					// it too.
					getHandler().increment("inserted", batch.size());
					batch.clear();
				}
			} while (line != null);
			if (update != null)
				getHandler().increment("deleted", update.deleteCount);
		}
	}

	private void find(MongoCollection <Document> collectionObject, Writer writer) throws IOException {
		final Document filter = Document.parse(findQuery);
		if (useCount)
			writer.write("{\"count\": " + collectionObject.countDocuments(filter) + "}\n");
		else
			for (int page = 0, read = batchSize; read == batchSize && !interrupted; page++) {
				// batchSize here sets only the cursor's fetch size; it limits the page only when
				// applySkipLimit adds limit.
				final FindIterable <Document> documents = collectionObject.find(filter).batchSize(batchSize);
				if (applySkipLimit)
					documents.skip(page * batchSize).limit(batchSize);
				read = 0;
				for (final Document document : documents) {
					if (interrupted)
						break;
					writer.write(document.toJson() + "\n");
					getHandler().increment("found", 1);
					read++;
				}
				if (!applySkipLimit)
					break;
			}
		// The writer is flushed but not closed, so the caller keeps ownership of the output
		// stream.
		writer.flush();
	}

	/**
	 * Replaces stored documents in one batch: stages the batch in a temporary collection, joins
	 * the target collection against it on the update keys, and deletes every match.
	 */
	static class UpdateBatch implements Block<List<Document>> {
		private final MongoCollection <Document> tempCollection, collectionObject;
		private final List <Document> pipeline;
		/**
		 * Total deletions over all batches, added to by DeleteMatchedDocument and read once by
		 * execute at the end.
		 */
		long deleteCount;

		UpdateBatch(MongoDatabase databaseObject, MongoCollection <Document> collectionObject, String updateKeys) {
			this.tempCollection = databaseObject.getCollection("ee_temp_for_update_00");
			this.collectionObject = collectionObject;
			final Document let = new Document();
			final List <Document> conditions = new ArrayList<Document>();
			// Keys are split on commas with no trimming. For "sku,shop", let becomes {key0:
			// "$sku", key1: "$shop"} and the conditions compare each temp document's sku with
			// $$key0 and its shop with $$key1.
			for (final String key : updateKeys.split(",")) {
				let.append("key" + conditions.size(), "$" + key);
				conditions.add(new Document("$eq", Arrays.asList("$" + key, "$$key" + conditions.size())));
			}
			this.pipeline = Arrays.asList(new Document("$lookup", new Document("from", "ee_temp_for_update_00").append("let", let)
					.append("pipeline", Arrays.asList(new Document("$match", new Document("$expr", new Document("$and", conditions)))))
					.append("as", "ee_temp_for_update_00result")));
		}

		@Override
		public void apply(final List<Document> batch) {
			// Order matters: the batch is staged before the lookup, and it goes into the target
			// collection only after the deletes, so new documents never match themselves. Dropping
			// the temporary collection stops one batch from matching the next.
			this.tempCollection.insertMany(batch);
			this.collectionObject.aggregate(this.pipeline).forEach(new DeleteMatchedDocument(this, this.collectionObject));
			this.tempCollection.drop();
			this.collectionObject.insertMany(batch);
		}
	}

	static class DeleteMatchedDocument implements Block<Document> {
		final UpdateBatch updateBatch;
		private final MongoCollection <Document> collectionObject;

		DeleteMatchedDocument( final UpdateBatch updateBatch, final MongoCollection <Document> collectionObject) {
			this.updateBatch = updateBatch;
			this.collectionObject = collectionObject;
		}

		@Override
		public void apply(final Document currentResultDoc) {
			// The lookup array is removed so the document again equals the stored one; deleteOne
			// then uses all of its fields as the filter.
			final List <Document> listOfResults = (List <Document>)currentResultDoc.get("ee_temp_for_update_00result");
			if (!listOfResults.isEmpty()) {
				currentResultDoc.remove("ee_temp_for_update_00result");
				this.updateBatch.deleteCount += this.collectionObject.deleteOne(currentResultDoc).getDeletedCount();
			}
		}
	}
}
