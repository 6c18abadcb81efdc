/*
 * Holds the fields of a task as plain properties with getters and setters, plus two enums for the
 * evaluation kind and the drawing tools a task can allow. The two timestamps are kept as epoch
 * milliseconds, with 0 meaning unset, and the *AsDate getters turn them into Date or null. The
 * list fields start as empty lists, and their getters return the stored list itself, so changes
 * made by callers change this object.
 */
package br.com.sellefen.lyria.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TarefaRest {
    
    /**
     * Three evaluation kinds; tipoAvaliacao stays null until it is set.
     */
    public enum TipoAvaliacao{PROVA,TREINAMENTO,LIMITADO};
    
    private long id;
    private String descricao;
    private String descricaoEstudo;
    private int numeroAvaliacao;
    private int numeroTentativas;
    private TipoAvaliacao tipoAvaliacao;
    private int tempoProva;
    /**
     * Starts empty, so the getter returns null only after setOars(null).
     */
    private List<String> oars = new ArrayList<String>();
    private String dicom;
    private long idUsuario;
    /**
     * Epoch milliseconds; 0, the default, means no value.
     */
    private long dataTravado;
    private long ultimaEdicao;
    private List<ToolsControl> availableTools = new ArrayList<ToolsControl>();
    

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getNumeroAvaliacao() {
        return numeroAvaliacao;
    }

    public void setNumeroAvaliacao(int numeroAvaliacao) {
        this.numeroAvaliacao = numeroAvaliacao;
    }

    public TipoAvaliacao getTipoAvaliacao() {
        return tipoAvaliacao;
    }

    public void setTipoAvaliacao(TipoAvaliacao tipoAvaliacao) {
        this.tipoAvaliacao = tipoAvaliacao;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public List<String> getOars() {
        return oars;
    }

    public void setOars(List<String> oars) {
        this.oars = oars;
    }

    public String getDicom() {
        return dicom;
    }

    public void setDicom(String dicom) {
        this.dicom = dicom;
    }

    public long getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(long idUsuario) {
        this.idUsuario = idUsuario;
    }

    public long getDataTravado() {
        return dataTravado;
    }

    public void setDataTravado(long dataTravado) {
        this.dataTravado = dataTravado;
    }

    public long getUltimaEdicao() {
        return ultimaEdicao;
    }

    public void setUltimaEdicao(long ultimaEdicao) {
        this.ultimaEdicao = ultimaEdicao;
    }
    
    public Date getDataTravadoAsDate() {
        // 0 maps to null; for example, 60000 maps to a Date one minute after the epoch.
        if (dataTravado==0)
            return null;
        
        return new Date(dataTravado);
    }

    public Date getUltimaEdicaoAsDate() {
        // Same rule as getDataTravadoAsDate: 0 gives null, and any other value is read as epoch
        // milliseconds.
        if (ultimaEdicao==0)
            return null;
        
        return new Date(ultimaEdicao);
    }

    public int getNumeroTentativas() {
        return numeroTentativas;
    }

    public void setNumeroTentativas(int numeroTentativas) {
        this.numeroTentativas = numeroTentativas;
    }

    public int getTempoProva() {
        return tempoProva;
    }

    public void setTempoProva(int tempoProva) {
        this.tempoProva = tempoProva;
    }

    public List<ToolsControl> getAvailableTools() {
        return availableTools;
    }

    public void setAvailableTools(List<ToolsControl> availableTools) {
        this.availableTools = availableTools;
    }

    public String getDescricaoEstudo() {
        return descricaoEstudo;
    }

    public void setDescricaoEstudo(String descricaoEstudo) {
        this.descricaoEstudo = descricaoEstudo;
    }

    /**
     * The tools a task can allow; availableTools lists the ones enabled for this task.
     */
    public enum ToolsControl {
        INK_BRUSH, FREE_PENCIL, POINT_LINK,
        BODY_GENERATION, 
        SAME_TONE_VOLUME,  DELETE_VOLUME,  SAME_TONE_AREA,
        INTERPOLATE, GHOST_TOOL, SCALE_TOOL, REPLICAT_UP, REPLICATE_DOWN;

    }
}
