// Stand-in for the Paper 1.21.4 server: the custom_model_data component, four lists.
package org.bukkit.craftbukkit.inventory;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

/**
 * Floats, flags and strings are stored but cannot be read back, unlike Paper, whose component has
 * getFloats, getFlags and getStrings.
 */
public final class CraftCustomModelDataComponent implements CustomModelDataComponent {

    private List<Float> floats = List.of();
    private List<Boolean> flags = List.of();
    private List<String> strings = List.of();
    private List<Color> colors = List.of();

    CraftCustomModelDataComponent copy() {
        CraftCustomModelDataComponent copy = new CraftCustomModelDataComponent();
        copy.floats = floats;
        copy.flags = flags;
        copy.strings = strings;
        copy.colors = colors;
        return copy;
    }

    @Override
    public void setFloats(List<Float> floats) {
        this.floats = List.copyOf(floats);
    }

    @Override
    public void setFlags(List<Boolean> flags) {
        this.flags = List.copyOf(flags);
    }

    @Override
    public void setStrings(List<String> strings) {
        this.strings = List.copyOf(strings);
    }

    @Override
    public List<Color> getColors() {
        return colors;
    }

    @Override
    public void setColors(List<Color> colors) {
        this.colors = List.copyOf(colors);
    }
}
