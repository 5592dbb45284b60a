package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {

	/**
	 * The txid that the reactor or Undertow adapter wrote into the request; 0 when absent.
	 */
	public static long getTxid(ServerHttpRequest request) {
		String txid = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
		return txid == null ? 0 : CastUtil.clong(txid);
	}
}
