// Stand-in for the Paper 1.21.4 API: an enchantment; the cloud library registers a parser for it.
package org.bukkit.enchantments;

public abstract class Enchantment {
}
