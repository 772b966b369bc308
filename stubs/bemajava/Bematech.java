/*
 * Stand-in for bemajava.Bematech, the Java binding of a fiscal receipt printer's device library, which no registry
 * serves. It answers as that library does when no printer answers on the port: every function returns the
 * communication error code (ERRO_COMUNICACAO, 0; the library answers 1 on success) and writes nothing to the
 * BemaString/BemaInteger it is given, so these keep their empty values.
 */
package bemajava;

/**
 * Each function ignores every argument it is given, including the String inputs that the library's
 * own functions read, and only returns the constant, so a caller gets the same answer whatever it
 * asks.
 */
public class Bematech {

	public static final int ERRO_COMUNICACAO = 0;

	public static int Acrescimos(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int CGC_IE(BemaString retorno1, BemaString retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int CNPJMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ClicheProprietario(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ComprovantesNaoFiscaisNaoEmitidosMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorBilhetePassagem(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorComprovantesCreditoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorCupomFiscalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorFitaDetalheMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorOperacoesNaoFiscaisCanceladasMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadorRelatoriosGerenciaisMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadoresTotalizadoresNaoFiscais(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ContadoresTotalizadoresNaoFiscaisMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int DadosUltimaReducao(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int DadosUltimaReducaoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int DataHoraImpressora(BemaString retorno1, BemaString retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int DataHoraReducao(BemaString retorno1, BemaString retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int DataHoraUltimoDocumentoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int DataMovimento(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int DataMovimentoUltimaReducaoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int Descontos(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int FlagsFiscais(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int FlagsVinculacaoIss(BemaInteger retorno1, BemaInteger retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int GrandeTotal(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int GrandeTotalUltimaReducaoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int InicioFimCOOsMFD(BemaString retorno1, BemaString retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int InicioFimGTsMFD(BemaString retorno1, BemaString retorno2) {
		return ERRO_COMUNICACAO;
	}

	public static int InscricaoEstadualMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int InscricaoMunicipalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int LeituraChequeMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int MarcaModeloTipoImpressoraMFD(BemaString retorno1, BemaString retorno2, BemaString retorno3) {
		return ERRO_COMUNICACAO;
	}

	public static int MinutosEmitindoDocumentosFiscaisMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int MinutosImprimindo(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int MinutosLigada(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int MonitoramentoPapel(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroCaixa(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroCupom(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroCuponsCancelados(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroIntervencoes(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroLoja(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroOperacoesNaoFiscais(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroReducoes(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroSerieCriptografado(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroSerieDescriptografado(String entrada, BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroSerieMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroSerieMemoriaMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int NumeroSubstituicoesProprietario(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int PercentualLivreMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ReducoesRestantesMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int RetornoAliquotas(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int RetornoImpressora(BemaInteger retorno1, BemaInteger retorno2, BemaInteger retorno3) {
		return ERRO_COMUNICACAO;
	}

	public static int RetornoImpressoraMFD(BemaInteger retorno1, BemaInteger retorno2, BemaInteger retorno3, BemaInteger retorno4) {
		return ERRO_COMUNICACAO;
	}

	public static int SimboloMoeda(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int StatusEstendidoMFD(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int SubTotal(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int SubTotalComprovanteNaoFiscalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int TamanhoTotalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int TempoOperacionalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int TempoRestanteComprovanteMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int TotalIcmsCupom(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int TotalLivreMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int UFProprietarioMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int UltimoItemVendido(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ValorFormaPagamento(String entrada, BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ValorFormaPagamentoMFD(String entrada, BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ValorPagoUltimoCupom(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ValorTotalizadorNaoFiscal(String entrada, BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int ValorTotalizadorNaoFiscalMFD(String entrada, BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VendaBruta(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaAliquotasISS(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaCancelamentoCupom2HorasMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaDepartamentos(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaEpromConectada(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaEstadoImpressora(BemaInteger retorno1, BemaInteger retorno2, BemaInteger retorno3) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaEstadoImpressoraMFD(BemaInteger retorno1, BemaInteger retorno2, BemaInteger retorno3, BemaInteger retorno4) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaFlagCorteMFD(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaFormasPagamento(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaFormasPagamentoMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaIndiceAliquotasIss(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaModoOperacao(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaRecebimentoNaoFiscal(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaRecebimentoNaoFiscalMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaReducaoZAutomatica(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaRelatorioGerencialMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaSensorPoucoPapelMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaStatusCheque(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTipoImpressora(BemaInteger retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTotalizadoresNaoFiscais(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTotalizadoresNaoFiscaisMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTotalizadoresParciais(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTotalizadoresParciaisMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VerificaTruncamento(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VersaoFirmware(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}

	public static int VersaoFirmwareMFD(BemaString retorno) {
		return ERRO_COMUNICACAO;
	}
}
