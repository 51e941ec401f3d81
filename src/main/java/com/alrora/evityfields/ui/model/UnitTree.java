/*
 * Serializable tree of organizational units, where each node holds an id, a name, a type, an icon
 * resource and a list of child nodes. Nodes are built first and then linked by adding children.
 * The icon is fixed at construction from the symbol text and the type.
 */
package com.alrora.evityfields.ui.model;

import com.alrora.evityfields.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class UnitTree implements Serializable {
    private static final String SYMBOL_FACILITY = "unit/nursing-home";
    private static final String SYMBOL_ORGANIZATION = "unit/organization";

    private ArrayList<UnitTree> children = new ArrayList<>();
    private final String name;
    private final Type type;
    private final int symbolResId;
    private final String id;

    public UnitTree(String id, String name, Type type, String symbol) {
        this.id = id;
        this.name = name;
        this.type = type;
        // type must already be assigned here, because the icon lookup reads it.
        this.symbolResId = getSymbolResId(symbol);
    }

    private int getSymbolResId(String symbol) {
        // The organization symbol takes precedence over the type and gives 0 even for a Facility.
        // Otherwise only Facility nodes get an icon, and 0 means no icon.
        if (SYMBOL_ORGANIZATION.equalsIgnoreCase(symbol)) {
            return 0;
        }
        else if (type == Type.Facility) {
            return R.drawable.ic_facility;
        }
        return 0;
    }

    public void addChild(UnitTree tree) {
        // A null child is ignored.
        if (tree != null) {
            children.add(tree);
        }
    }

    public void addChildren(Collection<UnitTree> newChildren) {
        if (newChildren != null) {
            children.addAll(newChildren);
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live list, so changing it changes the tree.
     */
    public ArrayList<UnitTree> getChildren() {
        return children;
    }

    public Type getType() {
        return type;
    }

    public int getSymbol() {
        return symbolResId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        // Prints this node and then each child recursively, without indentation: an organization A
        // with a facility child B gives "[Organization] A:" and "[Facility] B:" on separate lines.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(type);
        builder.append("] ");
        builder.append(name);
        builder.append(":\n");
        for (UnitTree child : children) {
            builder.append(child.toString());
        }
        return builder.toString();
    }

    public enum Type {
        Organization,
        Facility,
        Unit
    }
}
