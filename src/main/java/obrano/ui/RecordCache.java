/*
 * Keeps a list of strings in a MIDP RecordStore, each saved with writeUTF as "@id@text", where id
 * is the store's next record ID at insertion. open must be called before any other method.
 * listEntries returns only the text parts. removeEntries, updateEntry and clearAll read the id
 * back from each record's prefix to address it. All methods except open and close are synchronized
 * on the instance.
 */
package obrano.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// Local cache based on record store
public class RecordCache {
    /**
     * Null until open succeeds; the other methods use it without a check.
     */
    protected RecordStore store;

    public RecordCache() {
        store = null;
    }

    public synchronized Vector listEntries() throws Exception{
        RecordEnumeration en = this.store.enumerateRecords( null, null, false );
        Vector vec = new Vector();
        while ( en.hasNextElement() ) {
            try{
                byte [] buf = en.nextRecord();
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);
                String res = dis.readUTF();
                // With no '@' at all, both searches give -1, so the whole string is returned.
                int index1 = res.indexOf("@");
                int index2 = res.indexOf("@", index1+1);
                vec.addElement(res.substring(index2+1, res.length()));
            }catch(IOException ex){
                System.out.println(ex);
            }
        }
        en.destroy();
        return vec;
    }

    /**
     * The true flag creates the store when it does not exist; failures propagate to the caller.
     */
    public void open(String name) throws RecordStoreFullException,RecordStoreException,RecordStoreNotFoundException {
        store = RecordStore.openRecordStore(name, true);
    }

    public void close() throws RecordStoreException,RecordStoreNotOpenException {
        store.closeRecordStore();
    }

    public synchronized int addEntry(String str) throws RecordStoreException,RecordStoreFullException,RecordStoreNotOpenException {
        try{
        	
            // Reads the next ID before adding, so the embedded id matches the ID addRecord assigns
            // as long as no other add happens in between.
            int nextRecordId = store.getNextRecordID();
            StringBuffer sb = new StringBuffer();
            sb.append("@");
            sb.append(nextRecordId);
            sb.append("@");
            sb.append(str);
            String temp = sb.toString();
            // Returns 0 on success and -1 on any failure; exceptions are caught here and do not
            // reach the caller.
            store.addRecord(toBytes(temp), 0, toBytes(temp).length);
        }catch(Exception ex){
            return -1;
        }
        return 0;
    }

    /**
     * Deletes every record whose text equals str exactly, so duplicates are all removed. A record
     * whose prefix does not parse is printed and skipped, and other failures are swallowed
     * silently.
     */
    public synchronized void removeEntries(String str) throws RecordStoreException,RecordStoreNotOpenException {
        try{
            RecordEnumeration rs = null;
            rs = this.store.enumerateRecords( null, null, false );
            while ( rs.hasNextElement() ) {
                try{
                    String buf = fromBytes(rs.nextRecord());
                    int index1 = buf.indexOf("@")+1;
                    int index2 = buf.indexOf("@", index1);
                    // For "@12@abc", index1 is 1 and index2 is 3, giving id 12 and text "abc".
                    int id = Integer.valueOf(buf.substring(index1, index2).trim()).intValue();
                    String desc = buf.substring(index2+1,buf.length());
                    if(desc.equals(str))
                        store.deleteRecord(id);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            rs.destroy();
        }catch(Exception ex){
        }
    }

    /**
     * Rewrites every record whose text equals key with the new entry, keeping the same id both as
     * the record ID and in the prefix, so later lookups by id still work.
     */
    public synchronized void updateEntry(String key, String entry)throws RecordStoreException,RecordStoreNotOpenException{
        try {
            RecordEnumeration rs = null;
            rs = this.store.enumerateRecords( null, null, false );
            while ( rs.hasNextElement() ) {
                try{
                    String buf = fromBytes(rs.nextRecord());
                    int index1 = buf.indexOf("@")+1;
                    int index2 = buf.indexOf("@", index1);
                    int id = Integer.valueOf(buf.substring(index1, index2).trim()).intValue();
                    String desc = buf.substring(index2+1,buf.length());
                    if(desc.equals(key)){
                        try{
                            StringBuffer sb = new StringBuffer();
                            sb.append("@");
                            sb.append(id);
                            sb.append("@");
                            sb.append(entry);
                            String temp = sb.toString();
                            store.setRecord(id, toBytes(temp), 0, toBytes(temp).length);
                        }catch(Exception ex){
                        }
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            rs.destroy();
        }catch(Exception ex){
        }
    }

    /**
     * Deletes every record whose prefix parses; the store itself stays open and can be reused.
     */
    public synchronized void clearAll()throws RecordStoreException,RecordStoreNotOpenException {
        try {
            RecordEnumeration rs = null;
            rs = this.store.enumerateRecords( null, null, false );
            while ( rs.hasNextElement() ) {
                try{
                    String buf = fromBytes(rs.nextRecord());
                    int index1 = buf.indexOf("@")+1;
                    int index2 = buf.indexOf("@", index1);
                    int id = Integer.valueOf(buf.substring(index1, index2).trim()).intValue();
                    store.deleteRecord(id);
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            rs.destroy();
        }catch(Exception ex){
        }
    }

    private byte[] toBytes(String s) {
        byte[] result = null;
        ByteArrayOutputStream toByteStream = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(toByteStream);
        try {
            dos.writeUTF(s);
        } catch (IOException ioe) {
            return new byte[1];
        }
        result = toByteStream.toByteArray();
        return result;
    }

    // The text toBytes wrote, "@id@text".
    private String fromBytes(byte[] record) throws IOException {
        // readUTF expects the 2-byte length prefix; a record not written this way throws
        // IOException, which each caller handles per record.
        return new DataInputStream(new ByteArrayInputStream(record)).readUTF();
    }
}
