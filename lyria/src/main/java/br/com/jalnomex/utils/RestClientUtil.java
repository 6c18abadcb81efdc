package br.com.jalnomex.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dcm4che2.data.DicomObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import br.com.jalnomex.lyria.config.LyriaSourceAEs;
import br.com.jalnomex.lyria.dicom.utils.DicomUtils;
import br.com.jalnomex.utils.exception.HTTPResponseException;
import br.com.sellefen.lyria.rest.TarefaRest;

/**
 * Client of the training portal's REST service, for one task (tarefa) and one user (aluno). The
 * service lives in the portal's web application on the host and web port of a configured source
 * (LyriaSourceAEs, index given to the constructor: the WADO sources of the JNLP, whose web port
 * also serves /lyriaViewer-web/wado), under /lyriaViewer-web/rest:
 * <ul>
 * <li>GET tarefa/{t}/aluno/{a}: the task, as Java properties of TarefaRest's fields (lists
 * comma-separated, dates in epoch ms);</li>
 * <li>GET tarefa/{t}/aluno/{a}/arquivo: the student's saved file (the structure set of a
 * contouring task, or the viewer's serialized annotation state); 204 when there is none;</li>
 * <li>POST tarefa/{t}/aluno/{a}/arquivo?nota=score: uploads that file;</li>
 * <li>GET professor/{studyUID}: the professor's structure set for a study, empty when none.</li>
 * </ul>
 * When the source index is not configured, the service is looked for on this machine.
 */
public class RestClientUtil {

	private static final Logger logger = LoggerFactory.getLogger(RestClientUtil.class);

	public static final String DEFAULT_HOST = "localhost";
	public static final int DEFAULT_PORT = 8080;
	private static final String CONTEXT = "/lyriaViewer-web/rest/";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final String baseUrl;
	private final long tarefaId;
	private final long alunoId;
	private final SIPRAD_MODE mode;

	public RestClientUtil(int server, long tarefaId, long alunoId, SIPRAD_MODE mode) {
		String host = DEFAULT_HOST;
		int port = DEFAULT_PORT;
		if (server >= 0 && server < LyriaSourceAEs.getItemCount()) {
			host = LyriaSourceAEs.getHostname(server);
			port = LyriaSourceAEs.getWadoPort(server);
		}
		this.baseUrl = "http://" + host + ":" + port + CONTEXT;
		this.tarefaId = tarefaId;
		this.alunoId = alunoId;
		this.mode = mode;
	}

	/**
	 * The task as the portal gives it to this user, or null when it cannot be had (no such task,
	 * user not allowed, server down).
	 */
	public TarefaRest getTarefa() {
		try {
			byte[] body = get(studentPath());
			Properties p = new Properties();
			p.load(new InputStreamReader(new ByteArrayInputStream(body), StandardCharsets.UTF_8));
			TarefaRest tarefa = new TarefaRest();
			tarefa.setId(Long.parseLong(p.getProperty("id", String.valueOf(tarefaId)).trim()));
			tarefa.setDescricao(p.getProperty("descricao"));
			tarefa.setDescricaoEstudo(p.getProperty("descricaoEstudo"));
			tarefa.setNumeroAvaliacao(Integer.parseInt(p.getProperty("numeroAvaliacao", "0").trim()));
			tarefa.setNumeroTentativas(Integer.parseInt(p.getProperty("numeroTentativas", "0").trim()));
			String tipo = p.getProperty("tipoAvaliacao");
			tarefa.setTipoAvaliacao(tipo == null || tipo.isBlank() ? null : TarefaRest.TipoAvaliacao.valueOf(tipo.trim()));
			tarefa.setTempoProva(Integer.parseInt(p.getProperty("tempoProva", "0").trim()));
			tarefa.setOars(split(p.getProperty("oars")));
			tarefa.setDicom(p.getProperty("dicom"));
			tarefa.setIdUsuario(Long.parseLong(p.getProperty("idUsuario", String.valueOf(alunoId)).trim()));
			tarefa.setDataTravado(Long.parseLong(p.getProperty("dataTravado", "0").trim()));
			tarefa.setUltimaEdicao(Long.parseLong(p.getProperty("ultimaEdicao", "0").trim()));
			List<TarefaRest.ToolsControl> tools = new ArrayList<TarefaRest.ToolsControl>();
			for (String tool : split(p.getProperty("availableTools"))) {
				tools.add(TarefaRest.ToolsControl.valueOf(tool));
			}
			tarefa.setAvailableTools(tools);
			return tarefa;
		} catch (HTTPResponseException e) {
			logger.error("Cannot get task {} for user {} ({}): {}", tarefaId, alunoId, mode, e.getMessage());
			return null;
		} catch (IOException | IllegalArgumentException e) {
			logger.error("Cannot read task {} for user {} ({})", tarefaId, alunoId, mode, e);
			return null;
		}
	}

