package br.com.jalnomex.utils;

import br.com.jalnomex.lyria.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Holds one shared static connection. login() must run before downloadFile or publishFile, and
 * close() releases the connection.
 */
public class FTPUtil {

	private static FTPClient  ftp;
	private static String host;
	private static int port;
	private static String user;
	private static String psw;

	private static String ODONTO_PATH = "/odonto/";
	private static String BACKUP_PATH = "/odonto_backup/";

	/**
	 * The host comes from ftp-host and ftp-port of /cfg/settings.properties; a JVM system property
	 * of the same name wins over the file.
	 */
	private static void init() {
		Properties settings = new Properties();
		try (InputStream in = FTPUtil.class.getResourceAsStream("/cfg/settings.properties")) {
			settings.load(in);
		} catch (Exception e) {
			// no settings file: the defaults below
		}
		host = System.getProperty("ftp-host", settings.getProperty("ftp-host", "ftp.host.example"));
		port = Integer.parseInt(System.getProperty("ftp-port", settings.getProperty("ftp-port", "21")));
		user = "FTP_USER";
		psw = "FTP_PASSWORD";
	}
	
	public static void login() throws IOException {
		
		// A second call keeps the existing client; call close() first to reconnect.
		if (ftp != null) return ;
		
		init();
		
		ftp = new FTPClient();
        ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));

        
        try {
        ftp.connect(host, port);
        int reply = ftp.getReplyCode();
        // The server's greeting must be a 2xx reply; otherwise disconnect and fail.
        if(!FTPReply.isPositiveCompletion(reply)) {
        	ftp.disconnect();
        	throw new IOException("Exception in connecting to FTP Server");
        }
        
        ftp.enterLocalPassiveMode();
       if (!ftp.login(user, psw))
        	System.err.println("FTP login failed: " + ftp.getReplyString());
        // Binary type transfers files byte for byte, with no line-ending conversion.
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        } catch (IOException | RuntimeException e) {
        	FTPClient failed = ftp;
        	ftp = null;
        	if (failed.isConnected()) failed.disconnect();
        	throw e;
        }
	}
	
	public static void close() throws IOException {
		if(ftp != null) {
			ftp.disconnect();
			ftp = null;
		}
	}
	
	/**
	 * Remote path is ODONTO_PATH plus the uid, so "abc" gives "/odonto/abc". Returns false on an
	 * IOException or when the server reports failure; the destination file is written only when
	 * the download succeeded, so a failed one leaves it as it was.
	 */
	public static boolean downloadFile(String stdUID, File destination ) {
		
		String file_name = String.format("%s%s", ODONTO_PATH, stdUID);
		 
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// Download file from the ftp server
			if (!ftp.retrieveFile(file_name, bos))
				return false;
			Files.write(destination.toPath(), bos.toByteArray());
			return true;
		} catch (IOException ex) {
			Logger.getLogger(FTPUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
		
		return false;
	}
	
	/**
	 * Before uploading to ODONTO_PATH plus the uid, a remote copy with different content is moved
	 * to BACKUP_PATH under "<uid>__dd_MM_yyyy_HH_mm_ss".
	 */
	public static void publishFile(File file, String stdUID) throws IOException {
		
		String file_name = String.format("%s%s", ODONTO_PATH, stdUID);
		
		// cria um arquivo temporário para receber a versão atual do servidor
		
		File tmp = File.createTempFile("tmp", ".tmp");
		
		downloadFile(stdUID, tmp);
		
		
		// antes de enviar o arquivo verifica se ja existe o arquivo no servidor
		// e faz uma copia se o conteudo for diferente do atual
		if(tmp.exists() && !FileUtils.isFileBinaryEqual(file, tmp)) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			ftp.rename(file_name, String.format("%s%s__%s", BACKUP_PATH, stdUID, fmt.format(new Date())));
		}
        
		try (FileInputStream fis = new FileInputStream(file)) {
		OutputStream os = ftp.storeFileStream(file_name);
		if (os == null)
			throw new IOException("Could not open upload stream: " + ftp.getReplyString());
		
        int n = 0;
        byte[] buf = new byte[1024];
        while ((n = fis.read(buf)) != -1) {
           os.write(buf, 0, n);
        }
        os.flush();
        os.close();
        // the server's end-of-transfer reply: the upload is complete before close() disconnects
        if (!ftp.completePendingCommand())
        	throw new IOException("Upload failed: " + ftp.getReplyString());
		} finally {
        // excluo o arquivo temporário
        tmp.delete();
		}

	}
	
	/**
	 * Manual round trip: publish a file, download it again and print whether both match.
	 */
	public static void main(String[] args) throws IOException {
		login();
		
		File file = new File("D:\\unifafibe\\2021\\OO\\atividade01.py");
		
		String uid = "fasdfsd";
		
		publishFile(file, uid);
		
		File file_tmp = new File("D:\\unifafibe\\2021\\OO\\aaaa.py");
		downloadFile(uid, file_tmp);
		
		close();
		
		System.out.println(FileUtils.isFileBinaryEqual(file, file_tmp));
	}
}
