/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
    Enumeration getHeaderNames();

    Enumeration getParameterNames();

    String getHeader(String name);

    String getParameter(String name);

    String getRequestURI();

    StringBuffer getRequestURL();

    String getMethod();

    String getQueryString();

    String getContentType();

    String getRemoteAddr();

    void setCharacterEncoding(String encoding);

    boolean isSupportAttr();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
