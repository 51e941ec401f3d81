/*
 * Tests FacilitySearchResultConverter, which turns a TreeUnitDto hierarchy into a UnitTree, and
 * the symbol UnitTree picks from its type and type path. The unit() helper builds nodes whose id
 * and name are the same string and whose familyType is the given text.
 */
package com.alrora.evityfields.net.userinfo.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.alrora.evityfields.R;
import com.alrora.evityfields.net.userinfo.unit.BasicUnitTypeDto;
import com.alrora.evityfields.ui.model.UnitTree;

import org.junit.Test;

public class FacilityTreeTest {

    private static TreeUnitDto unit(String name, String familyType, TreeUnitDto... children) {
        TreeUnitDto unit = new TreeUnitDto();
        unit.id = name;
        unit.name = name;
        unit.unitType = new BasicUnitTypeDto();
        unit.unitType.familyType = familyType;
        unit.childUnits = children;
        return unit;
    }

    private final FacilitySearchResultConverter converter = new FacilitySearchResultConverter(new UnitTreeConverter());

    @Test
    public void onlyBranchesThatLeadToAFacilityAreKept() {
        UnitTree tree = converter.convert(unit("org", "organization",
                unit("office", "office"),
                unit("district", "district", unit("home", "Facility", unit("ward", "ward"))),
                unit("empty district", "district")));
        // office and empty district have no facility below them and are dropped, and so is ward,
        // which sits under the facility. Each kept node prints as [Type] name: on its own line.
        assertEquals("[Organization] org:\n[Unit] district:\n[Facility] home:\n", tree.toString());

        // A tree with no facility anywhere converts to null, not to a lone organization.
        assertNull(converter.convert(unit("org", "organization", unit("office", "office"))));
        try {
            // A bare TreeUnitDto has no unitType, and the converter rejects it with
            // IllegalArgumentException.
            converter.convert(unit("org", "organization", new TreeUnitDto()));
            fail("a unit without type can't be converted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void organizationSymbolWinsOverTheFacilityType() {
        // The organization path gives symbol 0 even though the type is Facility. Other Facility
        // paths get ic_facility, and a Unit with an empty path gets 0.
        assertEquals(0, new UnitTree("1", "org", UnitTree.Type.Facility, "unit/organization").getSymbol());
        assertEquals(R.drawable.ic_facility, new UnitTree("2", "home", UnitTree.Type.Facility, "unit/nursing-home").getSymbol());
        assertEquals(0, new UnitTree("3", "ward", UnitTree.Type.Unit, "").getSymbol());
    }
}
