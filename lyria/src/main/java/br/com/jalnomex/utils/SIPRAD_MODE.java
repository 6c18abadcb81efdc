package br.com.jalnomex.utils;

/**
 * 
 * @desc possíveis ideios de mode de operacao do software
 * 
 *       * Training_Student - Usuário treinando o case do professor *
 *       Training_Professor - Usuarios fazendo modificações no case do professor
 *       * Contouring - Usuarios selecionando o target para fazer o contorno
 */
public enum SIPRAD_MODE {
  /**
   * Open is the one constant the description above leaves out.
   */
  Training_Student, Training_Professor, Contouring, Open
}
