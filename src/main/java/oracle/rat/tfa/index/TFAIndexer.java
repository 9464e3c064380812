package oracle.rat.tfa.index;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import javax.json.Json;
import javax.json.stream.JsonParser;

import oracle.rat.tfa.TFAPluginNotification;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.receiver.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.type.SchemaFields;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.xml.IndexSchemaXMLReader;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.FacetField;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.RAMDirectory;

/**
 * Class to handle index operations
 */
public class TFAIndexer
{
    private RAMDirectory IMIndex                              = null;
    private String       indexLoc                             = null;
    private String       tfa_home                             = null;
    private String       taxonomyIndexLoc                     = null;
    private IndexWriter  writer                               = null;
    private FacetsConfig facetConfig                          = null;
    private DirectoryTaxonomyWriter taxonomyWriter            = null;
    /**
     * Set to false only by setIMIndexWriter. While true, indexRecord builds facets through
     * taxonomyWriter, which only the on-disk constructor opens.
     */
    public boolean createFacets = true;

    /**
     * Flag cache keyed by data_type, then by flattened field name. It is shared by indexRecord and
     * indexMDRecord and filled lazily from getFlags.
     */
    private HashMap<String, HashMap<String, String>> flagHash = new HashMap<String, HashMap<String, String>>();

    // IndexWriter constructor for an in-memory index
    public TFAIndexer(String tfa_home)
    {
        // This index lives only in memory. No taxonomy writer is opened for it.
        this.tfa_home = tfa_home;
        // Initialize IM Index Writer
        this.IMIndex = new RAMDirectory();
        setIMIndexWriter();

        // Initialize the Schema
        if(null == IndexGlobals.indexSchema) 
        {
            // The schema is shared by all indexers and is read from
            // tfa_home/resources/indexSchema.xml only by the first constructor that finds it
            // unset.
            IndexGlobals.indexSchema = new HashMap<>();
            IndexSchemaXMLReader.processXML(tfa_home + File.separator + "resources" + File.separator + "indexSchema.xml", IndexGlobals.indexSchema);
        }
    }
    
    // Public IndexWriter constructor if explicitly index location is provided
    public TFAIndexer(String tfa_home, String indexLoc)
    {
        this.indexLoc = indexLoc;
        this.tfa_home = tfa_home;
        // The taxonomy sits beside the main index; for example "idx" becomes "idx_t".
        this.taxonomyIndexLoc = indexLoc + "_t";

        // Initialize the Schema
        if(null == IndexGlobals.indexSchema) 
        {
            IndexGlobals.indexSchema = new HashMap<>();
            IndexSchemaXMLReader.processXML(tfa_home + File.separator + "resources" + File.separator + "indexSchema.xml", IndexGlobals.indexSchema);
        }

        // Initialize Index Writer
        setIndexWriter();
        // Initialize Taxonomy Index Writer
        setTaxonomyIndexWriter();
    }

    public static synchronized void setInstance(String tfaHome, String indexLoc)
    {
        // The first call wins; later calls with another location keep the existing indexer.
        if(IndexGlobals.dataIndexer == null) 
            IndexGlobals.dataIndexer = new TFAIndexer(tfaHome, indexLoc); 
    }

    // Setter for index location
    public void setIndexLoc(String indexLoc)
    {
        this.indexLoc = indexLoc;
    }

    // Getter for index location
    public String getIndexLoc()
    {
        return this.indexLoc;
    }

    // Setter for Taxonomy index location
    public void setTaxonomyIndexLoc(String taxonomyIndexLoc)
    {
        this.taxonomyIndexLoc = taxonomyIndexLoc;
    }

    // Getter for Taxonomy index location
    public String getTaxonomyIndexLoc()
    {
        return this.taxonomyIndexLoc;
    }

    // Setter for index writer
    public void setWriter(IndexWriter writer)
    {
        this.writer = writer;
    }

    // Getter for index writer
    // Returns the index writer
    public IndexWriter getWriter()
    {
        return this.writer;
    }

    // Set the index writer for IM index
    public void setIMIndexWriter()
    {
        WhitespaceAnalyzer analyzer = new WhitespaceAnalyzer();
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        try
        {
            // Open the IndexWriter for IM index in OpenMode.CREATE
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
            // CREATE on a fresh RAMDirectory. This analyzer splits on whitespace and keeps case.
            writer = new IndexWriter(this.IMIndex, config);
            this.createFacets = false;
        }
        catch (Exception e)
        {
            IMIndex = null;
            Output.print("Exception while openning IM Index writer");
            e.printStackTrace();
        }
    }

