/*
 * Wraps a reactive ServerHttpResponse as the agent's Response, reading the status code and first
 * value of a header from it; redirect, message, HTML and client-cookie calls do nothing and report
 * false.
 */
package valvadex.spring2_1;

import org.springframework.http.server.reactive.ServerHttpResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

public class ResponseW implements Response {

	/**
	 * Shared by all instances, this caps failure logging in getStatus at ten messages; later
	 * failures still return 0.
	 */
	private static int logCount = 10;

	public ResponseW(ServerHttpResponse resp) {
		this.resp = resp;
	}

	private ServerHttpResponse resp;

	public int getStatus() {
		try {
			return resp.getStatusCode().value();
		} catch (Throwable t) {
			if (logCount-- > 0) {
				Logger.println("Spring Boot 2.1.x",
						"invalid spring-boot plugin version: " + t.toString());
			}
			return 0;
		}
	}

	public boolean sendRedirect(String url) {
		return false;
	}

	public boolean sendMessage(String message) {
		return false;
	}

	public boolean sendHtml(String html) {
		return false;
	}

	public String getHeader(String key) {
		return resp.getHeaders().getFirst(key);
	}

	public boolean setNewClientCookie(long wclientid) {
		return false;
	}
}
