// Stand-in for the Paper 1.21.4 API: the data components of an item.
package org.bukkit.inventory.meta;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public interface ItemMeta extends Cloneable {

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey itemModel);

    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent customModelData);

    void setHideTooltip(boolean hideTooltip);

    void setEnchantmentGlintOverride(Boolean override);

    ItemMeta clone();
}
