/*
 * Finds the agent transaction id for a reactive request, preferring the WTP-TXID attribute of an
 * underlying servlet request and otherwise the transaction-id exchange header. Whether the servlet
 * API is on the classpath is probed once when the class loads.
 */
package valvadex.spring2_5;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.server.reactive.AbstractServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequest;

import valvadex.util.CastUtil;

public class WebServerUtil {

    static boolean javax_enabled = false;

    static {
        try {
            // Probing by name keeps the servlet branch off when the API class cannot be found.
            Class.forName("javax.servlet.http.HttpServletRequest");
            javax_enabled = true;
        } catch (Exception e) {
            javax_enabled = false;
        }
    }

    public static long getTxid(ServerHttpRequest request) {
        try {
            if (javax_enabled && request instanceof AbstractServerHttpRequest) {
                Object nreq = ((AbstractServerHttpRequest) request).getNativeRequest();
                // With a servlet request underneath, its attribute decides the result and the
                // header is not consulted; a missing attribute gives 0.
                if (nreq instanceof HttpServletRequest) {
                    Long txid = (Long) ((HttpServletRequest) nreq).getAttribute("WTP-TXID");
                    return (txid == null) ? 0 : txid;
                }
            }

            if (!WeaveConf.springboot_header_exchange_enabled)
                return 0;

            String txidStr = request.getHeaders().getFirst(WeaveConf.wtp_tx_exchange);
            if (txidStr == null) {
                return 0;
            }
            return CastUtil.clong(txidStr);
        } catch (Throwable t) {
            t.printStackTrace();
            return 0;
        }
    }
}
