/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent;

/** The agent's settings; the stand-in reads them from Java system properties. */
public class Configure {
    private static final Configure instance = new Configure();

    public static Configure getInstance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
