package com.torrimex.mongodb;

import com.mongodb.Block;
import com.mongodb.client.MongoCollection;

import java.util.List;

import org.bson.Document;

class MongoDBOperationClosure7x1 implements Block<Document> {
    final MongoDBOperation$7 outer;
    private final MongoCollection <Document> collectionObject;
    
    MongoDBOperationClosure7x1( final MongoDBOperation$7 outer, final MongoCollection <Document> collectionObject) {
        this.outer = outer;
        this.collectionObject = collectionObject;
    }
    
    @Override
    public void apply(final Document currentResultDoc) {
        final List <Document> listOfResults = (List <Document>)currentResultDoc.get("ee_temp_for_update_00result");
        if (!listOfResults.isEmpty()) {
            currentResultDoc.remove("ee_temp_for_update_00result");
            this.outer.deleteCount += this.collectionObject.deleteOne(currentResultDoc).getDeletedCount();
        }
    }
}
