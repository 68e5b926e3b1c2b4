/* Stand-in of the valvadex agent (the host, not available here): marks a plug-in class that the agent
 * merges into the framework class of the same name (see valvadex.agent.weave.WeaveAgent).
 */
package valvadex.agent.api.weaving;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface Weaving {
}
