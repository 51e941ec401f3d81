/*
 * Maps a single TreeUnitDto to a UnitTree node and ignores its children;
 * FacilitySearchResultConverter attaches those.
 */
package com.alrora.evityfields.net.userinfo.facility;

import com.alrora.evityfields.net.Converter;
import com.alrora.evityfields.net.userinfo.unit.BasicUnitTypeDto;
import com.alrora.evityfields.ui.model.UnitTree;

class UnitTreeConverter implements Converter<TreeUnitDto, UnitTree> {
    /**
     * Must match FacilitySearchResultConverter.FAMILY_TYPE_FACILITY, or nodes kept as facilities
     * would be typed Unit.
     */
    public static final String FACILITY_FAMILY_TYPE_NAME = "facility";
    private static final String ORGANIZATION_FAMILY_TYPE_NAME = "organization";

    @Override
    public UnitTree convert(TreeUnitDto data) throws IllegalArgumentException {
        // getType runs before getSymbol, so a null unitType throws NullPointerException even
        // though getSymbol tolerates it.
        return new UnitTree(data.id,
                data.name,
                getType(data.unitType),
                getSymbol(data.unitType));
    }

    private String getSymbol(BasicUnitTypeDto unitType) {
        return unitType != null && unitType.symbol != null && unitType.symbol.length() > 0
                ? unitType.symbol
                : "";
    }

    private UnitTree.Type getType(BasicUnitTypeDto unitTypeDto) {
        // The match ignores case: "Facility" and "FACILITY" both give Facility. Any family type
        // other than facility or organization becomes Unit.
        if (FACILITY_FAMILY_TYPE_NAME.equalsIgnoreCase(unitTypeDto.familyType)) {
            return UnitTree.Type.Facility;
        } else if (ORGANIZATION_FAMILY_TYPE_NAME.equalsIgnoreCase(unitTypeDto.familyType)) {
            return UnitTree.Type.Organization;
        } else {
            return UnitTree.Type.Unit;
        }
    }
}
