/*
 * Holds a parameter array and hands out that same array reference.
 */
package dev.miku.r2dbc.mysql;

import valvadex.agent.api.weaving.Weaving;

@Weaving
final class Binding {

	private Parameter[] values;

	Parameter[] getParameters() {
		return values;
	}
}
