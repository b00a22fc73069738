// Stand-in for the Paper 1.21.4 API: the custom_model_data item component.
package org.bukkit.inventory.meta.components;

import java.util.List;

import org.bukkit.Color;

public interface CustomModelDataComponent {

    void setFloats(List<Float> floats);

    void setFlags(List<Boolean> flags);

    void setStrings(List<String> strings);

    List<Color> getColors();

    void setColors(List<Color> colors);
}
