/* Stand-in for the valvadex agent (the host that loads this plug-in): not the real agent. */
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a declaration that only names the target's own one: the agent does not merge it. */
@Retention(RetentionPolicy.RUNTIME)
public @interface SkipLoad {
}
