// Stand-in for the Paper 1.21.4 API: marks a class whose methods handle events.
package org.bukkit.event;

public interface Listener {
}
