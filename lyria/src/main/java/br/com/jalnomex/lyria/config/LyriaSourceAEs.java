/*
 * Keeps an in-memory list of configured DICOM source entries, each holding a label, AE title,
 * host, port, description, storage flag, WADO flag and WADO port. Entries are added through an
 * instance with setupNewSource and removed all at once with clear, while static getters read them
 * back by position. Because the list is static, every instance and every static caller sees the
 * same entries. Indexes follow insertion order and run from 0 to getItemCount() minus one.
 */
package br.com.jalnomex.lyria.config;

import java.util.Vector;

public class LyriaSourceAEs
{
    /**
     * Static, so the list outlives any one instance and is shared by all of them; Vector
     * synchronizes each single call on it.
     */
    private static Vector<SourceAE> items = new Vector<SourceAE>();
    
    public void setupNewSource(String lable, String aeTitle, String hostname,
                               int port, String desc, boolean isStorage,
                               boolean isWado, int wadoPort) {
        // SourceAE is an inner, non-static class, so it can only be built from an instance method
        // like this one, which supplies the enclosing object.
        SourceAE item = new SourceAE(lable, aeTitle, hostname, port,
                                     desc, isStorage, isWado, wadoPort);
        // Appends at the end, so the new entry's index equals the previous item count; duplicates
        // are kept as separate entries.
        items.add(item);
    }
    
    public void clear() {
        items.clear();
    }
    
    public static int getItemCount() {
        return items.size();
    }
    
    public static int getStorageCount() {
        int j = 0;
        // Counts entries whose storage flag is set, e.g. three sources flagged true, false, true
        // give 2; an empty list gives 0.
        for (int i = 0; i < items.size(); i++) {
            if (isStorage(i)) {
                j++;
            }
        }
        return j;
    }
    
    public static String getLable(int index) {
        // Each index getter throws ArrayIndexOutOfBoundsException when the index is negative or
        // not below getItemCount().
        return items.get(index).getLable();
    }
    
    public static String getAE(int index) {
        return items.get(index).getAE();
    }
    
    public static String getHostname(int index) {
        return items.get(index).getHostname();
    }
    
    public static int getPort(int index) {
        return items.get(index).getPort();
    }
    
    public static String getDescription(int index) {
        return items.get(index).getDescription();
    }
    
    public static boolean isStorage(int index) {
        return items.get(index).isStorage();
    }
    
    public static boolean isWado(int index) {
        return items.get(index).isWado();
    }
    
    public static int getWadoPort(int index) {
        return items.get(index).getWadoPort();
    }
    
    //-------------------------------------------------------------------------
    // SourceAE private class ---------------------------------------------------              
    //-------------------------------------------------------------------------
    private class SourceAE
    {
        private String sourceLable;
        private String sourceAE;
        private String sourceHost;
        private int sourcePort;
        private String sourceDesc;
        private boolean sourceStorage;
        private boolean sourceWado;
        private int sourceWadoPort;
        public SourceAE(String lable, String aeTitle, String hostname,
                        int port, String desc, boolean isStorage,
                        boolean isWado, int wadoPort) {
            sourceLable = lable;
            sourceAE = aeTitle;
            sourceHost = hostname;
            sourcePort = port;
            sourceDesc = desc;
            sourceStorage = isStorage;
            sourceWado = isWado;
            sourceWadoPort = wadoPort;
        }
        public String getLable() {
            return sourceLable;
        }
        public String getAE() {
            return sourceAE;
        }
        public String getHostname() {
            return sourceHost;
        }
        public int getPort() {
            return sourcePort;
        }
        public String getDescription() {
            return sourceDesc;
        }
        public boolean isStorage() {
            return sourceStorage;
        }
        public boolean isWado() {
            return sourceWado;
        }
        public int getWadoPort() {
            return sourceWadoPort;
        }
    }
}
