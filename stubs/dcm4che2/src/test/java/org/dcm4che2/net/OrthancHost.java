package org.dcm4che2.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * The PACS of the tests, shared with the program's tests: an Orthanc of its own (free ports, own
 * folder), from stubs/hosts/orthanc-start.sh. AE title ORTHANC on 127.0.0.1:dicomPort.
 */
public final class OrthancHost {
	public final int dicomPort;
	public final int httpPort;
	/** The variables of the host scripts: ports and the Orthanc's own folder. */
	private final Map<String, String> env;
	private final HttpClient http = HttpClient.newHttpClient();

	private OrthancHost(int dicomPort, int httpPort) {
		this.dicomPort = dicomPort;
		this.httpPort = httpPort;
		this.env = Map.of("ORTHANC_DICOM_PORT", Integer.toString(dicomPort), "ORTHANC_HTTP_PORT", Integer.toString(httpPort),
				"ORTHANC_DIR", "/tmp/lyria-orthanc-test-" + dicomPort);
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static OrthancHost start() throws IOException, InterruptedException {
		OrthancHost h = new OrthancHost(freePort(), freePort());
		script("orthanc-start.sh", h.env);
		return h;
	}

	public void stop() throws IOException, InterruptedException {
		script("orthanc-stop.sh", env, "-c");
	}

	/**
	 * Runs the host script stubs/hosts/name with bash, args and the variables env; fails with its
	 * output unless it exits with 0.
	 */
	public static void script(String name, Map<String, String> env, String... args) throws IOException, InterruptedException {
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
		pb.environment().putAll(env);
		Process pr = pb.start();
		String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (pr.waitFor() != 0)
			throw new IllegalStateException(name + " failed: " + out);
	}

	public String call(String method, String path, String body) throws IOException, InterruptedException {
		HttpRequest rq = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + httpPort + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.build();
		HttpResponse<String> r = http.send(rq, HttpResponse.BodyHandlers.ofString());
		if (r.statusCode() / 100 != 2)
			throw new IOException(method + " " + path + ": HTTP " + r.statusCode() + " " + r.body());
		return r.body();
	}

	/** Makes aet at 127.0.0.1:port known to Orthanc (C-MOVE destination). */
	public void registerModality(String name, String aet, int port) throws IOException, InterruptedException {
		call("PUT", "/modalities/" + name, "{\"AET\":\"" + aet + "\",\"Host\":\"127.0.0.1\",\"Port\":" + port + "}");
	}
}
