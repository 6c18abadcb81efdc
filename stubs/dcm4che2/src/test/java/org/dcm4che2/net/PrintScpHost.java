package org.dcm4che2.net;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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

	private String script(String name, String... args) throws IOException, InterruptedException {
		String base = System.getProperty("basedir", System.getProperty("user.dir"));
		Path p = Paths.get(base).toAbsolutePath();
		while (!p.resolve("stubs/hosts").toFile().isDirectory())
			p = p.getParent();
		p = p.resolve("stubs/hosts").resolve(name);
		String[] cmd = new String[args.length + 2];
		cmd[0] = "bash";
		cmd[1] = p.toString();
		System.arraycopy(args, 0, cmd, 2, args.length);
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PRINTSCP_PORT", Integer.toString(port));
		pb.environment().put("PRINTSCP_DIR", dir.getPath());
		Process pr = pb.start();
		String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (pr.waitFor() != 0)
			throw new IllegalStateException(name + " failed: " + out);
		return out;
	}
}
