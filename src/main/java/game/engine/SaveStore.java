/*
 * Keeps game data in two record stores. The save store holds exactly three settings records: the
 * vibration flag, the sound flag and the mission pack number, at ids 1 to 3. The data store holds
 * a downloaded key list as record 1, then one record per key. openStores must run before the other
 * store calls, since they all use the open store fields. loadState and saveState move the settings
 * between Game's static fields and the save store. loadGame either rebuilds the key-to-id map from
 * an existing data store or downloads and stores a fresh pack, reporting progress through the byte
 * counters, Game.errorMessage and repaints.
 */
package game.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class SaveStore {

    private int lineCount;
    private RecordStore dataStore; //contains the downloaded records
    private RecordStore saveStore; //settings records

    private String dataStoreName;
    private String saveStoreName;

    private ByteArrayOutputStream os; //reused output buffer for settings records
    /**
     * Wraps os; every append and set method writes one value, copies the bytes out and resets os
     * so the next record starts from an empty buffer.
     */
    private DataOutputStream ds;

    private static int nextIndex;
    private byte[] recordBytes;
    private String baseUrl = "http://www.games.example/mw/sg40/data";

    private Hashtable recordKeys; //record key -> record id in the data store
    /**
     * Shared counter: the append methods treat it as the next settings-record id to create, while
     * loadIndex reuses it to number data records. It starts at 3 and reset restores 3, which the
     * append sequence in openStores relies on.
     */
    int nextRecordId=3;

    /**
     * Key-list lines parsed by loadLines, at most 40, handed out in order by nextLine through
     * lineIndex.
     */
    private String[] lines;
    private int lineIndex;

    public long totalBytes; //size of the current download
    public long downloadedBytes; //bytes downloaded so far
    public long savedCount=0L; //records saved from the current download
    public int missionPack;

    public static boolean dirty;

    @SuppressWarnings("unchecked")
    public final boolean reset() {
        // Settings are written before the stores close, so the three save records keep current
        // values; only the data store is deleted below.
        saveState();
        //wipe state so that it must be reloaded
        recordKeys= null;
        nextRecordId=3;
        lines= null;
        lineIndex=0;
        totalBytes=0L;
        downloadedBytes=0L;
        nextIndex=0;
        savedCount=0L;
        lineCount=0;

        System.gc();
        // A record store must be closed before deleteRecordStore can remove it.
        closeStores();

        try {//delete & recreate 
            // The delete runs only if the data store had been opened; failures are ignored so
            // reopening still happens.
            if (dataStore != null) {
                RecordStore.deleteRecordStore(dataStoreName);
                dataStore = null;
            }
        } catch (Exception e) {
        }
        // The save store is only dropped from memory, not deleted, so openStores finds its three
        // records and appends nothing.
        saveStore = null;

        recordKeys = new Hashtable<String, Integer>();

        System.gc();

        // The recreated data store is empty, so the next loadLines downloads the key list again.
        return openStores();
    }

    /**
     * Each store is closed in its own try so a failure on one does not stop the other; the
     * references stay set, so openStores must run before further use.
     */
    public final void closeStores() {
        try {
            if (dataStore != null) {
                dataStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
       
        try {
            if (saveStore != null) {
                saveStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public SaveStore(){
        saveStoreName = "sgsave";
        dataStoreName = "sgdata";
        
        recordKeys= new Hashtable();
        os = new ByteArrayOutputStream();
        ds = new DataOutputStream(os);
    }
    
    
    /**
     * Opening with create set to true makes both stores exist afterwards; any RecordStoreException
     * returns false and leaves Game.errorMessage unchanged.
     */
    public final boolean openStores() {
        try {
            saveStore = RecordStore.openRecordStore(saveStoreName, true);
            dataStore = RecordStore.openRecordStore(dataStoreName, true);

            int saveStoreCount;
            //a save store without exactly three records is discarded and recreated
            if ((saveStoreCount = saveStore.getNumRecords()) != 0 && saveStoreCount != 3) {
                saveStore.closeRecordStore();
                RecordStore.deleteRecordStore(saveStoreName);
                saveStore = RecordStore.openRecordStore(saveStoreName, true);
                saveStoreCount = saveStore.getNumRecords();
            }
            
            //fresh save store: write the settings records
            if (saveStoreCount==0) {
                // Worked example: nextRecordId is 3 and the store is empty, so each append sees
                // fewer records than its id, adds one and sets the counter to the new id plus one;
                // the three calls get ids 1, 2 and 3, matching loadState and saveState.
                appendBoolean(Game.vibrationOn); //record 1
                appendBoolean(Game.soundOn); //record 2
                appendByte((byte)missionPack); //record 3
            }
        } catch (RecordStoreException e) {
            return false; //bail
        }            
        // Cleared only after both stores opened.
        Game.errorMessage="";
        return true;
    }


    /**
     * Any exception, including a null or closed store, counts as zero, so callers treat an
     * unopened data store as empty.
     */
    public final int countRecords(RecordStore store) {
        int c = 0;
        
        try {
            c += store.getNumRecords();
        } catch (Exception e) {
        }

        return c;
    }

    /**
     * Expects the key list at id 1 and then one record per key in list order, so keys get ids 2, 3
     * and so on. Example: three keys map to 2, 3 and 4, leaving nextRecordId at 4, which must
     * equal the store's record count of 4 or the index is rejected.
     */
    @SuppressWarnings("unchecked")
    private boolean loadIndex() {
        try {
            if (loadLines(missionPack)) {
                //rebuild the record key index
                nextRecordId = 1;
                String line;
                for (line = nextLine(); line != "" && line != null; line = nextLine()) {
                    nextRecordId++;
                    recordKeys.put(line, new Integer(nextRecordId));
                }                
                dataStore.getNumRecords();
                if (nextRecordId != dataStore.getNumRecords()) { //index and store disagree
                    return false;
                }
                // Once the map is built the line texts are no longer needed and are released.
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = null; //save space                
                }
                System.gc();
            }
        } catch (Exception e) {
            // Any exception, such as a store that is not open, is reported as an unusable index.
            return false;
        }
        nextIndex = lineCount + 1;
        return true;
    }

    /**
     * Repaints the canvas, swallowing any exception so a display failure never aborts loading.
     */
    private void refreshDisplay(int mode) {
        try{
        Game.repaintCanvas();
        }catch(Exception e){
            
        }
    }
    
    /**
     * Returns true without downloading when an existing data store passes loadIndex, or when
     * reloading is false; a store that fails loadIndex is reset and, if reloading, rebuilt from a
     * fresh download.
     */
    public final boolean loadGame(boolean reloading) {
        try {
            // More than one record means the key list plus at least one data record is present.
            if (countRecords(dataStore) > 1) {
                if (loadIndex()) {
                    return true; //bail
                } else if (reset() == false) { //reset stores
                    return false; //bail
                }
            }
            
            if (!reloading) {
                return true;
            }

            //download and load new data store
            try {
                // After a reset the data store is empty, so this downloads the key list and stores
                // it as record 1 before the pack file is fetched.
                if (loadLines(missionPack) == false) { //load the key index
                    return false;
                }

                byte[] data= null;
                if ((data = download(baseUrl + "/sgp" + missionPack + ".dat")) == null) {
                    return false;
                }
                if (data.length > 0) {
                    refreshDisplay(2);
                } else {
                    return false; //bail on empty download
                }
                
                int newId = 0;

                ByteArrayInputStream bais = null;
                DataInputStream ds = null;
                try {
                    bais = new ByteArrayInputStream(data);
                    ds = new DataInputStream(bais);
                } catch (Exception e) {
                    return false;
                }
                Game.errorMessage="Saving: ";
                String key=null;
                try {
                    //each entry: length, 32-byte key, record data
                    for (;;) {
                        // Entries must arrive in key-list order; an entry past the end of the list
                        // gets a null key, whose compareTo throws and ends in false.
                        int rls = ds.readInt();
                        key = nextLine();

                        String saveKey = "";
                        char ch;
                        // All 32 key bytes are always consumed, with zero bytes dropped, so zero
                        // padding never becomes part of the key.
                        for (int k = 0; k < 32; k++) {
                            if ((ch = (char) ds.readByte()) != 0) {
                                saveKey += ch;
                            }
                        }
                        if (rls < 0 || rls > ds.available()) { //length outside the downloaded data
                            return false;
                        }
                        byte[] recordData = new byte[rls];
                       
                        int toRead = rls;
                        ds.read(recordData, 0, toRead);

                        if (key.compareTo(saveKey) != 0) { //key mismatch
                            return false;
                        } else {
                            // Data records follow the key list, so in a freshly created store the
                            // first one gets id 2, the same numbering loadIndex rebuilds later.
                            newId = dataStore.addRecord(recordData, 0, recordData.length);
                            recordKeys.put(key, new Integer(newId));
                            savedCount++;

                            Game.errorMessage="Saving: "+ savedCount;
                            System.gc();
                            System.gc();
                            Game.repaintCanvas();
                        }
                    }
                } catch (EOFException e) {
                    // End of data is the normal loop exit; entries already stored stay in the
                    // store.
                    nextIndex = lineCount + 1; //all entries read
                } catch (OutOfMemoryError e){
                    recordBytes= null;
                    System.gc();
                    return false; //bail 
                }catch (Exception e) {
                    return false;
                } finally {
                    System.gc();
                }
            } finally {
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = null;
                }
                System.gc();
            }
        } catch (Exception e) {
            refreshDisplay(0);
            return false;
        }
                    
        refreshDisplay(0);
        return true;
    }

    /**
     * Reads the whole response into one array sized by the reported content length, in chunks of
     * at most 1024 bytes, updating the byte counters and progress text. Example: 2500 bytes, when
     * each read fills its chunk, arrive as 1024, 1024 and 452 and end showing 2/2KB; repaints
     * follow the 1024 and 2048 marks, then once more after the loop. Any exception returns null,
     * and so does a zero length.
     */
    private byte[] download(String address) {
        InputStream is = null;
        ContentConnection c = null;
        int packageSize = 1024;
        byte[] f;

        try {
            is = (c = (ContentConnection) Connector.open(address, Connector.READ_WRITE, true)).openInputStream();
            int len = (int) c.getLength();

            downloadedBytes=0L;
            totalBytes = len;
            refreshDisplay(1);//start bar

            f = new byte[(int)totalBytes];

            int readCount;
            if (len == 0) {
                return null;
            }
            while (len > 0) {
                //read the next chunk
                if (len >= packageSize) {
                    readCount = is.read(f, 0 + (int)downloadedBytes, packageSize);
                } else {
                    readCount = is.read(f, 0 + (int)downloadedBytes, len);
                }

                downloadedBytes += readCount;
                len -= readCount;
                Game.errorMessage="Downloading: " + (downloadedBytes / 1024) + "/" + (totalBytes / 1024) + "KB";
                
                // Repaints only when the running total lands exactly on a multiple of 1024.
                if (downloadedBytes % 1024 == 0) Game.repaintCanvas();

            }
            Game.repaintCanvas();

            is.close();
            c.close();
            // Clearing c keeps the close below from running a second time.
            c=null;
            System.gc();
            System.gc();
        } catch (Exception e) {
            f = null;
            System.gc();
        }
        // Closes the connection left open when an exception interrupted the read.
        try {
            if(c !=null)c.close();
        } catch (Exception e) {
        }
        return f;
    }

    /**
     * Reads the fixed ids 1 to 3 created by openStores; a missing or unreadable record yields
     * false for a flag and -1 for missionPack.
     */
    public final void loadState() {
        Game.vibrationOn=readBooleanRecord(1);
        Game.soundOn=readBooleanRecord(2);
        missionPack=readByteRecord(3);
    }

    /**
     * Each value overwrites its existing record; when the store has fewer records the write is
     * skipped without error.
     */
    public final void saveState() {
        setBooleanRecord(1,Game.vibrationOn);
        setBooleanRecord(2,Game.soundOn);
        setByteRecord(3,(byte)missionPack);
    }

    /**
     * Called only while creating the settings records. If the store already holds at least
     * nextRecordId records, the record counts as present and the counter just advances; otherwise
     * the byte becomes a new record and the counter moves to the new id plus one. A failure
     * returns -1 without advancing it.
     */
    private int appendByte(byte value) {
        int id = nextRecordId;

        try {
            //record already present: skip it
            if(saveStore.getNumRecords() >= id) {
                nextRecordId++;
                return id;
            }
            
            id = -1;
            
            ds.writeByte(value);
            ds.flush();
            recordBytes = os.toByteArray();
            id = saveStore.addRecord(recordBytes, 0, recordBytes.length);
            os.reset();
            recordBytes = null;
            if (id > 0) {
                nextRecordId = id + 1;
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        return id;
    }

       /**
        * Same id logic as appendByte, storing one boolean byte instead.
        */
       private int appendBoolean(boolean value) {
        int id = nextRecordId;

        try {
            //record already present: skip it
            if(saveStore.getNumRecords() >= id) {
                nextRecordId++;
                return id;
            }
            id = -1;
            
            ds.writeBoolean(value);
            ds.flush();
            recordBytes = os.toByteArray();
            id = saveStore.addRecord(recordBytes, 0, recordBytes.length);
            os.reset();
            recordBytes = null;
            if (id > 0) {
                nextRecordId = id + 1;
            }
            
        } catch (RecordStoreException e) {

        } catch (IOException e) {

        }
        return id;
       
    }
    
      /**
       * Overwrites an existing record with one byte; returns false when recordId is beyond the
       * record count or the store call fails.
       */
      private boolean setByteRecord(int recordId, byte value) {
        try {            
            if (saveStore.getNumRecords() < recordId) { //record must exist
                return false;
            }     
            ds.writeByte(value);
            ds.flush();
            recordBytes = os.toByteArray();
            saveStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
            os.reset();
            recordBytes = null;            
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

      /**
       * Boolean counterpart of setByteRecord; the record holds one byte, 1 for true and 0 for
       * false.
       */
      private boolean setBooleanRecord(int recordId, boolean value) {
        try {
            if (saveStore.getNumRecords() < recordId) { //record must exist
                return false;
            }
            ds.writeBoolean(value);
            ds.flush();
            recordBytes = os.toByteArray();
            
            saveStore.setRecord(recordId, recordBytes, 0, recordBytes.length);
            os.reset();
            recordBytes = null;            
            return true;
        } catch (RecordStoreException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the record into the 6-byte buffer the stream already wraps, then decodes its first
     * byte; a missing record or one longer than 6 bytes throws and gives -1.
     */
    private byte readByteRecord(int recordId) {
        try {
            byte[] data = new byte[6];
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            
            DataInputStream dis = new DataInputStream(bais);            
            
            saveStore.getRecord(recordId, data, 0);
            return dis.readByte();
                        
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same buffer approach as readByteRecord; a nonzero first byte reads as true, and any failure
     * reads as false.
     */
    private boolean readBooleanRecord(int recordId) {
        try {
            byte[] data = new byte[1*6];
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            
            DataInputStream dis = new DataInputStream(bais);   
            saveStore.getRecord(recordId, data, 0);
            return dis.readBoolean();
        } catch (Exception e) {  // invalid record id
            return false;
        }
    }

    /**
     * Loads the key list from data-store record 1, downloading and storing it first when the store
     * is empty, then splits it: '\n' ends a line, '\r' is skipped, and a zero byte or the end of
     * data stops parsing. Example: "a\r\nb" gives "a" and "b" with lineCount 2. Returns false when
     * the download or store write fails or a 40th line break is reached.
     */
    private boolean loadLines(int profileIndex) {
        byte[] data;
    
        refreshDisplay(0);
        Game.repaintCanvas();
        if (countRecords(dataStore) == 0) {
            //first run: download the key list and keep it as record 1
            if ((data = download(baseUrl + "/" + "fl" + profileIndex + ".txt")) == null) {
                return false;
            }
            try {
                dataStore.addRecord(data, 0, data.length);
            } catch (Exception e) {
                return false; //bail
            }
            refreshDisplay(0);
        } else {
            data = readRecord(1, dataStore);
        }
        if (data == null) {
            return false;
        }
        
        lines= null; //wipe
        lineCount = 0;

        char ch;

        if (lines == null) {
            lines = new String[40];
        }

        lines[lineCount] = "";
        int start = 0;
        String line = "";

        for (;;) {
            try {
                if ((ch = (char) data[start]) == '\r' || ch == '\n' || ch == 0) { //on linebreak
                    if (ch == '\n') {
                        lines[lineCount] = line;
                        lineCount++;

                        if(lineCount >= lines.length) return false;

                        lines[lineCount] = "";

                        line = ""; //reset for next line
                    } else if (ch == 0) {
                        break;
                    }
                } else {
                    line += ch;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // Running past the end of the data is the normal exit when the list has no zero
                // terminator.
                break; //done
            }
            start++;

        }
        if (line.length() > 0) { //a last line without a line break
            lines[lineCount++] = line;
        }

        System.gc();
        // Resets the read position so nextLine starts from the first key.
        lineIndex = 0;
        return true;
    }

    /**
     * Returns lines in order, and null once lineCount is reached or no list is loaded; the loop in
     * loadIndex stops on that null.
     */
    private String nextLine() {               
        if (lines != null && lineIndex < lineCount) {
            String line = lines[lineIndex];
            lineIndex++;
            return line;
            
        } else {    
            return null;
        }
    }

    /**
     * Returns the record's bytes, or null on any failure such as an invalid id or a closed store.
     */
    public final byte[] readRecord(int recordId, RecordStore store) {
        byte[] recordBytes = null;
        try {
            countRecords(store);
            recordBytes = store.getRecord(recordId);

            return recordBytes;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Resolves path through java.lang.Object's class, so a path without a leading slash is looked
     * up relative to the java/lang package. Reads until read returns 0 or less; once the
     * 32767-byte buffer is full the requested length is 0, so longer resources are cut at that
     * size. A missing resource makes the read throw and returns null.
     */
    public final byte[] readResource(String path) {
        try {
            InputStream is = new Object().getClass().getResourceAsStream(path);
            DataInputStream dataInput = new DataInputStream(is);
            //up to 32767 bytes, read until the resource ends
            byte[] buffWriter = new byte[32767];
            int size = 0;
            for (int count; (count = dataInput.read(buffWriter, size, buffWriter.length - size)) > 0; size += count) {
            }
            dataInput.close();
            byte[] data = new byte[size];
            System.arraycopy(buffWriter, 0, data, 0, size);

            System.out.println("size:" + data.length);

            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }    
    
    /**
     * Same lookup as readResource but returns the open stream, which the caller must close; it is
     * null when the resource is missing.
     */
    public final InputStream openResource(String path) {
        try {            
            InputStream is = new Object().getClass().getResourceAsStream(path);
            
            return is;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
