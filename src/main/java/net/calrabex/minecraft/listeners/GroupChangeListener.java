/*
 * When role sync is on, waits 40 ticks after each join, then works out one group name for the
 * player from permission checks and sends it, with the player's UUID and name, through
 * plugin.getAPI().sendRoleSyncUpdate. Only joins trigger a sync, so group changes made while a
 * player is online go out on their next join.
 */
package net.calrabex.minecraft.listeners;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens for player joins and syncs group memberships via role sync API
 */
public class GroupChangeListener implements Listener {
    
    private final CalrabexPlugin plugin;
    
    public GroupChangeListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * MONITOR priority runs this after the other join handlers, and it only reads the event and
     * schedules work.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Only process if role sync is enabled
        if (!plugin.getConfig().getBoolean("calrabex.role_sync_enabled", false)) {
            return;
        }
        
        // Check the player's groups a little after joining
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            checkAndSyncPlayerGroups(event.getPlayer());
        }, 40L); // 2 second delay
    }
    
    /**
     * Check player's groups and sync with Calrabex
     */
    private void checkAndSyncPlayerGroups(Player player) {
        // Any exception from the permission checks or the API call is logged as a warning here, so
        // it does not escape into the scheduler task.
        try {
            // Get primary group using permission checks
            String primaryGroup = getPrimaryGroup(player);
            
            if (primaryGroup != null && !primaryGroup.isEmpty()) {
                // Send role sync update
                plugin.getAPI().sendRoleSyncUpdate(
                    player.getUniqueId().toString(),
                    player.getName(),
                    primaryGroup
                );
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to sync player groups: " + e.getMessage());
        }
    }
    
    /**
     * Get the player's primary group
     * Uses permission-based detection
     */
    private String getPrimaryGroup(Player player) {
        // Check common group patterns via permissions
        // Admin group
        if (player.hasPermission("group.admin") || player.hasPermission("luckperms.group.admin")) {
            // Groups are checked from highest to lowest and the first match wins, so a player
            // holding both the vip and admin nodes is reported as admin. A player with none of the
            // eight nodes gets default. Under Bukkit's defaults an operator holds any node that is
            // not explicitly set, so operators resolve to admin.
            return "admin";
        }
        // Moderator group
        if (player.hasPermission("group.moderator") || player.hasPermission("luckperms.group.moderator")) {
            return "moderator";
        }
        // VIP group
        if (player.hasPermission("group.vip") || player.hasPermission("luckperms.group.vip")) {
            return "vip";
        }
        // Member group
        if (player.hasPermission("group.member") || player.hasPermission("luckperms.group.member")) {
            return "member";
        }
        
        // Default group
        return "default";
    }
}
