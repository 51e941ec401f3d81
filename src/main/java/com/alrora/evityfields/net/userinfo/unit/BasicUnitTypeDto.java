/*
 * Serializable holder of a unit type's id, name, symbol and family type.
 */
package com.alrora.evityfields.net.userinfo.unit;

import java.io.Serializable;

public class BasicUnitTypeDto implements Serializable {
	public String id;
	public String name;
	public String symbol;
	public String familyType;
}
