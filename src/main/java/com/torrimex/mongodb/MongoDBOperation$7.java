package com.torrimex.mongodb;

import com.mongodb.Block;
import com.mongodb.client.*;

import java.util.*;

import org.bson.Document;

class MongoDBOperation$7 implements Block<List<Document>> {
	private final MongoCollection <Document> tempCollection, collectionObject;
	private final List <Document> pipeline;
	long deleteCount;

	MongoDBOperation$7(MongoDatabase databaseObject, MongoCollection <Document> collectionObject, String updateKeys) {
		this.tempCollection = databaseObject.getCollection("ee_temp_for_update_00");
		this.collectionObject = collectionObject;
		final Document let = new Document();
		final List <Document> conditions = new ArrayList<Document>();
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
		this.tempCollection.insertMany(batch);
		this.collectionObject.aggregate(this.pipeline).forEach(new MongoDBOperationClosure7x1(this, this.collectionObject));
		this.tempCollection.drop();
		this.collectionObject.insertMany(batch);
	}
}