	/**
	 * The user's saved structure set for the task. Any status but 200 is thrown (204: no saved
	 * copy yet); null when the server's file is not DICOM.
	 */
	public DicomObject getDicom() throws HTTPResponseException {
		return toDicom(get(studentPath() + "/arquivo"));
	}

	/**
	 * The professor's structure set for the study; null when there is none. Any status but 200
	 * is thrown.
	 */
	public DicomObject getDicomFromProfessor(String studyUID) throws HTTPResponseException {
		byte[] body = get("professor/" + URLEncoder.encode(studyUID, StandardCharsets.UTF_8));
		return body.length == 0 ? null : toDicom(body);
	}

	/**
	 * The user's saved annotation map (the viewer's SerializableUtil state) for the task, or null
	 * when there is none or it cannot be had: then the local cache is kept as it is.
	 */
	public Object getSerializableMap() {
		try {
			byte[] body = get(studentPath() + "/arquivo");
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
				in.setObjectInputFilter(SerializableUtil.FILTER);
				Object obj = in.readObject();
				if (obj instanceof Map) {
					return obj;
				}
				logger.error("Saved state of task {} user {} is not a map: {}", tarefaId, alunoId, obj);
			}
		} catch (HTTPResponseException e) {
			if (e.getHttpStatus() != HttpURLConnection.HTTP_NO_CONTENT) {
				logger.error("Cannot get saved state of task {} user {}: {}", tarefaId, alunoId, e.getMessage());
			}
		} catch (IOException | ClassNotFoundException e) {
			logger.error("Cannot read saved state of task {} user {}", tarefaId, alunoId, e);
		}
		return null;
	}

	/**
	 * Uploads the user's file for the task (structure set or saved state) with its score (-1 when
	 * there is none). Returns true when the server took it; failures are logged.
	 */
	public boolean writeDicomStudent(File file, double nota) {
		HttpURLConnection con = null;
		try {
			con = open(studentPath() + "/arquivo?nota=" + nota);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setFixedLengthStreamingMode(file.length());
			try (OutputStream out = con.getOutputStream()) {
				Files.copy(file.toPath(), out);
			}
			int status = con.getResponseCode();
			if (status / 100 == 2) {
				return true;
			}
			logger.error("Upload of {} for task {} user {} refused: HTTP {}", file, tarefaId, alunoId, status);
		} catch (IOException e) {
			logger.error("Cannot upload {} for task {} user {}", file, tarefaId, alunoId, e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return false;
	}

	private String studentPath() {
		return "tarefa/" + tarefaId + "/aluno/" + alunoId;
	}

	private HttpURLConnection open(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		con.setConnectTimeout(CONNECT_TIMEOUT);
		con.setReadTimeout(READ_TIMEOUT);
		return con;
	}

	/**
	 * Body of a GET answered 200. Other statuses are thrown with their code; a server that cannot
	 * be reached is thrown as 503 (service unavailable).
	 */
	private byte[] get(String path) throws HTTPResponseException {
		HttpURLConnection con = null;
		try {
			con = open(path);
			int status = con.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HTTPResponseException(status, "GET " + con.getURL() + ": HTTP " + status);
			}
			try (InputStream in = con.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				return out.toByteArray();
			}
		} catch (IOException e) {
			throw new HTTPResponseException(HttpURLConnection.HTTP_UNAVAILABLE, baseUrl + path + ": " + e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private DicomObject toDicom(byte[] body) {
		try {
			return DicomUtils.toDicomObject(body);
		} catch (IOException e) {
			logger.error("Structure set of task {} user {} is not DICOM", tarefaId, alunoId, e);
			return null;
		}
	}

	private static List<String> split(String list) {
		List<String> items = new ArrayList<String>();
		if (list != null) {
			for (String item : list.split(",")) {
				if (!item.trim().isEmpty()) {
					items.add(item.trim());
				}
			}
		}
		return items;
	}
}
