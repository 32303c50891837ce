/*
 * Empty Target implementation that differs from other Targets only by its class.
 */
package filter;

import core.Target;

public class MatchedTarget implements Target {
}
