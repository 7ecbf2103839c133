/*
 * Runs one configured MongoDB operation as a stream transformer. transform reads its settings from
 * the transformer's properties and checks that the chosen connection method has what it needs. It
 * then passes the connection values through the secret resolver, builds a MongoDBOperation that
 * reports statistics through this transformer, and executes it from input to output in UTF-8. The
 * mdb field is shared with interrupt, which has an effect only once transform has created the
 * operation.
 */
package com.torrimex.mongodb;

import com.indy.engine.action.common.SecretValueImpl;
import com.indy.engine.common.tools.OutputStreamTransformer;
import com.indy.engine.core.UtilsService;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.UnaryOperator;

public class MongoDBOutputStreamTransformer extends OutputStreamTransformer {
    
    MongoDBOperation mdb;
    
    
    /**
     * Turns a connection value into its plain string through SecretValueImpl and the secret
     * service's decrypt and encrypt functions. Checked failures are rethrown as
     * IllegalArgumentException so the lambda fits UnaryOperator.
     */
    UnaryOperator <String> resolveExtValue = (String encValue) -> {
                                               try {
                                                   return new SecretValueImpl(encValue, UtilsService.getSecretService()::decryptString, UtilsService.getSecretService()::encryptString).resolveStringSecretValue();
                                               } catch (Exception e) {
                                                   throw new IllegalArgumentException(e);
                                               }
                                           };
    
    
    
    public MongoDBOutputStreamTransformer() {
        super();
    }
    
    /**
     * Null and empty values both count as missing. Strict mode throws, naming the key, only when
     * there is also no default. With a default, a missing value returns it; for example, an absent
     * batchSize with default "100" gives "100".
     */
    public String getProperty(final String key, final boolean strict, final String defaultValue) {
        String val = getProperty(key);
        if ((val == null || val.isEmpty()) && strict && defaultValue == null)
            throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.0") + key + Messages.getString("MongoDBOutputStreamTransformer.1"));
        if (val == null || val.isEmpty())
            val = defaultValue;
        return val;
    }
    
    /**
     * Before transform has run, mdb is null and this call does nothing.
     */
    public void interrupt() {
        if (mdb != null)
            mdb.interrupt();
    }
    
    @Override
    public void transform(InputStream inputStream, OutputStream outputStream) throws Exception {
        
        // on récupère les paramètres dans les properties
        final String mongoDbUrl = getProperty("mongoDbUrl", false, null);
        final String mongoHost = getProperty("mongoHost", false, null);
        final String mongoPort = getProperty("mongoPort", false, null);
        final String mongoUser = getProperty("mongoUser", false, null);
        final String mongoPassword = getProperty("mongoPassword", false, null);
        final String mongoAuthDatabase = getProperty("mongoAuthDatabase", false, null);
        final String mongoConnectionMethod = getProperty("mongoConnectionMethod", false, "URL");
        final String operatorStr = getProperty("operator", false, "insert");
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not
        // an Operator constant.
        final MongoDBOperation.Operator operator = MongoDBOperation.Operator.valueOf(operatorStr);
        
        String findQuery = null;
        
        // findQuery is required only for find; every other operator passes null.
        if (operator == MongoDBOperation.Operator.find)
            findQuery = getProperty("findQuery", true, null);
        
        final String updateKeys = getProperty("updateKeys", false, null);
        final String database = getProperty("database", true, null);
        final String collection = getProperty("collection", true, null);
        // Boolean.valueOf gives true only for "true" in any letter case, so any other text
        // silently means false.
        final boolean dropCollection = Boolean.valueOf(getProperty("dropCollection", false, "false"));
        final boolean deleteCollection = Boolean.valueOf(getProperty("deleteCollection", false, "false"));
        // A non-numeric value makes Integer.valueOf throw NumberFormatException before any
        // connection is attempted.
        final int batchSize = Integer.valueOf(getProperty("batchSize", false, "100"));
        
        boolean applySkipLimit = Boolean.valueOf(getProperty("applySkipLimit", false, "false"));
        boolean useCount = Boolean.valueOf(getProperty("useCount", false, "false"));
        
        // On vérifie que les paramètres sont corrects
        if (!mongoConnectionMethod.contentEquals("URL") && !mongoConnectionMethod.contentEquals("UserPassword"))
            throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.2"));
        
        // The URL method checks only the URL, so host, port and credentials may be absent.
        if (mongoConnectionMethod.contentEquals("URL") && (mongoDbUrl == null || mongoDbUrl.isEmpty()))
            throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.3"));
        
        // UserPassword needs host, port, user and password; mongoAuthDatabase stays optional.
        if (mongoConnectionMethod.contentEquals("UserPassword")) {
            if (mongoHost == null || mongoHost.isEmpty())
                throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.4"));
            if (mongoPort == null || mongoPort.isEmpty())
                throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.5"));
            if (mongoUser == null || mongoUser.isEmpty())
                throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.6"));
            if (mongoPassword == null || mongoPassword.isEmpty())
                throw new RuntimeException(Messages.getString("MongoDBOutputStreamTransformer.7"));
        }
        
        // Only the six connection values go through the secret resolver; database, collection and
        // the other options are passed as read.
        mdb = new MongoDBOperation(
                resolveExtValue.apply(mongoDbUrl),
                resolveExtValue.apply(mongoHost),
                resolveExtValue.apply(mongoPort),
                resolveExtValue.apply(mongoUser),
                resolveExtValue.apply(mongoPassword),
                resolveExtValue.apply(mongoAuthDatabase),
                mongoConnectionMethod,
                database,
                collection,
                updateKeys,
                operator,
                findQuery,
                batchSize,
                dropCollection,
                deleteCollection,
                applySkipLimit,
                useCount) {
            // The anonymous subclass sends the operation's statistics to this transformer's own
            // handler.
            @Override
            public OutputStreamTransformerStatisticHandler getHandler() {
                return MongoDBOutputStreamTransformer.this.getStatisticHandler();
            }
        };
        
        // Input and output are both read and written as UTF-8.
        mdb.execute(inputStream, "UTF-8", outputStream, "UTF-8");
    }
    
}
