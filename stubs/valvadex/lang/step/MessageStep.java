/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep extends Step {
    public int hash;
    public String desc;

    public String toString() {
        return "MESSAGE " + DataTextAgent.MESSAGE.get(hash) + " " + desc;
    }
}