    // Getter method to fetch the IM index
    public RAMDirectory getIMIndex()
    {
        return IMIndex;
    }

    // Configure and open the IndexWriter
    // for the index location provided
    public void setIndexWriter()
    {
        FSDirectory dir = null;
        CaseInsensitiveWhitespaceAnalyzer analyzer = null;
        IndexWriterConfig config = null;
        try
        {
            dir = FSDirectory.open(Paths.get(this.indexLoc));
            analyzer = new CaseInsensitiveWhitespaceAnalyzer();
            config = new IndexWriterConfig(analyzer);

            // Open IndexWriter for index in OpenMode.CREATE_OR_APPEND
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND); 
            // CREATE_OR_APPEND keeps documents already on disk. Buffered documents are flushed at
            // 16 MB, and segments are written as compound files.
            config.setRAMBufferSizeMB(16);
            config.setUseCompoundFile(true);

            try
            {
                // Try deleting a leftover lock file so we can write the index
                Output.printTrace("Deleting lock on index directory if exists", 3);
                // Only a lock that no running writer holds is removed: obtainLock fails on a held
                // one, which is kept, and the IndexWriter open below then fails. A missing lock
                // is the normal case.
                dir.obtainLock("write.lock").close();
                dir.deleteFile("write.lock");
            }
            catch (NoSuchFileException ex)
            {
                // If write.lock does not exist, do nothing
                Output.printTrace("Index lock file does not exist", 1);
            }
            catch (Exception ex)
            {
                Output.print("Failed to delete lock file on index directory");
                ex.printStackTrace();
            }
            
            // Open the IndexWriter from computed config above
            writer = new IndexWriter(dir, config);
        }
        catch (Exception e)
        {
            // On failure writer stays null, and each later add fails inside its own catch.
            Output.print("Exception while opening Index writer");
            e.printStackTrace();
        }
    }

    // Configure and open the Taxonomy Index Writer
    // for the index location provided
    public void setTaxonomyIndexWriter()
    {
        FSDirectory dir = null;
        try
        {
            dir = FSDirectory.open(Paths.get(this.taxonomyIndexLoc));
            taxonomyWriter = new DirectoryTaxonomyWriter(dir);
            facetConfig = new FacetsConfig();
        }
        catch (Exception e)
        {
            Output.print("Exception while opening Taxonomy Index writer");
            e.printStackTrace();
        }
    }
    
    // Wrapper method to invoke indexChangedRecord method when no field name is specified
    public void indexChangedRecord(String jsonDoc)
    {
        // Call indexChangedRecord method by passing empty string as field name
        indexChangedRecord(jsonDoc, "", "2");
    }

    // Wrapper method to invoke indexChangedRecord method when a field name is specified
    // The "value" field is used for cross checking if field name is empty
    public void indexChangedRecord(String jsonDoc, String fKey)
    {
        // Call indexChangedRecord method with the default notify level
        indexChangedRecord(jsonDoc, fKey, "2");
    }

    // Check for changes in the JSON and make sure the indexes are only modified if something has changed
    // If nothing has changed, check the timeout interval of the latest indexed record
    // If the timeout is reached, make an entry in index or else, discard the JSON from being indexed
    public void indexChangedRecord(String jsonDoc, String fKey, String notifyLevel)
    {
        // Every backslash becomes a forward slash before parsing, and this rewritten string is
        // what indexRecord receives.
        String json = jsonDoc.replace("\\","/");
        List<HashMap<String, String>> jsonHash;
        String searchKey = "value"; // Default key "value" used for cross-checking
        String searchVal = null;    // The value in newly parsed JSON to be cross checked
        String existingRecord = null;

        // Parse the JSON to a Map
        jsonHash = TFAIndexUtils.parseJSONToHash("{\"Result\":[" + json + "]}");
        boolean isDefaultKeyUsed = false;
        if(fKey.equals(""))
        {
            searchKey = "value";
            isDefaultKeyUsed = true;
        }
        else
            searchKey = fKey;

       // The record is wrapped in a one-element Result array, so entry 0 is the incoming record.
       // The compared value always comes from its "value" field; fKey only changes which fields
       // are used to find the earlier record.
       searchVal = jsonHash.get(0).get("value");

        // Compute the search JSON from the parsed HashMap
        String searchFields = TFAIndexUtils.parseHashToJSON(jsonHash.get(0), searchKey, isDefaultKeyUsed);

        // Initialize the TFAIndexSearcher
        TFAIndexSearcher tfaSearch = new TFAIndexSearcher(tfa_home, indexLoc);
        // Fetch the latest record from index for the Search JSON
        existingRecord = tfaSearch.fetchLatestRecord(searchFields);

        // Parse the received JSON to a Map
        jsonHash = TFAIndexUtils.parseJSONToHash(existingRecord);

        // Check if found document is same as the parsed JSON
        Output.printTrace("indexChangedRecord: Comparing Values: " + jsonHash.get(0).get("value") + " => " + searchVal, 3);
        try{
            // isEmpty is tested first so get("value") is not called when no earlier record was
            // found. A found record with no value field throws here and ends in the generic catch,
            // so nothing is indexed. Values are compared ignoring case.
            if(jsonHash.get(0).isEmpty() || !jsonHash.get(0).get("value").equalsIgnoreCase(searchVal)) // If value has changed, index the JSON
            {
                // If value is not found or if the value in JSON and latest record do not match, then index the JSON
                Output.printTrace("indexChangedRecord: Indexing JSON: Different values or No value found", 3);
                indexRecord(json);
            }
            else
            {
                Output.printTrace("indexChangedRecord: Values are same.", 3);
                // If values are same, then check the timeout interval

                // Check for timeout interval
                if(jsonHash.get(0).get("timeout_interval") == null || jsonHash.get(0).get("timeout_interval").equals(""))
                    return;

                long timeoutInt = 0;
                // Units are tested in the order m, h, d against the whole string. For example
                // "30m" gives 30, "2h" gives 120 and "1d" gives 1440 minutes. A string with none
                // of these letters leaves 0, so the deadline equals the stored timestamp and the
                // record is indexed again. A non-numeric prefix throws and nothing is indexed.
                String timeoutIntervalStr = jsonHash.get(0).get("timeout_interval");

                // For minutes in the JSON, use the value as is
                if(timeoutIntervalStr.contains("m"))
                    timeoutInt = Long.parseLong(timeoutIntervalStr.split("m")[0]);
                // For hours in the JSON, convert to minutes (60 * hours)
                else if(timeoutIntervalStr.contains("h"))
                    timeoutInt = 60 * Long.parseLong(timeoutIntervalStr.split("h")[0]);
                // For days in the JSON, convert to minutes (60 * 24 * days)
                else if(timeoutIntervalStr.contains("d"))
                    timeoutInt = 60 * 24 * Long.parseLong(timeoutIntervalStr.split("d")[0]);

                // Calculate the timeout time for the JSON
                String eventTimestamp = String.valueOf(jsonHash.get(0).get("timestamp"));
                // The stored timestamp must be a yyyyMMddHHmmssSSS number. Anything else fails
                // with ParseException, and the record is neither indexed nor notified.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                Date eventTimestampInDate = sdf.parse(eventTimestamp);

                // Now calculate the event timeout minutes
                Calendar cal = Calendar.getInstance();
                cal.setTime(eventTimestampInDate);
                // The interval is in minutes and is cast to int before adding.
                cal.add(Calendar.MINUTE, (int)timeoutInt); // timeout interval
                // Formatting and parsing again gives back the same instant to the millisecond.
                String newTimestamp = sdf.format(cal.getTime());
                Date newTime = sdf.parse(newTimestamp);

                // Check current time is past the timeout time
                Date currentTime = new Date();
                // Within the timeout an unchanged record is never indexed. Only notifyLevel "1",
                // with a tags value naming a configured plugin, starts a one-off notification
                // carrying the earlier record. That thread is not put in
                // notification_plugins_thread_hash.
                if(newTime.after(currentTime))
                {
                    Output.printTrace("indexChangedRecord: Event timeout NOT reached!! Checking for notify level...", 3);

                    // Is STRICT selected?
                    if(notifyLevel.equalsIgnoreCase("1") && jsonHash.get(0).get("tags") != null && !jsonHash.get(0).get("tags").equals("")) // If the STRICT option is selected in the request
                    {
                        // Now, is the JSON for which STRICT is selected has plugin tags configured
                        if(Global.notification_plugins.get(jsonHash.get(0).get("tags")) != null)
                        {
                            Output.printTrace("indexChangedRecord: STRICT (notifyLevel=1) notification selected. Notifying the plugin: " + jsonHash.get(0).get("tags"), 3);

                            // Start the notification thread now
                            TFAPluginNotification tfaPluginNotification = new TFAPluginNotification(jsonHash.get(0).get("tags"), existingRecord);
                            tfaPluginNotification.start();
                        }
                    }
                }
                else
                {
                    Output.printTrace("indexChangedRecord: Event timeout reached!! Indexing the event JSON...", 3);
                    // Index the JSON!
                    indexRecord(json);
                }
            }
        }
        catch (ParseException e)
        {
            Output.printTrace("indexChangedRecord: ParseException: Failed to parse eventTimestamp", 3);
            e.printStackTrace();
        }
        catch (Exception e)
        {
            Output.printTrace("indexChangedRecord: Exception: Failed to parse eventTimestamp", 3);
            e.printStackTrace();
        }

        return;
    }

    // Add JSON dump to IndexMDWriter

    public void indexMDRecord(String jsonDoc)
    {
        // Add the meta-data to the index
        String json = jsonDoc.replace("\\","/");
        // Unlike indexRecord, this adds no itimestamp or timestamp, no facets and no plugin
        // handling, and it indexes string values in their original case.
        JsonParser parser = Json.createParser(new StringReader(json));
        String key = null;
        String fieldFlags = "Z";
        Field.Store fieldStore = Field.Store.YES;
        Field field = null;
        Document doc = new Document();
        int isArray = 0;
        Stack<String> hierarchicalKeyName = new Stack<String>();
        String hierarchy = null;
        int flag = 0;
        String fieldName = "";
        String data_type = null;

        try{
            Output.printTrace("JSON MD Record for index - " + json, 3);

            // If null JSON, return
            if(null == json)
                return;

            // Parse and add the records to the index
            while(parser.hasNext())
            {
                switch(parser.next())
                {
                    case KEY_NAME:
                        // If a key name is encountered
                        fieldStore = Field.Store.YES;
                        key = parser.getString();
                        Output.printTrace("Field Name - " + key, 3);

                        // Construct the hierarchical key name
                        if(flag > 0)
                        {
                            hierarchy = "";
                            // Field names are flattened the same way as in indexRecord, for
                            // example "a.b".
                            for(int i =1; i < hierarchicalKeyName.toArray().length; i++)
                            {
                                hierarchy = hierarchy + hierarchicalKeyName.toArray()[i] +".";
                            }

                            fieldName = hierarchy.replaceFirst("^\\.", "") + key;
                            Output.printTrace("Key Name - " + hierarchy + key, 3);
                        }
                        else
                        {
                            fieldName = key;
                        }
                        
                        // get flags
                        if(null != data_type)
                        {
                            if(flagHash.containsKey(data_type))
                            {
                                if (flagHash.get(data_type).containsKey(fieldName))
                                {
                                    fieldFlags = flagHash.get(data_type).get(fieldName);
                                }
                                else
                                {
                                    fieldFlags = getFlags(data_type, fieldName);
                                    flagHash.get(data_type).put(fieldName, fieldFlags);
                                }
                            }
                            else
                            {
                                fieldFlags = getFlags(data_type, fieldName);
                                flagHash.put(data_type, new HashMap<String,String>());
                                flagHash.get(data_type).put(fieldName, fieldFlags);
                            }

                        Output.printTrace("Flags for field " + fieldName + " - " + fieldFlags, 3);
                        }
                        break;
                    case VALUE_STRING:
                        String value = parser.getString();
                        if(fieldName.contains("data_type"))
                            data_type = value;

                        if(fieldFlags.contains("I"))
                            fieldStore = Field.Store.NO;

                        if(value.isEmpty())
                            value = "NULL";

                        Output.printTrace("STRING:Value of Field " + fieldName + " - " + value, 3);
                       
                        if(fieldFlags.contains("S"))
                                field = new StoredField(fieldName, value);
                        else if(fieldFlags.contains("T"))
                            field = new TextField(fieldName, value, fieldStore);
                        else
                            field = new StringField(fieldName, value, fieldStore);
                        
                        doc.add(field);
                        break;
                    case VALUE_NUMBER:
                        Long lVal = parser.getLong();
                        Output.printTrace("NUMBER:Value of Field " + fieldName + " - " + lVal, 3);
                        
                        LongPoint point = new LongPoint(fieldName, lVal);
                        StoredField sfield = new StoredField(fieldName, lVal);
                        doc.add(point);
                        doc.add(sfield);
                        break;
                    case VALUE_FALSE:
                        Output.printTrace("BOOLEANT:Value of Field " + fieldName + " - FALSE", 3);
                        break;
                    case VALUE_TRUE:
                        Output.printTrace("BOOLEANF:Value of Field " + fieldName + " - TRUE", 3);
                        break;
                    case VALUE_NULL:
                        Output.printTrace("NULL:Value of Field " + fieldName + " - NULL", 3);
                        break;
                    case START_OBJECT:
                        if(isArray == 0)
                        {
                            hierarchicalKeyName.push(key);
                            flag = flag + 1;
                        }
                        break;
                    case END_OBJECT:
                        if(isArray == 0)
                        {
                            hierarchicalKeyName.pop();
                            flag = flag - 1;
                        }
                        break;
                    case START_ARRAY:
                        hierarchicalKeyName.push(key);
                        isArray++;
                        break;
                    case END_ARRAY:
                        hierarchicalKeyName.pop();
                        isArray--;
                        break;
                    default: // To handle unexpected behavior
                        Output.printTrace("Field value is not standard - " + fieldName, 3);
                }
            }

            Output.printTrace("Document - " + doc.toString(), 3);

            // Add document to the index
            writer.addDocument(doc);
        }
        catch (Exception e)
        {
            Output.printTrace("Failed to add document to the index", 1);
            e.printStackTrace();
        }
    }

    // Add JSON dump to Index Writer
    public void indexRecord(String jsonDoc)
    {
        // Add the meta-data to the index
        String json = jsonDoc.replace("\\","/");
        JsonParser parser = Json.createParser(new StringReader(json));
        String key = null;
        String fieldFlags = "Z";
        Field.Store fieldStore = Field.Store.YES;
        Field field = null;
        Document doc = new Document();
        StoredField sfield = null;
        int isArray = 0;
        Stack<String> hierarchicalKeyName = new Stack<String>();
        String hierarchy = null;
        int flag = 0;
        int isTSEncountered = 0;
        String fieldName = "";
        String data_type = null;
        long doc_timestamp = -1L;
        String notificationPlugin = null;
        String pluginUpdated = null;

        try{
            Output.printTrace("JSON Record for index - " + json, 3);

            // If null JSON, return
            if(null == json)
                return;

            // Parse and add the records to the index
            while(parser.hasNext())
            {
                switch(parser.next())
                {
                    case KEY_NAME:
                        // If a key name is encountered
                        fieldStore = Field.Store.YES;
                        key = parser.getString();
                        Output.printTrace("Field Name - " + key, 3);

                        // To determine if timestamp field is already present in JSON 
                        // and to avoid overwriting with itimestamp value
                        if(key.equals("timestamp"))
                        {
                            isTSEncountered = 1;
                        }

                        // Construct the hierarchical key name
                        if(flag > 0)
                        {
                            hierarchy = "";
                            // Index 0 of the stack holds the key of the outermost object, which is
                            // null at the root, so it is skipped. For example {"a":{"b":"x"}}
                            // gives the field name "a.b". An array pushes its key, but objects
                            // anywhere inside an array push nothing, so {"a":[{"b":"x"}]} also gives "a.b".
                            for(int i =1; i < hierarchicalKeyName.toArray().length; i++)
                            {
                                hierarchy = hierarchy + hierarchicalKeyName.toArray()[i] +".";
                            }

                            fieldName = hierarchy.replaceFirst("^\\.", "") + key;
                            Output.printTrace("Key Name - " + hierarchy + key, 3);
                        }
                        else
                        {
                            fieldName = key;
                        }
                        
                        // get flags
                        if(null != data_type)
                        {
                            // Flags are looked up only after a data_type value has been seen.
                            // Fields that come before it in the JSON keep the default "Z" and are
                            // indexed and stored as plain string fields. Results are cached per
                            // data_type and field name for the life of this indexer and never
                            // refreshed.
                            if(flagHash.containsKey(data_type))
                            {
                                if (flagHash.get(data_type).containsKey(fieldName))
                                {
                                    fieldFlags = flagHash.get(data_type).get(fieldName);
                                }
                                else
                                {
                                    fieldFlags = getFlags(data_type, fieldName);
                                    flagHash.get(data_type).put(fieldName, fieldFlags);
                                }
                            }
                            else
                            {
                                fieldFlags = getFlags(data_type, fieldName);
                                flagHash.put(data_type, new HashMap<String,String>());
                                flagHash.get(data_type).put(fieldName, fieldFlags);
                            }

                        Output.printTrace("Flags for field " + fieldName + " - " + fieldFlags, 3);
                        }
                        break;
                    case VALUE_STRING:
                        String value = parser.getString();
                        // Any field whose flattened name contains "data_type" sets the type for
                        // the keys that follow. It is read before an empty value is rewritten to
                        // "NULL".
                        if(fieldName.contains("data_type"))
                            data_type = value;

                        // Check if the notification plugin is configured for this field
                        if(fieldName.equalsIgnoreCase("tags"))
                        {
                            Output.printTrace("Index: Notification Plugin: " + value, 1);

                            // If the specified plugin is configured in the notification plugin list.
                            if(Global.notification_plugins.get(value) != null)
                            {
                                notificationPlugin = value;
                            }
                        }

                        if(fieldFlags.contains("I"))
                            fieldStore = Field.Store.NO;

                        // An empty string is indexed and stored as the literal "NULL".
                        if(value.isEmpty())
                            value = "NULL";

                        Output.printTrace("STRING:Value of Field " + fieldName + " - " + value, 3);

                        // Stored field of this value only, none if it is not stored
                        sfield = null;
                        if(fieldFlags.contains("S"))
                            sfield = new StoredField(fieldName, value);
                        else if(fieldFlags.contains("T"))
                        {
                            field = new TextField(fieldName, value.toLowerCase(), Field.Store.NO);
                            doc.add(field);
                            if(fieldStore != Field.Store.NO)
                                sfield = new StoredField(fieldName, value);
                        }
                        else
                        {
                            field = new StringField(fieldName, value.toLowerCase(), Field.Store.NO);
                            doc.add(field);
                            if(fieldStore != Field.Store.NO)
                                sfield = new StoredField(fieldName, value);
                        }

                        if(sfield != null)
                            doc.add(sfield);

                        // Facet fields become taxonomy entries only through facetConfig.build
                        // below, which runs only when createFacets is true.
                        if(fieldFlags.contains("F"))
                            doc.add(new FacetField(fieldName, value));

                        break;
                    case VALUE_NUMBER:
                        // getLong drops any fraction, so 2.7 is indexed as 2. Every number is
                        // indexed as a LongPoint and stored whatever its schema type, including L;
                        // the F flag adds doc values.
                        Long lVal = parser.getLong();
                        Output.printTrace("NUMBER:Value of Field " + fieldName + " - " + lVal, 3);
                        
                        // To save timestamp value in doc_timestamp
                        if(fieldName.equalsIgnoreCase("timestamp"))
                        {
                            doc_timestamp = lVal;
                        }
                        
                        LongPoint point = new LongPoint(fieldName, lVal);
                        StoredField nfield = new StoredField(fieldName, lVal);
                        doc.add(point);
                        doc.add(nfield);
                        if(fieldFlags.contains("F"))
                            doc.add(new NumericDocValuesField(fieldName, lVal));


                        break;
                    // Booleans and nulls are only traced and never reach the document.
                    case VALUE_FALSE:
                        Output.printTrace("BOOLEANT:Value of Field " + fieldName + " - FALSE", 3);
                        break;
                    case VALUE_TRUE:
                        Output.printTrace("BOOLEANF:Value of Field " + fieldName + " - TRUE", 3);
                        break;
                    case VALUE_NULL:
                        Output.printTrace("NULL:Value of Field " + fieldName + " - NULL", 3);
                        break;
                    case START_OBJECT:
                        if(isArray == 0)
                        {
                            hierarchicalKeyName.push(key);
                            flag = flag + 1;
                        }
                        break;
                    case END_OBJECT:
                        if(isArray == 0)
                        {
                            hierarchicalKeyName.pop();
                            flag = flag - 1;
                        }
                        break;
                    case START_ARRAY:
                        hierarchicalKeyName.push(key);
                        isArray++;
                        break;
                    case END_ARRAY:
                        hierarchicalKeyName.pop();
                        isArray--;
                        break;
                    default: // To handle unexpected behavior
                        Output.printTrace("Field value is not standard - " + fieldName, 3);
                }
            }

            // itimestamp is the indexing time in local time, packed as a 17-digit
            // yyyyMMddHHmmssSSS number. Numeric order then matches time order, and the value fits
            // in a long. A numeric "timestamp" field is expected to use the same packing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        Long val = Long.parseLong(sdf.format(Calendar.getInstance().getTime()));

        // Compute itimestamp value and add to the doc
        LongPoint itimestamp = new LongPoint("itimestamp", val);
        sfield = new StoredField("itimestamp", val);
        doc.add(itimestamp);
        doc.add(sfield);

        // isTSEncountered is set by a "timestamp" key at any depth and of any type. A nested or
        // string timestamp therefore also suppresses this generated one, and doc_timestamp then
        // stays -1, so no start date is set below.
        if(isTSEncountered == 0)
        {
            // Add timestamp with same value as of itimestamp field
            LongPoint timestamp = new LongPoint("timestamp", val);
            sfield = new StoredField("timestamp", val);
            doc.add(timestamp);
            doc.add(sfield);
            doc_timestamp = val;
        }

        // If notification plugin is found in the document
        if(notificationPlugin != null)
        {
            // Only the last configured "tags" value seen is acted on. A new thread is put in the
            // map before it starts. A thread that is already running only has its poll date reset,
            // and pluginUpdated stays null, so its start date is left as it was.
            TFAPluginNotification pluginNotification = null;

            // If plugin is not currently running, then start the thread else reset its poll date
            if(Global.notification_plugins_thread_hash.get(notificationPlugin) == null)
            {
                Output.printTrace("Starting pluginNotificationThread", 2);
                pluginUpdated = notificationPlugin;
                pluginNotification = new TFAPluginNotification(notificationPlugin);
                // Put the thread in the notification_plugins_thread_hash map so that we can modify the thread in future
                Global.notification_plugins_thread_hash.put(notificationPlugin, pluginNotification);
                pluginNotification.start();
            }
            else
            {
                Output.printTrace("Modifying the running pluginNotificationThread", 2);
                // If the plugin is already running, modify the thread
                Global.notification_plugins_thread_hash.get(notificationPlugin).resetPollDate();
            }

        }

        // Also update the thread start time
        if(doc_timestamp > -1 && pluginUpdated != null)
        {
            // This parse runs before addDocument. A numeric timestamp that is not a valid
            // yyyyMMddHHmmssSSS value throws here and the document is not indexed, even though the
            // plugin thread above has already been started.
            Date doc_timestamp_date = sdf.parse(String.valueOf(doc_timestamp));
            Global.notification_plugins_thread_hash.get(pluginUpdated).setStartDate(doc_timestamp_date);
        }

            Output.printTrace("DOCUMENT CONTENT: " + doc.toString(), 3);

            // Add document to the index
            if(!createFacets)
            {
                // The in-memory index has no taxonomy writer, which is why setIMIndexWriter turns
                // createFacets off.
                writer.addDocument(doc);
            }
            else
            {
                writer.addDocument(facetConfig.build(taxonomyWriter, doc));
            }

        }
        catch (Exception e)
        {
            Output.printTrace("Failed to add document to the index", 1);
            e.printStackTrace();
        }
    }
    // method to get flags for each filed
    public String getFlags(String data_type, String fieldName)
    {

                String fieldFlags = "Z";
                if(null != IndexGlobals.indexSchema)
                {
                    if(IndexGlobals.indexSchema.containsKey(data_type))
                    {
                        HashMap<String, SchemaFields> docFields = IndexGlobals.indexSchema.get(data_type).getFields();
                        SchemaFields fieldattrs = null;
                        if(docFields.containsKey(fieldName))
                                fieldattrs = docFields.get(fieldName);
                        else // fetch the * config
                                fieldattrs = docFields.get("*");
                        if(null != fieldattrs)
                        {
                                // get field type . If T use TextFiled
                                if(fieldattrs.getFieldType().equals("TextField"))
                                    fieldFlags = fieldFlags + "T";
                                else if(fieldattrs.getFieldType().equals("LongPoint"))
                                    fieldFlags = fieldFlags + "L";

                                // If only indexed and not stored, then only index
                                if(fieldattrs.getIsIndexed() && !fieldattrs.getIsStored())
                                    fieldFlags = fieldFlags + "I";
                                else if (!fieldattrs.getIsIndexed() && fieldattrs.getIsStored())
                                    fieldFlags = fieldFlags + "S";

                                if(fieldattrs.getIsFaceted())
                                    fieldFlags = fieldFlags + "F";

                        }
                    }
                }

                return fieldFlags;
    }

    // Getter for index writer
    // Returns the index writer
    public IndexWriter getIndexWriter()
    {
        return this.writer;
    }

    // Getter for taxonomy index writer
    // Returns the taxonomy index writer
    public DirectoryTaxonomyWriter getTaxonomyIndexWriter()
    {
        return this.taxonomyWriter;
    }

    // Commit the changes to disk
    public void commit()
    {
        try
        {
            // The main index is committed before the taxonomy. A null writer is skipped.
            if(null != writer)
                writer.commit();
            if(null != taxonomyWriter)
                taxonomyWriter.commit();
        }
        catch (Exception e)
        {
            Output.printTrace("Failed to commit changes to index", 1);
            e.printStackTrace();
        }
    }

    // Close the writers
    public void closeIndexWriter()
    {
        try
        {
            // If the first close throws, the taxonomy writer is not closed.
            if(null != writer)
                writer.close();
            if(null != taxonomyWriter)
                taxonomyWriter.close();
        }
        catch (Exception e)
        {
            Output.printTrace("Failed to close index writer", 1);
            e.printStackTrace();
        }
    }
    
    // Read JSON file content and write to indexwriter
    public void indexJSONFile(String fileLoc)
    {
        try
        {
            BufferedReader reader = new BufferedReader(new FileReader(fileLoc));
            String line = null;
            String content = "";

            // Check the first non-empty line to find what type of content is present in the file
            // Possibilities:
            // -> single-line JSON content 1
            // -> multi-line JSON content 2
            //
            // In case 1, we read line by line and pass each line to indexRecord method
            // In case 2, all the lines are appended and passed to indexRecord method as a single JSON Record

            int contentFileOrLine = 0; // Used to indicate whether the file has single line JSONs or multi-line JSON 

            // Read each line and index the content of the line to the index
            while((line = reader.readLine()) != null)
            {
                // Skip empty lines
                if(line.length() == 0)
                    continue;

                // The first non-empty line fixes the mode for the whole file. A line of only
                // spaces counts as non-empty here.
                if(contentFileOrLine == 0)
                {
                    if(JSONUtil.isJSONValid(line))
                        contentFileOrLine = 1;
                    else
                        contentFileOrLine = 2;
                    
                    Output.printTrace("File Content type - " + contentFileOrLine, 3);
                }

                // If the file contains single line JSON
                if(contentFileOrLine == 1)
                    // Add record to Index
                    indexRecord(line);
                // If file is multi-line, then append the line to a temp string
                else if(contentFileOrLine == 2)
                    content = content + line;

            }

            // In multi-line mode the lines are joined with no separator and indexed as one record.
            // A single commit covers the whole file.
            if(!(content.equals("")))
                indexRecord(content);

            commit();
        }
        catch(Exception e)
        {
            Output.printTrace("Exception while indexing file - " + fileLoc, 1);
            e.printStackTrace();
        }
    }

    // Parse the command line arguments and index the given JSON file or JSON record
    public static void indexElement(String[] args)
    {
        int i = 0;
        String jsonFile = null;
        String jsonRecord = null;
        String indexLocation = null;
        boolean indexChanges = false; 
        String tfa_home = null;
        String fieldNames = "";
        String notifyLevel = "2";

        Output.printTrace("Args Length: " + args.length, 3);

        while(i < args.length)
        {
            // Each known option consumes the next argument. matches compares the whole string, so
            // each option works as an exact match.
            if( args[i].matches("-indexloc") )
            {
                indexLocation = args[i+1];
                Output.printTrace("Index Location: " + indexLocation, 3);
                i = i+2;
            }

            else if( args[i].matches("-tfahome") )
            {
                tfa_home = args[i+1];
                Output.printTrace("TFAHome Location: " + tfa_home, 3);
                i = i+2;
            }
            else if( args[i].matches("-jsonFile") )
            {
                jsonFile = args[i+1];
                Output.printTrace("Json File Location: " + jsonFile, 3);
                i = i+2;
            }
            else if( args[i].matches("-indexChanges") )
            {
                indexChanges = true;
                // The literal value null selects the default "value" key.
                if(!(args[i+1].equals("null")))
                {
                    fieldNames = args[i+1];
                }
                Output.printTrace("Index Only Changes: " + indexChanges + " with fields: " + fieldNames, 3);
                i = i+2;
            }
            else if( args[i].matches("-json") )
            {
                jsonRecord = args[i+1];
                Output.printTrace("Json String: " + jsonRecord, 3);
                i = i+2;
            }
            else if( args[i].matches("-notifyLevel") )
            {
                notifyLevel = args[i+1];
                Output.printTrace("notifyLevel: " + notifyLevel, 3);
                i = i+2;
            }
            else
            {
                Output.printTrace("Invalid argument: " + args[i], 1);
                i = i+1;
            }
        }

        // Both -indexloc and -tfahome are required, and -jsonFile takes precedence over -json.
        if(null != indexLocation && null != tfa_home)
        {
            // Set the instance of TFAIndexer
            TFAIndexer.setInstance(tfa_home, indexLocation);

            // If -jsonFile is provided
            if(jsonFile != null)
            {
                // Read the jsonfile and index each line 
                IndexGlobals.dataIndexer.indexJSONFile(jsonFile);
            }
            else if (jsonRecord != null)
            {
                // If -indexChanges is provided
                if(indexChanges)
                {
                    // indexChangedRecord may index nothing; the commit runs either way.
                    IndexGlobals.dataIndexer.indexChangedRecord(jsonRecord, fieldNames, notifyLevel);
                    IndexGlobals.dataIndexer.commit();
                }
                else
                {
                    // Directly add the JSON to index
                    IndexGlobals.dataIndexer.indexRecord(jsonRecord);
                    IndexGlobals.dataIndexer.commit();
                }
            }
        }
        else
        {
            System.out.println("Please enter proper values for indexloc & jsonFile");
        }
    }

    // Entry point
    public static void main(String[] args) throws IOException
    {
        indexElement(args);
    }
}
