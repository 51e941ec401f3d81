/*
 * Converts the backend's unit tree into a UnitTree that keeps only the branches leading to
 * facilities. It recurses depth-first, converting each kept node with the injected single-node
 * converter. Childless non-facility units are dropped, and so are parents left with no kept
 * children.
 */
package com.alrora.evityfields.net.userinfo.facility;

import com.alrora.evityfields.net.Converter;
import com.alrora.evityfields.ui.model.UnitTree;

import java.util.ArrayList;

public class FacilitySearchResultConverter implements Converter<TreeUnitDto, UnitTree> {
    public static final String FAMILY_TYPE_FACILITY = "facility";
    private final Converter<TreeUnitDto, UnitTree> unitConverter;

    public FacilitySearchResultConverter(Converter<TreeUnitDto, UnitTree> unitConverter) {
        this.unitConverter = unitConverter;
    }

    @Override
    public UnitTree convert(TreeUnitDto data) throws IllegalArgumentException {
        if (data == null) {
            throw new IllegalArgumentException("No data to parse");
        }
        // Any failure during the walk, such as a NullPointerException from a unit without a type,
        // is rethrown as IllegalArgumentException. A pruned root gives null.
        try {
            return getTreeWithFacilityBranches(data);
        } catch (Throwable throwable) {
            throw new IllegalArgumentException("Couldn't convert result", throwable);
        }
    }

    private UnitTree getTreeWithFacilityBranches(TreeUnitDto treeUnit) {
        if (treeUnit.childUnits == null) {
            return getLeaf(treeUnit);
        }

        ArrayList<UnitTree> children = new ArrayList<>();
        for (TreeUnitDto child : treeUnit.childUnits) {
            UnitTree convertedChild = getTreeWithFacilityBranches(child);
            if (convertedChild != null) {
                children.add(convertedChild);
            }
        }

        // A parent whose children were all dropped is judged as a leaf, kept only if it is a
        // facility. Example: organization O with children unit U and facility F, both childless,
        // gives O with the single child F; without F, O is dropped.
        if (children.size() == 0) {
            return getLeaf(treeUnit);
        }

        UnitTree convertedParent = unitConverter.convert(treeUnit);
        convertedParent.addChildren(children);
        return convertedParent;
    }

    private UnitTree getLeaf(TreeUnitDto treeUnit) {
        if (treeUnit.unitType.familyType.equalsIgnoreCase(FAMILY_TYPE_FACILITY)) {
            return unitConverter.convert(treeUnit);
        } else {
            return null; // Drop unit
        }
    }
}
