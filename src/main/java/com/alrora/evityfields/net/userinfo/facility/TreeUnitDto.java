/*
 * One node of the backend unit tree; a null childUnits marks a leaf for the converters.
 */
package com.alrora.evityfields.net.userinfo.facility;

import com.alrora.evityfields.net.userinfo.unit.BasicUnitTypeDto;

import java.io.Serializable;

public class TreeUnitDto implements Serializable {
    public String id;
    public String name;
    public BasicUnitTypeDto unitType;
    public TreeUnitDto[] childUnits;
    public boolean archived;
}
