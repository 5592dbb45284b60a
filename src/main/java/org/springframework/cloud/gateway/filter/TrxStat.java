package org.springframework.cloud.gateway.filter;

import java.util.Map;

import valvadex.agent.trace.HttpcContext;

/**
 * The state of one routed call, shared by NettyRoutingFilter and HttpClientOperations.
 */
public class TrxStat {
    public HttpcContext hctx;
    public Map<String, String> mtHeader;
    public int code;
    public String reason;
    public Throwable thr;
}
