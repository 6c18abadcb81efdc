package org.dcm4che2.net;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The DICOM print SCP of the tests, shared with the program's tests: a dcmprscp of its own (free
 * port, own folder), from stubs/hosts/dcmprscp-start.sh. AE title PRINTSCP on 127.0.0.1:port.
 */
public final class PrintScpHost {
	public final int port;
	public final File dir;

	private PrintScpHost(int port) {
		this.port = port;
		this.dir = new File("/tmp/lyria-printscp-test-" + port);
	}

	public static PrintScpHost start() throws IOException, InterruptedException {
		PrintScpHost h = new PrintScpHost(OrthancHost.freePort());
		h.script("dcmprscp-start.sh");
		return h;
	}

	public void stop() throws IOException, InterruptedException {
		script("dcmprscp-stop.sh", "-c");
	}

	/** The objects stored for printed films: Stored Print and Hardcopy Grayscale Image files. */
	public List<File> printed() {
		List<File> l = new ArrayList<File>();
		File[] fs = new File(dir, "database").listFiles();
		if (fs != null)
			for (File f : fs)
				if (f.isFile() && f.getName().endsWith(".dcm"))
					l.add(f);
		return l;
	}

	private void script(String name, String... args) throws IOException, InterruptedException {
		OrthancHost.script(name, Map.of("PRINTSCP_PORT", Integer.toString(port), "PRINTSCP_DIR", dir.getPath()), args);
	}
}
