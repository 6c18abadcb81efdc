/*
 * Sends a list of files to a remote DICOM node by C-STORE on a background thread, and reports
 * progress through a GUI log, a progress window and JMX notifications. Callers set the remote AE
 * title, host, port and files, add listeners, then call transfer. From another thread they may
 * call holdOn to pause or stopTransfer to end the loop early. The worker reads each file header to
 * register its SOP class and transfer syntax, then opens the association. It sends the files in
 * order, counting successes and failures, closes the association and posts a final "done;Transfer"
 * notification.
 */
package br.com.jalnomex.lyria.viewer.service;

import br.com.sellefen.lyria.dvd.GUIInProgress;
import br.com.sellefen.lyria.dvd.GUILog;
import br.com.jalnomex.lyria.config.LyriaLanguage;
import br.com.jalnomex.lyria.dicom.service.CStoreSCUService;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.lyria.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.swing.SwingUtilities;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LyriaTransferService {
  private static Logger log = LoggerFactory.getLogger(LyriaTransferService.class);
  
  /**
   * Each listener added here receives every message posted by sendNotification, as "kind;text"
   * where kind is info, error or done.
   */
  private NotificationBroadcasterSupport broadcaster = new NotificationBroadcasterSupport();
  private Notification notification;
  
  private int totalTransferred;
  private int totalFailed;
  /**
   * Set from other threads and read by the worker, hence volatile; transfer resets stopTransfer
   * but leaves holdOn as it was.
   */
  private volatile boolean holdOn = false;
  private volatile boolean stopTransfer = false;
  
  private GUIInProgress progress;
  private CStoreSCUService storeSCU;
  private Vector<File> files;
  
  private String remoteAE;
  private String remoteHost;
  private int remotePort;
  
  public void addNotificationListener(NotificationListener listener) {
    broadcaster.addNotificationListener(listener, null, null);
  }
  
  /**
   * The notification is built and sent later on the Swing event thread, so listeners run there,
   * after this call returns, in the order the messages were posted.
   */
  public void sendNotification(final String message) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        notification = new Notification("transfer#service", this, System.currentTimeMillis(), message);
        broadcaster.sendNotification(notification);
      }
    });
    
  }
  
  public int getTotalTransferred() {
    return totalTransferred;
  }
  
  public int getTotalFailed() {
    return totalFailed;
  }
  
  public void holdOn(boolean enabled) {
    this.holdOn = enabled;
  }
  
  public void stopTransfer() {
    this.stopTransfer = true;
  }
  
  public void setRemoteAE(String ae) {
    remoteAE = ae;
  }
  
  public void setRemoteHost(String hostname) {
    remoteHost = hostname;
  }
  
  public void setRemotePort(int port) {
    remotePort = port;
  }
  
  /**
   * Keeps the caller's Vector itself, and the worker reads it by index during the transfer, so it
   * must be set before transfer is called.
   */
  public void setFilesToTransfer(Vector<File> files) {
    this.files = files;
  }
  
  /**
   * Runs on the worker before the association opens, registering each file's SOP class and
   * transfer syntax pair with the SCU. Files that fail the DICOM check or the read are only logged
   * here; the send loop still tries them.
   */
  private void configureTransferCapability() {
    for (int i = 0; i < files.size(); i++) {
      File file = files.get(i);
      try {
        if (DicomUtils.isDicomFile(file)) {
          // header only, read up to the pixel data
          DicomObject obj = DicomUtils.getDicomObject(file, Tag.PixelData);
          storeSCU.addTransferCapability(
              obj.getString(Tag.SOPClassUID),
              obj.getString(Tag.TransferSyntaxUID));
        } else {
          GUILog.log("[C-Store SCU] Invalid Dicom file [" + file.getPath() + "]");
        }
      } catch (IOException e) {
        GUILog.log("[C-Store SCU] Invalid Dicom file [" + file.getPath() + "]");
        log.error("Invalid Dicom file", e);
      }
    }
  }
  
  /**
   * Resets the counters and the stop flag and builds a new SCU from the calling AE title and the
   * stored remote settings. It returns at once while the worker thread transfers; results arrive
   * through notifications and the getters.
   */
  public void transfer(String callingAET) {
    totalFailed = 0;
    totalTransferred = 0;
    stopTransfer = false;
    storeSCU = new CStoreSCUService(callingAET);
    storeSCU.setCalledAET(remoteAE, false);
    storeSCU.setRemoteHost(remoteHost);
    storeSCU.setRemotePort(remotePort);
    
    GUILog.log("[C-Store SCU] Transfer started.");
    GUILog.log("[C-Store SCU] Sending instances to [" + remoteAE + "@" + remoteHost + ":" + remotePort + "]");
    GUILog.log("[C-Store SCU] Scanning...");
    
    progress = new GUIInProgress(LyriaLanguage.getString("lyria.gui.GUITransfer.scanning"));
    
    new Thread(new Runnable() {
      
      @Override
      public void run() {
        
        configureTransferCapability();
        
        storeSCU.initTransferCapability();
        try {
          storeSCU.open();
          for (int i = 0; i < files.size(); i++) {
            ThreadUtils.sleep(5);
            // For the third of ten files, i is 2 and the title ends in "[3/10]".
            progress.setTitle(LyriaLanguage.getString("lyria.gui.GUITransfer.sending") + " [" + (i+1) + "/" + files.size() + "]");
            // Pause is checked once per file, before the stop flag, so a stop asked for during a
            // pause takes effect only after the pause is lifted.
            if (holdOn) {
              progress.setVisible(false);
              while (holdOn) {
                ThreadUtils.sleep(300);
              }
            } else {
              progress.setVisible(true);
            }
            
            if (stopTransfer) {
              storeSCU.close();
              break;
            }
            
            try {
              DicomObject response =
                  storeSCU.sendFile(null, files.get(i));
              // Status 0x0110 counts as a failure and 0 as a success; any other status changes
              // neither counter.
              if (response.getInt(Tag.Status) == 0x0110) {
                totalFailed++;
                GUILog.log("[C-Store SCU] Error sending Dicom file [" + files.get(i).getName() + "]. " +
                    response.getString(Tag.ErrorComment));
                sendNotification("info;Failed: " + files.get(i).getPath()); 
              }
              if (response.getInt(Tag.Status) == 0) {
                totalTransferred++;
                GUILog.log("[C-Store SCU] Dicom file transferred successfully [" + files.get(i).getName() + "]");
                sendNotification("info;Transferred: "  + files.get(i).getPath()); 
              }
              
            } catch (Exception e) {
              // A failure on one file is counted and the loop moves on to the next file.
              totalFailed++;
              GUILog.log("[C-Store SCU] Error sending Dicom file [" + files.get(i).getName() + "]. " + e.getMessage());
              log.error("Error sending Dicom file", e);
            }
            
          }
          storeSCU.close();
          
        } catch (Exception e) {
          // Reached when open, or a step outside the per-file try, throws; no further files are
          // sent and an error notification carries the message.
          GUILog.log("[C-Store SCU] Error sending Dicom file. " + e.getMessage());
          sendNotification("error;" + e.getMessage());
          log.error("Error sending Dicom file", e);
        }
        
        // Reached after a full loop, a stop or a caught failure, so the done message is posted
        // after any info or error ones.
        GUILog.log("[C-Store SCU] Transfer finished. (" + totalTransferred + ") successful, (" + totalFailed + ") failed");
        progress.dispose();
        
        sendNotification("done;Transfer");
      }
    }).start();
    
  }
  
}
