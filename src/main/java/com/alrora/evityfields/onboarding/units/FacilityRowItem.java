/*
 * Pairs one unit-tree node with its nesting depth, so a flat list row can show the node's type,
 * name, symbol and id and be indented by depth.
 */
package com.alrora.evityfields.onboarding.units;

import com.alrora.evityfields.ui.model.UnitTree;

import java.io.Serializable;

public class FacilityRowItem implements Serializable {
    private final UnitTree item;
    /**
     * Zero for a tree root, one more for each level below it.
     */
    private final int depth;

    FacilityRowItem(int depth, UnitTree item) {
        this.item = item;
        this.depth = depth;
    }

    public UnitTree.Type getType() {
        return item.getType();
    }

    public int getDepth() {
        return depth;
    }

    public int getSymbol() {
        return item.getSymbol();
    }

    public String getName() {
        return item.getName();
    }

    public String getId() {
        return item.getId();
    }
}
