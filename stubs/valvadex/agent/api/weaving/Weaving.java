/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a class that the agent merges into the library class of the same name. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
}
