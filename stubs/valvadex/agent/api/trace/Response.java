/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.trace;

public interface Response {
    int getStatus();

    boolean sendRedirect(String url);

    boolean sendMessage(String message);

    boolean sendHtml(String html);

    String getHeader(String key);

    boolean setNewClientCookie(long wclientid);
}
