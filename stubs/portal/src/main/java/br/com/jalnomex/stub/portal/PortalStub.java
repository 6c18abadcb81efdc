// Stand-in for the training portal's REST server (the web application at
// http://<host>:<port>/lyriaViewer-web that the viewers' RestClientUtil talks to), built on the JDK's
// com.sun.net.httpserver. It serves everything from one folder and stores the uploads there:
//
//   tarefa-<t>.properties          the task: TarefaRest's fields as Java properties (UTF-8); lists
//                                  (oars, availableTools) comma-separated; dates in epoch ms, 0 = unset;
//                                  optional "alunos" = comma-separated ids of the students allowed
//   tarefa-<t>/aluno-<a>           the student's latest upload (the structure-set DICOM of a
//                                  contouring task, or the viewer's serialized annotation state)
//   tarefa-<t>/aluno-<a>.properties  the student's record: nota (score of the last upload) and
//                                  ultimaEdicao (its time), merged into the task he is served
//   professor/<studyUID>.dcm       the professor's structure set for a study
//
// Requests, under /lyriaViewer-web/rest:
//   GET  /tarefa/<t>/aluno/<a>          the task as properties; 404 no such task, 401 student not allowed
//   GET  /tarefa/<t>/aluno/<a>/arquivo  the student's file; 204 when he has none yet
//   POST /tarefa/<t>/aluno/<a>/arquivo?nota=<score>   body = the file; stores it and the record
//   GET  /professor/<studyUID>          the professor's structure set; empty 200 when there is none
//
// Start: java -cp stub-portal.jar br.com.jalnomex.stub.portal.PortalStub <port> <folder>
package br.com.jalnomex.stub.portal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PortalStub {

	public static final String CONTEXT = "/lyriaViewer-web/rest";

	private final Path folder;

	public PortalStub(Path folder) {
		this.folder = folder;
	}

	/** Starts serving the folder on the given address (port 0 picks a free one). */
	public static HttpServer start(InetSocketAddress address, Path folder) throws IOException {
		PortalStub portal = new PortalStub(folder);
		HttpServer server = HttpServer.create(address, 0);
		server.createContext(CONTEXT + "/", portal::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: PortalStub <port> <folder>");
			System.exit(2);
		}
		Path folder = Paths.get(args[1]);
		Files.createDirectories(folder);
		HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), folder);
		System.out.println("portal stand-in on port " + server.getAddress().getPort() + ", folder " + folder.toAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = dispatch(ex);
		} catch (NumberFormatException e) {
			status = reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, null);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			status = reply(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, null);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	private int dispatch(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String[] p = uri.getPath().substring(CONTEXT.length() + 1).split("/");
		String method = ex.getRequestMethod();

		if (p.length == 2 && p[0].equals("professor") && method.equals("GET")) {
			if (!p[1].matches("[0-9.]+"))
				return reply(ex, HttpURLConnection.HTTP_BAD_REQUEST, null);
			Path file = folder.resolve("professor").resolve(p[1] + ".dcm");
			return reply(ex, HttpURLConnection.HTTP_OK, Files.exists(file) ? Files.readAllBytes(file) : new byte[0]);
		}
		if (p.length < 4 || !p[0].equals("tarefa") || !p[2].equals("aluno"))
			return reply(ex, HttpURLConnection.HTTP_NOT_FOUND, null);

		long tarefa = Long.parseLong(p[1]);
		long aluno = Long.parseLong(p[3]);
		Path taskFile = folder.resolve("tarefa-" + tarefa + ".properties");
		if (!Files.exists(taskFile))
			return reply(ex, HttpURLConnection.HTTP_NOT_FOUND, null);
		Properties task = load(taskFile);
		String alunos = task.getProperty("alunos");
		if (alunos != null && !Arrays.asList(alunos.replace(" ", "").split(",")).contains(String.valueOf(aluno)))
			return reply(ex, HttpURLConnection.HTTP_UNAUTHORIZED, null);

		Path studentFile = folder.resolve("tarefa-" + tarefa).resolve("aluno-" + aluno);
		Path recordFile = folder.resolve("tarefa-" + tarefa).resolve("aluno-" + aluno + ".properties");

		if (p.length == 4 && method.equals("GET")) {
			task.remove("alunos");
			if (Files.exists(recordFile))
				task.setProperty("ultimaEdicao", load(recordFile).getProperty("ultimaEdicao", "0"));
			task.setProperty("idUsuario", String.valueOf(aluno));
			StringWriter out = new StringWriter();
			task.store(out, null);
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			return reply(ex, HttpURLConnection.HTTP_OK, out.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (p.length == 5 && p[4].equals("arquivo") && method.equals("GET")) {
			if (!Files.exists(studentFile))
				return reply(ex, HttpURLConnection.HTTP_NO_CONTENT, null);
			return reply(ex, HttpURLConnection.HTTP_OK, Files.readAllBytes(studentFile));
		}
		if (p.length == 5 && p[4].equals("arquivo") && method.equals("POST")) {
			double nota = Double.parseDouble(query(uri, "nota", "-1"));
			Files.createDirectories(studentFile.getParent());
			Path tmp = Files.createTempFile(studentFile.getParent(), "upload", ".part");
			try (InputStream in = ex.getRequestBody()) {
				Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
			}
			Files.move(tmp, studentFile, StandardCopyOption.REPLACE_EXISTING);
			Properties record = new Properties();
			record.setProperty("nota", String.valueOf(nota));
			record.setProperty("ultimaEdicao", String.valueOf(System.currentTimeMillis()));
			try (Writer w = Files.newBufferedWriter(recordFile, StandardCharsets.UTF_8)) {
				record.store(w, null);
			}
			return reply(ex, HttpURLConnection.HTTP_OK, null);
		}
		return reply(ex, HttpURLConnection.HTTP_NOT_FOUND, null);
	}

	private static Properties load(Path file) throws IOException {
		Properties props = new Properties();
		try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(r);
		}
		return props;
	}

	private static String query(URI uri, String name, String def) {
		String q = uri.getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				if (pair.startsWith(name + "="))
					return pair.substring(name.length() + 1);
			}
		}
		return def;
	}

	/** Sends the status and body (null or empty: no body) and returns the status. */
	private static int reply(HttpExchange ex, int status, byte[] body) throws IOException {
		boolean empty = body == null || body.length == 0 || status == HttpURLConnection.HTTP_NO_CONTENT;
		ex.sendResponseHeaders(status, empty ? -1 : body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}
}
