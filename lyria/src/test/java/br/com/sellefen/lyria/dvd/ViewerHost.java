package br.com.sellefen.lyria.dvd;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.dcm4che2.net.OrthancHost;

/**
 * A host of the study viewer's tests, from the scripts in stubs/hosts, on a free loopback port
 * and a folder of its own: the FTP host of the saved annotation state (ftp-start.sh, login as
 * FTPUtil logs in) or nginx serving /lyriaViewer-web/wado from an Orthanc's /wado
 * (nginx-start.sh).
 */
public final class ViewerHost {
	public final int port;
	/** The folder the host keeps its files in (FTP: the served files are under root/). */
	public final Path dir;
	private final String name;
	private final Map<String, String> env;

	private ViewerHost(String name, int port, Path dir, Map<String, String> env) {
		this.name = name;
		this.port = port;
		this.dir = dir;
		this.env = env;
	}

	public static ViewerHost ftp() throws IOException, InterruptedException {
		int port = OrthancHost.freePort();
		Path dir = Paths.get("/tmp/lyria-ftp-test-" + port);
		return new ViewerHost("ftp", port, dir, Map.of("FTP_PORT", "" + port, "FTP_DIR", dir.toString())).start();
	}

	public static ViewerHost nginx(int orthancHttpPort) throws IOException, InterruptedException {
		int port = OrthancHost.freePort();
		Path dir = Paths.get("/tmp/lyria-nginx-test-" + port);
		return new ViewerHost("nginx", port, dir, Map.of("NGINX_PORT", "" + port, "NGINX_DIR", dir.toString(),
				"ORTHANC_HTTP_PORT", "" + orthancHttpPort)).start();
	}

	private ViewerHost start() throws IOException, InterruptedException {
		OrthancHost.script(name + "-start.sh", env);
		return this;
	}

	public void stop() throws IOException, InterruptedException {
		OrthancHost.script(name + "-stop.sh", env, "-c");
	}
}
