// Stand-in for the Paper 1.21.4 server: item meta that keeps the components set on it.
package org.bukkit.craftbukkit.inventory;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public final class CraftItemMeta implements ItemMeta {

    private NamespacedKey itemModel;
    private CraftCustomModelDataComponent customModelData = new CraftCustomModelDataComponent();
    /**
     * The hide-tooltip flag and the glint override are stored but have no getters here, unlike
     * Paper's isHideTooltip and getEnchantmentGlintOverride.
     */
    private boolean hideTooltip;
    private Boolean glintOverride;

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    @Override
    public void setItemModel(NamespacedKey itemModel) {
        this.itemModel = itemModel;
    }

    /** A copy; changes reach the meta only through setCustomModelDataComponent. */
    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        return customModelData.copy();
    }

    @Override
    public void setCustomModelDataComponent(CustomModelDataComponent component) {
        // Null gives an empty component, not none.
        customModelData = component == null ? new CraftCustomModelDataComponent()
                : ((CraftCustomModelDataComponent) component).copy();
    }

    @Override
    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public CraftItemMeta clone() {
        CraftItemMeta clone = new CraftItemMeta();
        clone.itemModel = itemModel;
        clone.customModelData = customModelData.copy();
        clone.hideTooltip = hideTooltip;
        clone.glintOverride = glintOverride;
        return clone;
    }
}
