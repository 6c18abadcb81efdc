/*
 * Tests RestClientUtil against PortalStub, which serves task 7 from a properties file written into
 * the temporary folder and stores saved states under that folder. Each test gets a fresh server on
 * a free loopback port and two configured sources, the second carrying the server's port; both are
 * cleared afterwards so the settings do not carry into other tests. The cases cover reading a
 * task, saving and reading back a student's state, and the HTTP status carried by refused
 * requests.
 */
package br.com.jalnomex.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.stub.portal.PortalStub;
import br.com.jalnomex.utils.exception.HTTPResponseException;
import br.com.sellefen.lyria.rest.TarefaRest;

/** RestClientUtil against the portal stand-in, found through source 1 of the settings. */
class RestClientUtilTest {

	@TempDir
	Path folder;
	private HttpServer portal;

	@BeforeEach
	void startPortal() throws Exception {
		// Task 7 lists user 42 under alunos, and its oars and availableTools values are
		// comma-separated lists.
		Files.writeString(folder.resolve("tarefa-7.properties"), "id=7\ndescricao=Pr\u00f3stata\ntipoAvaliacao=LIMITADO\n"
				+ "numeroAvaliacao=3\noars=Bladder, Rectum\navailableTools=INK_BRUSH,GHOST_TOOL\ndataTravado=4102444800000\nalunos=42\n",
				StandardCharsets.UTF_8);
		// Port 0 lets the system choose a free port, which is read back below.
		portal = PortalStub.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), folder);
		LyriaSourceAEs sources = new LyriaSourceAEs();
		// Cleared first, so sources left from earlier tests do not shift the source index the
		// clients use.
		sources.clear();
		sources.setupNewSource("WADO", "PACS", "127.0.0.1", 1, "", true, true, 1);
		sources.setupNewSource("WADO", "WEB", "127.0.0.1", 1, "", true, true, portal.getAddress().getPort());
	}

	@AfterEach
	void stopPortal() {
		portal.stop(0);
		new LyriaSourceAEs().clear();
	}

	@Test
	void taskAndSavedStateRoundTrip() throws Exception {
		RestClientUtil client = new RestClientUtil(1, 7, 42, SIPRAD_MODE.Training_Student);
		TarefaRest tarefa = client.getTarefa();
		assertEquals("Pr\u00f3stata", tarefa.getDescricao());
		assertEquals(TarefaRest.TipoAvaliacao.LIMITADO, tarefa.getTipoAvaliacao());
		assertEquals(List.of("Bladder", "Rectum"), tarefa.getOars());
		assertEquals(List.of(TarefaRest.ToolsControl.INK_BRUSH, TarefaRest.ToolsControl.GHOST_TOOL), tarefa.getAvailableTools());
		assertEquals(42, tarefa.getIdUsuario());
		assertNull(tarefa.getUltimaEdicaoAsDate());
		// nothing saved yet: 204, and no state to replace the local cache
		assertEquals(204, assertThrows(HTTPResponseException.class, client::getDicom).getHttpStatus());
		assertNull(client.getSerializableMap());

		HashMap<String, Object> state = new HashMap<>();
		state.put("text", "note");
		File cache = folder.resolve("cache.ser").toFile();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
			out.writeObject(state);
		}
		// Saves the cache file as user 42's state; the portal keeps its exact bytes under
		// tarefa-7/aluno-42.
		assertTrue(client.writeDicomStudent(cache, -1.0));
		assertArrayEquals(Files.readAllBytes(cache.toPath()), Files.readAllBytes(folder.resolve("tarefa-7/aluno-42")));
		assertEquals(state, client.getSerializableMap());
		// Saving sets the task's last-edit time, which was null before.
		assertNotNull(client.getTarefa().getUltimaEdicaoAsDate());

		// a saved state holding a class that annotations are not made of is refused
		state.put("file", new File("x"));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
			out.writeObject(state);
		}
		// The write still succeeds; the refusal happens only when the state is read back.
		assertTrue(client.writeDicomStudent(cache, -1.0));
		assertNull(client.getSerializableMap());
	}

	@Test
	void refusalsCarryTheHttpStatus() {
		// User 99 is not among task 7's alunos: the state read is refused with 401, and getTarefa
		// returns null instead of throwing.
		RestClientUtil stranger = new RestClientUtil(1, 7, 99, SIPRAD_MODE.Training_Student);
		assertEquals(401, assertThrows(HTTPResponseException.class, stranger::getDicom).getHttpStatus());
		assertNull(stranger.getTarefa());
		// No properties file exists for task 8, so the state read gets 404.
		RestClientUtil noTask = new RestClientUtil(1, 8, 42, SIPRAD_MODE.Contouring);
		assertEquals(404, assertThrows(HTTPResponseException.class, noTask::getDicom).getHttpStatus());
	}
}
