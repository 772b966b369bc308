package wfr.com;

/**
 * Precisão do agendamento de um fluxo (FlowJobController grava o nome na tabela de agendamentos).
 */
public enum FlowJobPrecision {
	MINUTE, HOUR, DAY, MONTH, WEEKDAY
}
