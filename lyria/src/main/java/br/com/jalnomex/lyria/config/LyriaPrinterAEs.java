/*
 * Keeps printer entries, each an AE title, hostname, port and description, in one static vector
 * that every instance shares. Instances add entries and empty the list; static getters read a
 * field of an entry by zero-based position in insertion order.
 */
package br.com.jalnomex.lyria.config;

import java.util.Vector;

public class LyriaPrinterAEs {
    /**
     * Static, so the list belongs to the class: clear() on any instance empties it for every
     * caller, and entries outlive the instance that added them.
     */
    private static Vector<PrinterAE> items = new Vector<>();

    public void setupNewPrinter(String myAETitle, String myHostname, int myPort, String myDescription) {
    	PrinterAE item = new PrinterAE(myAETitle, myHostname, myPort, myDescription);
        items.add(item);
    }

    public void clear() {
        items.clear();
    }

    public static int getItemCount() {
        return items.size();
    }

    /**
     * Positions are zero-based and follow insertion order; a position outside 0 to
     * getItemCount()-1 throws from Vector.get.
     */
    public static String getAE(int pos) {
    	return items.get(pos).getAE();
    }
    public static String getHostname(int pos) {
    	return items.get(pos).getHostname();
    }
    public static int getPort(int pos) {
    	return items.get(pos).getPort();
    }
    public static String getDescription(int pos) {
    	return items.get(pos).getDescription();
    }

    
     /**
      * Non-static inner class, so each entry is built through an outer instance, which
      * setupNewPrinter does.
      */
     private class PrinterAE {

        private String printerAE;
        private String printerHost;
        private int printerPort;
        private String printerDesc;

        public PrinterAE(String aETitle, String hostname, int port, String desc) {
            
            printerAE = aETitle;
            printerHost = hostname;
            printerPort = port;
            printerDesc = desc;
            
        }

        public String getAE() {
            return printerAE;
        }

        public String getHostname() {
            return printerHost;
        }
        public int getPort() {
        	return printerPort;
        }
        public String getDescription() {
        	return printerDesc;
        }

    }
}
